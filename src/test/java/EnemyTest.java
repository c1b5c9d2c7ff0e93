import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import org.junit.Test;

/** Enemies and the hero's blows, the tree boss, level 4's cutscene and the ending. */
public class EnemyTest {
    private GameCanvas c;

    private Object get(String field) throws Exception {
        return GameHarness.get(c, field);
    }

    private int num(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    private Object at(String field, int i) throws Exception {
        return Array.get(get(field), i);
    }

    private void put(String field, int i, Object value) throws Exception {
        Array.set(get(field), i, value);
    }

    // True while an effect of that type runs.
    private boolean running(int type) throws Exception {
        for (int i = 0; i < 20; i++) {
            if ((Boolean) at("alive", i) && (Byte) at("effectType", i) == type)
                return true;
        }
        return false;
    }

    private Object call(String method, Object... args) throws Exception {
        return GameHarness.call(c, method, args);
    }

    // Presses key until the enemy slot's field holds value, as a player keeps hitting.
    private void hit(int code, String field, int i, Object value) throws Exception {
        for (int n = 0; n < 30 && !String.valueOf(at(field, i)).equals(String.valueOf(value)); n++) {
            GameHarness.press(code);
            Thread.sleep(250);
        }
        assertEquals(String.valueOf(value), String.valueOf(at(field, i)));
    }

    // A new game at `level`, loaded as nextLevel loads it; past level 2 through the unlock SMS,
    // which the test-only sms:// connection lets succeed.
    private void play(int level) throws Exception {
        c = GameHarness.start();
        long end = System.currentTimeMillis() + 10000;
        while (num("menuState") != 0 && num("menuState") != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        org.microemu.cldc.sms.Connection.paid = level > 2;
        boolean[] flags = new boolean[8];
        flags[0] = true;
        GameHarness.set(c, "levelFlags", flags);
        call("resetGame");
        GameHarness.set(c, "mode", (byte) (level - 1));
        if (level > 2) {
            call("checkLevelComplete");
            GameHarness.key(-6, "smsState", 2);
            GameHarness.key(-6, "mode", level);
        } else {
            call("nextLevel");
        }
        GameHarness.await("menuState", 1);
        GameHarness.await("screenState", 0);
    }

    @Test
    public void heroAndWalkerTradeBlowsUntilItFallsOff() throws Exception {
        play(2);
        GameHarness.await("invulnerable", false);
        // walker 0 (kind 0, 44 x 22 on the ground) just ahead of the hero, who faces it
        put("enemyX", 0, num("playerX") + 20);
        put("bonusValues", 0, (short) 0);
        put("bulletDamage", 0, (byte) 0);
        int score = num("scoreTotal");
        hit(53, "enemyHealth", 0, 40);
        assertFalse((Boolean) at("enemyDead", 0));

        // hurt, it comes back at the hero: its blow takes its enemyHp, 7, and knocks him down
        GameHarness.await("health", 93);
        GameHarness.await("actionState", 10);
        GameHarness.await("enemyHitPending", false);
        assertEquals(93, num("health"));

        // in the crit state each of the kick's two hit frames takes 20
        GameHarness.set(c, "critical", true);
        hit(48, "enemyDead", 0, true);
        assertTrue((Integer) at("enemyHealth", 0) <= 0);
        assertEquals("a kill scores the walker's health", score + 50, num("scoreTotal"));
        long end = System.currentTimeMillis() + 5000;
        while ((Boolean) at("enemyActive", 0) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertFalse("it fell off the screen", (Boolean) at("enemyActive", 0));
    }

    @Test
    public void blowRules() throws Exception {
        play(2);
        GameHarness.await("invulnerable", false);
        GameHarness.set(c, "menuState", 2); // the game loop idles: calls below are alone
        Thread.sleep(100);
        put("enemyX", 1, num("playerX") + 50);
        put("enemyY", 1, num("playerY") + 41);
        put("bulletDamage", 1, (byte) -1);
        GameHarness.set(c, "actionState", (byte) 4);
        GameHarness.set(c, "animFrame2", (byte) 3);
        GameHarness.set(c, "facing", (byte) 3);
        call("strikeEnemies");
        assertEquals("punch: attackPower off, hurt state 5", 90, at("enemyHealth", 1));
        assertEquals((byte) 5, at("bulletDamage", 1));
        GameHarness.set(c, "facing", (byte) 4);
        call("strikeEnemies");
        assertEquals("the fist behind the hero reaches nothing", 90, at("enemyHealth", 1));
        GameHarness.set(c, "facing", (byte) 3);
        GameHarness.set(c, "critical", true);
        call("strikeEnemies");
        assertEquals("twice in the crit state", 70, at("enemyHealth", 1));

        // the tree boss has no hurt state: struck, it keeps its own
        put("enemyKind", 1, (byte) 2);
        put("bulletDamage", 1, (byte) 2);
        call("strikeEnemies");
        assertEquals((byte) 2, at("bulletDamage", 1));

        // safe while knocked down; at no health he dies
        GameHarness.set(c, "health", 5);
        GameHarness.set(c, "enemyHitPending", true);
        call("applyDamage", 1);
        assertEquals(5, num("health"));
        GameHarness.set(c, "enemyHitPending", false);
        call("applyDamage", 1);
        assertTrue((Boolean) get("heroDying"));
        call("knockDown");
        assertEquals("no knock-down while dying", 4, num("actionState"));
    }

    @Test
    public void levelFourCutsceneThenTheBossFallsToRouteThree() throws Exception {
        play(4);
        int tw = num("tileWidth");
        GameHarness.await("inCutscene", true);
        // the hero walks up to the villain, who speaks; the hero then walks on
        GameHarness.await("messageShown", true);
        assertEquals(25 * tw - 18, num("playerX"));
        GameHarness.key(53, "messageShown", false);
        GameHarness.await("inCutscene", false);
        assertEquals(40 * tw, num("playerX"));

        // near the hero the boss wakes and drops things on him, and puts tile 16 in row 15
        long end = System.currentTimeMillis() + 8000;
        while (!running(1) && !running(2) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(running(1) || running(2));
        byte[][] objects = (byte[][]) get("mapTilesB");
        end = System.currentTimeMillis() + 8000;
        int tile = -1;
        while (tile < 0 && System.currentTimeMillis() < end) {
            // a hit on the hero puts the boss back to sleep, and its count with it
            if ((Byte) at("bulletDamage", 0) == 2 && (Short) at("bonusValues", 0) < 90)
                put("bonusValues", 0, (short) 100);
            for (int x = 38; x < 44; x++) {
                tile = objects[x][15] == 16 ? x : tile;
            }
            Thread.sleep(10);
        }
        assertTrue(tile >= 0);

        // route 3 (its pipe's ride) hits it for 100: with 50 left it sinks and level 4 is done
        GameHarness.set(c, "health", 100);
        put("enemyHealth", 0, 50);
        int score = num("scoreTotal");
        call("startRoute", 3);
        end = System.currentTimeMillis() + 8000;
        while (!(Boolean) at("enemyDead", 0) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals(-50, at("enemyHealth", 0));
        assertEquals(score + 1800, num("scoreTotal"));
        GameHarness.await("smsDialogActive", true);
        assertFalse((Boolean) at("enemyActive", 0));
        GameHarness.key(-6, "smsState", 2);
        GameHarness.key(-6, "mode", 5);
    }

    @Test
    public void levelFourEnteredJustAfterABlowPlaysItsCutscene() throws Exception {
        play(3);
        GameHarness.set(c, "menuState", 2); // the game loop idles while the blow lands
        Thread.sleep(100);
        GameHarness.set(c, "enemyHitPending", true);
        call("checkLevelComplete");
        GameHarness.set(c, "menuState", 1);
        GameHarness.key(-6, "smsState", 2);
        GameHarness.key(-6, "mode", 4);
        GameHarness.await("messageShown", true);
        assertEquals(25 * num("tileWidth") - 18, num("playerX"));
        GameHarness.key(53, "messageShown", false);
        GameHarness.await("inCutscene", false);
    }

    @Test
    public void theRightSoftKeySkipsTheCutscene() throws Exception {
        play(4);
        GameHarness.await("messageShown", true);
        GameHarness.key(-7, "inCutscene", false);
        assertFalse((Boolean) get("messageShown"));
        assertFalse("the scene's bars are gone", running(10));
        int x = num("playerX");
        c.keyPressed(54);
        Thread.sleep(300);
        c.keyReleased(54);
        assertTrue("the hero takes keys again", num("playerX") > x);
    }

    @Test
    public void levelSevenEndsInVictoryThenTheMainMenu() throws Exception {
        play(7);
        int tw = num("tileWidth");
        GameHarness.set(c, "playerX", (short) (90 * tw));
        c.keyPressed(54);
        GameHarness.await("endingStage", 1);
        c.keyReleased(54);
        GameHarness.await("messageShown", true); // the villain's last words, shown just after endingStage moves
        assertEquals(93 * tw - 18, num("playerX"));
        GameHarness.key(53, "screenState", 101);
        GameHarness.press(53);
        GameHarness.await("menuState", 0);
    }
}
