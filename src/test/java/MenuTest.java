/*
 * Drives the menus of one GameCanvas by key codes, with the test methods run in name order so each
 * starts where the last left the game. The run goes through the main list and its help, about and
 * settings screens, continue without a save, the pause menu, continue from a save, a new game and
 * exit. expect polls a field for up to five seconds. pick moves the cursor and confirms. The
 * record store yy.game carries state between tests: b's continue writes it through the game, and d
 * overwrites it with saveGame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus from their keys, in one game run: the methods run in name order on one canvas. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Key codes as the canvas gets them: the left soft key confirms and the right soft key goes
     * back.
     */
    private static final int UP = -1, DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Static, so every test method acts on the one canvas that start creates.
     */
    private static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = GameHarness.start();
        expect("main menu", "menuState", 0);
    }

    /** Waits until the canvas field shows value (the frame after a key sets it). */
    private static void expect(String what, String field, Object value) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        String now;
        // Both sides are compared as strings, so a Byte mode of 2 matches the int 2, and a null
        // field reads as "null".
        while (!(now = String.valueOf(GameHarness.get(canvas, field))).equals(String.valueOf(value))
                && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        // After a timeout, the assertion shows the last value read.
        assertEquals(what, String.valueOf(value), now);
    }

    private static void keys(int... codes) throws Exception {
        for (int code : codes) {
            GameHarness.press(code);
        }
    }

    /** Moves the cursor of the main or pause menu down to item and confirms it. */
    private static void pick(int item) throws Exception {
        // Down wraps around, so on the six-item main menu five presses reach any item; the cap of
        // six only bounds the loop.
        for (int i = 0; i < 6 && ((Number) GameHarness.get(canvas, "subState")).intValue() != item; i++) {
            keys(DOWN);
        }
        expect("cursor", "subState", item);
        keys(LEFT_SOFT);
    }

    private static void title(int level) throws Exception {
        expect("in a level", "menuState", 1);
        expect("its title", "screenState", 88);
        expect("level", "mode", level);
    }

    /** From a level's title: play, pause, main menu. */
    private static void toMainMenu() throws Exception {
        // The title's right soft key starts play, the left soft key opens the pause menu, and its
        // item 3 goes to the main menu.
        keys(RIGHT_SOFT, LEFT_SOFT);
        pick(3);
        expect("main menu", "menuState", 0);
    }

    @Test
    public void a_listHelpAboutSettings() throws Exception {
        keys(UP);
        expect("up from the first item wraps to exit", "subState", 5);
        // The cursor is on 5 after the wrap, so three downs take it through 0 and 1 to item 2,
        // help, which -5 selects.
        keys(DOWN, DOWN, DOWN, -5);
        expect("help", "screenState", 5);
        expect("a pick puts the cursor back on the first item", "subState", 0);
        keys(DOWN);
        expect("help scrolls", "animTimer", 1);
        keys(RIGHT_SOFT);
        expect("back to the list", "screenState", 0);
        pick(4);
        expect("about", "screenState", 3);
        keys(RIGHT_SOFT);
        pick(3);
        expect("settings", "screenState", 6);
        keys(LEFT_SOFT);
        expect("sound off", "soundOn", false);
        // Where the tune could not be made, the volume row still moves its gauge.
        Object bgm = GameHarness.get(canvas, "bgm");
        // A null bgm stands for a tune that could not be made; the original is put back
        // afterwards.
        GameHarness.set(canvas, "bgm", null);
        keys(DOWN, -3);
        // Sleeps instead of polling, then asserts the volume once: 50 less one step of 10.
        Thread.sleep(200);
        assertEquals("volume 50 - 10", 40, GameHarness.get(canvas, "musicVolume"));
        GameHarness.set(canvas, "bgm", bgm);
        keys(-4, UP, LEFT_SOFT, RIGHT_SOFT);
        expect("back to the list", "screenState", 0);
    }

    @Test
    public void b_continueWithoutSaveStartsLevel1AndSaves() throws Exception {
        pick(1);
        long end = System.currentTimeMillis() + 2000;
        // Polls the effect texts for up to two seconds for the notice that no save exists.
        while (!Arrays.asList((String[]) GameHarness.get(canvas, "effectText")).contains("没有存档")
                && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertTrue("no save is told", System.currentTimeMillis() < end);
        title(1);
        // The sleep keeps this test's open store from being closed by the game's own save.
        Thread.sleep(300); // the save follows the title in the same frame; its close would close ours
        RecordStore store = RecordStore.openRecordStore("yy.game", false);
        // Byte 0 of record 1 holds the mode, 1 for the level just started.
        assertEquals("the level's start is saved: mode 1", 1, store.getRecord(1)[0]);
        store.closeRecordStore();
        keys(RIGHT_SOFT);
        expect("the title's right soft key starts play", "screenState", 0);
    }

    @Test
    public void c_pauseMenuOnLevel1SkipsTutorial() throws Exception {
        keys(LEFT_SOFT);
        expect("pause menu", "screenState", 1);
        pick(1);
        expect("help", "screenState", 5);
        keys(RIGHT_SOFT);
        expect("back to the pause menu", "screenState", 1);
        pick(2);
        expect("settings", "screenState", 6);
        keys(RIGHT_SOFT);
        expect("back to the pause menu", "screenState", 1);
        // On level 1, item 4 of the pause menu skips the tutorial and loads level 2 straight into
        // play.
        pick(4);
        expect("skip tutorial: level 2", "mode", 2);
        expect("level 2 loads", "menuState", 1);
        expect("and plays at once", "screenState", 0);
        // Up from the first item wraps to the last, so subState 3 shows the level 2 pause menu has
        // four items.
        keys(LEFT_SOFT, UP);
        expect("four items on level 2", "subState", 3);
        keys(LEFT_SOFT);
        expect("main menu", "menuState", 0);
    }

    @Test
    public void d_continueLoadsTheSave() throws Exception {
        // 130 does not fit in a byte, so the check after loading shows the save keeps values past
        // 127.
        GameHarness.set(canvas, "maxHitPoints", 130);
        GameHarness.call(canvas, "saveGame");
        pick(1);
        title(2);
        assertEquals("max health raised past 127", 130, GameHarness.get(canvas, "maxHitPoints"));
    }

    @Test
    public void e_newGameStoryThenLevel1() throws Exception {
        toMainMenu();
        pick(0);
        expect("the story shows", "messageShown", true);
        // The left soft key turns the story page and the right soft key skips the rest.
        keys(LEFT_SOFT);
        expect("next page", "messagePage", 1);
        keys(RIGHT_SOFT);
        expect("skipped", "messageShown", false);
        title(1);
    }

    @Test
    public void f_exitEndsTheLoop() throws Exception {
        toMainMenu();
        pick(5);
        // busy turns false once the run loop has ended.
        expect("run() ends", "busy", false);
    }
}
