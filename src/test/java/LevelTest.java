/*
 * Checks level loading and the camera by driving the running GameCanvas through GameHarness's
 * reflection helpers. game() waits until a level is playing or the menu is shown, then resets the
 * game. startLevel sets menuState to 99 and waits 200 ms before it sets mode and calls nextLevel.
 * The first test goes through levels 1 to 7 and checks the walls, where the enemies stand, their
 * animations and the hero's start. The second test moves the hero and then reads cameraX and the
 * pending draw list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;

public class LevelTest {
    private static GameCanvas game() throws Exception {
        GameCanvas c = GameHarness.start();
        // The splash and the menu's loading come first; another test may have left a level on.
        assertTrue(GameHarness.waitFor("menuState", 1, 10) || GameHarness.waitFor("menuState", 0, 20000));
        GameHarness.call(c, "resetGame");
        return c;
    }

    // Starts level n as nextLevel does at a level's end; the next frames show its loading screen.
    private static void startLevel(GameCanvas c, int n) throws Exception {
        GameHarness.set(c, "menuState", 99);
        Thread.sleep(200);
        // Level n is asked for with mode n - 1, so mode holds the number of levels already
        // finished.
        GameHarness.set(c, "mode", (byte) (n - 1));
        GameHarness.call(c, "nextLevel");
    }

    private static int at(GameCanvas c, String array, int i) throws Exception {
        return java.lang.reflect.Array.getInt(GameHarness.get(c, array), i);
    }

    @Test
    public void eachLevelLoadsWithHeroAndEnemiesOnTheGround() throws Exception {
        GameCanvas c = game();
        int[][][] layouts = (int[][][]) GameHarness.get(c, "enemyLayouts");
        int[][][] hotspots = (int[][][]) GameHarness.get(c, "sceneHotspots");
        for (int n = 1; n <= 7; n++) {
            startLevel(c, n);
            byte[][] solid = (byte[][]) GameHarness.get(c, "mapTilesC");
            for (int y = 0; y < solid[0].length; y++) {
                // Each wall cell holds 1, so the first and last columns together give 2 on every
                // row.
                assertEquals("the first and last columns of level " + n + " are walls", 2, solid[0][y] + solid[solid.length - 1][y]);
            }
            for (int i = 0; i < layouts[n - 1].length; i++) {
                assertTrue("level " + n + " enemy " + i, (Boolean) java.lang.reflect.Array.get(GameHarness.get(c, "enemyActive"), i));
                // Layout entries give tile column and row, but enemyX is in pixels: column 3
                // expects enemyX 48.
                assertEquals(layouts[n - 1][i][0] * 16, at(c, "enemyX", i));
                assertEquals("ground under enemy " + i + " of level " + n, 1, solid[layouts[n - 1][i][0]][layouts[n - 1][i][1]]);
            }
            assertTrue("level " + n + " plays", GameHarness.waitFor("menuState", 1, 10000));
            for (int i = 0; i < layouts[n - 1].length; i++) {
                SpriteSet[] sets = (SpriteSet[]) GameHarness.get(c, "sceneObjects");
                assertNotNull("animation of enemy " + i + " of level " + n, sets[at(c, "enemyKind", i)]);
            }
            int x = ((Number) GameHarness.get(c, "playerX")).intValue();
            int y = ((Number) GameHarness.get(c, "playerY")).intValue();
            assertEquals(hotspots[n - 1][0][0] * 16, x);
            // The feet lie 42 px below playerY: playerY 294 puts them at 336, which is row 21.
            assertEquals("the hero stands on level " + n + "'s ground", 1, solid[x / 16][(y + 42) / 16]);
        }
    }

    @Test
    public void cameraFollowsTheHeroInsideTheMapAndDrawsOnlyThisFramesCells() throws Exception {
        GameCanvas c = game();
        startLevel(c, 1);
        assertTrue(GameHarness.waitFor("menuState", 1, 10000));
        GameHarness.set(c, "playerX", (short) (60 * 16));
        Thread.sleep(500);
        int cameraX = ((Number) GameHarness.get(c, "cameraX")).intValue();
        // With the hero at 960 px, a cameraX near -872 puts him within 20 px of screen x 88.
        assertTrue("the hero is in the middle of the screen", Math.abs(60 * 16 + cameraX - 88) < 20);
        GameHarness.set(c, "playerX", (short) 0);
        Thread.sleep(500);
        assertEquals("the view stops at the map's left edge", 0, GameHarness.get(c, "cameraX"));
        // Level 1's left end shows two objects (a flower at 6, 20, an apple at 9, 20): drawObjects
        // gets each once a frame.
        assertEquals(2, ((Vector) GameHarness.get(c, "pendingEvents")).size());
    }
}
