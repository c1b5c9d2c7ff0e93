/*
 * Drives a live GameCanvas through GameHarness to check lives, death and respawn, the SMS revive
 * and unlock dialogs, level completion with its save, and the drawing of the status bar, stats
 * panel and shoe bar. Each test begins with play, which takes the canvas, sets SMS payment to
 * fail, unlocks only the first level flag and loads the chosen level through nextLevel. Tests then
 * set fields directly, call game methods by name and send keys, each paired with the field and
 * value it should bring about. The stub SMS Connection's static paid and sentTo fields switch
 * payment on and record the number sent to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Lives, death and respawn, the SMS dialog, level completion and the status bar. */
public class LivesTest {
    /**
     * The canvas under test, replaced by each play call so the helpers below act on the current
     * game.
     */
    private GameCanvas c;

    private Object get(String field) throws Exception {
        return GameHarness.get(c, field);
    }

    /**
     * Unboxes any Number, so a byte mode, a short playerX and int fields all compare as plain
     * ints.
     */
    private int num(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    private Object call(String method, Object... args) throws Exception {
        return GameHarness.call(c, method, args);
    }

    // A new game, from wherever an earlier test left it, with level `level` loaded the way
    // nextLevel loads it; SMS fails as it does here.
    private void play(int level) throws Exception {
        c = GameHarness.start();
        // Waits at most ten seconds for menuState 0 or 1 and then goes on regardless, so a stuck
        // start shows up in the later awaits instead of hanging the test.
        long end = System.currentTimeMillis() + 10000;
        while (num("menuState") != 0 && num("menuState") != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        // With paid false the stub connection's open throws IOException, so every SMS send fails
        // until a test sets it.
        org.microemu.cldc.sms.Connection.paid = false;
        GameHarness.set(c, "smsDialogActive", false);
        // Only the first of the eight level flags is set; the tests read flags[1] to learn whether
        // an unlock was granted.
        boolean[] flags = new boolean[8];
        flags[0] = true;
        GameHarness.set(c, "levelFlags", flags);
        call("resetGame");
        call("clearEffects");
        // Set one below the wanted level, for nextLevel to step it up: play(2) stores 1, and the
        // tests then expect mode 2.
        GameHarness.set(c, "mode", (byte) (level - 1));
        call("nextLevel");
        // Waiting for both the level state and screenState 0 means each test starts in active
        // play, past the level's title.
        GameHarness.await("menuState", 1);
        GameHarness.await("screenState", 0);
    }

    @Test
    public void deathTakesALifeThenTheFailedReviveEndsInTheMainMenu() throws Exception {
        play(2);
        int tw = num("tileWidth");
        // With one life left, the first death uses it up and the count must stop at 0.
        GameHarness.set(c, "livesLeft", 1);
        GameHarness.set(c, "playerX", (short) (40 * tw));
        // One pixel past the map's bottom edge: with, say, 20 rows of 16-pixel tiles it is 321.
        int below = num("mapHeight") * num("tileHeight") + 1;
        // every probe below the map calls showGameOver: one death all the same
        assertTrue((Boolean) call("isSolid", 40 * tw, below, true));
        call("isSolid", 41 * tw, below, true);
        assertTrue((Boolean) get("heroDying"));
        // Lives, health and position are only read after the respawn has reset them.
        GameHarness.await("respawnPending", false);
        assertEquals(0, num("livesLeft"));
        assertEquals(num("maxHitPoints"), num("health"));
        // The pixel x divided by tileWidth, with integer division, gives the tile column.
        assertEquals("back at level 2's checkpoint, column 37", 37, num("playerX") / tw);

        // killed by the tree boss's root (effect 1) with no life left: the revive offer
        GameHarness.set(c, "health", 10);
        // With health at 10 and no lives left, this effect on the hero's own position kills him,
        // and the revive offer opens instead of a respawn.
        call("spawnEffect", 1, num("playerX"), num("playerY"), 0, 30, 0, "");
        GameHarness.await("smsDialogActive", true);
        call("showGameOver", 1);
        assertFalse("no death under the dialog", (Boolean) get("heroDying"));
        // ISO-8859-1 maps each byte to the char with the same value, so indexOf(44) finds effect
        // type 44 anywhere in the byte array.
        assertTrue("death effect 44 for a kill", new String((byte[]) get("effectType"), "ISO-8859-1").indexOf(44) >= 0);
        String[] messages = (String[]) get("messages");
        assertEquals(1, num("smsType"));
        assertEquals(messages[3], get("dialogText"));
        // The left soft key accepts the offer; the send fails because paid is false, and the
        // dialog switches to messages[1].
        GameHarness.key(-6, "smsState", 3);
        assertEquals("no SMS network: payment failed", messages[1], get("dialogText"));
        GameHarness.await("smsState", 0);
        GameHarness.key(-7, "smsState", 4);
        GameHarness.key(53, "screenState", 100);
        assertFalse((Boolean) get("smsDialogActive"));
        GameHarness.key(53, "menuState", 0);
    }

    @Test
    public void levelOneIsFreeAndACancelledUnlockResumesAwayFromTheEnd() throws Exception {
        play(1);
        // Completing level 1 from its start opens no dialog and advances straight to mode 2.
        call("checkLevelComplete");
        assertFalse((Boolean) get("smsDialogActive"));
        GameHarness.await("menuState", 1);
        assertEquals(2, num("mode"));
        int tw = num("tileWidth");
        // At column 60 of level 2, completion needs the unlock, so the type 0 dialog with
        // messages[0] opens.
        GameHarness.set(c, "playerX", (short) (60 * tw));
        call("checkLevelComplete");
        assertTrue((Boolean) get("smsDialogActive"));
        assertEquals(0, num("smsType"));
        assertEquals(((String[]) get("messages"))[0], get("dialogText"));
        GameHarness.key(-7, "smsState", 4);
        GameHarness.key(53, "smsDialogActive", false);
        assertEquals(2, num("mode"));
        // A cancelled unlock puts the hero back at column 37, the checkpoint, and leaves flag 1
        // unset.
        assertEquals(37, num("playerX") / tw);
        assertFalse(((boolean[]) get("levelFlags"))[1]);
        // completing level 1 saved the game at level 2
        GameHarness.set(c, "mode", (byte) 5);
        assertTrue((Boolean) call("loadGame"));
        assertEquals(2, num("mode"));
    }

    @Test
    public void paidReviveGivesThreeLivesAndPaidUnlockGoesOnAndIsSaved() throws Exception {
        play(2);
        org.microemu.cldc.sms.Connection.paid = true;
        GameHarness.set(c, "livesLeft", 0);
        call("showGameOver", 0);
        GameHarness.await("smsDialogActive", true);
        // The first press moves the dialog to smsState 2; the second sends the message and closes
        // the dialog.
        GameHarness.key(-6, "smsState", 2);
        GameHarness.key(-6, "smsDialogActive", false);
        assertEquals("sms://1234567", org.microemu.cldc.sms.Connection.sentTo);
        // A paid revive gives three lives and full health.
        assertEquals(3, num("livesLeft"));
        assertEquals(num("maxHitPoints"), num("health"));

        call("checkLevelComplete");
        assertEquals(0, num("smsType"));
        GameHarness.key(-6, "smsState", 2);
        // Paying for the unlock sends to a different number than the revive did and goes on to
        // level 3.
        GameHarness.key(-6, "mode", 3);
        assertEquals("sms://12345", org.microemu.cldc.sms.Connection.sentTo);
        assertTrue(((boolean[]) get("levelFlags"))[1]);
        GameHarness.await("menuState", 1);
        // Clearing the flags in memory shows that loadGame restores flag 1 from the saved record.
        GameHarness.set(c, "levelFlags", new boolean[8]);
        assertTrue((Boolean) call("loadGame"));
        assertTrue("the unlock is saved", ((boolean[]) get("levelFlags"))[1]);
        assertEquals(3, num("mode"));
    }

    @Test
    public void theStatsPanelStillOpensAfterATextIsClosedWithTheRightSoftKey() throws Exception {
        play(1);
        // The right soft key opens the stats panel, state 2, before the walk.
        GameHarness.key(-7, "statsPanelState", 2);
        // walking on to the first tutorial text, closed with the right soft key, panel and all
        c.keyPressed(54);
        GameHarness.await("messageShown", true);
        c.keyReleased(54);
        GameHarness.key(-7, "messageShown", false);
        // After a text is closed, the same key must still open the panel (2) and close it (0).
        GameHarness.key(-7, "statsPanelState", 2);
        GameHarness.key(-7, "statsPanelState", 0);
    }

    @Test
    public void statusBarStatsPanelAndShoeBar() throws Exception {
        play(2);
        GameHarness.set(c, "health", 50);
        GameHarness.set(c, "scoreTotal", 120);
        // An offscreen 176 by 208 image stands in for the screen, and getRGB reads back single
        // pixels.
        Image img = Image.createImage(176, 208);
        Graphics g = img.getGraphics();
        call("drawStatusBar", g);
        assertEquals("digits 7 wide", 7, num("charWidth2"));
        int[] px = new int[1];
        // x 20 lies in the filled part of the health bar, and x 40 in the grey unfilled part.
        img.getRGB(px, 0, 1, 20, 4, 1, 1);
        assertEquals("half the health bar is red", 0xff3333, px[0] & 0xffffff);
        img.getRGB(px, 0, 1, 40, 4, 1, 1);
        assertEquals(0x666666, px[0] & 0xffffff);

        // the right soft key drops the stats panel in, and again takes it back
        GameHarness.key(-7, "statsPanelState", 2);
        call("drawHud", g, 4, 0);
        img.getRGB(px, 0, 1, 10, 15, 1, 1);
        assertEquals(0x330099, px[0] & 0xffffff);
        GameHarness.key(-7, "statsPanelState", 0);

        // the shoe's ticks left (animTick) as a bar over the hero
        GameHarness.set(c, "animTick", 200);
        // The hero's screen position is his map position plus the camera offset; the bar is drawn
        // 10 pixels to the right of it and 6 above.
        int x = num("playerX") + num("cameraX") + 10, y = num("playerY") + num("cameraY") - 6;
        call("drawFlash", g);
        img.getRGB(px, 0, 1, x, y, 1, 1);
        assertEquals(0xffff00, px[0] & 0xffffff);
    }
}
