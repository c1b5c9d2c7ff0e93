import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The hero's moves on the real levels (see the level notes for where things are), driven by key
 * through the running game: 4/6 walk, # jumps, 8 crawls, 2 stands and climbs, 5 punches, 0 kicks.
 */
public class HeroTest {
    private static GameCanvas c;

    @BeforeClass
    public static void startLevel1() throws Exception {
        c = GameHarness.start();
        assertTrue(GameHarness.waitFor("menuState", 0, 20000));
        level(1);
    }

    private static int i(String field) throws Exception {
        Object v = GameHarness.get(c, field);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    private static boolean until(Callable<Boolean> cond, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    /** Loads level n as the game does after the previous one, all tutorial texts seen. */
    private static void level(int n) throws Exception {
        GameHarness.call(c, "resetGame");
        GameHarness.set(c, "mode", (byte) (n - 1));
        GameHarness.call(c, "nextLevel");
        assertTrue(until(() -> i("menuState") == 1 && i("screenState") == 0, 10000));
        GameHarness.set(c, "helpShown", new boolean[] {true, true, true, true, true, true, true});
    }

    /** Puts the hero standing at (x, feet row) of level n, with the game paused meanwhile. */
    private static void place(int n, int x, int row) throws Exception {
        if (i("mode") != n) {
            level(n);
        }
        GameHarness.set(c, "menuState", 2);
        Thread.sleep(100);
        GameHarness.set(c, "playerX", (short) x);
        GameHarness.set(c, "playerY", (short) (row * 16 - 42));
        GameHarness.set(c, "actionState", (byte) 0);
        GameHarness.set(c, "animFrame2", (byte) 1);
        GameHarness.set(c, "facing", (byte) 3);
        GameHarness.set(c, "menuState", 1);
    }

    /** Holds key until cond holds (at most ms), then lets it go; returns cond's last answer. */
    private static boolean hold(int key, Callable<Boolean> cond, long ms) throws Exception {
        c.keyPressed(key);
        try {
            return until(cond, ms);
        } finally {
            c.keyReleased(key);
        }
    }

    private static boolean standsOn(int row) throws Exception {
        return i("actionState") == 0 && i("playerY") == row * 16 - 42;
    }

    /** From the ground before it, 6 and # onto level 1's high step (columns 13 to 17, top row 19). */
    private static void jumpOntoTheHighStep() throws Exception {
        place(1, 150, 21);
        c.keyPressed(54);
        hold(35, () -> i("actionState") == 77, 1000);
        assertTrue(until(() -> standsOn(19), 3000));
        c.keyReleased(54);
    }

    @Test
    public void walksJumpsAndIsStoppedByWalls() throws Exception {
        place(1, 440, 21);
        // The crawl tunnel's wall starts at column 31: the hero stops 24 px before it.
        assertTrue(hold(54, () -> i("playerX") == 31 * 16 - 24, 3000));
        // Facing left the hero is drawn mirrored: the tunnel's right wall (column 40) stops him
        // 18 px after its edge.
        place(1, 700, 21);
        assertTrue(hold(52, () -> i("playerX") == 41 * 16 + 18 && i("facing") == 4, 3000));
        // A jump rises about 60 px; at its top the falling pose, drawn 23 px lower, takes over
        // with playerY raised by as much so that the body stays where it was.
        assertTrue(hold(35, () -> i("actionState") == 77, 1000));
        assertTrue(until(() -> i("playerY") < 21 * 16 - 42 - 75, 2000));
        assertTrue("and lands", until(() -> standsOn(21), 3000));
        jumpOntoTheHighStep();
        // Walking off its edge falls back to the ground.
        assertTrue(hold(54, () -> i("actionState") == 77, 3000));
        assertTrue(until(() -> standsOn(21), 3000));
    }

    @Test
    public void standsStillAtBothEdgesOfTheMap() throws Exception {
        // Level 1's first and last columns (0 and 107) are walls, as every map's are.
        place(1, 4 * 16, 21);
        assertTrue(hold(52, () -> i("playerX") == 16 + 18, 2000));
        assertFalse("still while 4 is held", hold(52, () -> i("playerX") != 16 + 18, 1000));
        place(1, 103 * 16, 21);
        assertTrue(hold(54, () -> i("playerX") == 107 * 16 - 24, 2000));
        assertFalse("still while 6 is held", hold(54, () -> i("playerX") != 107 * 16 - 24, 1000));
    }

    @Test
    public void crawlsThroughTheTunnel() throws Exception {
        place(1, 31 * 16 - 24, 21);
        assertTrue(hold(56, () -> i("actionState") == 5, 1000));
        assertEquals(21 * 16 - 23, i("playerY"));
        // 2 does not stand up under the tunnel's ceiling.
        assertTrue(hold(54, () -> i("playerX") > 33 * 16, 3000));
        assertTrue(!hold(50, () -> i("actionState") != 5, 300));
        assertTrue(hold(54, () -> i("playerX") > 41 * 16, 5000));
        assertTrue(hold(50, () -> standsOn(21), 1000));
        // Crawling left, the mirrored head meets the high step (right edge x 288) 25 px ahead.
        place(1, 22 * 16, 21);
        hold(52, () -> i("facing") == 4, 1000);
        until(() -> i("actionState") == 0, 500);
        assertTrue(hold(56, () -> i("actionState") == 5, 1000));
        assertTrue(hold(52, () -> i("cooldown") > 0, 3000));
        assertTrue("stopped at " + i("playerX"), i("playerX") > 300);
        // Crawling off the high step, landed on by a jump, falls from the crawl: no snap up.
        jumpOntoTheHighStep();
        assertTrue(hold(56, () -> i("actionState") == 5, 1000));
        int[] top = {999};
        assertTrue(hold(54, () -> {
            top[0] = Math.min(top[0], i("playerY"));
            return standsOn(21);
        }, 5000));
        assertEquals(19 * 16 - 23, top[0]);
    }

    @Test
    public void climbsTheVineAndJumpsOff() throws Exception {
        // Vine (48, 20), 22 px wide, from y 125 down to the ground; the wall right of it tops at row 13.
        place(1, 48 * 16 - 14, 21);
        assertTrue(hold(50, () -> i("actionState") == 7 && i("playerY") < 130, 5000));
        assertEquals(48 * 16 - 16, i("playerX"));
        assertTrue(hold(56, () -> i("playerY") > 160, 3000));
        assertEquals(7, i("actionState"));
        assertTrue(hold(50, () -> i("playerY") < 130, 3000));
        c.keyPressed(54);
        hold(35, () -> i("actionState") == 77, 1000);
        assertTrue(until(() -> standsOn(13), 3000));
        c.keyReleased(54);
    }

    @Test
    public void picksUpItemsAndTheShoeGivesASecondJump() throws Exception {
        place(1, 19 * 16, 21);
        byte[][] items = (byte[][]) GameHarness.get(c, "mapTilesB");
        items[20][20] = 0;
        GameHarness.set(c, "health", 50);
        GameHarness.set(c, "scoreTotal", 0);
        // The apple at (20, 20): health, max-health progress and score.
        assertTrue(hold(54, () -> items[20][20] == -1, 3000));
        assertEquals(65, i("health"));
        assertEquals(15, i("hpProgress"));
        assertEquals(20, i("scoreTotal"));
        // The shoe at (73, 20).
        place(1, 70 * 16, 21);
        assertTrue(hold(54, () -> i("animTick") > 0, 3000));
        hold(35, () -> i("actionState") == 77, 1000);
        assertTrue(until(() -> i("flashing") == 1, 1000));
        int[] top = {999};
        hold(35, () -> i("flashing") == 0, 1000);
        assertTrue(until(() -> {
            top[0] = Math.min(top[0], i("playerY"));
            return standsOn(21);
        }, 4000));
        assertTrue("higher than one jump: " + top[0], top[0] < 21 * 16 - 42 - 70);
    }

    @Test
    public void theFruitsOfLevelsOneAndTwoGiveEachRaiseInOneLife() throws Exception {
        level(1);
        for (int n = 1; n <= 2; n++) {
            if (n == 2) {
                GameHarness.call(c, "nextLevel");
                assertTrue(until(() -> i("menuState") == 1 && i("screenState") == 0, 10000));
                // The enemies are kept away: a death would clear the progress.
                GameHarness.set(c, "enemyActive", new boolean[20]);
            }
            byte[][] items = (byte[][]) GameHarness.get(c, "mapTilesB");
            for (int x = 0; x < items.length; x++) {
                for (int y = 0; y < items[x].length; y++) {
                    if (items[x][y] >= 0 && items[x][y] <= 2) {
                        // Each lies on ground the hero walks: he reaches it from the tile before it.
                        final int col = x, row = y;
                        place(n, col * 16 - 24, row + 1);
                        assertTrue("level " + n + " fruit " + col + "," + row, hold(54, () -> items[col][row] == -1, 2000));
                    }
                }
            }
        }
        assertEquals("7 apples", 105, i("maxHitPoints"));
        assertEquals("11 strawberries", 15, i("attackPower"));
        assertEquals("6 bananas", 1, i("critical"));
    }

    @Test
    public void punchesChargesAndKicks() throws Exception {
        place(1, 100, 21);
        assertTrue(hold(53, () -> i("actionState") == 4, 500));
        assertTrue(until(() -> i("actionState") == 0, 1000));
        assertTrue("held, the punch charges", hold(53, () -> i("actionState") == 6 && i("punchCharge") > 10, 3000));
        assertTrue(until(() -> i("actionState") == 0, 3000));
        assertTrue(hold(48, () -> i("actionState") == 2, 500));
        assertTrue(until(() -> i("actionState") == 0, 1000));
        // In the air, the punch plays over the jump.
        hold(35, () -> i("actionState") == 77 && i("nextPhase") == 1, 1000);
        assertTrue(hold(53, () -> ((byte[]) GameHarness.get(c, "saveBuffer"))[0] == 4, 1000));
        assertTrue(until(() -> standsOn(21), 3000));
    }

    @Test
    public void thePipeCarriesTheHeroToTheMachineWhichEndsTheLevel() throws Exception {
        // Pipe (75, 6) on the slab at row 7: route 1, down and along to the machine (96, 18).
        place(1, 78 * 16, 7);
        assertTrue(hold(52, () -> i("actionState") == 3, 3000));
        assertEquals(1, i("routeIndex"));
        assertTrue(until(() -> i("attackPhase") == 1, 8000));
        assertTrue("spat up", until(() -> i("actionState") == 101, 3000));
        assertTrue("out of the map: level 2", until(() -> i("mode") == 2, 8000));
    }

    @Test
    public void walksOverTheHill() throws Exception {
        // Level 2: "/" (19, 32), top columns 20 to 23 at row 32, "\" (24, 32), ground row 33.
        place(2, 15 * 16, 33);
        int[] top = {999};
        boolean[] onSlope = {false};
        assertTrue(hold(54, () -> {
            onSlope[0] |= i("actionState") == 9;
            top[0] = Math.min(top[0], i("playerY"));
            return i("playerX") > 27 * 16;
        }, 5000));
        assertTrue(onSlope[0]);
        assertEquals(32 * 16 - 42, top[0]);
        assertTrue(until(() -> standsOn(33), 1000));
    }

    @Test
    public void fallingIntoTheMachineSpitsTheHeroUp() throws Exception {
        // The machine (96, 18) stands on the block top row 20.
        place(1, 96 * 16, 20);
        hold(35, () -> i("actionState") == 77, 1000);
        assertTrue(until(() -> i("attackPhase") == 1, 3000));
        assertTrue(until(() -> i("playerY") < 20 * 16 - 42 - 80, 3000));
    }

    @Test
    public void showsEachTutorialTextOnce() throws Exception {
        place(1, 3 * 16, 21);
        GameHarness.set(c, "helpShown", new boolean[7]);
        String[] texts = (String[]) GameHarness.get(c, "helpTexts");
        assertTrue(hold(54, () -> i("messageShown") == 1, 1000));
        assertEquals(texts[0], GameHarness.get(c, "messageText"));
        GameHarness.call(c, "clearMessage");
        place(1, 9 * 16, 21);
        assertTrue(hold(54, () -> i("messageShown") == 1, 2000));
        assertEquals(texts[1], GameHarness.get(c, "messageText"));
        GameHarness.call(c, "clearMessage");
        assertTrue(hold(52, () -> i("playerX") < 8 * 16, 2000));
        assertTrue(hold(54, () -> i("playerX") > 11 * 16, 2000));
        Thread.sleep(200);
        assertEquals("shown once", 0, i("messageShown"));
        GameHarness.set(c, "helpShown", new boolean[] {true, true, true, true, true, true, true});
    }
}
