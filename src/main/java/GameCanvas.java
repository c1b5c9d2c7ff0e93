import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas holding the game state. It also runs the SMS payment dialog and translates
 * key codes into the game's key state.
 *
 * The constructor fills the lookup tables, sprite frame sets and menu texts, then starts the
 * title music and the game thread.
 *
 * 游戏画布：负责游戏绘制和核心逻辑。
 *
 * Player logic and drawing on a Nokia FullCanvas. actionState selects the animation set, and every
 * jump and fall enters actionState 77, with nextPhase as its sub-step.
 *
 * It holds player stats, the save format and the per-enemy state machines that run once per tick.
 * Enemy arrays are indexed by the slot in enemyLayouts for the current mode.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * keyPressed turns the key codes -7, 22 and -22 into command -7, and -21, -6 and 21 into -6.
     * When this is true the two results trade places, so every screen that tests -6 or -7 answers
     * to the other soft key.
     */
    public boolean softKeysSwapped;
    /**
     * needsLevelPayment answers false at once while this is false, so checkLevelComplete goes
     * straight to nextLevel and the payment dialog never opens.
     */
    public boolean smsEnabled = true;
   /**
    * Dialog texts by index: 0 is the level prompt that checkLevelComplete opens, 1 replaces the
    * text when sending fails, 2 replaces it when the player cancels, and 3 is the revive prompt
    * that respawnAtCheckpoint opens when no lives are left.
    */
   public final String[] messages = { "发送过关短信，每条1元人民币!",
                                      "付款失败：\n1、非中国移动用户\n2、电话卡已过期\n3、余额不足\n4、其它。\n谢谢您对本游戏的支持。",
                                      "用户取消发送：谢谢您对本游戏的支持!",
                                      "发送复活短信，每条1.5元人民币，并获得3条命！"
   };
    /**
     * Highlighted row of drawMenuList. The main menu and the pause menu share it, and it goes back
     * to 0 whenever a row is chosen, so every list opens on its first row.
     */
    public byte subState;
    /**
     * While true, renderFrame draws paintSmsDialog over the frame and gives it the key, and
     * drawScreen skips updateState and updateEnemies, so the game stands still behind the dialog.
     * showGameOver also ignores deaths while it is set.
     */
    public boolean smsDialogActive;
    /**
     * 0 for the level payment, 1 for the revive. paintSmsDialog picks the SmsSender arguments by
     * it and decides from it what success and cancelling do.
     */
    public byte smsType;
    public String dialogTitle;
    public String dialogText;
    /**
     * Step of paintSmsDialog: 0 waits for send or cancel, 1 is sending, 2 sent, 3 failed, 4
     * cancelled.
     */
    public byte smsState;
    /**
     * Frames spent in the current smsState. It times the success, failure and cancel notices and
     * sets the number of dots shown while sending.
     */
    public byte smsTimer;
    public SmsSender smsSender;
    /**
     * Vertical pixel offset of the dialog text in drawScrollingText. It drops by one each frame
     * and jumps back to screenHeight - 40 once the last line has passed the top.
     */
    public int textScrollY;
    /**
     * One flag per level, indexed mode - 1; a true entry lets that level end without a payment.
     * Only entry 0 starts true, a successful level payment sets its entry, and saveGame and
     * loadGame carry the whole array.
     */
    public boolean[] levelFlags;
    /**
     * Current level, counted from 1. Per-level tables such as enemyLayouts and sceneHotspots are
     * read at mode - 1, and the same number is the sprite group that setScreen loads for the
     * level.
     */
    public byte mode;
    /**
     * Filled by type 2 items and shown by drawStatusBar as a bar energyPercent / 2 pixels long;
     * passing 100 turns on critical.
     */
    public int energyPercent;
    // --- 屏幕显示信息 ---
    public static int screenWidth;
    public static int screenHeight;
    /**
     * run loops while this is true. The main menu's last row clears it, which ends the loop and
     * destroys the application.
     */
    public static boolean busy;
    /**
     * Top-level screen that renderFrame branches on: -1 splash, 0 main menu, 1 play, 88 loading.
     * setScreen sets 88, and drawLoading moves on to nextState when its group is loaded.
     */
    public int menuState;
    /**
     * Sub-screen within menuState. In the main menu 0 is the list, 1 and 2 start or continue a
     * game, 3 about, 5 help, 6 sound; in play 0 is the game, 1 the pause list, 5 and 6 help and
     * sound, 88 the level title, 100 defeat and 101 victory.
     */
    public int screenState;
    /**
     * Frame counter advanced by drawFlash. Its value mod 4 drives the blinking of the critical
     * energy bar and of the shoe bar over the hero.
     */
    public byte flashTimer;
    /**
     * Last key for per-frame handling. 8888 means none; -6 and -7 are the soft keys after swapping.
     */
    // pending key code, 8888 when no key is waiting
    public int command;
    /**
     * Direction bits now held: 16 up, 32 down, 4 left, 8 right. Handlers compare it with ==, so
     * while two directions are held none of them matches; up and right together give 24.
     */
    public static int dpadKeyMask = 0;
    /**
     * 128 while the # key is held, else 0. Jumps start while it holds 128, so a key kept down
     * jumps again on landing.
     */
    public static int jumpKeyMask = 0;
    /**
     * Holds 53 (key 5) or 64 (key 0) while an attack key is down.
     */
    public static int attackKeyMask = 0;
    /**
     * Set by showMessage and showStyledMessage, cleared when drawMessageBox closes the last page
     * or by clearMessage. While true the hero and enemies do not update and the soft keys of play
     * are ignored, and the story and the cutscene wait for it to fall.
     */
    public boolean messageShown;
    /**
     * True while any of the 20 effect slots is alive: spawnEffect sets it and updateEffects works
     * it out again each frame. The new-game screen waits for it to fall, and drawMessageBox lets
     * -7 skip a scene only while it holds.
     */
    public boolean active;
    /**
     * Time read just after each sleep in run; the next sleep length is measured from it.
     */
    public long lastFrameTime;
    public int loadProgress;
    public String helpText;
    public String aboutText;
    /**
     * Holds the sleep length in milliseconds that run works out for each frame.
     */
    public long startTime;
    /**
     * Where renderFrame parks command while a message or the payment dialog is shown, so the
     * screen drawn underneath sees 8888; the dialog then gets the parked key back.
     */
    public int heldCommand;
    /**
     * Text of the current message. drawMessageBox cuts it into rows of charsPerLine characters and
     * pages of messageLines rows, counting characters rather than pixel widths.
     */
    public String messageText;
    public int messageIcon;
    /**
     * Page drawMessageBox shows, counted from 0.
     */
    public int messagePage;
    public int messageLines;
    public int messageY;
    public int messageX;
    /**
     * Panel style: sprite 13 is drawn centred at the top, and the text gets a fixed colour and
     * rows only one pixel apart. The tutorial pages use it.
     */
    public boolean messageOnPanel;
    public int charsPerLine;
    /**
     * 11 by 7 scroll markers for drawScrollText, loaded from /updown.png the first time they are
     * needed; region y 7 is drawn at the top when scrolled, y 0 at the bottom when more text
     * follows.
     */
    public Sprite scrollArrows;
    /**
     * First visible row of drawScrollText. Up and down move it, and leaving the screen with -7
     * resets it to 0.
     */
    public int animTimer;
    /**
     * Sound switch from the sound menu; resumeMusic starts the tune only while it is true.
     */
    public boolean soundOn;
    /**
     * Looping tune prepared by playMusic. Only the play state starts it, and pausing stops it.
     */
    public Player bgm;
    /**
     * Volume shown by drawGauge and passed to VolumeControl.setLevel, stepped by 10 in the sound
     * menu.
     */
    public int musicVolume;
    /**
     * Selected row of the sound menu: 0 the on/off switch, 1 the volume; up and down move between
     * them.
     */
    public int hudTimer;
    /**
     * Arrow picture for drawSwipeHint, loaded from /rightleft.png on first use. Its top 9 rows are
     * shown on the left of a label and the next 9 rows on the right, each clipped to 5 columns.
     */
    public Image arrowImage;
    /**
     * Counter 0 to 5 used by the sound menu. The hint arrows are drawn on values 0 to 3, so they
     * blink with a period of six frames.
     */
    public byte animFrame;
    // --- 特效相关变量 ---
    public byte[] effectPhase;
    public byte[] effectType;
    /**
     * Background tile layer, [column][row]. A value v is drawn from sheet 21 at tile column v %
     * tileTypeCount and tile row v / tileTypeCount, and 55 means no tile.
     */
    public byte[][] mapTilesA;
    public int[] effectVx;
    public int[] baseY;
    public int[] effectX;
    public int[] effectY;
    public int[] effectTimer;
    public int[] effectValue;
    /**
     * Text drawn by effect 5.
     */
    public String[] effectText;
    public boolean[] alive;
    /**
     * Counts the frames of the blink after resetStats; drawScreen advances it and resets it at 12.
     */
    private byte shakeFrame;
    /**
     * Step of the level 7 ending in drawEndingScene: 0 waits for the hero to reach the villain, 1
     * waits for his message to close.
     */
    public byte endingStage;
    /**
     * Pages of the new-game story, shown one after another by effect 102.
     */
    public String[] dialogLines;
    /**
     * Set by the level 4 cutscene on each of its ticks. While true drawScreen ignores the soft
     * keys and skips updateState and updateEnemies, so the effect alone moves the hero.
     */
    private boolean inCutscene;
    /**
     * Set on some idle frames 4, one chance in four; drawCharacter then draws part row 3 from the
     * pose instead of coinRects[0].
     */
    private boolean atPeak;
    /**
     * Vertical speed of the hero times ten, negative upwards. Each tick moves him fadeY / 10
     * pixels and gravity adds to it; a take-off sets -140.
     */
    private int fadeY;
    /**
     * This tick's vertical move, fadeY / 10.
     */
    private int velocityStep;
    /**
     * Ticks left before a crawl may move again after its hands bumped into something; updateWalk
     * also counts it down.
     */
    private byte cooldown;
    /**
     * Sideways move per tick in the air, set to 4 or -4 by a jump or a held direction, worn down
     * by 1 a tick at the top of a jump and late in a fall.
     */
    private byte speedX;
    /**
     * Set by resetStats on every start and respawn. While set the hero blinks, isPlayerInRange and
     * applyDamage leave him alone, and drawScreen clears it after 12 frames.
     */
    private boolean invulnerable;
    /**
     * Hero animation frame counted from 1; the pose drawn is animFrame2 - 1 of the table that
     * actionState selects, so each handler must keep it within its table's frame count.
     */
    public byte animFrame2;
    /**
     * Counter behind isTickMultiple; knockDown and updateHurt reset it to 0.
     */
    public byte jumpStep;
    /**
     * The move that computeOffset prepares and applyOffset adds, kept apart so the collision tests
     * can try it first.
     */
    public int deltaX;
    public int deltaY;
    /**
     * Step of a jump or fall in actionState 77: 0 take-off, 1 rising, 2 the top, 3 falling, 4
     * landed. State 101 and the machine also set it.
     */
    private byte nextPhase;
    /**
     * Charge of the charged punch, 0 to 25. drawCharacter pushes the fist part that many pixels
     * forward on the release frame.
     */
    private int punchCharge;
    /**
     * Set when energyPercent passes 100. strikeEnemies deals double attackPower while it holds,
     * and the energy bar blinks full; resetGame clears it.
     */
    public boolean critical;
    /**
     * Hero health; a value of 0 or less from a blow calls showGameOver.
     */
    public int health;
    /**
     * Gathered by type 0 items; every 100 past raises maxHitPoints by 5 and keeps the rest.
     */
    public int hpProgress;
    /**
     * Gathered by type 1 items; every 100 past raises attackPower by 5 and keeps the rest.
     */
    public int attackProgress;
    /**
     * Set when the hero is hit. drawScreen then calls knockDown, and until updateHurt clears it
     * isPlayerInRange and applyDamage leave him alone, so one hit cannot land twice.
     */
    public boolean enemyHitPending;
    /**
     * Set with heroDying by showGameOver; respawnAtCheckpoint acts on it once the death effect has
     * ended.
     */
    public boolean respawnPending;
    /**
     * Top of the health bar and the refill value of resetStats; saved as one unsigned byte.
     */
    public int maxHitPoints;
    /**
     * True from showGameOver until the death effect (44 or 45) ends. Meanwhile drawScreen holds
     * the hero in actionState 102 and no blow or range check reaches him.
     */
    public boolean heroDying;
    /**
     * Stats panel (effect 9): 0 none, 2 shown, 1 leaving. The right soft key steps it, and the
     * effect sets it back to 0 once it is off the screen again.
     */
    public byte statsPanelState;
    /**
     * Collision and extra layer, [column][row]. Value 1 is solid for isSolid; 15, 16, 25 and 26
     * are slopes for tileTypeAt; on vine and stacked-block cells it holds the number of pieces.
     */
    public byte[][] mapTilesC;
    /**
     * Level whose map is loaded; drawLoading rereads that map and drawMap picks stageSprites by
     * it.
     */
    public byte mapIndex;
    /**
     * Height of the medium system font, refreshed by loadFont each frame; line spacing in every
     * text routine is built from it.
     */
    public int fontHeight;
    /**
     * Hero position in map pixels, the origin that every pose offset is added to. Standing on
     * ground, his feet are 42 px below playerY.
     */
    public short playerX;
    public short playerY;
    /**
     * Hero state that updateState and render branch on: 0 idle, 1 walk, 2 kick, 3 pipe route, 4
     * punch, 5 crawl, 6 charged punch, 7 vine, 8 frame cycling, 9 slope, 10 hurt, 77 jump or fall,
     * 101 thrown by the machine, 102 hidden during death and the level-end scene.
     */
    public byte actionState;
    public byte mapWidth;                  // 地图宽度（格）
    public byte mapHeight;                 // 地图高度（格）
    public byte tileWidth;
    public byte tileHeight;                // 每格高度（像素）
    /**
     * Whole tiles across and down the screen; drawMap draws two more than this each way so partly
     * visible tiles are covered.
     */
    public byte viewTilesX;
    public byte viewTilesY;
    /**
     * Tiles per row on the tile sheet, used to turn a mapTilesA value into a column and row.
     */
    public byte tileTypeCount;
    /**
     * Set to 1 by loadStage; while it is 1 drawLoading reads the map again and loads the enemy
     * animations on each loading frame.
     */
    public byte loadStage;
    /**
     * Added to map coordinates to get screen ones. updateCamera centres the hero and clampCamera
     * keeps it between screen size minus map size and 0.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Four 22 by 22 regions side by side on sheet 31. render cycles them for the hero while a
     * route moves him, and effect 100 shows them by effectTimer % 4 in its phase 1.
     */
    public final int[][] attackFrames;
    /**
     * The part region tables are {x, y, width, height} on sheet 31; rectsOf lists which pose row
     * uses which table.
     */
    public final int[][] bodyRects;
    public final int[][] baseRects;
    public final int[][] armRects;
    public final int[][] legRects;
    public final int[][] armFrames;
    public final int[][] ceilingTiles;
    public final int[][] coinRects;
    public final int[][] bridgeRects;
    /**
     * Pose tables, [frame][row]: rows 0 to 9 are {region index, dx, dy} for one part each and row
     * 10 is a {dx, dy} shift for the whole frame. A negative index hides rows 4, 8, 11 and 12 in
     * drawCharacter and leaves any row out of the hit box.
     */
    public final byte[][][] fallPoses;
    public final byte[][][] idleAnim;
    public final byte[][][] walkAnim;
    public final byte[][][] kickAnim;
    public final byte[][][] punchAnim;
    public final byte[][][] chargedPunchAnim;
    public final byte[][][] crawlAnim;
    public final byte[][][] airAnim;
    public final byte[][][] vineClimbAnim;
    public final byte[][][] birdAnimData;
    public final byte[][][] hurtAnim;
    /**
     * The box built by updateHitboxes or boundPart, kept as four corners: [0],[1] top left,
     * [2],[3] top right, [4],[5] bottom right, [6],[7] bottom left. So [0] and [6] are the left
     * edge, [2] and [4] the right, [1] and [3] the top, [5] and [7] the bottom.
     */
    public int[] bounds;
    /**
     * Which of the ten pose rows updateHitboxes puts into bounds. clearFlags empties it and
     * setFlag adds rows, so each check picks the body parts it tests: feet, hands, head or fist.
     */
    private boolean[] boxTouched;
    /**
     * Top-left pixel of the last solid tile isSolid met with snap set; handlers snap the hero
     * against it after a wall or floor hit.
     */
    private int anchorX;
    private int anchorY;
    /**
     * The shoe's extra jump is ready: updateMovement spends it on the next # press in the air.
     */
    public boolean flashing;
    /**
     * Ticks left on the shoe, 200 on pickup; drawFlash shows them as a bar animTick / 8 pixels
     * wide.
     */
    public int animTick;
    /**
     * Index of the vine let go of last, from findExit; updateMovement will not grab that same vine
     * again while it stays here.
     */
    public byte lastTile;
    /**
     * Left x of the vine findExit last found; climbing places the hero on either side of it.
     */
    public int checkpointX;
    /**
     * Tutorial pages, each opened once by checkTriggers when the hero reaches the column in
     * checkpointPositions at the same index.
     */
    public final String[] helpTexts;
    /**
     * Which tutorial pages have opened; resetGame clears them.
     */
    public boolean[] helpShown;
    public final byte[][] checkpointPositions;
    /**
     * Column and row of the last slope cell tileTypeAt found.
     */
    public byte[] hitTile;
    /**
     * In slope walking: 1 while a direction is held, 0 while standing; render draws walkAnim or
     * idleAnim by it.
     */
    public byte finished;
    /**
     * Air attack overlay: [0] the attack state being played (2 kick, 4 punch) or -1 for none, [1]
     * the airAnim frame to return to, [2] the overlay's own frame.
     */
    private byte[] saveBuffer;
    /**
     * Pipe routes, each a list of waypoints {facing, x, y} in map pixels. Waypoint 0 is where
     * touchTile enters the route; routes 1, 2 and 3 end in the machine, the level-end scene and a
     * blow on enemy 0.
     */
    public final int[][][] levelMapData;
    /**
     * Route being travelled; routeStep is its step (0 pipe opening, 1 moving to the start, 2
     * following waypoints) and waypointIndex the waypoint reached.
     */
    public byte routeIndex;
    public byte routeStep;
    public byte waypointIndex;
    /**
     * Per-tick step toward waypoint 0, a tenth of the distance, set by startRoute.
     */
    public int[] moveVelocity;
    /**
     * Pickups so far of each item 0 to 2.
     */
    public int[] actionCounts;
    /**
     * {type, amount, score} per item; mapTilesB values 0 to 2 pick the row.
     */
    public int[][] itemTable;
    public final int[][] jumpTable;
    /**
     * {health, damage to the hero, walking speed} per enemy kind. drawSprites also adds the health
     * to the score when one of that kind is defeated.
     */
    public final int[][] enemyTable;
    /**
     * Enemy state is kept in parallel arrays of 20, indexed by the enemy's place in
     * enemyLayouts[mode - 1]; the kind comes from the map's E line.
     */
    public byte[] enemyKind;
    public boolean[] enemyDead;
    public int[] enemyX;
    public int[] enemyY;
    /**
     * Box size from the enemy's anchor. A negative value makes the box reach left or up from it,
     * and the sign also chooses where isBlocked looks for walls.
     */
    public short[] enemyWidth;
    public short[] enemyHeight;
    /**
     * Frame within the kind's SpriteSet, set by its state machine.
     */
    public int[] enemyFrame;
    public int[] enemyHealth;
    /**
     * What one blow of this enemy takes from the hero's health.
     */
    public int[] enemyHp;
    /**
     * Pixels per step while walking; in the dying fall, state 4, it becomes the fall speed times
     * ten.
     */
    public int[] enemySpeed;
    /**
     * 3 faces +x; 4 faces -x and is drawn mirrored.
     */
    public byte[] enemyDir;
    public boolean[] enemyActive;
    /**
     * The enemy's behaviour state in updateEnemy; for most kinds 0 patrols, 1 chases, 3 attacks, 4
     * dies and 5 is hurt.
     */
    public byte[] bulletDamage;
    /**
     * Tick counter of the enemy's current state; while the slot is inactive it counts toward the
     * respawn at 1000.
     */
    public short[] bonusValues;
    /**
     * Set for kind 2: updateEnemies runs it even off screen and never respawns it.
     */
    public boolean[] enemyAlwaysActive;
    /**
     * Set by strikeEnemies on a hit. drawSprites kills only an enemy that has it, and the hurt
     * state clears it again.
     */
    public boolean[] bonusFlags;
    /**
     * Animation of each enemy kind, filled by loadSpriteSets.
     */
    public SpriteSet[] sceneObjects;
    /**
     * Enemy start cells {column, row} per level; level 1 has none.
     */
    public final int[][][] enemyLayouts;
    /**
     * Hero start and respawn cells {column, row} per level; the first is the start, and resumeGame
     * picks the last one at or behind the hero.
     */
    public int[][][] sceneHotspots;
    public Random random;
    public byte currentScene;
    public byte previousScene;
    /**
     * Pause menu rows; drawPauseMenu acts on their index.
     */
    public String[] menuItemsA;
    public String[] menuItemsB;
    public int[][] exits;
    /**
     * Per level, scenery pairs {column, row, column, row} drawn by drawMap from sheet 2, each
     * piece standing with its bottom on its row.
     */
    public short[][][] stageSprites;
    /**
     * Map cells with something in mapTilesB that lie in this frame's view, rebuilt by drawMap and
     * drawn by drawObjects.
     */
    public Vector pendingEvents;
    /**
     * Cells of vines (mapTilesB 7 or 8), collected by loadMap; findExit climbs them and
     * drawObjects draws them.
     */
    public Vector activeSprites;
    /**
     * Region table for the object sheet 22 and a few others: 0 to 3 items, 4 to 9 vine pieces, 10
     * to 23 scenery and blocks, 24 to 28 the machine, 29 the thrown hero, 30 the falling object,
     * 31 the rising column.
     */
    public final int[][] clipRects;
    /**
     * Machine cycle: 0 idle, 1 drawing the hero in, 2 throwing him out; drawAttackEffect advances
     * it while the machine is on screen.
     */
    public byte attackPhase;
    /**
     * Mouth piece of the machine drawn this frame: 0, 1 or 2 for clipRects 24, 25 and 26.
     */
    public byte attackFrame;
    /**
     * Frames spent drawing the hero in; at 3 the machine throws him.
     */
    public byte attackTimer;
    /**
     * Villain pose, a row of blockShapes.
     */
    public byte faceFrame;
    /**
     * Lives in reserve; a death takes one, and at 0 the revive offer opens instead.
     */
    public int livesLeft;
    /**
     * Score from items and defeated enemies.
     */
    public int scoreTotal;
    /**
     * Villain regions on sheet 4; entries from 11 on are the alternate first parts used while
     * facingLeft.
     */
    public final int[][] bossFrames;
    /**
     * Villain poses, each four parts {bossFrames index, dx, dy} from villainX and villainY; an
     * index below 0 hides the part.
     */
    public final byte[][][] blockShapes;
    /**
     * When true drawVillain takes part 0 from bossFrames entry 11 on.
     */
    public boolean facingLeft;
    /**
     * Villain position in map pixels, set by loadStage on levels 4 and 7.
     */
    public int villainX;
    public int villainY;
    /**
     * Object layer, [column][row]: 0 to 3 items, 7 and 8 vines, 10 to 23 and 32 to 46 scenery, 24
     * to 26 the machine, 100 and 101 pipes, -1 nothing.
     */
    public byte[][] mapTilesB;
    /**
     * Health taken from an enemy by each blow, doubled while critical.
     */
    public int attackPower;
    /**
     * Regions on sheet 7 drawn by drawBodyPart in the level-end scene.
     */
    public final int[][] attachFrames;
    /**
     * Three-piece figures for drawBodyPart: [0] a region at the origin, [3] with offset [4],[5],
     * [6] with offset [7],[8]; a negative index hides a piece.
     */
    public final byte[][] heroPhysics;
    /**
     * Set by drawObjects when a machine cell is in view this frame; drawScreen then calls
     * drawAttackEffect, which clears it.
     */
    public boolean loading;
    /**
     * 3 faces +x. The same numbers are the right and left sides of hitsBounds, so
     * hitsBounds(facing, ...) tests the side ahead.
     */
    public byte facing;                    // 4 表示镜像绘制
    /**
     * Map pixel of the machine seen last, its y 7 px below the cell top; the machine holds and
     * throws the hero from here.
     */
    public int[] cameraOffset;
    public byte routeMode;
    /**
     * The pipe animation is running; it holds a route at its step 0 and keeps enemies from finding
     * or hurting the hero.
     */
    public boolean blinking;
    /**
     * Frames since the pipe frame last changed, 0 to 2.
     */
    public byte blinkTick;
    public int[][] damageBoxes;
    /**
     * Pipe frame 1 to 5; while not blinking it rests at 1.
     */
    public byte blinkFrame;
    public byte[][] blinkParts;
    /**
     * Width of one digit of the number picture; charSpacing is the gap after it.
     */
    public int charWidth2;
    public int charSpacing;
    public Image numberImage;
    /**
     * Pictures of the image loading screen, loaded the first time that screen is shown.
     */
    public Image loadBackground;
    public Image loadBar;
    /**
     * Where drawLoading goes when its group is complete: menuState and screenState.
     */
    public byte nextState;
    public byte nextSubState;
    /**
     * Loading screen look: 0 text with dots, 1 pictures with a bar.
     */
    public byte screenMode;
    /**
     * 0 frees every sprite slot outside the new group first, 1 keeps them; any other value makes
     * loadProgress report 0.
     */
    public byte transitionType;
    /**
     * Sprites of the group loaded so far, one per loading frame.
     */
    public int loadCount;
    /**
     * Row of groupSlots being loaded.
     */
    public byte resourceGroup;
    public int frameDelay;
    public int frameTick;
    /**
     * Number of sprite slots; every id in groupSlots must be below it.
     */
    public static int maxObjects = 50;
    /**
     * Sprite slots by resource id, filled by loadSprite from ResourceLoader.pathFor(id) and
     * emptied on a hard group switch.
     */
    public Sprite[] sprites;
    /**
     * Sprite ids each group needs: row 0 the menus, row n level n.
     */
    public final short[][] groupSlots;

    public GameCanvas() {
        // Eight levels; only the first is open without payment.
        levelFlags = new boolean[8];
        levelFlags[0] = true;
        // The game starts on the splash screen.
        menuState = -1;
        screenState = 0;
        command = 0;
        // Help screen text; drawScrollText wraps it at the screen width and also breaks it at
        // every '\n'.
        helpText = "\u6e38\u620f\u80cc\u666f\uff1a\n\u679c\u51bb\u738b\u56fd\u7684\u56db\u5927\u795e\u5668\u88ab\u8d2a\u98df\u5c0f\u6770\u76d7\u8d70\uff0c\u8fd9\u5173\u7cfb\u5230\u6574\u4e2a\u738b\u56fd\u7684\u5b58\u4ea1\uff01\u6211\u4eec\u7684\u679c\u51bb\u738b\u5b50\u4e3a\u4e86\u6574\u4e2a\u738b\u56fd\u7684\u547d\u8fd0\uff0c\u51b3\u5b9a\u8e0f\u4e0a\u5bfb\u627e\u795e\u5668\u7684\u65c5\u7a0b\uff01\n\u64cd\u4f5c\u8bf4\u660e\uff1a\n  4\u952e/\u5de6\u952e  \u5de6\u79fb\u52a8\n  6\u952e/\u53f3\u952e  \u53f3\u79fb\u52a8\n  #\u952e  \u8df3\u8dc3\n  5\u952e  \u6325\u62f3(\u957f\u6309\u7eed\u529b)\n  0\u952e  \u8e22\u817f\n  2\u952e/\u4e0a\u952e  \u4e0a\u6500\u767b\n  8\u952e/\u4e0b\u952e  \u530d\u5310\u524d\u8fdb\n\u9053\u5177\u8bf4\u660e\uff1a\n  \u82f9\u679c\uff1a\u6062\u590d\u751f\u547d\uff0c\u7d2f\u8ba1\u589e\u52a0\u6700\u5927\u751f\u547d\n  \u8349\u8393\uff1a\u7d2f\u8ba1\u589e\u52a0\u653b\u51fb\n  \u9999\u8549\uff1a\u7d2f\u8ba1\u8fdb\u5165\u66b4\u51fb\u72b6\u6001\n";
        // The splash shows only the part before the first '\n'; the about screen shows all of it.
        aboutText = "\u53d1\u884c\u5546\uff1a\u793a\u4f8b\u5de5\u4f5c\u5ba4\n\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000\n\u5ba2\u670d\u90ae\u7bb1\uff1aservice@studio.example\n\u7f51\u5740\uff1awap.studio.example";
        startTime = 0L;
        soundOn = true;
        musicVolume = 50;
        hudTimer = 0;

        // Twenty effect slots; spawnEffect drops an effect when all are in use.
        effectPhase = new byte[20];
        effectType = new byte[20];
        effectVx = new int[20];
        baseY = new int[20];
        effectX = new int[20];
        effectY = new int[20];
        effectTimer = new int[20];
        effectValue = new int[20];
        effectText = new String[20];
        alive = new boolean[20];
        // Story pages for effect 102, shown in this order.
        dialogLines = new String[] {
            "贪吃的小杰比喜欢四处寻找好吃的东西。他的愿望就是能够找到传说中的果冻王国，据说那里到处都是可口的果冻人，他只要一想起来就满脸口水。终于有一天，他在一个小岛上发现了果冻王国。可是果冻人有四大神器的帮助，使得他们拥有超强的体魄、变态的能力，小杰比被他们狠狠的蹂躏。于是小杰比趁夜偷取了四大神器把它们分散到世界各地。",
            "失去四大神器的果冻人，会慢慢恢复到滑软可口的果冻状态，如果不能在四天内将神器找回，那么等待他们的将是最为悲惨的被吃结局。",
            "我们英勇威猛、飘逸帅气的果冻王子，为了拯救全国人民的命运，踏上了寻找神器，教训小杰比的旅程。。。"
        };
        // Spin frames shared by the route and the level-end scene.
        attackFrames = new int[][] {
            {1, 0, 22, 22}, {23, 0, 22, 22}, {45, 0, 22, 22}, {67, 0, 22, 22}
        };
        // Pose row 7, the body, which the landing, crawling and wall tests use as the feet.
        bodyRects = new int[][] {
            {0, 75, 21, 19}, {21, 75, 20, 20}, {0, 95, 18, 18}, {19, 95, 18, 18}, {0, 114, 30, 18}, {0, 133, 30, 18}
        };
        // Pose row 0; its width is what mirrored parts are placed against.
        baseRects = new int[][] {
            {32, 23, 6, 13}, {39, 23, 5, 20}, {45, 23, 5, 31}, {31, 44, 12, 9}, {31, 54, 15, 8},
            {42, 63, 4, 31}, {47, 63, 4, 20}
        };
        // Pose rows 6 and 8; row 8 is the kicking foot for strikeEnemies.
        armRects = new int[][] {
            {75, 38, 12, 13}, {88, 43, 12, 8}, {59, 53, 13, 11}, {73, 52, 14, 13}, {88, 55, 14, 10},
            {53, 70, 11, 11}, {65, 72, 13, 10}, {79, 68, 11, 14}, {52, 82, 15, 13}, {68, 82, 12, 14},
            {81, 84, 14, 11}, {11, 64, 15, 10}
        };
        // Pose rows 5 and 9; row 5 is the charged fist and row 9 the punching fist for
        // strikeEnemies.
        legRects = new int[][] {
            {38, 95, 13, 11}, {52, 96, 11, 13}, {64, 97, 14, 9}, {79, 97, 13, 10}, {38, 109, 14, 10},
            {56, 109, 9, 14}, {67, 110, 14, 12}, {38, 126, 11, 9}, {50, 126, 10, 10}, {61, 127, 13, 9},
            {75, 127, 12, 10}, {38, 137, 10, 10}, {49, 137, 9, 13}, {60, 137, 11, 11}
        };
        // Pose row 2, the hands that crawling and climbing test for room.
        armFrames = new int[][] {
            {51, 29, 12, 11}, {51, 41, 12, 11}
        };
        // Pose row 1, the head; getting up from a crawl needs room for it 19 px higher.
        ceilingTiles = new int[][] {
            {51, 23, 11, 5}, {63, 23, 11, 5}, {64, 29, 10, 11}
        };
        // Pose row 3; standing shows entry 0 except on atPeak frames.
        coinRects = new int[][] {
            {31, 63, 3, 4}, {35, 63, 3, 4}, {39, 62, 3, 5}
        };
        // Pose row 4 and the extra airAnim rows 11 and 12.
        bridgeRects = new int[][] {
            {47, 55, 3, 7}, {51, 55, 2, 7}, {54, 55, 4, 7}, {32, 68, 8, 3}, {32, 72, 8, 3}, {}
        };
        // Each animation frame in these byte tables has eleven rows. Ten are triples and the last
        // is a pair; airAnim is the exception with thirteen rows. Every value must fit a byte,
        // -128 to 127, or the literal will not compile without a cast.
        fallPoses = new byte[][][] {
            {
                {4, 0, 0}, {0, 15, 0}, {0, 15, 5}, {2, 20, 5}, {0, 12, 8}, {10, 17, 14},
                {11, 11, 31}, {2, 9, 15}, {-1, -18, -25}, {1, 4, 13}, {0, 0}
            }
        };
        // Five standing frames, advanced every third tick by updateIdle.
        idleAnim = new byte[][][] {
            {
                {0, 0, 0}, {0, 6, 0}, {0, 6, 5}, {0, 11, 6}, {0, 3, 8}, {11, 10, 22},
                {4, 8, 33}, {2, -2, 15}, {5, -4, 32}, {1, -10, 21}, {0, 0}
            },
            {
                {0, 0, -1}, {0, 6, -1}, {0, 6, 4}, {0, 11, 5}, {0, 3, 7}, {11, 9, 21},
                {4, 8, 33}, {2, -2, 14}, {5, -4, 32}, {1, -9, 20}, {0, 0}
            },
            {
                {0, 0, -1}, {0, 6, -1}, {0, 6, 4}, {1, 11, 5}, {0, 3, 7}, {11, 9, 20},
                {4, 8, 33}, {2, -2, 13}, {5, -4, 32}, {1, -9, 19}, {0, 0}
            },
            {
                {0, 0, -1}, {0, 6, -1}, {0, 6, 4}, {1, 11, 5}, {0, 3, 7}, {11, 9, 21},
                {4, 8, 33}, {2, -2, 14}, {5, -4, 32}, {1, -9, 20}, {0, 0}
            },
            {
                {0, 0, 0}, {0, 6, 0}, {0, 6, 5}, {0, 11, 6}, {0, 3, 8}, {11, 10, 22},
                {4, 8, 33}, {2, -2, 15}, {5, -4, 32}, {1, -10, 21}, {0, 0}
            }
        };
        // Six walking frames, one per tick.
        walkAnim = new byte[][][] {
            {
                {3, 0, 0}, {0, 12, -1}, {0, 12, 4}, {0, 17, 5}, {2, 8, 8}, {10, 8, 20},
                {0, -3, 27}, {1, 1, 12}, {5, 3, 30}, {1, -2, 23}, {0, 0}
            },
            {
                {4, 0, 0}, {0, 15, 0}, {0, 15, 5}, {0, 20, 6}, {2, 11, 8}, {8, -4, 19},
                {10, 13, 29}, {1, 2, 14}, {9, -5, 30}, {0, 16, 25}, {0, 0}
            },
            {
                {3, 0, 0}, {0, 12, -1}, {0, 12, 4}, {0, 17, 5}, {2, 8, 7}, {8, -9, 16},
                {10, 10, 27}, {1, -1, 12}, {8, -11, 24}, {0, 11, 24}, {0, 0}
            },
            {
                {4, 0, 0}, {0, 15, -1}, {0, 15, 4}, {0, 20, 5}, {2, 11, 8}, {8, 0, 18},
                {4, 6, 30}, {1, 2, 13}, {8, 0, 28}, {0, 4, 25}, {0, 0}
            },
            {
                {3, 0, 0}, {0, 12, -1}, {0, 12, 4}, {0, 17, 5}, {2, 8, 8}, {7, 16, 20},
                {9, -5, 28}, {0, -1, 13}, {10, 12, 29}, {1, -8, 21}, {0, 0}
            },
            {
                {4, 0, 0}, {0, 15, -1}, {0, 15, 4}, {0, 20, 5}, {2, 11, 8}, {7, 18, 18},
                {3, -4, 26}, {0, 2, 13}, {10, 14, 28}, {1, -4, 19}, {0, 0}
            }
        };
        // Six kicking frames; strikeEnemies runs on frames 3 and 4.
        kickAnim = new byte[][][] {
            {
                {0, 0, 0}, {0, 6, -1}, {0, 6, 4}, {0, 11, 5}, {1, 4, 8}, {13, 14, 19},
                {9, -1, 28}, {2, 1, 15}, {4, 10, 31}, {6, -3, 22}, {0, 0}
            },
            {
                {0, 0, 0}, {0, 6, -1}, {0, 6, 4}, {0, 11, 5}, {1, 4, 8}, {13, 12, 19},
                {4, 6, 31}, {2, 1, 15}, {5, 5, 31}, {6, -7, 22}, {4, 0}
            },
            {
                {0, 0, 0}, {0, 6, -1}, {0, 6, 4}, {0, 11, 5}, {1, 4, 8}, {13, 5, 19},
                {9, 0, 27}, {3, -1, 15}, {7, 16, 19}, {6, -14, 21}, {10, 0}
            },
            {
                {3, 0, 0}, {0, 11, -1}, {0, 11, 4}, {0, 16, 5}, {1, 9, 8}, {13, 3, 19},
                {9, 4, 27}, {3, 5, 15}, {7, 25, 19}, {6, -11, 21}, {5, 0}
            },
            {
                {0, 0, 0}, {0, 6, -1}, {0, 6, 4}, {0, 11, 5}, {1, 4, 8}, {13, 5, 19},
                {9, 0, 27}, {3, -1, 15}, {7, 16, 19}, {6, -14, 21}, {10, 0}
            },
            {
                {0, 0, 0}, {0, 6, -1}, {0, 6, 4}, {0, 11, 5}, {1, 4, 8}, {13, 12, 19},
                {4, 6, 31}, {2, 1, 15}, {5, 5, 31}, {6, -7, 22}, {4, 0}
            }
        };
        // Three punching frames; the blow lands on frame 3.
        punchAnim = new byte[][][] {
            {
                {0, 0, 0}, {0, 6, -1}, {0, 6, 4}, {0, 11, 5}, {0, 3, 8}, {7, -3, 21},
                {4, 7, 30}, {3, 0, 15}, {9, -1, 27}, {0, 2, 25}, {0, 0}
            },
            {
                {3, 0, 0}, {0, 12, -1}, {0, 12, 4}, {0, 17, 5}, {2, 8, 8}, {8, -7, 17},
                {4, 2, 30}, {1, -1, 13}, {9, -11, 27}, {3, 8, 23}, {7, 0}
            },
            {
                {4, 0, 0}, {0, 15, -1}, {0, 15, 4}, {0, 20, 5}, {2, 11, 8}, {8, -7, 14},
                {0, 2, 28}, {1, 2, 13}, {8, -13, 20}, {3, 26, 17}, {8, 0}
            }
        };
        // Charged punch: frames 1 to 4 loop while charging, 5 and 6 release it.
        chargedPunchAnim = new byte[][][] {
            {
                {0, 0, 0}, {0, 6, -1}, {0, 6, 4}, {0, 11, 5}, {0, 3, 8}, {10, 10, 8},
                {4, 0, 31}, {3, -1, 15}, {10, 9, 30}, {6, -3, 24}, {0, 0}
            },
            {
                {0, 0, 0}, {0, 6, -1}, {0, 6, 4}, {0, 11, 5}, {0, 3, 8}, {10, 4, 14},
                {4, 0, 31}, {3, -1, 15}, {10, 9, 30}, {6, -3, 24}, {0, 0}
            },
            {
                {0, 0, 0}, {0, 6, -1}, {0, 6, 4}, {0, 11, 5}, {0, 3, 8}, {10, 11, 16},
                {4, 0, 31}, {3, -1, 15}, {10, 9, 30}, {6, -3, 24}, {0, 0}
            },
            {
                {0, 0, 0}, {0, 6, -1}, {0, 6, 4}, {0, 11, 5}, {0, 3, 8}, {10, 15, 12},
                {4, 0, 31}, {3, -1, 15}, {10, 9, 30}, {6, -3, 24}, {0, 0}
            },
            {
                {3, 0, 0}, {0, 12, -1}, {0, 12, 4}, {0, 17, 5}, {2, 8, 8}, {10, 26, 17},
                {0, -8, 25}, {0, -2, 13}, {5, 5, 28}, {6, -12, 20}, {10, -1}
            },
            {
                {4, 0, 0}, {0, 15, -1}, {0, 15, 4}, {0, 20, 5}, {2, 11, 8}, {10, 27, 16},
                {3, -11, 23}, {0, 1, 13}, {5, 4, 31}, {6, -12, 14}, {13, -2}
            }
        };
        // Six crawling frames; row 4 is -1, so that part is left out.
        crawlAnim = new byte[][][] {
            {
                {3, 0, 0}, {0, 12, 1}, {0, 12, 5}, {0, 17, 6}, {-1, 0, 0}, {9, 5, 16},
                {1, -23, 12}, {4, -11, 6}, {6, -20, 13}, {2, 0, 17}, {0, 0}
            },
            {
                {3, 0, 0}, {0, 12, 1}, {0, 12, 5}, {0, 17, 6}, {-1, 0, 0}, {9, 2, 14},
                {1, -21, 12}, {4, -11, 6}, {6, -15, 14}, {2, 13, 10}, {0, 0}
            },
            {
                {3, 0, 0}, {0, 12, 1}, {0, 12, 5}, {0, 17, 6}, {-1, 0, 0}, {9, 2, 14},
                {1, -21, 12}, {4, -11, 6}, {6, -12, 14}, {2, 22, 14}, {0, 0}
            },
            {
                {3, 0, 0}, {0, 12, 1}, {0, 12, 5}, {0, 17, 6}, {-1, 0, 0}, {9, 8, 15},
                {1, -14, 12}, {4, -11, 6}, {6, -21, 14}, {2, 8, 15}, {0, 0}
            },
            {
                {3, 0, 0}, {0, 12, 1}, {0, 12, 5}, {0, 17, 6}, {-1, 0, 0}, {9, 16, 7},
                {1, -22, 12}, {4, -11, 6}, {6, -23, 11}, {2, 4, 15}, {0, 0}
            },
            {
                {3, 0, 0}, {0, 12, 1}, {0, 12, 5}, {0, 17, 6}, {-1, 0, 0}, {9, 20, 14},
                {1, -9, 7}, {4, -11, 6}, {6, -25, 12}, {2, -1, 15}, {0, 0}
            }
        };
        // Jump frames: 1 and 2 take off, 3 rises, 4 tops out, 5 falls and 7 lands, with two extra
        // parts in rows 11 and 12.
        airAnim = new byte[][][] {
            {
                {0, 0, 0}, {0, 6, -1}, {0, 6, 4}, {0, 11, 5}, {0, 3, 8}, {11, 11, 21},
                {4, 9, 33}, {2, -1, 15}, {5, -3, 32}, {1, -10, 21}, {0, 0}, {-1, 0, 0}, {-1, 0, 0}
            },
            {
                {0, 0, 0}, {0, 6, -1}, {0, 6, 4}, {0, 11, 5}, {1, 4, 8}, {11, 12, 20},
                {0, 0, 26}, {2, -1, 15}, {9, 4, 26}, {1, -9, 22}, {0, 3}, {-1, 0, 0}, {-1, 0, 0}
            },
            {
                {2, 0, 0}, {1, 5, -2}, {0, 5, 3}, {0, 10, 4}, {-1, 4, 8}, {11, 13, 21},
                {0, -5, 36}, {2, -2, 20}, {10, 7, 32}, {1, -13, 22}, {0, 0}, {4, 4, 14}, {3, 3, 17}
            },
            {
                {1, 0, 0}, {0, 5, -1}, {0, 5, 4}, {0, 10, 5}, {-1, 4, 8}, {11, 12, 15},
                {0, -2, 28}, {2, -2, 15}, {10, 6, 27}, {1, -11, 17}, {0, 0}, {-1, 4, 14}, {-1, 3, 17}
            },
            {
                {5, 0, 0}, {2, 4, 16}, {0, 4, 27}, {0, 9, 28}, {1, 2, 31}, {12, 8, 38},
                {2, 6, 49}, {2, -3, 38}, {10, 0, 55}, {6, -11, 43}, {0, 0}, {-1, 4, 14}, {-1, 3, 17}
            },
            {
                {5, 0, 0}, {2, 4, 16}, {0, 4, 27}, {0, 9, 28}, {1, 2, 31}, {12, 8, 38},
                {2, 6, 49}, {2, -3, 38}, {10, 0, 55}, {6, -11, 43}, {0, 0}, {-1, 4, 14}, {-1, 3, 17}
            },
            {
                {6, 0, 0}, {2, 3, 5}, {0, 3, 16}, {0, 8, 17}, {1, 1, 20}, {12, 11, 27},
                {2, 8, 35}, {2, -4, 27}, {10, -5, 44}, {6, -15, 32}, {0, 0}, {-1, 4, 14}, {-1, 3, 17}
            }
        };
        // Four climbing frames, cycled forward going up and backward going down.
        vineClimbAnim = new byte[][][] {
            {
                {0, 0, 0}, {0, 6, -1}, {0, 6, 4}, {0, 11, 5}, {0, 3, 8}, {12, 11, 0},
                {2, 5, 33}, {3, -1, 15}, {10, 7, 27}, {5, 12, 7}, {0, 0}
            },
            {
                {0, 0, 0}, {0, 6, -1}, {0, 6, 4}, {0, 11, 5}, {0, 3, 8}, {12, 12, 7},
                {2, 5, 25}, {3, -1, 15}, {10, 7, 39}, {5, 12, -9}, {0, 0}
            },
            {
                {0, 0, 0}, {0, 6, -1}, {0, 6, 4}, {0, 11, 5}, {0, 3, 8}, {12, 12, 4},
                {2, 5, 23}, {3, -1, 15}, {10, 7, 34}, {5, 12, 9}, {0, 0}
            },
            {
                {0, 0, 0}, {0, 6, -1}, {0, 6, 4}, {0, 11, 5}, {0, 3, 8}, {12, 12, -11},
                {2, 5, 38}, {3, -1, 15}, {10, 7, 26}, {5, 13, 9}, {0, 0}
            }
        };
        // Four frames used by actionState 8 and by phase 2 of the level-end scene.
        birdAnimData = new byte[][][] {
            {
                {4, 47, 14}, {0, 62, 14}, {1, 62, 19}, {2, 67, 19}, {-1, 0, 0}, {10, 77, 24},
                {3, 28, 17}, {4, 39, 20}, {8, 24, 20}, {4, 71, 26}, {0, 0}
            },
            {
                {3, 50, 14}, {0, 62, 14}, {1, 62, 19}, {2, 67, 19}, {-1, 0, 0}, {10, 77, 24},
                {3, 33, 12}, {5, 40, 20}, {8, 26, 14}, {4, 71, 26}, {3, 0}
            },
            {
                {4, 47, 14}, {0, 62, 14}, {1, 62, 19}, {2, 67, 19}, {-1, 0, 0}, {10, 77, 24},
                {3, 28, 30}, {4, 39, 20}, {8, 24, 21}, {4, 71, 26}, {0, 0}
            },
            {
                {3, 50, 14}, {0, 62, 14}, {1, 62, 19}, {2, 67, 19}, {-1, 0, 0}, {10, 77, 24},
                {3, 29, 33}, {5, 40, 20}, {8, 27, 26}, {4, 71, 26}, {3, 0}
            }
        };
        // One hurt frame whose row 10 shifts the whole figure 10 px back.
        hurtAnim = new byte[][][] {
            {
                {4, 0, 0}, {0, 15, -1}, {1, 15, 4}, {2, 20, 4}, {0, 12, 8}, {7, 8, 8},
                {2, 24, 28}, {2, 11, 15}, {5, 15, 31}, {6, 0, 21}, {-10, 0}
            }
        };
        // Hit box corners, see the field.
        bounds = new int[8];
        boxTouched = new boolean[10];
        helpTexts = new String[] {
            "\u6b22\u8fce\u8fdb\u5165\u5947\u5e7b\u738b\u56fd\u7684\u6e38\u620f\uff0c\u4e0b\u9762\u5c06\u7b80\u5355\u4ecb\u7ecd\u6e38\u620f\u7684\u64cd\u4f5c\u3002\u5982\u679c\u60f3\u8df3\u8fc7\u6559\u7a0b\u90e8\u5206\uff0c\u53ef\u4ee5\u6309\u4e0b\u5de6\u8f6f\u952e\u9009\u62e9\u8df3\u8fc7\u6559\u7a0b\uff01\u6309\u4e0b4\uff0c6\u6570\u5b57\u952e\u6216\u8005\u5bfc\u822a\u952e\u7684\u5de6\u53f3\uff0c\u53ef\u4ee5\u63a7\u5236\u4eba\u7269\u7684\u79fb\u52a8\uff01",
            "\u5f88\u597d\uff0c\u770b\u5230\u524d\u9762\u7684\u9ad8\u53f0\u4e86\u5417\uff1f\u73b0\u5728\u60a8\u53ea\u9700\u8981\u6309\u4e0b\u524d\u8fdb\u548c#\u53f7\u952e\u5c31\u53ef\u4ee5\u4f7f\u4eba\u7269\u8df3\u8dc3\uff01",
            "\u5f53\u60a8\u6309\u4e0b\u6570\u5b57\u952e8\u6216\u8005\u5bfc\u822a\u952e\u4e0b\uff0c\u53ef\u4ee5\u4f7f\u4eba\u7269\u8db4\u4e0b\uff0c\u8fd9\u6837\u53ef\u4ee5\u901a\u8fc7\u5411\u524d\u65b9\u90a3\u6837\u72ed\u957f\u7684\u901a\u9053\uff01",
            "\u6309\u4e0b\u6570\u5b57\u952e2\u6216\u8005\u5bfc\u822a\u952e\u4e0a\uff0c\u53ef\u4ee5\u4f7f\u4eba\u7269\u6293\u4f4f\u6811\u85e4\uff0c\u8fd9\u65f6\u7ee7\u7eed\u6309\u4e0a\u6216\u8005\u4e0b\uff0c\u80fd\u5728\u6811\u85e4\u4e0a\u79fb\u52a8\uff01\u6309#\u53f7\u952e\u53ef\u4ee5\u4f7f\u4eba\u7269\u4ece\u6811\u85e4\u4e0a\u8df3\u4e0b\uff01\u4e0b\u9762\u8bd5\u8bd5\u5427\uff01",
            "\u6ce8\u610f\u5230\u4e00\u4e2a\u978b\u5b50\u7684\u9053\u5177\u4e86\u5417\uff0c\u5403\u5230\u5b83\u5f53\u4f60\u8df3\u8dc3\u7684\u65f6\u5019\uff0c\u53ef\u4ee5\u8fde\u8df3\u4e24\u6b21\uff01\u4e0d\u8fc7\u4f5c\u7528\u65f6\u95f4\u6709\u9650\uff0c\u8981\u5c3d\u5feb\u4f7f\u7528\u54e6\uff01",
            "\u5438\u5410\u673a\uff0c\u662f\u5f88\u6709\u7528\u7684\u9053\u5177\uff0c\u518d\u63a5\u4e0b\u6765\u7684\u6e38\u620f\u4f1a\u975e\u5e38\u6709\u7528\uff0c\u8bd5\u8bd5\u770b\u5427\uff01"
        };
        // Seven flags against six pages; checkTriggers loops over helpTexts.length, so the last
        // flag is not reached.
        helpShown = new boolean[7];
        // {column, row} per tutorial page; checkTriggers reads only the column.
        checkpointPositions = new byte[][] {
            {0, 0}, {11, 21}, {29, 21}, {47, 21}, {72, 21}, {79, 15}, {103, 21}
        };
        // Two bytes; saveBuffer below is three bytes starting with -1, so the two buffers are
        // not interchangeable.
        hitTile = new byte[2];
        // -1 in slot 0: no air attack queued.
        saveBuffer = new byte[] {-1, 0, 0};
        // Six routes of waypoints {facing, x, y}.
        levelMapData = new int[][][] {
            {
                {4, 1136, 528}, {4, 1111, 528}, {4, 1089, 528}, {4, 1069, 528}, {4, 1051, 528},
                {4, 1036, 528}, {4, 1021, 528}, {4, 1006, 528}, {4, 991, 528}, {4, 976, 528}, {4, 960, 528},
                {4, 960, 512}, {4, 960, 496}, {4, 960, 480}, {4, 960, 464}, {4, 960, 448}, {3, 960, 448}, {3, 976, 448},
                {3, 992, 448}, {3, 992, 448}, {3, 992, 432}, {3, 992, 416}, {4, 992, 400}, {4, 976, 400}, {4, 960, 374}
            },
            {
                {3, 1168, 80}, {3, 1168, 96}, {3, 1168, 112}, {3, 1168, 128}, {3, 1168, 144}, {3, 1168, 176},
                {3, 1184, 192}, {3, 1200, 192}, {3, 1216, 192}, {3, 1232, 192}, {3, 1264, 192}, {3, 1280, 192},
                {3, 1296, 192}, {3, 1312, 192}, {3, 1328, 192}, {3, 1344, 192}, {3, 1360, 192}, {3, 1376, 196},
                {3, 1392, 200}, {3, 1408, 204}, {3, 1424, 206}, {3, 1440, 208}, {3, 1456, 212}, {3, 1472, 216},
                {3, 1488, 224}, {3, 1504, 232}, {3, 1520, 240}, {3, 1528, 272}, {3, 1536, 288}, {3, 1556, 288}
            },
            {
                {4, 816, 144}, {4, 816, 160}, {4, 816, 176}, {4, 816, 192}, {4, 800, 208}, {4, 784, 208},
                {4, 768, 208}, {4, 752, 224}, {4, 752, 240}, {4, 768, 256}, {4, 784, 256}, {4, 800, 256}, {4, 816, 256},
                {4, 832, 272}, {4, 832, 288}, {4, 816, 304}, {4, 800, 304}, {4, 784, 304}, {4, 768, 304}, {4, 752, 304},
                {4, 736, 320}, {4, 752, 336}, {4, 768, 336}, {4, 784, 336}, {4, 800, 336}, {4, 816, 336}, {4, 832, 336},
                {4, 848, 336}, {4, 864, 336}, {4, 880, 336}, {4, 896, 336}, {4, 912, 336}, {4, 928, 336}, {4, 944, 336},
                {4, 960, 320}, {4, 976, 304}, {4, 992, 288}, {4, 1008, 272}, {4, 1024, 256}
            },
            {
                {3, 592, 192}, {3, 608, 192}, {3, 624, 192}, {3, 640, 192}, {3, 656, 192}, {3, 672, 192},
                {3, 688, 192}, {3, 704, 192}
            },
            {
                {4, 1312, 96}, {4, 1296, 96}, {4, 1280, 96}, {4, 1264, 96}, {4, 1264, 80}, {4, 1264, 64},
                {4, 1264, 48}, {4, 1264, 32}, {4, 1264, 16}, {3, 1280, 16}, {3, 1296, 16}, {3, 1312, 16}, {3, 1328, 16},
                {3, 1344, 16}, {3, 1360, 16}, {3, 1376, 16}, {3, 1376, 32}, {3, 1376, 48}, {3, 1376, 64}, {3, 1376, 80},
                {3, 1376, 96}, {3, 1392, 96}, {3, 1408, 96}, {3, 1424, 96}, {3, 1440, 70}
            },
            {
                {3, 576, 1120}, {3, 576, 1078}
            }
        };
        // Step toward waypoint 0, x then y.
        moveVelocity = new int[2];
        actionCounts = new int[3];
        // Item 0 heals 15 and scores 20, item 1 builds attack by 10 for 25, item 2 fills energy by
        // 18 for 30.
        itemTable = new int[][] {
            {0, 15, 20}, {1, 10, 25}, {2, 18, 30}
        };
        jumpTable = new int[][] {
            {0, 0, 44, 22}, {0, 22, 44, 22}, {0, 44, 44, 26}
        };
        // Kind 2 has 1800 health and speed 0, so it never walks.
        enemyTable = new int[][] {
            {50, 7, 2}, {100, 10, 4}, {1800, 10, 0}, {120, 12, 2}, {150, 15, 2}
        };

        // Twenty slots cover the longest layout, level 5 with 15 enemies.
        enemyKind = new byte[20];
        enemyDead = new boolean[20];
        enemyX = new int[20];
        enemyY = new int[20];
        enemyWidth = new short[20];
        enemyHeight = new short[20];
        enemyFrame = new int[20];
        enemyHealth = new int[20];
        enemyHp = new int[20];
        enemySpeed = new int[20];
        enemyDir = new byte[20];
        enemyActive = new boolean[20];
        bulletDamage = new byte[20];
        bonusValues = new short[20];
        enemyAlwaysActive = new boolean[20];
        bonusFlags = new boolean[20];
        sceneObjects = null;
        // Enemy cells per level, in slot order; level 1 has none.
        enemyLayouts = new int[][][] {
            {},
            {{15, 33}, {29, 26}, {31, 33}, {11, 23}, {15, 13}, {26, 13}, {50, 28}, {60, 23}, {61, 13}},
            {{9, 22}, {19, 21}, {12, 10}, {27, 21}, {41, 17}},
            {{47, 20}},
            {{9, 61}, {22, 61}, {23, 61}, {43, 61}, {28, 19}, {33, 19}, {26, 10}, {33, 10}, {10, 9}, {67, 32},
                {68, 32}, {92, 29}, {96, 29}, {86, 49}, {101, 49}},
            {{11, 75}, {19, 72}, {9, 56}, {8, 34}, {24, 32}, {55, 56}, {66, 47}},
            {{13, 18}, {20, 15}, {30, 12}}
        };
        // Start and respawn cells per level, left to right.
        sceneHotspots = new int[][][] {
            {{3, 21}}, {{2, 33}, {37, 25}}, {{4, 22}, {35, 17}}, {{6, 20}, {30, 20}},
            {{1, 61}, {50, 45}, {109, 49}}, {{1, 75}, {40, 71}}, {{1, 21}}
        };
        random = new Random();
        currentScene = 0;
        previousScene = 0;
        // Four pause rows: resume, help, sound, main menu.
        menuItemsA = new String[] {"\u8fd4\u56de\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u8bbe\u7f6e",
            "\u56de\u4e3b\u754c\u9762"};
        // Level 1's pause list adds a fifth row that skips the tutorial.
        menuItemsB = new String[] {"\u8fd4\u56de\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u8bbe\u7f6e",
            "\u56de\u4e3b\u754c\u9762", "\u8df3\u8fc7\u6559\u7a0b"};
        exits = new int[15][4];
        // Scenery pairs per level; levels 3, 6 and 7 have none.
        stageSprites = new short[][][] {
            {{10, 21, 15, 21}, {24, 21, 26, 21}},
            {{0, 33, 5, 33}, {13, 33, 15, 33}, {20, 33, 22, 33}, {28, 33, 31, 33}},
            {},
            {{6, 20, 10, 20}, {15, 20, 20, 20}, {22, 20, 23, 20}, {30, 20, 38, 20}, {42, 20, 45, 20}},
            {{7, 61, 15, 59}, {26, 61, 30, 61}, {40, 61, 41, 61}},
            {},
            {}
        };
        // Cells drawn this frame, and vine cells.
        pendingEvents = new Vector();
        activeSprites = new Vector();
        // Forty-seven regions; drawTower, drawObjects, the machine and the effects index into it.
        clipRects = new int[][] {
            {0, 121, 9, 15}, {9, 120, 15, 16}, {24, 120, 13, 16}, {69, 166, 22, 16}, {37, 104, 22, 25},
            {37, 129, 22, 18}, {37, 163, 22, 16}, {37, 147, 22, 16}, {169, 105, 22, 16}, {191, 104, 22, 25},
            {155, 153, 27, 32}, {107, 126, 32, 27}, {128, 153, 27, 32}, {198, 42, 19, 42}, {107, 105, 43, 16},
            {150, 105, 19, 16}, {69, 166, 22, 16}, {91, 185, 16, 16}, {107, 185, 14, 16}, {121, 185, 13, 16},
            {134, 185, 13, 16}, {147, 185, 16, 16}, {163, 185, 16, 16}, {179, 185, 16, 16}, {0, 161, 36, 23},
            {0, 184, 36, 9}, {0, 193, 36, 8}, {0, 136, 6, 25}, {6, 136, 5, 25}, {2, 23, 28, 51},
            {107, 153, 21, 32}, {91, 153, 16, 32}, {0, 6, 56, 42}, {56, 6, 56, 42}, {112, 0, 57, 42},
            {169, 0, 58, 42}, {148, 42, 50, 31}, {148, 73, 50, 31}, {107, 64, 41, 20}, {107, 84, 41, 20},
            {82, 48, 25, 28}, {82, 76, 25, 28}, {54, 72, 10, 12}, {64, 72, 10, 12}, {0, 62, 54, 42},
            {54, 84, 28, 20}, {139, 121, 32, 21}
        };
        // Villain regions on sheet 4.
        bossFrames = new int[][] {
            {134, 0, 22, 24}, {134, 24, 18, 26}, {178, 22, 25, 28}, {157, 0, 9, 15}, {157, 15, 10, 14},
            {159, 29, 15, 8}, {167, 5, 3, 9}, {168, 20, 4, 9}, {178, 14, 10, 8}, {79, 1, 7, 12},
            {0, 0, 65, 50}, {111, 0, 23, 23}, {116, 24, 18, 26}, {65, 22, 25, 28}, {98, 5, 3, 9},
            {96, 20, 4, 9}, {80, 14, 10, 8}, {102, 0, 9, 15}, {101, 15, 10, 14}, {94, 29, 15, 9}
        };
        // Five villain poses of four parts each; pose 2 hides two parts.
        blockShapes = new byte[][][] {
            {{0, 0, 0}, {1, 2, 22}, {3, -2, 20}, {6, 15, 26}},
            {{0, 0, 1}, {1, 2, 22}, {4, -2, 21}, {7, 15, 26}},
            {{0, 0, 0}, {2, -7, 20}, {-1, -8, 0}, {-1, -8, 0}},
            {{0, 0, 0}, {1, 11, 5}, {5, 0, 0}, {8, 25, 1}},
            {{-1, 0, 0}, {-1, 11, 5}, {-5, 0, 0}, {-8, 25, 1}}
        };
        // Only a start value; loadStage stands the villain on levels 4 and 7.
        villainX = 400;
        villainY = 272;
        // Seven regions on sheet 7 for drawBodyPart.
        attachFrames = new int[][] {
            {0, 34, 37, 42}, {0, 0, 39, 34}, {37, 43, 37, 33}, {47, 0, 15, 16}, {39, 16, 11, 4},
            {39, 24, 11, 5}, {60, 13, 14, 23}
        };
        // Four figures: 0 and 1 for the first phases of the level-end scene, 2 and 3 alternate
        // while it runs.
        heroPhysics = new byte[][] {
            {0, 0, 0, 1, -39, 5, 4, 24, 13},
            {0, 0, 0, 2, -37, 6, 3, 19, 6},
            {0, 0, 0, 1, -39, 5, -1, 24, 13},
            {0, 0, 0, 2, -37, 6, -1, 24, 13}
        };
        loading = false;
        cameraOffset = new int[2];
        // Regions on sheet 20 that the pipe frames combine.
        damageBoxes = new int[][] {
            {3, 23, 16, 16}, {0, 0, 22, 19}, {23, 0, 19, 22}, {32, 24, 4, 6}, {31, 32, 6, 4},
            {21, 23, 8, 7}, {20, 31, 10, 10}
        };
        // Five pipe frames, each two parts {region, dx, dy, region, dx, dy}.
        blinkParts = new byte[][] {
            {0, 0, 0, 4, 3, 3},
            {1, -4, -3, 3, -1, 3},
            {0, 0, 0, 4, 3, 3},
            {0, 0, 0, 6, 2, 1},
            {2, -2, 2, 5, 6, 7}
        };
        frameDelay = 8;
        frameTick = 0;
        // Empty slots; loading fills them by group.
        sprites = new Sprite[maxObjects];
        // Group 0 lists 7 sprites, so its loading bar steps by a seventh per frame.
        groupSlots = new short[][] {
            {6, 28, 23, 35, 36, 15, 27},
            {6, 28, 23, 0, 2, 20, 21, 22, 29, 31, 32, 33, 3, 34, 13},
            {6, 28, 23, 0, 2, 8, 9, 20, 21, 22, 29, 31, 32, 33, 3, 34},
            {6, 28, 23, 1, 8, 9, 20, 21, 22, 29, 31, 32, 33, 3, 34, 7},
            {6, 28, 23, 0, 2, 20, 21, 22, 29, 31, 32, 33, 3, 34, 4, 5, 12},
            {6, 28, 23, 0, 2, 10, 11, 21, 22, 29, 31, 32, 33, 3, 34},
            {6, 28, 23, 0, 2, 10, 11, 21, 22, 29, 31, 20, 32, 33, 3, 34},
            {6, 28, 23, 1, 2, 10, 11, 21, 22, 29, 31, 32, 33, 3, 34, 4, 5}
        };
        // Set before the thread starts so its loop runs.
        busy = true;
        // 8888 means no key is waiting.
        command = 8888;
        // Full-screen mode is requested only when Sprite.skipFullScreen is false.
        if (!Sprite.skipFullScreen) {
            setFullScreenMode(true);
        }
        // Fixed logical size, whatever the canvas reports.
        screenWidth = 176;
        screenHeight = 208;
        // Only prepares the tune; the play screen starts it.
        playMusic("/music.mid");
        // Started last, after every table is filled, because the first frame reads them.
        new Thread(this).start();
    }

    /**
     * Each frame happens here: run asks for a repaint and waits for it, so the whole game step
     * runs inside paint.
     */
    public final void paint(Graphics graphics)
    {
        renderFrame(graphics);
    }

    public final void run()
    {
        // Starts on the splash screen.
        menuState = -1;
        screenState = 0;
        while(busy) {
            try
            {
                refresh();
                // keep a frame period of about 70 ms
                startTime = 70L - (System.currentTimeMillis() - lastFrameTime);
                // A frame of 70 ms or more still sleeps 2 ms. For example 50 ms of work gives a 20
                // ms sleep, while 90 ms gives -20 and so 2.
                if(startTime <= 0L)
                    startTime = 2L;
                Thread.sleep(startTime);

                // Read after the sleep, so the next subtraction counts only the next frame's work.
                lastFrameTime = System.currentTimeMillis();
            }
            catch(Exception exception)
            {
                // An exception in a frame is printed and the loop goes on with the next frame.
                exception.printStackTrace();
            }
        }

        // Reached after busy is cleared: the application is destroyed through Normal.instance when
        // there is one.
        if(Normal.instance != null)
            Normal.instance.destroyApp(true);
    }

    private void refresh()
    {
        repaint();
        // Blocks until paint has run, so each pass of run is one full update and draw.
        serviceRepaints();
    }

    private void renderFrame(Graphics graphics)
    {
        // Sets the font every frame and refreshes fontHeight, which the message, text and dialog
        // layouts space their lines by.
        loadFont(graphics);

        // while a dialog is shown, the key is held back from the screen below it
        if(messageShown || smsDialogActive) {
            heldCommand = command;
            command = 8888;
        }

        switch(menuState)
        {
            case -1:
                drawSplash(graphics);
                break;

            case 0:
                drawMenu(graphics);
                break;

            case 1:
                drawScreen(graphics);
                break;

            case 88:
                drawLoading(graphics);
                break;

            default:
                break;
        }

        // Effects update and draw only in the main menu or in play itself, so they stand still
        // behind the pause, help and sound screens.
        if(active && (menuState==0 || menuState==1 && screenState==0))
            updateAndDrawEffects(graphics);

        // drawMessageBox always ends with command at 8888. If a message and paintSmsDialog are both
        // shown, the restore below passes 8888, so only the message box sees the key.
        if(messageShown) {
            command = heldCommand;
            drawMessageBox(graphics, messageX, messageY, 0x00ffffff);
            heldCommand = 8888;
        }
        if(smsDialogActive) {
            command = heldCommand;
            paintSmsDialog(graphics);
            heldCommand = 8888;
        }
    }

    /**
     * Opens a message at x 4 and y posY; lines and perLine shape each page as rows of characters.
     * The story uses 3 rows of 10, the tutorial 3 rows of 13.
     */
    private void showMessage(String text, int iconIndex, int lines, int perLine, int posY, boolean onPanel) {
        messageText = text;
        messageIcon = iconIndex;
        messageLines = lines;
        messageX = 4;
        messageY = posY;
        messageOnPanel = onPanel;
        charsPerLine = perLine;
        messageShown = true;
    }

    /**
     * As showMessage, with the x chosen by the caller.
     */
    private void showStyledMessage(String text, int iconIndex, int lines, int perLine, int posX, int posY, boolean onPanel) {
        messageText = text;
        messageIcon = iconIndex;
        messageLines = lines;
        messageX = posX;
        messageY = posY;
        messageOnPanel = onPanel;
        charsPerLine = perLine;
        messageShown = true;
    }

    /**
     * Closes the message at once; drawMessageBox uses it when -7 skips a scene.
     */
    private void clearMessage() {
        messageText = "";
        // messageIcon of -1 hides the icon, and messagePage 0 resets paging to the first page.
        messageIcon = -1;
        messagePage = 0;
        messageShown = false;
    }

    // draws the current page of the message; returns true once the last page is confirmed
    private boolean drawMessageBox(Graphics graphics, int x, int y, int color) {
        String line = "";
        int row = 0;
        // Rows are fontHeight + 4 apart unless the panel style tightens them.
        int lineHeight = fontHeight + 4;
        int lines = messageLines;
        int perLine = charsPerLine;
        // The panel and the icon are drawn only when their sprite slots are loaded.
        if(messageOnPanel && sprites[13] != null)
            sprites[13].draw(graphics, (screenWidth - sprites[13].width()) / 2, 2);
        if(messageIcon != -1 && sprites[5] != null)
            sprites[5].draw(graphics, screenWidth - 65, screenHeight - 65);
        resetClip(graphics);
        graphics.setColor(color);
        // The panel style swaps to a fixed colour and tighter line spacing. It also draws sprite
        // 13 centred at the top.
        if(messageOnPanel) {
            graphics.setColor(0x330099);
            lineHeight = fontHeight + 1;
        }
        // i runs over the characters of the current page: with 3 rows of 10, page 1 covers
        // characters 30 to 59.
        for(int i = messagePage * lines * perLine; i < messageText.length() && i - messagePage * lines * perLine < lines * perLine; i++) {
            // A new row starts every perLine characters. The growing row is drawn again after each
            // character, each draw covering the one before.
            if(i < messagePage * lines * perLine + perLine + perLine * row)
                line += messageText.charAt(i);
            else {
                row++;
                line = String.valueOf(messageText.charAt(i));
            }
            graphics.drawString(line, x, y + lineHeight * row, 20);
        }
        // Keys -6, -5, 32 and 53 turn to the next page, or on the last page close the message and
        // return true; 16 turns back a page, not below the first.
        switch(command)
        {
            case -6:
            case -5:
            case 32:
            case 53:
                if((messagePage + 1) * lines * perLine < messageText.length()) {
                    messagePage++;
                    break;
                }
                messagePage = 0;
                messageShown = false;
                messageText = "";
                command = 8888;
                return true;
            case 16:
                messagePage--;
                if(messagePage < 0)
                    messagePage = 0;
                break;
            default:
                break;
        }
        // -7 skips the running scene, but only while some effect is alive.
        if(active && command == -7) {
            skipScene();
            clearMessage();
        }
        // The key is spent even when it did nothing here.
        command = 8888;
        return false;
    }

    /**
     * Full-screen text page for help and about, scrolled by rows with up and down, left with -7.
     */
    private void drawScrollText(Graphics graphics, String text) {

      resetClip(graphics);
      graphics.setColor(0x00adefff);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setColor(0);
      int lineHeight = fontHeight + 4;
      String line="";
      int len=text.length();
      int line2=0, len2=0;
      // maxw is the wrap width, 16 px less than the screen.
      int maxw=screenWidth-16,maxln;

      // Rows that fit between the top margin and the soft keys: with a 20 px row, (208 - 50) / 20
      // = 7.
      maxln=(screenHeight-50)/lineHeight;

      // The 11x7 marker sprite is loaded on first use. A load failure leaves scrollArrows null.
      if(scrollArrows==null)
           try {
            scrollArrows = new Sprite("/updown.png");
        } catch(Exception exception) {}
      // Breaks rows at '\n' and when a row's width reaches maxw. Only rows animTimer to animTimer
      // + maxln - 1 are drawn, moved up by animTimer rows.
      for(int i=0;i<len;i++) {
    	  if(len2<maxw) {
    		  if(text.charAt(i)=='\n') {
    			  if(line2<maxln+animTimer && line2>=animTimer )
    		          graphics.drawString(line, 4, 16+line2*lineHeight-animTimer*lineHeight, 20);
    			  line2++;
    			  line="";
    			  len2=0;
    		  }
    		  else {
    			  line+=text.charAt(i);
    			  len2=graphics.getFont().stringWidth(line);
    		  }
    	  }
    	  else {
    		  if(line2<maxln+animTimer && line2>=animTimer )
    		          graphics.drawString(line, 4, 16+line2*lineHeight-animTimer*lineHeight, 20);
    		  line2++;
    		  len2=0;
    		  line=String.valueOf(text.charAt(i));
    	  }
      }

      // The last row, which no break closed.
      if(line2<maxln+animTimer && line2>=animTimer )
      		    graphics.drawString(line, 4, 16+line2*lineHeight-animTimer*lineHeight, 20);
      // The up marker shows once the text is scrolled.
      if(animTimer>0) {
	    	scrollArrows.setRegion(0,7,11, 7);
	    	scrollArrows.draw(graphics, screenWidth/2-5, 2);
      }
      // The down marker shows while rows remain below the screen.
      if(animTimer+maxln<line2+1) {
	    	scrollArrows.setRegion(0,0, 11, 7);
	    	scrollArrows.draw(graphics, screenWidth/2-5, screenHeight-2-7);
      }
      drawSoftKeys(graphics, "", "返回");
      switch(command)
      {
          // -7 goes back: to the main list from the main menu, to the pause list from play.
          case -7:
        	  if(menuState==0) {
        		  screenState = 0;
        		  animTimer=0;
        	  }
        	  else if(menuState==1)  {
                   screenState = 1;
               }
        	  animTimer=0;
                break;
          case 16:
               // Up scrolls back one row, not above the first.
               animTimer--;
               if(animTimer<0)
            	   animTimer=0;
               break;

            case 32:
            	// Down scrolls only when the text has more rows than fit, and stops when the last
            	// row reaches the bottom.
            	if(line2<maxln ) break;
            	animTimer++;
            	if(animTimer+maxln>line2+1)
            		animTimer=line2+1-maxln;
               break;
        }
        command = 8888;
    }

 /**
  * Prepares a MIDI player that loops without end at level 70. Any failure is swallowed and the
  * game runs silent, since the later calls on bgm catch their exceptions.
  */
 private void playMusic(String fileName)
{
    	try
    {
        bgm = Manager.createPlayer(getClass().getResourceAsStream(fileName), "audio/midi");
        bgm.realize();
        bgm.prefetch();
        bgm.setLoopCount(-1);
        VolumeControl volumecontrol = (VolumeControl)bgm.getControl("VolumeControl");
        volumecontrol.setLevel(70);
    }

    catch(Exception exception)
    {
    }
}

  /**
   * Called on every play frame. MMAPI's start returns at once on a player already started, and any
   * failure is ignored.
   */
  private void resumeMusic()  {
        if(soundOn) {
            try {
                bgm.start();
            } catch(Exception exception) {
                return;
            }
        }
    }

  /**
   * Stops the tune when play is paused; a failure is ignored.
   */
  private void stopMusic()  {
        try {
            bgm.stop();
        } catch(Exception exception) {
            return;
        }
    }

    /**
     * Draws a 5 by 9 arrow on each side of a label hintWidth wide centred at (centerX, centerY).
     */
    private void drawSwipeHint(Graphics graphics, int centerX, int centerY, int hintWidth)
    {
            if(arrowImage == null)
            {
                try
                {
                    arrowImage = Image.createImage("/rightleft.png");
                }
                catch(Exception exception) { }
            }

            graphics.setClip(centerX - hintWidth / 2 - 5, centerY - 4, 5, 9);
            graphics.drawImage(arrowImage, centerX-hintWidth / 2 - 5, centerY - 4, 20);

            graphics.setClip(centerX + hintWidth / 2, centerY - 4, 5, 9);
            graphics.drawImage(arrowImage, centerX + hintWidth / 2, centerY - 4-9, 20);

            resetClip(graphics);
    }

    /**
     * Volume gauge: one bar per 10 of value; bar i is 2i pixels tall and 5i pixels right, standing
     * on y + 20, each a shade further. A value of 50 draws bars 0, 2, 4, 6 and 8 pixels tall.
     */
    private static void drawGauge(Graphics graphics, int value, int x, int y)
    {
        for(int i = 0; i < value / 10; i++)
        {
            graphics.setColor(0x0b2725 + i * 0x2710);
            graphics.fillRect(x + i * 5, y + 20 - i * 2, 3, 2 * i);
        }

    }

    private void loadFont(Graphics g) {
        // Medium plain system font for all text.
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        g.setFont(font);
        fontHeight = font.getHeight();
    }

    private void clearScreen(Graphics g) {
        // Fills the screen with the colour already set on g.
        resetClip(g);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    private int randomInt(int n) {
        // A number from 0 to n - 1: the unsigned shift drops the sign so % cannot go negative. n
        // must be above 0.
        return (random.nextInt() >>> 1) % n;
    }

    private void drawSoftKeys(Graphics g, String left, String right) {
        resetClip(g);
        // Outlined labels in the bottom corners, left and right.
        drawOutlinedText(g, left, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT, 14737632, 6710886);
        drawOutlinedText(g, right, screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT, 14737632, 6710886);
    }

    // A caption on a sprite background: the sprite is placed at (x, y) by the anchor's horizontal
    // part, and the text is drawn dy pixels below its top.
    private void drawLabel(Graphics g, Sprite sprite, int x, int y, String text, int dy, int anchor) {
        if (sprite != null) {
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                left = x - sprite.width() / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                left = x - sprite.width();
            }
            sprite.draw(g, left, y);
        }
        g.drawString(text, x, y + 2 + dy, anchor);
    }

    // The first screen, shown for splashFrames frames before the main menu's group loads.
    private int splashFrames;

    private void drawSplash(Graphics g) {
        g.setColor(16777215);
        clearScreen(g);
        g.setColor(0);
        // The first line of aboutText, centred; anchor 17 is TOP | HCENTER.
        g.drawString(aboutText.substring(0, aboutText.indexOf('\n')), screenWidth >> 1, screenHeight >> 1, 17);
        // After 21 frames, about 1.5 s, group 0 loads on the image loading screen and the main
        // menu follows.
        if (++splashFrames > 20) {
            setScreen(0, 0, 0, 0, 1);
        }
    }

    private void drawSoundMenu(Graphics graphics)
    {
         resetClip(graphics);
         // Counts 0 to 5 each frame for the blinking hint.
         animFrame=(byte)(++animFrame % 6);
         graphics.setColor(0x00adefff);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         graphics.setColor(0);
    	 // Row 0 label on sprite 28.
    	 drawLabel(graphics, sprites[28], screenWidth >> 1, 40, "声音设置", 0, 17);
    	   // Hint arrows on the selected row only.
    	   if(animFrame<4 && hudTimer==0)
        	drawSwipeHint(graphics, screenWidth >> 1, 70, 50);
    	 if(soundOn)
        	graphics.drawString("开", screenWidth >> 1, 65, 17);
        else
            graphics.drawString("关", screenWidth >> 1, 65, 17);

    	 // Row 1 label.
    	 drawLabel(graphics, sprites[28], screenWidth >> 1, 90, "音量设置",0, 17);
    	 if(animFrame<4 && hudTimer==1)
    	  drawSwipeHint(graphics, screenWidth >> 1, 130, 90);

        // Gauge centred: (176 - 50) / 2 = 63.
        drawGauge(graphics, musicVolume, (screenWidth - 50) / 2, 120);
        drawSoftKeys(graphics, "", "返回");
        switch(command)
        {
          // -7 goes back to the menu or pause list it came from.
          case -7:
        	  if(menuState==0) {
        		  screenState = 0;
        	  }
        	  else if(menuState==1)  {
                   screenState = 1;
               }
                break;
            // The left soft key toggles sound on row 0.
            case -6:
            	if(hudTimer==0) {
                   soundOn = !soundOn;
            	}
                break;

            // Left toggles sound on row 0 and lowers the volume on row 1.
            case 4:
            	if(hudTimer==0) {
                   soundOn = !soundOn;
            	}
            	else {
                 // Volume moves in steps of 10 and is kept within 1 to 98. For example, 5 drops to
                 // 1 and 95 rises to 98. Where the tune could not be made, only the gauge moves.
                 if(musicVolume > 0)
                {
                    musicVolume -= 10;
                    if(musicVolume < 0)
                        musicVolume = 1;
                    try {
                        VolumeControl volumecontrol = (VolumeControl)bgm.getControl("VolumeControl");
                        volumecontrol.setLevel(musicVolume);
                    } catch(Exception exception) {
                    }
                }
            	}
                break;

            // Right toggles sound on row 0 and raises the volume on row 1.
            case 8:
            	if(hudTimer==0) {
                   soundOn = !soundOn;
            	}
                else if(musicVolume < 99)
                {
                    musicVolume += 10;
                    if(musicVolume >= 99)
                        musicVolume = 98;
                    try {
                        VolumeControl volumecontrol = (VolumeControl)bgm.getControl("VolumeControl");
                        volumecontrol.setLevel(musicVolume);
                    } catch(Exception exception) {
                    }
                }
                break;

            // Up selects row 0, down row 1.
            case 16:
            		if(hudTimer==1)
            			hudTimer--;
            	break;
            case 32:
            	if(hudTimer==0)
        			hudTimer++;
            	break;
        }
        command = 8888;
    }

    /**
     * Main menu rows; drawMenu acts on their index: start, continue, help, sound, about, exit.
     */
    private final String[] menuItems = {"开始游戏", "继续游戏", "游戏帮助", "游戏设置", "关于", "退出游戏"};

    // Draws the list with subState as the selected item, moved by up and down; returns the item a
    // confirm key picks (the cursor then goes back to the first item), else -1.
    private int drawMenuList(Graphics g, String[] items) {
        resetClip(g);
        g.setColor(0x00adefff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int step = fontHeight + 8;
        // Centres the list vertically: with 6 rows and a 16 px font the step is 24 and the list
        // starts at (208 - 144) / 2 = 32.
        int top = (screenHeight - items.length * step) >> 1;
        for (int i = 0; i < items.length; i++) {
            if (i == subState) {
                drawOutlinedText(g, items[i], screenWidth >> 1, top + i * step, 17, 14737632, 6710886);
                // Hint arrows 5 px beyond each side of the selected row.
                drawSwipeHint(g, screenWidth >> 1, top + i * step + (fontHeight >> 1), g.getFont().stringWidth(items[i]) + 10);
            } else {
                g.setColor(0);
                g.drawString(items[i], screenWidth >> 1, top + i * step, 17);
            }
        }
        drawSoftKeys(g, "确定", "");
        int key = command;
        command = 8888;
        switch (key) {
            case 16:
                // Up from the first row wraps to the last.
                subState = (byte) ((subState + items.length - 1) % items.length);
                break;
            case 32:
                subState = (byte) ((subState + 1) % items.length);
                break;
            case -6:
            case -5:
            case 53:
                // The chosen row is returned; the cursor is reset first.
                key = subState;
                subState = 0;
                return key;
        }
        return -1;
    }

    private void drawMenu(Graphics g) {
        switch (screenState) {
            case 0:
                switch (drawMenuList(g, menuItems)) {
                    case 0:
                        // New game: the story (effect 102) runs in screenState 1, then level 1 loads.
                        resetGame();
                        spawnEffect(102, 0, 0, 0, 0, 0, "");
                        screenState = 1;
                        break;
                    case 1:
                        // Continue: state 2 reads the save on the next frame.
                        screenState = 2;
                        break;
                    case 2:
                        // Help, about and sound screens come back to state 0 on -7.
                        screenState = 5;
                        break;
                    case 3:
                        screenState = 6;
                        break;
                    case 4:
                        screenState = 3;
                        break;
                    case 5:
                        // Ends the game loop.
                        busy = false;
                        break;
                }
                break;
            case 2:
                // Continue: resetGame loads the save only in screenState 2.
                resetGame();
                screenState = 1;
            // State 2 falls through to here, so continue and new game share the start below.
            case 1:
                g.setColor(0);
                clearScreen(g);
                // Waits until the story or the "没有存档" message has ended.
                if (!active) {
                    // loadStage reads the level, then its sprite group loads and play opens on the
                    // level title, screenState 88.
                    loadStage(mode);
                    setScreen(mode, 1, 88, 0, 1);
                }
                break;
            case 3:
                drawScrollText(g, aboutText);
                break;
            case 5:
                drawScrollText(g, helpText);
                break;
            case 6:
                drawSoundMenu(g);
                break;
        }
    }

    private void drawPauseMenu(Graphics g) {
        // Level 1 offers a fifth row that skips the tutorial.
        switch (drawMenuList(g, mode == 1 ? menuItemsB : menuItemsA)) {
            case 0:
                // Resume play.
                screenState = 0;
                break;
            case 1:
                screenState = 5;
                break;
            case 2:
                screenState = 6;
                break;
            case 3:
                // Back to the main menu: effects are dropped and group 0 reloaded.
                clearEffects();
                setScreen(0, 0, 0, 0, 0);
                break;
            case 4:
                // Skip tutorial: level 1 ends as if completed.
                checkLevelComplete();
                break;
        }
    }

    private void skipScene() {
        // Kills every effect, whatever scene is running.
        clearEffects();
        // The stats panel (effect 9) ends with the rest: the right soft key drops it in again.
        statsPanelState = 0;
        // The level 4 cutscene holds the hero until its last phase clears inCutscene.
        inCutscene = false;
    }

    /**
     * Fills the first free of the 20 slots; when all are in use the effect is dropped. arg1 goes
     * to baseY and arg2 to effectValue, whose meaning depends on the type.
     */
    private void spawnEffect(int type, int x, int y, int vx, int arg1, int arg2, String msg) {
        for (int i = 0; i < 20; i++) {
            if (alive[i])
                continue;
            active = true;
            alive[i] = true;
            effectType[i] = (byte) type;
            effectPhase[i] = 0;
            effectVx[i] = vx;
            baseY[i] = arg1;
            effectX[i] = x;
            effectY[i] = y;
            effectTimer[i] = 0;
            effectValue[i] = arg2;
            effectText[i] = msg;
            return;
        }
    }

    private void updateAndDrawEffects(Graphics graphics) {
        updateEffects();
        drawEffects(graphics);
    }

    private void updateEffects() {
        // Recomputed: stays true only if some slot is still alive.
        active = false;
        for(int i=0; i < 20; i++) {
            if(!alive[i])
                continue;
            active = true;

            switch(effectType[i]) {

                // A column that rises from a fixed bottom: its visible height baseY grows by 2
                // while its top moves up by 2, up to the region's full 32 px, then shrinks the
                // same way and ends.
                case 1:
                   switch(effectPhase[i]) {
                        case 0:
                            baseY[i]+=2;
                            effectY[i]-=2;
                            if(baseY[i]>=clipRects[31][3]) {
                               baseY[i] =clipRects[31][3];
                               effectPhase[i] = 1;
                            }
                          break;
                      case 1:
                            baseY[i]-=2;
                            effectY[i]+=2;
                            if(baseY[i]<=0)
                               alive[i] = false;
                            break;
                   }

                 // While the column is taller than 28 px and within 16 px of the hero's x, each
                 // tick takes 10 health and knocks him down.
                 if( Math.abs(effectX[i]-playerX)<16 && baseY[i]>28) {
                 	health-=10;
                 	enemyHitPending = true;
    		          if (health<=0) {
    		        	  showGameOver(1);
                      }
                  }
                  break;

                case 2:
                    // effectValue is the fall speed times ten, growing by 10 up to 100, so it
                    // falls 1, 2, 3 and on to 10 px per tick.
                    effectValue[i] += 10;
                    if( effectValue[i] >= 100)  effectValue[i]=100;

                    effectY[i] += toTens(effectValue[i]);
                    // It ends on solid ground 30 px below its top, or on reaching the hero, below
                    // his top and within 30 px of his x, where it takes 10 health.
                    if(isSolid(effectX[i], effectY[i] + 30, false))
                        alive[i] = false;
                    if(effectY[i] + 30 > playerY && Math.abs(effectX[i]-playerX)<30) {
                        alive[i] = false;
                        health-=10;
                        enemyHitPending = true;
                        if(health<0)
                            showGameOver(1);
                    }
                    break;

                case 3:
                    // A line particle moving left by effectVx and down by baseY each tick.
                    effectX[i] -= effectVx[i];
                    effectY[i] += baseY[i];
                    if(effectX[i] < 0 || effectY[i] > screenHeight) {
                        alive[i] = false;
                        // Leaving the screen, it is replaced by a new one at a random spot in the
                        // top half, so the count of particles stays the same.
                        spawnEffect(3, randomInt(screenWidth), randomInt(screenHeight >> 1), 2, 8, 0, "");
                    }
                    break;

                case 5:
                    // Rising text, 3 px per tick; drawEffects ends it after 8 frames.
                    effectY[i] -= 3;
                    break;

                case 9:
                    switch(effectPhase[i]) {

                        case 0:
                            // The panel drops in faster each tick: baseY gains 15 and y moves
                            // baseY / 10, so 1, 3, 4, 6, 7, 9 and 10 pixels, reaching 40 on the
                            // seventh tick.
                            baseY[i]+=15;
                            effectY[i]+=baseY[i]/10;
                            if(effectY[i] >= 40) {
                                effectY[i] = 40;
                                effectPhase[i]++;
                                effectTimer[i] = 0;
                            }
                            // A statsPanelState of 1 cuts the drop or the wait short and sends it
                            // straight to the return phase.
                            if(statsPanelState==1) {
                                effectPhase[i] = 2;
                                baseY[i] = 0;
                            }
                            break;

                        case 1:
                            // Holds until effectTimer reaches 20 unless statsPanelState ends the wait.
                            if(effectTimer[i] < 20 && statsPanelState!=1)
                                break;
                            effectPhase[i]++;
                            baseY[i] = 0;
                            break;

                        case 2:
                            // Goes back up the same way, speeding as it rises.
                            baseY[i] -= 15;
                            effectY[i]+=baseY[i]/10;
                            if(effectY[i] <=0) {
                                effectY[i] = 0;
                                // statsPanelState is cleared only when the effect has fully returned.
                                statsPanelState=0;
                                alive[i] = false;
                            }
                            break;
                    }
                    break;

                case 10:
                    // The level 4 meeting scene: black bars slide in, the hero walks up to the
                    // villain, a message and face changes follow, the villain shifts 4 px and the
                    // hero walks on, then the bars slide away.
                    inCutscene = true;
                    // In the first three phases the villain's face swaps between 0 and 1 every two
                    // frames.
                    if(effectPhase[i] == 0 || effectPhase[i] == 1 || effectPhase[i] == 2) {
                        if(effectTimer[i] % 4 < 2)
                            faceFrame = 0;
                        else
                            faceFrame = 1;
                    }
                    switch(effectPhase[i]) {
                        case 0:
                            effectY[i] += 2;
                            actionState = 0;
                            animFrame2++;
                            if(animFrame2 > 5)
                                animFrame2 = 1;
                            // The bars grow 2 px a tick to 20 px, ten ticks.
                            if(effectY[i] >= 20) {
                                effectY[i] = 20;
                                effectPhase[i] = 1;
                                actionState = 1;
                                animFrame2 = 1;
                            }
                            break;
                        case 1:
                            playerX += 6;
                            animFrame2++;
                            if(animFrame2 > 6)
                                animFrame2 = 1;
                            // He stops 18 px short of column 25, where loadStage stands the
                            // villain: x 382 with 16 px tiles.
                            if(playerX >= 25 * tileWidth) {
                                playerX = (short)(25 * tileWidth - 18);
                                actionState = 0;
                                animFrame2 = 1;
                                effectPhase[i] = 2;
                                showMessage("\u7adf\u7136\u8ffd\u5230\u8fd9\u91cc\u6765\u4e86\uff0c\u60f3\u6293\u6211\uff0c\u8fc7\u5f97\u4e86\u6811\u602a\u518d\u8bf4\u5427\uff01",
                                        0, 1, 6, screenHeight - 18, false);
                            }
                            break;
                        case 2:
                            animFrame2++;
                            if(animFrame2 > 5)
                                animFrame2 = 1;
                            // Waits for the message to be closed.
                            if(!messageShown) {
                                effectPhase[i] = 3;
                                // With the timer at 2, phase 3 lasts until drawEffects has counted
                                // it past 3, two ticks later.
                                effectTimer[i] = 2;
                            }
                            break;
                        case 3:
                            animFrame2++;
                            if(animFrame2 > 5)
                                animFrame2 = 1;
                            faceFrame = 2;
                            if(effectTimer[i] > 3)
                                effectPhase[i] = 4;
                            break;
                        case 4:
                            animFrame2++;
                            if(animFrame2 > 5)
                                animFrame2 = 1;
                            faceFrame = 3;
                            effectPhase[i] = 5;
                            break;
                        case 5:
                            animFrame2++;
                            if(animFrame2 > 5)
                                animFrame2 = 1;
                            // The villain shifts for one tick only.
                            villainX += 4;
                            effectPhase[i] = 6;
                            break;
                        case 6:
                            actionState = 1;
                            animFrame2++;
                            if(animFrame2 > 6)
                                animFrame2 = 1;
                            playerX += 6;
                            // He walks on to column 40, x 640, then the bars leave.
                            if(playerX >= 40 * tileWidth) {
                                playerX = (short)(40 * tileWidth);
                                actionState = 0;
                                animFrame2 = 1;
                                effectPhase[i] = 7;
                            }
                            break;
                        case 7:
                            effectY[i] -= 2;
                            if(effectY[i] <= 0) {
                                // inCutscene clears only after the final phase has scrolled
                                // back to y 0.
                                inCutscene = false;
                                alive[i] = false;
                            }
                            break;
                    }
                    break;

                case 44:
                    // The death fall: baseY starts at -80, so the figure first rises 6, 5, 3 and 2
                    // px, then falls ever faster until it leaves the screen, which ends heroDying.
                    baseY[i] += 15;
                    effectY[i]+=baseY[i]/10;
                    if(effectY[i] > screenHeight) {
                        alive[i] = false;
                        heroDying = false;
                    }
                    break;

                case 45:
                    // Falling off the map: a pause of 8 frames with nothing drawn.
                    if (effectTimer[i]>=8) {
                        alive[i] = false;
                        heroDying=false;
                    }
                    break;

                case 100:
                    // The level-end scene on its own 320 px tall background. effectVx and baseY
                    // become scroll offsets that keep the figure near screenWidth / 5 from the
                    // left and at mid-height, held at both ends of the scene.
                    if(effectX[i] < screenWidth / 5)
                        effectVx[i] = 0;
                    else if(effectX[i] < 4*sprites[1].width()-screenWidth*4/5)
                        effectVx[i] = screenWidth / 5-effectX[i];
                    else effectVx[i] = screenWidth - 4*sprites[1].width();

                    if(effectY[i]<screenHeight/2)
                        baseY[i] = 0;
                    else if(effectY[i]<320-screenHeight/2)
                        baseY[i] = screenHeight/2 - effectY[i];
                    else baseY[i] = screenHeight - 320;

                    // Phase 0 waits 15 frames, 1 moves up and right 8 px a tick until x 40 (5
                    // ticks from 0), 2 runs right 10 px a tick until 150 px before the scene's
                    // end, 3 drops away until drawEffects ends it.
                    switch(effectPhase[i]) {
                        case 0:
                            if(effectTimer[i] >= 15)
                                effectPhase[i]++;
                            break;
                        case 1:
                            effectX[i] += 8;
                            effectY[i] -= 8;
                            if(effectX[i] >= 40) {
                                effectPhase[i]++;
                                effectTimer[i] = 0;
                            }
                            break;
                        case 2:
                            effectX[i] += 10;
                            if(effectX[i] > 4*sprites[1].width()-150) {
                                effectPhase[i]++;
                                effectTimer[i] = 0;
                            }
                            break;
                        case 3:
                            effectY[i]+=8;
                            effectX[i]+=2;
                            break;
                    }
                    break;

                case 102:
                    // The new-game story: three message pages, each opened once the one before
                    // closes. When the third closes the slot dies, and drawMenu goes on to load
                    // level 1.
                    switch(effectPhase[i]) {
                        case 0:
                            showMessage(dialogLines[0], -1, 3, 10, 0x82, false);
                            effectPhase[i] = 1;
                            break;
                        case 1:
                            if(!messageShown) {
                                showMessage(dialogLines[1], -1, 3, 10, 0x82, false);
                                effectPhase[i] = 2;
                            }
                            break;
                        case 2:
                            if(!messageShown) {
                                showMessage(dialogLines[2], -1, 2, 10, 148, false);
                                effectPhase[i] = 3;
                            }
                            break;
                        case 3:
                            if(!messageShown)
                                alive[i] = false;
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    private void drawEndingScene(Graphics graphics) {
         if(mode==7) switch(endingStage) {
            case 0:
                // Level 7: when the hero reaches column 93, x 1488, with no message open, he is
                // set back to 1470 and the villain speaks.
                if(playerX >= 93*tileWidth && !messageShown) {
                    playerX = (short)(93 * tileWidth - 18);
                    actionState = 0;
                    animFrame2 = 1;
                    endingStage++;
                    showMessage("小子,算你狠,这次我输了,东西还给你,警告你我还会回来的!", 0, 1, 6, screenHeight - 18, false);
                }
                break;
            case 1:
                if(!messageShown) {
                     // After the message, the victory screen.
                     screenState = 101;
                }
                break;
            }
             if(mode==7 ) {
                 	// The villain's face swaps between 0 and 1 with the hero's frame parity.
                 	faceFrame=(byte)(animFrame2 % 2);
                   drawVillain(graphics);
             }
   }

    private void drawEffects(final Graphics g) {
        // Draws the live effects and counts effectTimer for each after its drawing; several types
        // end here once that count passes a limit.
        g.setClip(0, 0, screenWidth, screenHeight);
        if (!active) {
            return;
        }
        for (int i = 0; i < 20; ++i) {
            if (alive[i]) {
                switch (effectType[i]) {
                    case 1:
                        // Only the top baseY rows of the 32 px column region are shown, so the
                        // column seems to grow and shrink.
                        sprites[22].setRegion(clipRects[31][0], clipRects[31][1], clipRects[31][2], baseY[i]);
                        sprites[22].draw(g, effectX[i] + cameraX, effectY[i] + cameraY);
                        break;
                    case 2:
                        // The falling object also ends once it passes baseY, which runEvent sets
                        // to the map height in pixels.
                        if (effectY[i] >= baseY[i]) {
                            alive[i] = false;
                        }
                        sprites[22].setRegion(clipRects[30]);
                        sprites[22].draw(g, effectX[i] + cameraX, effectY[i] + cameraY);
                        break;
                    case 3:
                        g.setColor(16777215);
                        g.drawLine(effectX[i], effectY[i], effectX[i] - 2, effectY[i] + 6);
                        break;
                    case 5: {
                        g.setColor(16777215);
                        g.drawString(effectText[i], effectX[i], effectY[i], 20);
                        if (effectTimer[i] >= 8) {
                            alive[i] = false;
                            break;
                        }
                        break;
                    }
                    case 9:
                    {
                        // The panel's top edge is 40 px above effectY, so it starts fully above
                        // the screen and rests at y 0.
                        drawHud(g, effectX[i], effectY[i] - 40);
                        break;
                    }
                    case 10: //上下黑边
                    {
                        g.setColor(0);
                        // The top bar is effectY tall; the bottom bar is 20 px tall from
                        // screenHeight - effectY, so effectY pixels of it show.
                        g.fillRect(0, 0, screenWidth, effectY[i]);
                        g.fillRect(0, screenHeight - effectY[i], screenWidth, 20);
                        switch (effectPhase[i]) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5: {
                                // The villain is drawn over the bars only while villainX + cameraX
                                // lies within 0 to screenWidth. Phases above 5 never draw the
                                // villain.
                                if (villainX + cameraX <= screenWidth && villainX + cameraX >= 0) {
                                    drawVillain(g);
                                    break;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 44: {
                        // The death figure in fallPoses.
                        drawCharacter(g, fallPoses, effectX[i], effectY[i], (byte) 0);
                        break;
                    }
                    // Hit sparks, 55 and 66 with different regions, shown for two frames.
                    case 55: {
                        sprites[31].setRegion(92, 9, 19, 31);
                        sprites[31].draw(g, effectX[i], effectY[i]);
                        if (effectTimer[i] > 1) {
                            alive[i] = false;
                            break;
                        }
                        break;
                    }
                    case 66: {
                        sprites[31].setRegion(93, 110, 19, 32);
                        sprites[31].draw(g, effectX[i], effectY[i]);
                        if (effectTimer[i] > 1) {
                            alive[i] = false;
                            break;
                        }
                        break;
                    }
                    case 100: {
                        for (int j = 0; j < 5; ++j) {
                            // Five copies of sprites[1], 176 px apart, make up the scene's
                            // background.
                            sprites[1].draw(g, effectVx[i] + j * 176, baseY[i]);
                        }
                        switch (effectPhase[i]) {
                            case 0: {
                                drawBodyPart(g, 0, 100 + effectVx[i], 152 + baseY[i]);
                                break;
                            }
                            case 1: {
                                drawBodyPart(g, 1, 100 + effectVx[i], 152 + baseY[i]);
                                sprites[31].setRegion(attackFrames[effectTimer[i] % 4]);
                                sprites[31].draw(g, effectVx[i] + effectX[i], baseY[i] + effectY[i]);
                                break;
                            }
                            case 2: {
                                // In phases 2 and 3 the figure walks right 10 px per frame while
                                // its two poses alternate.
                                drawBodyPart(g, effectTimer[i] % 2 + 2, 100 + effectVx[i] + 10 * effectTimer[i], 152 + baseY[i]);
                                this.drawCharacter(g, birdAnimData, effectVx[i] + effectX[i], baseY[i] + effectY[i], (byte) (effectTimer[i] % 4));
                                break;
                            }
                            case 3: {
                                this.drawBodyPart(g, effectTimer[i] % 2 + 2, 100 + effectVx[i] + 10 * effectTimer[i], 152 + baseY[i]);
                                this.drawCharacter(g, airAnim, effectVx[i] + effectX[i], baseY[i] + effectY[i], (byte) 4);
                                if (effectTimer[i] >= 20) {
                                    alive[i] = false;
                                    // The end of the scene ends the level.
                                    this.checkLevelComplete();
                                    break;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 102: {
                        this.clearScreen(g);
                        switch (effectPhase[i]) {
                            case 1: {
                                // Story pictures: the first two pages show a 176 px wide band
                                // below a 20 px margin, the third a full-screen picture.
                                this.sprites[15].setRegion(0, 0, 176, 92);
                                this.sprites[15].draw(g, 0, 20);
                                break;
                            }
                            case 2: {
                                this.sprites[15].setRegion(0, 92, 176, 82);
                                this.sprites[15].draw(g, 0, 20);
                                break;
                            }
                            case 3: {
                                this.sprites[15].setRegion(0, 174, 176, 140);
                                this.sprites[15].draw(g, 0, 0);
                                break;
                            }
                        }
                        break;
                    }
                }
                // Counted after drawing, so updateEffects sees how many times the slot has been
                // drawn.
                ++this.effectTimer[i];
            }
        }
    }

    
    private void clearEffects() {
        // Kills every slot; active falls on the next updateEffects.
        for (int i = 0; i < 20; ++i) {
            alive[i] = false;
        }
    }

    
    private static int toTens(final int value) {
        return value / 10;
    }

    
    private void drawScreen(final Graphics g) {
        switch (this.screenState) {
            case 0: {
                // Play keeps asking the tune to start, so it plays again on return from the pause
                // list.
                this.resumeMusic();
                if (!this.messageShown && !this.inCutscene) {
                    switch (this.command) {
                        // -7 and -6 are the FullCanvas soft keys. -7 moves statsPanelState from 0 to 2
                        // and from 2 to 1, and does nothing at 1. Only the step from 0 spawns the
                        // type 9 effect.
                        case -7: {
                            if (this.statsPanelState == 2) {
                                this.statsPanelState = 1;
                            } else if (this.statsPanelState == 0) {
                                this.statsPanelState = 2;
                                this.spawnEffect(9, 4, 0, 0, 0, 0, "");
                                break;
                            }
                            break;
                        }
                        case -6: {
                            // The left soft key pauses and stops the tune.
                            this.screenState = 1;
                            this.stopMusic();
                            break;
                        }
                    }
                }
                // The key is consumed even when it was ignored above, so a press made while messageShown
                // or inCutscene is set is lost rather than queued.
                this.command = 8888;
                // The pipe animation advances even while the game is held.
                this.updateBlink();
                if (!this.inCutscene && !this.messageShown && !this.smsDialogActive) {
                    this.updateState();
                }
                // updateState can end the level, and nextLevel's setScreen makes menuState 88; the
                // rest of this frame is then skipped.
                if (this.menuState != 1) {
                    break;
                }
                if (!this.inCutscene && !this.messageShown && !this.smsDialogActive) {
                    this.updateEnemies();
                }
                // Unlike the updates above, this check and the ones after drawing run even when
                // smsDialogActive, inCutscene or messageShown is set.
                if (this.enemyHitPending) {
                    this.knockDown();
                }
                // Draw order: map, enemies, ending scene, hero, objects, shoe bar, machine, status
                // bar.
                this.clearScreen(g);
                this.drawMap(g);
                this.drawSprites(g);
                this.drawEndingScene(g);
                // While the death effect runs the hero stays in actionState 102, hidden and still.
                if (this.heroDying) {
                    this.setStateEnd();
                }
                // Runs every frame but acts only once heroDying has ended.
                if (this.respawnPending) {
                    this.respawnAtCheckpoint();
                }
                // 闪烁：12 帧内每 4 帧隐藏 1 帧
                if (this.invulnerable) {
                    // render is skipped when shakeFrame is 3, 7 or 11. It is also skipped on the
                    // frame the counter reaches 12, where it resets and invulnerable clears, so
                    // the player is hidden four times per cycle.
                    ++this.shakeFrame;
                    if (this.shakeFrame >= 12) {
                        this.shakeFrame = 0;
                        this.invulnerable = false;
                    }
                    else if (this.shakeFrame % 4 < 3) {
                        this.render(g);
                    }
                }
                else {
                    this.render(g);
                }
                // Items, vines and the machine are drawn after the hero and so in front of him.
                this.drawObjects(g);
                this.drawFlash(g);
                // Only when drawObjects has just found a machine in view.
                if (this.loading) {
                    this.drawAttackEffect(g);
                }
                this.drawStatusBar(g);
                break;
            }
            case 1: {
                this.drawPauseMenu(g);
                break;
            }
            case 100: {
                this.clearScreen(g);
                // Defeat screen; any pending key returns to the main menu with group 0.
                this.drawOutlinedText(g, "失败！！！", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 17, 14737632, 6710886);
                if (this.command != 8888) {
                    this.clearEffects();
                    this.setScreen(0, 0, 0, 0, 0);
                    break;
                }
                break;
            }
            case 101: {
                this.clearScreen(g);
                // Victory screen; any pending key returns to the main menu with group 0.
                this.drawOutlinedText(g, "胜利！！！", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 17, 14737632, 6710886);
                if (this.command != 8888) {
                    this.clearEffects();
                    this.setScreen(0, 0, 0, 0, 0);
                    break;
                }
                break;
            }
            case 88: {
                this.clearScreen(g);
                g.setColor(16777215);
                // Level title built from the mode number.
                g.drawString(new StringBuffer("第").append(this.mode).append("关").toString(), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 17);
                this.drawSoftKeys(g, "", "继续");
                // -7 starts play.
                if (this.command == -7) {
                    this.screenState = 0;
                }
                this.command = 8888;
                break;
            }
            case 6: {
                this.drawSoundMenu(g);
                break;
            }
            case 5: {
                // Help from the pause list, back on -7.
                this.drawScrollText(g, this.helpText);
                break;
            }
        }
    }

    
    // 描边文字：先用描边色在周围 8 个方向各画一次，再用填充色画正文
    private void drawOutlinedText(final Graphics graphics, final String text, final int anchorX, final int anchorY, final int anchor, final int fillColor, final int outlineColor) {
        resetClip(graphics);
        graphics.setColor(outlineColor);
        graphics.drawString(text, anchorX - 1, anchorY, anchor);
        graphics.drawString(text, anchorX + 1, anchorY, anchor);
        graphics.drawString(text, anchorX, anchorY - 1, anchor);
        graphics.drawString(text, anchorX, anchorY + 1, anchor);
        graphics.drawString(text, anchorX - 1, anchorY + 1, anchor);
        graphics.drawString(text, anchorX + 1, anchorY - 1, anchor);
        graphics.drawString(text, anchorX - 1, anchorY - 1, anchor);
        graphics.drawString(text, anchorX + 1, anchorY + 1, anchor);
        graphics.setColor(fillColor);
        graphics.drawString(text, anchorX, anchorY, anchor);
    }

    
    private void updateHurt() {
        // The hurt pose holds for four ticks, counted from the 0 that knockDown left in jumpStep.
        this.animFrame2 = 1;
        if (this.isTickMultiple(4)) {
            this.actionState = 0;
            this.animFrame2 = 1;
            this.jumpStep = 0;
            this.enemyHitPending = false;
            this.clearFlags();
            this.setFlag((byte) 6);
            this.setFlag((byte) 8);
            this.updateHitboxes(idleAnim, 0);
            // Then the hero stands, is pushed clear of a wall behind him, 10 px right of a wall on
            // the left or 15 px left of one on the right, and falls if there is no ground 4 px
            // below.
            if (this.facing == 3) {
                if (this.hitsBounds(4, 0, -4)) {
                    this.playerX = (short)(this.anchorX + 10);
                }
            }
            else if (this.hitsBounds(3, 0, -4)) {
                this.playerX = (short)(this.anchorX - 15);
            }
            if (!this.hitsBounds(2, 0, 4)) {
                this.actionState = 77;
                this.animFrame2 = 5;
                this.nextPhase = 3;
                this.fadeY = 0;
            }
        }
    }

    
    /**
     * Draws one pose frame from sheet 31, part by part in the order rows 0, 5, 1, 2, 3, 4, 6, 7,
     * 8, 9, then 11 and 12. Mirrored parts are placed from the base part's right edge so the
     * figure keeps its place.
     */
    private void drawCharacter(final Graphics g, final byte[][][] poses, final int x, final int y, final byte frame) {
        this.sprites[31].setRegion(this.baseRects[poses[frame][0][0]]);
        if (this.facing == 4) {
            this.sprites[31].flip();
            this.sprites[31].draw(g, x + -poses[frame][0][1] - poses[frame][10][0] + (this.baseRects[poses[frame][0][0]][2] - this.baseRects[poses[frame][0][0]][2]), y + poses[frame][0][2] + poses[frame][10][1]);
        }
        else {
            this.sprites[31].draw(g, x + poses[frame][0][1] + poses[frame][10][0], y + poses[frame][0][2] + poses[frame][10][1]);
        }
        this.sprites[31].setRegion(this.legRects[poses[frame][5][0]]);
        if (this.facing == 4) {
            this.sprites[31].flip();
            // In actionState 6 at animFrame2 6, the legs shift punchCharge pixels ahead in the
            // facing direction. With critical set, a sprites[3] trail is drawn beside them: region x 0
            // normally, region x 30 when mirrored.
            if (this.actionState == 6 && this.animFrame2 == 6) {
                this.sprites[31].draw(g, x + -poses[frame][5][1] - poses[frame][10][0] + (this.baseRects[poses[frame][0][0]][2] - this.legRects[poses[frame][5][0]][2]) - this.punchCharge, y + poses[frame][5][2] + poses[frame][10][1]);
            }
            else {
                this.sprites[31].draw(g, x + -poses[frame][5][1] - poses[frame][10][0] + (this.baseRects[poses[frame][0][0]][2] - this.legRects[poses[frame][5][0]][2]), y + poses[frame][5][2] + poses[frame][10][1]);
            }
            if (this.critical && this.actionState == 6 && this.animFrame2 == 6) {
                this.sprites[3].setRegion(30, 0, 30, 25);
                this.sprites[3].draw(g, x - 20 + -poses[frame][5][1] - poses[frame][10][0] + (this.baseRects[poses[frame][0][0]][2] - this.legRects[poses[frame][5][0]][2]) - this.punchCharge, y + poses[frame][5][2] + poses[frame][10][1] - 7);
            }
        }
        else {
            if (this.actionState == 6 && this.animFrame2 == 6) {
                this.sprites[31].draw(g, x + poses[frame][5][1] + poses[frame][10][0] + this.punchCharge, y + poses[frame][5][2] + poses[frame][10][1]);
            }
            else {
                this.sprites[31].draw(g, x + poses[frame][5][1] + poses[frame][10][0], y + poses[frame][5][2] + poses[frame][10][1]);
            }
            if (this.critical && this.actionState == 6 && this.animFrame2 == 6) {
                this.sprites[3].setRegion(0, 0, 30, 25);
                this.sprites[3].draw(g, x - 9 + poses[frame][5][1] + poses[frame][10][0] + this.punchCharge, y - 7 + poses[frame][5][2] + poses[frame][10][1]);
            }
        }
        this.sprites[31].setRegion(this.ceilingTiles[poses[frame][1][0]]);
        if (this.facing == 4) {
            this.sprites[31].flip();
            this.sprites[31].draw(g, x + -poses[frame][1][1] - poses[frame][10][0] + (this.baseRects[poses[frame][0][0]][2] - this.ceilingTiles[poses[frame][1][0]][2]), y + poses[frame][1][2] + poses[frame][10][1]);
        }
        else {
            this.sprites[31].draw(g, x + poses[frame][1][1] + poses[frame][10][0], y + poses[frame][1][2] + poses[frame][10][1]);
        }
        this.sprites[31].setRegion(this.armFrames[poses[frame][2][0]]);
        if (this.facing == 4) {
            this.sprites[31].flip();
            this.sprites[31].draw(g, x + -poses[frame][2][1] - poses[frame][10][0] + (this.baseRects[poses[frame][0][0]][2] - this.armFrames[poses[frame][2][0]][2]), y + poses[frame][2][2] + poses[frame][10][1]);
        }
        else {
            this.sprites[31].draw(g, x + poses[frame][2][1] + poses[frame][10][0], y + poses[frame][2][2] + poses[frame][10][1]);
        }
        this.sprites[31].setRegion(this.coinRects[poses[frame][3][0]]);
        // Standing still shows part 3 as coinRects[0] except on the rare atPeak frames.
        if (this.actionState == 0 && !this.atPeak) {
            this.sprites[31].setRegion(this.coinRects[0]);
        }
        if (this.facing == 4) {
            this.sprites[31].flip();
            this.sprites[31].draw(g, x + -poses[frame][3][1] - poses[frame][10][0] + (this.baseRects[poses[frame][0][0]][2] - this.coinRects[poses[frame][3][0]][2]), y + poses[frame][3][2] + poses[frame][10][1]);
        }
        else {
            this.sprites[31].draw(g, x + poses[frame][3][1] + poses[frame][10][0], y + poses[frame][3][2] + poses[frame][10][1]);
        }
        if (poses[frame][4][0] >= 0) {
            this.sprites[31].setRegion(this.bridgeRects[poses[frame][4][0]]);
            if (this.facing == 4) {
                this.sprites[31].flip();
                this.sprites[31].draw(g, x + -poses[frame][4][1] - poses[frame][10][0] + (this.baseRects[poses[frame][0][0]][2] - this.bridgeRects[poses[frame][4][0]][2]), y + poses[frame][4][2] + poses[frame][10][1]);
            }
            else {
                this.sprites[31].draw(g, x + poses[frame][4][1] + poses[frame][10][0], y + poses[frame][4][2] + poses[frame][10][1]);
            }
        }
        this.sprites[31].setRegion(this.armRects[poses[frame][6][0]]);
        if (this.facing == 4) {
            this.sprites[31].flip();
            this.sprites[31].draw(g, x + -poses[frame][6][1] - poses[frame][10][0] + (this.baseRects[poses[frame][0][0]][2] - this.armRects[poses[frame][6][0]][2]), y + poses[frame][6][2] + poses[frame][10][1]);
        }
        else {
            this.sprites[31].draw(g, x + poses[frame][6][1] + poses[frame][10][0], y + poses[frame][6][2] + poses[frame][10][1]);
        }
        this.sprites[31].setRegion(this.bodyRects[poses[frame][7][0]]);
        if (this.facing == 4) {
            this.sprites[31].flip();
            this.sprites[31].draw(g, x + -poses[frame][7][1] - poses[frame][10][0] + (this.baseRects[poses[frame][0][0]][2] - this.bodyRects[poses[frame][7][0]][2]), y + poses[frame][7][2] + poses[frame][10][1]);
        }
        else {
            this.sprites[31].draw(g, x + poses[frame][7][1] + poses[frame][10][0], y + poses[frame][7][2] + poses[frame][10][1]);
        }
        if (poses[frame][8][0] >= 0) {
            this.sprites[31].setRegion(this.armRects[poses[frame][8][0]]);
            if (this.facing == 4) {
                this.sprites[31].flip();
                this.sprites[31].draw(g, x + -poses[frame][8][1] - poses[frame][10][0] + (this.baseRects[poses[frame][0][0]][2] - this.armRects[poses[frame][8][0]][2]), y + poses[frame][8][2] + poses[frame][10][1]);
            }
            else {
                this.sprites[31].draw(g, x + poses[frame][8][1] + poses[frame][10][0], y + poses[frame][8][2] + poses[frame][10][1]);
            }
        }
        this.sprites[31].setRegion(this.legRects[poses[frame][9][0]]);
        if (this.facing == 4) {
            this.sprites[31].flip();
            this.sprites[31].draw(g, x + -poses[frame][9][1] - poses[frame][10][0] + (this.baseRects[poses[frame][0][0]][2] - this.legRects[poses[frame][9][0]][2]), y + poses[frame][9][2] + poses[frame][10][1]);
        }
        else {
            this.sprites[31].draw(g, x + poses[frame][9][1] + poses[frame][10][0], y + poses[frame][9][2] + poses[frame][10][1]);
        }
        // Rows 11 and 12 exist only in airAnim and are read only in states 77 and 101.
        if (this.actionState == 77 || this.actionState == 101) {
            if (poses[frame][11][0] >= 0) {
                this.sprites[31].setRegion(this.bridgeRects[poses[frame][11][0]]);
                if (this.facing == 4) {
                    this.sprites[31].flip();
                    this.sprites[31].draw(g, x + -poses[frame][11][1] - poses[frame][10][0] + (this.baseRects[poses[frame][0][0]][2] - this.bridgeRects[poses[frame][11][0]][2]), y + poses[frame][11][2] + poses[frame][10][1]);
                }
                else {
                    this.sprites[31].draw(g, x + poses[frame][11][1] + poses[frame][10][0], y + poses[frame][11][2] + poses[frame][10][1]);
                }
            }
            if (poses[frame][12][0] >= 0) {
                this.sprites[31].setRegion(this.bridgeRects[poses[frame][12][0]]);
                if (this.facing == 4) {
                    this.sprites[31].flip();
                    this.sprites[31].draw(g, x + -poses[frame][12][1] - poses[frame][10][0] + (this.baseRects[poses[frame][0][0]][2] - this.bridgeRects[poses[frame][12][0]][2]), y + poses[frame][12][2] + poses[frame][10][1]);
                }
                else {
                    this.sprites[31].draw(g, x + poses[frame][12][1] + poses[frame][10][0], y + poses[frame][12][2] + poses[frame][10][1]);
                }
            }
        }
    }

    
    // 按像素坐标判断地图格子是否实心；越出地图视为实心，snap 为 true 时记录命中格子的位置
    private boolean isSolid(int x, int y, final boolean snap) {
        // Pixels to cells: with 16 px tiles, pixel (37, 50) is cell (2, 3).
        x /= this.tileWidth;
        y /= this.tileHeight;
        if (x < 0 || y < 0 || x >= this.mapWidth || y >= this.mapHeight) {
            // Outside the map counts as solid, and a snapped test below the bottom starts the fall
            // death.
            if (snap && y >= this.mapHeight) {
                this.showGameOver(0);
            }
            return true;
        }
        if (this.mapTilesC[x][y] == 0) {
            return false;
        }
        // Only value 1 blocks; slope values and piece counts in this layer let the hero through.
        if (this.mapTilesC[x][y] != 1) {
            return false;
        }
        // Records the top-left pixel of the solid tile that was hit. updateHurt uses anchorX to
        // push the player clear of a wall.
        if (snap) {
            this.anchorX = x * this.tileWidth;
            this.anchorY = y * this.tileHeight;
        }
        return true;
    }

    
    // 检查碰撞框某一边偏移 (dx, dy) 后是否碰到实心格：1 上，2 下，3 右，4 左
    private boolean hitsBounds(final int side, final int dx, final int dy) {
        switch (side) {
            case 1: {
                // Top and bottom edges are tested at every pixel across, the sides at every second
                // pixel down.
                for (int i = this.bounds[0]; i < this.bounds[2]; ++i) {
                    if (this.isSolid(i + dx, this.bounds[1] + dy, true)) {
                        return true;
                    }
                }
                return false;
            }
            case 2: {
                for (int i = this.bounds[0]; i < this.bounds[2]; ++i) {
                    if (this.isSolid(i + dx, this.bounds[5] + dy, true)) {
                        return true;
                    }
                }
                return false;
            }
            case 3: {
                for (int i = this.bounds[3]; i < this.bounds[5]; i += 2) {
                    if (this.isSolid(this.bounds[2] + dx, i + dy, true)) {
                        return true;
                    }
                }
                return false;
            }
            case 4: {
                for (int i = this.bounds[1]; i < this.bounds[7]; i += 2) {
                    if (this.isSolid(this.bounds[0] + dx, i + dy, true)) {
                        return true;
                    }
                }
                return false;
            }
            default: {
                return false;
            }
        }
    }

    
    /**
     * Grows the box to cover the rectangle, then copies its edges into the other corners.
     * boundPart sets it empty first with MAX and MIN values, so the first rectangle decides all
     * four edges.
     */
    private void expandBounds(final int x, final int y, final int width, final int height) {
        if (this.bounds[0] > x) {
            this.bounds[0] = x;
        }
        if (this.bounds[1] > y) {
            this.bounds[1] = y;
        }
        if (x + width > this.bounds[4]) {
            this.bounds[4] = x + width;
        }
        if (y + height > this.bounds[5]) {
            this.bounds[5] = y + height;
        }
        this.bounds[2] = this.bounds[4];
        this.bounds[3] = this.bounds[1];
        this.bounds[6] = this.bounds[0];
        this.bounds[7] = this.bounds[5];
    }

    
    private void clearFlags() {
        for (int i = 0; i < 10; ++i) {
            this.boxTouched[i] = false;
        }
    }

    
    private void setFlag(final byte index) {
        // Negative rows are ignored.
        if (index > -1) {
            this.boxTouched[index] = true;
        }
    }

    
    // 按百分比缩放碰撞框，保持中心不变
    private void shrinkBounds(final int percent) {
        // A 40 px wide box from x 0 at 50 percent becomes 20 px wide from x 10.
        final int newX = this.bounds[0] + (this.bounds[2] - this.bounds[0]) * (100 - percent) / 200;
        final int newY = this.bounds[1] + (this.bounds[7] - this.bounds[1]) * (100 - percent) / 200;
        final int newWidth = (this.bounds[2] - this.bounds[0]) * percent / 100;
        final int newHeight = (this.bounds[7] - this.bounds[1]) * percent / 100;
        this.bounds[0] = newX;
        this.bounds[1] = newY;
        this.bounds[4] = newX + newWidth;
        this.bounds[5] = newY + newHeight;
        this.bounds[2] = this.bounds[4];
        this.bounds[3] = this.bounds[1];
        this.bounds[6] = this.bounds[0];
        this.bounds[7] = this.bounds[5];
    }

    private void updateVineClimb()
    {
        // Hanging on a vine: all ten parts go into the box.
        clearFlags();

        for(int i = 0; i < 10; i++)
        {
            setFlag((byte)i);
        }

        updateHitboxes(vineClimbAnim, animFrame2 - 1);
        int dir;
        if(facing == 3)
            dir = 20;
        else
            dir = -20;
        // Remembers the vine in hand, so updateMovement does not catch it again right after a jump
        // off.
        lastTile = findExit(dir, 0);
        // Right moves to the vine's right side facing left when nothing blocks 22 px to the right;
        // left does the same to the left side facing right.
        if(dpadKeyMask == 8 && !hitsBounds(3, 22, 0))
        {
            playerX = (short)(checkpointX + 22 + 10);
            animFrame2 = 1;
            facing = 4;
        }
        if(dpadKeyMask == 4 && !hitsBounds(4, -22, 0))
        {
            playerX = (short)(checkpointX - 16);
            animFrame2 = 1;
            facing = 3;
        }
        // Up climbs 4 px while the vine reaches 4 px higher and the hands, row 2, have 14 px of
        // room above.
        if(dpadKeyMask == 16)
        {
            animFrame2++;
            if(animFrame2 > 4)
                animFrame2 = 1;
            int dirX;
            if(facing == 3)
                dirX = 20;
            else
                dirX = -20;
            if(findExit(dirX, -4) != -1 && !checkPartCollision(0, -14, 1, 1, armFrames, vineClimbAnim, animFrame2 - 1))
                playerY -= 4;
        }
        if(dpadKeyMask == 32)
        {
            animFrame2--;
            if(animFrame2 < 1)
                animFrame2 = 4;
            int dirX;
            if(facing == 3)
                dirX = 20;
            else
                dirX = -20;
            // Down past the vine's end, 34 px below, lets go into a fall.
            if(findExit(dirX, 34) == -1)
            {
                actionState = 77;
                animFrame2 = 5;
                fadeY = 5;
                speedX = 0;
                nextPhase = 3;
                return;
            }
            // Feet meeting ground 12 px lower stand the hero on it at anchorY - 42; otherwise he
            // slides 4 px down.
            if(checkPartCollision(0, 12, 2, 7, bodyRects, vineClimbAnim, 0))
            {
                actionState = 0;
                animFrame2 = 1;
                playerY = (short)(anchorY - 42);
            } else
            {
                playerY += 4;
            }
        }
        // # jumps off with fadeY -130, 13 px on the first tick, straight into the rising step,
        // drifting 4 px a tick in a held direction.
        if(jumpKeyMask == 128)
        {
            speedX = 0;
            if(dpadKeyMask == 4)
                speedX = -4;
            if(dpadKeyMask == 8)
                speedX = 4;
            actionState = 77;
            fadeY = -130;
            animFrame2 = 3;
            nextPhase = 1;
        }
    }

    private void updateRoute()
    {
        // Frames 1 to 4 cycle for the spin render draws.
        animFrame2++;
        if(animFrame2 > 4)
            animFrame2 = 1;
        switch(routeStep)
        {
        case 0: // '\0'
            // Waits for the pipe animation to finish.
            if(!blinking)
                routeStep = 1;
            break;

        case 1: // '\001'
            // Moves a tenth of the distance per tick and is set on waypoint 0 once either
            // coordinate reaches it.
            playerX += moveVelocity[0];
            playerY += moveVelocity[1];
            if(playerX >= levelMapData[routeIndex][0][1] || playerY >= levelMapData[routeIndex][0][2])
            {
                playerX = (short)levelMapData[routeIndex][0][1];
                playerY = (short)levelMapData[routeIndex][0][2];
                routeStep = 2;
            }
            break;

        case 2: // '\002'
            // Each tick jumps to the next waypoint through moveTo, collecting what lies on the
            // way.
            waypointIndex++;
            if(routeIndex == 1)
            {
                // On its last waypoint route 1 hands the hero to the machine: attackPhase 1 holds
                // him in its mouth, and once drawAttackEffect turns it to 2 he is thrown up in
                // state 101 with fadeY -230.
                if(waypointIndex >= levelMapData[routeIndex].length - 1)
                {
                    if(attackPhase == 0)
                    {
                        playerY = (short)((cameraOffset[1] + 0) - 10);
                        playerX = (short)cameraOffset[0];
                        attackPhase = 1;
                    }
                    if(attackPhase == 2)
                    {
                        playerY = (short)((cameraOffset[1] + 0) - 50);
                        playerX = (short)cameraOffset[0];
                        animFrame2 = 3;
                        nextPhase = 1;
                        fadeY = -230;
                        actionState = 101;
                        attackPhase = 0;
                        System.out.println((new StringBuffer("x=")).append(playerX / 16).append(" y=").append(playerY / 16).toString());
                    }
                    return;
                }
            } else
            if(routeIndex == 2)
            {
                // Route 2 ends with the level-end scene; state 102 hides the hero meanwhile.
                if(waypointIndex >= levelMapData[routeIndex].length - 1)
                {
                    System.out.println("finish!");
                    facing = 3;
                    actionState = 102;
                    spawnEffect(100, 0, 170, 0, 0, 0, "");
                    return;
                }
            } else
            if(routeIndex == 3)
            {
                // Route 3 ends with a spark and a blow of 100 on enemy 0, and the hero falls from
                // the last waypoint. Once the enemy's health is below 0 it is marked struck, so
                // drawSprites defeats it.
                if(waypointIndex >= levelMapData[routeIndex].length - 1)
                {
                    facing = 3;
                    playerX = 696;
                    actionState = 77;
                    nextPhase = 3;
                    animFrame2 = 5;
                    spawnEffect(55, 720 + cameraX, playerY + cameraY, 0, 0, 0, "");
                    enemyHealth[0] -= 100;
                    if(enemyHealth[0] < 0)
                    {
                        bonusValues[0] = 0;
                        bonusFlags[0] = true;
                    }
                }
            } else
            if(waypointIndex >= levelMapData[routeIndex].length - 1)
                actionState = 0;
            // Facing and position come from the waypoint.
            facing = (byte)levelMapData[routeIndex][waypointIndex][0];
            moveTo(levelMapData[routeIndex][waypointIndex][1], levelMapData[routeIndex][waypointIndex][2]);
            break;
        }
    }

    /**
     * Moves 3 px per tick in the held direction while frames cycle 1..6. A blocked arm check adds
     * 6 ticks of cooldown, during which only the animation runs. Losing body contact starts a fall
     * (nextPhase 3) with fadeY 1, placed beside anchorX.
     */
    private void updateCrawl()
    {
        if(cooldown > 0)
            cooldown--;
        // Facing right, right crawls forward through frames 1 to 6; the hands test 13 px ahead,
        // and the body must still have ground 6 px below.
        if(dpadKeyMask == 8 && facing == 3)
        {
            animFrame2++;
            if(animFrame2 > 6)
                animFrame2 = 1;
            if(cooldown == 0)
            {
                if(checkPartCollision(13, 7, 3, 2, armFrames, crawlAnim, animFrame2 - 1))
                    cooldown += 6;
                else
                {
                    playerX += 3;
                    if(!checkPartCollision(0, 6, 2, 7, bodyRects, crawlAnim, animFrame2 - 1))
                    {
                        actionState = 77;
                        animFrame2 = 4;
                        fadeY = 1;
                        nextPhase = 3;
                        playerX = (short)(anchorX + 16 + 12);
                        return;
                    }
                }
            }
        }
        // Left while facing right crawls backwards with the frames in reverse, the hands tested 41
        // px behind.
        if(dpadKeyMask == 4 && facing == 3)
        {
            animFrame2--;
            if(animFrame2 < 1)
                animFrame2 = 6;
            if(cooldown == 0)
            {
                if(checkPartCollision(-41, 7, 4, 2, armFrames, crawlAnim, animFrame2 - 1))
                    cooldown += 6;
                else
                {
                    playerX -= 3;
                    if(!checkPartCollision(-4, 6, 2, 7, bodyRects, crawlAnim, animFrame2 - 1))
                    {
                        actionState = 77;
                        animFrame2 = 4;
                        fadeY = 1;
                        nextPhase = 3;
                        playerX = (short)(anchorX - 24);
                        return;
                    }
                }
            }
        }
        // Facing left, the same two moves mirrored.
        if(dpadKeyMask == 4 && facing == 4)
        {
            animFrame2++;
            if(animFrame2 > 6)
                animFrame2 = 1;
            if(cooldown == 0)
            {
                if(checkPartCollision(-13, 7, 4, 2, armFrames, crawlAnim, animFrame2 - 1))
                    cooldown += 6;
                else
                {
                    playerX -= 3;
                    if(!checkPartCollision(0, 6, 2, 7, bodyRects, crawlAnim, animFrame2 - 1))
                    {
                        actionState = 77;
                        animFrame2 = 4;
                        fadeY = 1;
                        nextPhase = 3;
                        playerX = (short)(anchorX - 12);
                        return;
                    }
                }
            }
        }
        if(dpadKeyMask == 8 && facing == 4)
        {
            animFrame2--;
            if(animFrame2 < 1)
                animFrame2 = 6;
            if(cooldown == 0)
            {
                if(checkPartCollision(41, 7, 3, 2, armFrames, crawlAnim, animFrame2 - 1))
                    cooldown += 6;
                else
                {
                    playerX += 3;
                    if(!checkPartCollision(4, 6, 2, 7, bodyRects, crawlAnim, animFrame2 - 1))
                    {
                        actionState = 77;
                        animFrame2 = 4;
                        fadeY = 1;
                        nextPhase = 3;
                        playerX = (short)(anchorX + 16 + 24);
                        return;
                    }
                }
            }
        }
        // Up stands again if the head part of the standing pose fits 19 px higher.
        if(dpadKeyMask == 16 && !checkPartCollision(0, -19, 1, 1, ceilingTiles, idleAnim, 0))
        {
            animFrame2 = 1;
            actionState = 0;
            playerY -= 19;
        }
        checkPartCollision(0, 6, 2, 7, bodyRects, crawlAnim, animFrame2 - 1);
    }

    /**
     * strikeEnemies runs on frames 3 and 4, so twice per six-frame run.
     */
    private void updateKick()
    {
        animFrame2++;
        if(animFrame2 > 6)
        {
            actionState = 0;
            animFrame2 = 1;
        }
        if(animFrame2 == 3 || animFrame2 == 4)
            strikeEnemies();
    }

    /**
     * Holding attackKeyMask 53 during frames 1 or 2 turns the attack into actionState 6. Otherwise
     * strikeEnemies runs once, on frame 3.
     */
    private void updateAttack()
    {
        if((animFrame2 == 1 || animFrame2 == 2) && attackKeyMask == 53)
        {
            actionState = 6;
            animFrame2 = 1;
        } else
        {
            animFrame2++;
            if(animFrame2 > 3)
            {
                actionState = 0;
                animFrame2 = 1;
            }
            if(animFrame2 == 3)
                strikeEnemies();
        }
    }

    /**
     * While attackKeyMask is 53 and the frame is still 1..4, punchCharge charges up to 25. Once released,
     * the frame climbs to 6 and stays there, so holding again does not restart charging. Each tick
     * at frame 6 calls strikeEnemies and takes 2 off, so a full charge of 25 gives 13 calls.
     * punchCharge is not reset here, so the next charge starts from 0 or -1.
     */
    private void updateChargedPunch()
    {
        if(attackKeyMask == 53 && animFrame2 <= 4)
        {
            animFrame2++;
            if(animFrame2 > 4)
                animFrame2 = 1;
            punchCharge++;
            if(punchCharge >= 25)
                punchCharge = 25;
        } else
        {
            animFrame2++;
            if(animFrame2 > 6)
                animFrame2 = 6;
            if(animFrame2 == 6)
            {
                strikeEnemies();
                punchCharge -= 2;
                if(punchCharge <= 0)
                {
                    actionState = 0;
                    animFrame2 = 1;
                }
            }
        }
    }

    /**
     * Enters a pipe: the pipe animation starts, and the step toward waypoint 0 is a tenth of the
     * distance; 36 px away gives 3 px a tick.
     */
    private void startRoute(int route)
    {
        waypointIndex = 0;
        routeStep = 0;
        actionState = 3;
        routeIndex = (byte)route;
        routeMode = 1;
        moveVelocity[0] = (levelMapData[routeIndex][0][1] - playerX) / 10;
        moveVelocity[1] = (levelMapData[routeIndex][0][2] - playerY) / 10;
        blinking = true;
    }

    /**
     * Touches four points between the old and new position before moving, at quarter steps from
     * the start: going from x 0 to 16 it touches 0, 4, 8 and 12.
     */
    private void moveTo(int x, int y)
    {
        int dx = (x - playerX) / 4;
        int dy = (y - playerY) / 4;
        for(int i = 0; i < 4; i++)
            touchTile(playerX + i * dx, playerY + i * dy);

        playerX = (short)x;
        playerY = (short)y;
    }

    // The region table of each pose row 0 to 9, as drawCharacter picks it; filled on first use.
    private int[][][] partRects;
    // True from a take-off until the shoe's second jump is armed in that jump.
    private boolean shoeJump;

    /**
     * One hero tick: the handler of actionState, then what the hero touches (the route touches
     * along its own path in moveTo), then the shoe's time.
     */
    private void updateState() {
        switch (actionState) {
            case 0:
                updateIdle();
                break;
            case 1:
                updateWalk();
                break;
            case 2:
                updateKick();
                break;
            case 3:
                updateRoute();
                break;
            case 4:
                updateAttack();
                break;
            case 5:
                updateCrawl();
                break;
            case 6:
                updateChargedPunch();
                break;
            case 7:
                updateVineClimb();
                break;
            case 8:
                advanceFrame();
                break;
            case 9:
                walkSlope();
                break;
            case 10:
                updateHurt();
                break;
            case 77:
                updateMovement();
                break;
            case 101:
                applyGravity();
                break;
        }
        if (actionState != 3) {
            // Three columns across the hero's middle, head to feet; the falling frames are drawn
            // 22 px lower.
            for (int i = 0; i < 9; i++)
                touchTile(playerX - 6 + i % 3 * 9, playerY + 6 + i / 3 * 16 + (actionState == 77 && animFrame2 > 4 ? 22 : 0));
        }
        // The shoe: for animTick ticks, one more jump in each jump, armed once # is let go.
        if (animTick > 0) {
            animTick--;
            if (actionState != 77) {
                shoeJump = true;
                flashing = false;
            } else if (shoeJump && jumpKeyMask == 0) {
                shoeJump = false;
                flashing = true;
            }
            if (animTick == 0)
                flashing = false;
        }
    }

    /**
     * actionState 9, set by updateWalk on a slope tile (tileTypeAt 1 rises to the right, 2
     * falls to the right; hitTile is the one under the hero). Walks 4 px a tick along the
     * slope's surface (finished 1, the walking pose) or stands on it (finished 0); back to
     * walking or standing on flat ground past its ends, falls with nothing under it.
     */
    private void walkSlope() {
        finished = 0;
        if (dpadKeyMask == 4 || dpadKeyMask == 8) {
            facing = (byte) (dpadKeyMask == 8 ? 3 : 4);
            playerX += facing == 3 ? 4 : -4;
            finished = 1;
        }
        // Standing shows frame 1; walking steps through frames 1 to 6.
        animFrame2 = (byte) (finished == 0 ? 1 : animFrame2 % 6 + 1);
        clearFlags();
        setFlag((byte) 6);
        setFlag((byte) 8);
        updateHitboxes(idleAnim, 0);
        // The hero stands on the highest ground under either foot's edge. A rising tile (1) is
        // low at its left edge, a falling one (2) at its right; 3 is flat ground, 0 nothing.
        int top = Integer.MAX_VALUE;
        int type = 0;
        for (int i = 0; i < 2; i++) {
            int x = i == 0 ? bounds[0] : bounds[2] - 1;
            // Each foot's edge is probed 20 px above the feet, 4 px above and 12 px below, and the
            // first ground found counts.
            for (int y = bounds[5] - 20; y < bounds[5] + 28; y += 16) {
                int t = tileTypeAt(x, y);
                // Height within the tile: a rising tile's surface is 16 - x % 16 below its top, a
                // falling one's x % 16; at x % 16 = 4 that is 12 and 4.
                int surface = y / 16 * 16 + (t == 1 ? 16 - x % 16 : t == 2 ? x % 16 : 0);
                if (t != 0 || isSolid(x, y, false)) {
                    if (surface < top) {
                        top = surface;
                        type = t == 0 ? 3 : t;
                    }
                    break;
                }
            }
        }
        if (type == 0) {
            actionState = 77;
            animFrame2 = 5;
            nextPhase = 3;
            fadeY = 0;
            return;
        }
        // Stands 42 px above the surface, the standing height.
        playerY = (short) (top - 42);
        // Steps onto flat ground when standing, or when no slope lies ahead.
        if (type == 3 && (finished == 0 || checkExitTile() == 0)) {
            actionState = (byte) (finished == 0 ? 0 : 1);
            animFrame2 = 1;
        }
        // # jumps from the slope as from the ground.
        if (jumpKeyMask == 128) {
            actionState = 77;
            speedX = (byte) (finished == 0 ? 0 : facing == 3 ? 4 : -4);
            fadeY = -140;
            animFrame2 = 1;
            nextPhase = 0;
        }
    }

    private int[][] rectsOf(int row) {
        if (partRects == null)
            partRects = new int[][][] {baseRects, ceilingTiles, armFrames, coinRects, bridgeRects, legRects, armRects, bodyRects, armRects, legRects};
        return partRects[row];
    }

    /**
     * The map x where drawCharacter draws part row of poses[frame] from rects: mirrored when
     * facing 4 against the base part's width, the charged punch's part 5 punchCharge further.
     */
    private int partX(int[][] rects, byte[][][] poses, int frame, int row) {
        int x = poses[frame][row][1] + poses[frame][10][0];
        if (row == 5 && actionState == 6 && animFrame2 == 6)
            x += punchCharge;
        if (facing == 4)
            x = baseRects[poses[frame][0][0]][2] - rects[poses[frame][row][0]][2] - x;
        return playerX + x;
    }

    // Empties bounds, then grows it over part row of poses[frame] as drawn from rects.
    private void boundPart(int[][] rects, byte[][][] poses, int frame, int row, boolean empty) {
        if (empty) {
            // Empty means left and top at their largest and right and bottom at their smallest, so
            // the next expandBounds sets all four.
            bounds[0] = bounds[1] = Integer.MAX_VALUE;
            bounds[4] = bounds[5] = Integer.MIN_VALUE;
        }
        expandBounds(partX(rects, poses, frame, row), playerY + poses[frame][row][2] + poses[frame][10][1],
                rects[poses[frame][row][0]][2], rects[poses[frame][row][0]][3]);
    }

    /**
     * bounds becomes the box around the parts of poses[frame] whose boxTouched flag is set
     * (parts 4 and 8 only where the pose has them), placed where drawCharacter draws them.
     */
    private void updateHitboxes(byte[][][] poses, int frame) {
        boolean empty = true;
        for (int i = 0; i < 10; i++) {
            // Rows with a negative index, hidden parts, are left out.
            if (boxTouched[i] && poses[frame][i][0] >= 0) {
                boundPart(rectsOf(i), poses, frame, i, empty);
                empty = false;
            }
        }
    }

    // hitsBounds(side, dx, dy) for part row of the pose alone, its region taken from rects.
    private boolean checkPartCollision(int dx, int dy, int side, int row, int[][] rects, byte[][][] poses, int frame) {
        boundPart(rects, poses, frame, row, true);
        return hitsBounds(side, dx, dy);
    }

    // True when the feet of walking pose frame have no ground 4 px below them.
    private boolean checkFrameCollision(int frame) {
        clearFlags();
        setFlag((byte) 6);
        setFlag((byte) 8);
        updateHitboxes(walkAnim, frame);
        return !hitsBounds(2, 0, 4);
    }

    /**
     * deltaX and deltaY become the move (dx, dy) plus the shift that keeps part row where it is
     * drawn now (frame animFrame2 - 1) when poses[frame] is shown instead.
     */
    private void computeOffset(int row, byte[][][] poses, int frame, int dx, int dy) {
        byte[][] now = poses[animFrame2 - 1];
        deltaX = dx + partX(rectsOf(row), poses, animFrame2 - 1, row) - partX(rectsOf(row), poses, frame, row);
        // If row 7 sits 20 px below the origin now and 14 px in the next frame, deltaY gains 6, so
        // the body does not jump.
        deltaY = dy + now[row][2] + now[10][1] - poses[frame][row][2] - poses[frame][10][1];
    }

    private void applyOffset() {
        playerX += deltaX;
        playerY += deltaY;
    }

    /**
     * The index in activeSprites of the vine at the hero's position + (dx, dy), -1 if none; its
     * x goes to checkpointX. A vine covers what drawTower draws: its base piece's width, and from
     * the base piece up (7) or down (8) the base, mapTilesC - 2 pieces and the end piece.
     */
    private byte findExit(int dx, int dy) {
        int x = playerX + dx;
        int y = playerY + dy;
        for (int i = 0; i < activeSprites.size(); i++) {
            Cell cell = (Cell) activeSprites.elementAt(i);
            int type = mapTilesB[cell.column][cell.row];
            // An upward vine, type 7, of 4 pieces is 16 + 25 + 16 + 18 = 75 px tall: base, end and
            // two middle pieces; its top is then 59 px above its cell's top.
            int height = clipRects[type][3] + clipRects[type == 7 ? 4 : 9][3];
            for (int k = 0; k < mapTilesC[cell.column][cell.row] - 2; k++)
                height += clipRects[6 - k % 2][3];
            int top = cell.row * tileHeight + (type == 7 ? clipRects[7][3] - height : 0);
            if (x >= cell.column * tileWidth && x < cell.column * tileWidth + clipRects[type][2] && y >= top && y < top + height) {
                checkpointX = cell.column * tileWidth;
                return (byte) i;
            }
        }
        return -1;
    }

    /**
     * What the hero touches at pixel (x, y), by mapTilesB: an item 0 to 2 (itemTable) is picked
     * up, 3 the shoe; a pipe entrance (100, 101) starts the route whose waypoint 0 is within 3
     * tiles; falling into the machine (24 to 26) lets it suck the hero in and spit him up.
     */
    private void touchTile(int x, int y) {
        int col = x / tileWidth;
        int row = y / tileHeight;
        if (x < 0 || y < 0 || col >= mapWidth || row >= mapHeight)
            return;
        int type = mapTilesB[col][row];
        if (type >= 0 && type <= 3) {
            // The cell is cleared, so an item is taken only once.
            mapTilesB[col][row] = -1;
            if (type == 3)
                animTick = 200;
            else
                applyItem(type);
        }
        if ((type == 100 || type == 101) && actionState != 3) {
            for (int r = 0; r < levelMapData.length; r++) {
                // The first route in table order whose waypoint 0 is within 48 px of the pipe cell
                // on both axes is taken.
                if (Math.abs(levelMapData[r][0][1] - col * tileWidth) <= 48 && Math.abs(levelMapData[r][0][2] - row * tileHeight) <= 48) {
                    startRoute(r);
                    return;
                }
            }
        }
        // The machine catches a falling hero only while it is idle.
        if (type >= 24 && type <= 26 && actionState == 77 && nextPhase == 3 && attackPhase == 0) {
            playerX = (short) cameraOffset[0];
            speedX = 0;
            attackPhase = 1;
        }
    }

    // The tutorial on level 1: each helpTexts[i] once, when the walking hero reaches the column
    // of checkpointPositions[i].
    private void checkTriggers() {
        for (int i = 0; i < helpTexts.length; i++) {
            // Page 1 waits for column 11, which (playerX + 3) / 16 reaches at playerX 173; one
            // page at most opens per call.
            if (!helpShown[i] && (playerX + 3) / tileWidth >= checkpointPositions[i][0]) {
                helpShown[i] = true;
                showMessage(helpTexts[i], -1, 3, 13, 22, true);
                return;
            }
        }
    }

    /**
     * Counts one call and answers whether the count is a multiple of period: with 3, every third
     * call.
     */
    private boolean isTickMultiple(int period)
    {
        if(jumpStep < 0)
            jumpStep = 0;
        jumpStep++;
        if(jumpStep % period == 0)
            return true;
        else
            return false;
    }

    // Returns 1..4 when the player's hitbox touches an exit tile in the facing direction, else 0.
    private int checkExitTile()
    {
        clearFlags();
        setFlag((byte)6);
        setFlag((byte)8);
        updateHitboxes(idleAnim, 0);
        switch(facing)
        {
        // Facing right, a rising slope just right of the bottom-right corner gives 1, a falling
        // one just below the bottom-left corner 2; facing left mirrors these as 3 and 4. Callers
        // use only zero or not zero.
        case 3:
            if(tileTypeAt(bounds[4] + 4, bounds[5] - 4) == 1)
                return 1;
            if(tileTypeAt(bounds[6] + 4, bounds[7] + 4) == 2)
                return 2;
            break;

        case 4:
            if(tileTypeAt(bounds[6] - 4, bounds[7] - 4) == 2)
                return 3;
            if(tileTypeAt(bounds[4] - 4, bounds[5] + 4) == 1)
                return 4;
            break;

        default:
            break;
        }
        return 0;
    }

    // Classifies the tile under a pixel position (1 or 2 for the two exit kinds, 0 otherwise)
    // and stores the matching cell in hitTile.
    private int tileTypeAt(int x, int y)
    {
        // Uses a fixed 16 px cell; values 25 and 16 of mapTilesC are rising slopes, 26 and 15
        // falling ones.
        int col = x / 16;
        int row = y / 16;
        if(col >= 0 && col < mapWidth && row >= 0 && row < mapHeight)
        {
            if(mapTilesC[col][row] == 25 || mapTilesC[col][row] == 16)
            {
                hitTile[0] = (byte)col;
                hitTile[1] = (byte)row;
                return 1;
            }
            if(mapTilesC[col][row] == 26 || mapTilesC[col][row] == 15)
            {
                hitTile[0] = (byte)col;
                hitTile[1] = (byte)row;
                return 2;
            }
        }
        return 0;
    }

    private void updateWalk()
    {
        // On the ground any vine may be caught again.
        lastTile = -1;
        if(cooldown > 0)
            cooldown--;
        animFrame2++;
        if(animFrame2 > 6)
            animFrame2 = 1;

        // A slope ahead hands over to slope walking.
        if(checkExitTile() != 0)
        {
            actionState = 9;
            finished = 1;
            return;
        }

        // Head, feet, hands and the two middle rows make the box for the wall tests.
        clearFlags();
        setFlag((byte)7);
        setFlag((byte)9);
        setFlag((byte)5);
        setFlag((byte)2);
        setFlag((byte)6);

        if(dpadKeyMask == 8)
        {
            facing = 3;
            updateHitboxes(idleAnim, 0);
            // A wall ahead sets the hero 24 px left of the wall tile: a wall at x 160 puts him at
            // 136.
            if(!hitsBounds(3, 6, -4))
                playerX += 6;
            else
                playerX = (short)((anchorX + (0 - 22)) - 2);
        }
        if(dpadKeyMask == 4)
        {
            facing = 4;
            updateHitboxes(idleAnim, 0);
            // On the left, 34 px right of the wall tile's left edge.
            if(!hitsBounds(4, -6, -4))
                playerX -= 6;
            else
                playerX = (short)(anchorX + tileWidth + 18);
        }
        // # jumps forward: 4 px a tick sideways, 14 px up on the first rising tick.
        if(jumpKeyMask == 128)
        {
            actionState = 77;
            if(facing == 4)
                speedX = -4;
            else
                speedX = 4;
            fadeY = -140;
            animFrame2 = 1;
            nextPhase = 0;
        }
        // An attack key replaces a jump begun in the same tick.
        switch(attackKeyMask)
        {
        default:
            break;

        case 53: // '5'
            actionState = 4;
            animFrame2 = 1;
            break;

        case 64: // '@'
            actionState = 2;
            animFrame2 = 1;
            break;
        }
        // No ground under this walking frame: the hero falls, pushed clear of a wall behind him
        // and drifting forward.
        if(checkFrameCollision(animFrame2 - 1))
        {
            clearFlags();
            setFlag((byte)7);
            setFlag((byte)9);
            setFlag((byte)5);
            updateHitboxes(idleAnim, 0);
            if(facing == 3)
            {
                if(hitsBounds(4, 0, 4))
                    playerX = (short)(anchorX + 10);
                speedX = 4;
            }
            if(facing == 4)
            {
                if(hitsBounds(3, 0, 4))
                    playerX = (short)(anchorX - 15);
                speedX = -4;
            }
            actionState = 77;
            animFrame2 = 5;
            nextPhase = 3;
            fadeY = 0;
        }
        // Runs after the jump and attack key checks, so when no direction is held, its choice of
        // falling or standing replaces theirs.
        if(dpadKeyMask == 0)
        {
            clearFlags();
            setFlag((byte)6);
            setFlag((byte)8);
            updateHitboxes(idleAnim, 0);
            if(!hitsBounds(2, 0, 4))
            {
                actionState = 77;
                animFrame2 = 5;
                nextPhase = 3;
                fadeY = 0;
            } else
            {
                cooldown = 0;
                actionState = 0;
                animFrame2 = 1;
            }
        }
        // The tutorial runs on level 1.
        if(mode == 1)
            checkTriggers();
        switch(mode)
        {
        default:
            break;

        // Levels 5 and 6 end at column 108: (playerX + 10) / 16 reaches 108 at playerX 1718.
        case 5: // '\005'
            if((playerX + 10) / tileWidth >= 108)
            {
                checkLevelComplete();
                return;
            }
            break;

        case 6: // '\006'
            if((playerX + 10) / tileWidth >= 108)
                checkLevelComplete();
            break;
        }
    }

    private void updateIdle()
    {
        // The standing frame advances every third tick.
        if(isTickMultiple(3))
            animFrame2++;
        atPeak = false;
        lastTile = -1;
        // Frame 4 has one chance in four of atPeak.
        if(animFrame2 == 4 && randomInt(4) > 2)
            atPeak = true;
        if(animFrame2 > 5)
            animFrame2 = 1;

        clearFlags();
        setFlag((byte)6);
        updateHitboxes(idleAnim, 0);

        switch(dpadKeyMask)
        {
            case 4: // '\004'
                actionState = 1;
                animFrame2 = 1;
                facing = 4;
                break;

            case 8: // '\b'
                actionState = 1;
                animFrame2 = 1;
                facing = 3;
                break;

            // Up catches a vine 20 px ahead or 6 px behind, from its side.
            case 16: // '\020'
                if(facing == 3)
                {
                    if(findExit(20, 0) != -1 || findExit(-6, 0) != -1)
                    {
                        playerX = (short)(checkpointX - 16);
                        playerY -= 7;
                        actionState = 7;
                        animFrame2 = 1;
                    }
                } else
                if(findExit(-16, 0) != -1 || findExit(6, 0) != -1)
                {
                    playerX = (short)(checkpointX + 22 + 10);
                    playerY -= 7;
                    actionState = 7;
                    animFrame2 = 1;
                }
                break;

            // Down moves the player 19 px lower into actionState 5. The up handling in
            // updateCrawl moves back by the same 19 px.
            case 32: // ' '
                if(hitsBounds(2, 0, 8))
                {
                    System.out.println((new StringBuffer("co")).append((anchorY + 0 + 42) - 42).toString());
                    actionState = 5;
                    animFrame2 = 1;
                    playerY = (short)(playerY + 42 - 23);
                }
                break;
        }

        // # jumps straight up.
        if(jumpKeyMask == 128)
        {
            actionState = 77;
            speedX = 0;
            fadeY = -140;
            animFrame2 = 1;
            nextPhase = 0;
        }

        // An attack key replaces a jump begun in the same tick.
        switch(attackKeyMask)
        {
        default:
            break;

        case 53: // '5'
            actionState = 4;
            animFrame2 = 1;
            break;

        case 64: // '@'
            actionState = 2;
            animFrame2 = 1;
            break;
        }
    }

    private void applyGravity()
    {
        // Thrown by the machine: from -230 the climb is held to 16 px a tick, then slows, and
        // fadeY is kept at -90, so it settles at 7 px a tick until the hero passes the map's top.
        fadeY += 15;
        velocityStep = fadeY / 10;
        if(velocityStep <= -(10 + 6))
            velocityStep = -(10 + 6);
        if(fadeY > -90)
            fadeY = -90;
        playerY += velocityStep;
        if(playerY < 0)
        {
            // Passing the top ends the level.
            checkLevelComplete();
            System.out.println((new StringBuffer("x=")).append(playerX / 16).append(" y=").append(playerY / 16).toString());
        }
    }

    /**
     * Plays a queued overlay. Action 2 shows frames 1..6 and action 4 shows frames 1..3; then
     * control returns to actionState 77 and saveBuffer[0] goes back to -1. strikeEnemies runs
     * when the overlay reaches frame 3.
     */
    private void processEvents()
    {
        if(saveBuffer[0] != -1)
        {
            actionState = saveBuffer[0];
            saveBuffer[2]++;
            switch(saveBuffer[0])
            {
            default:
                break;

            case 2: // '\002'
                if(saveBuffer[2] > 6)
                {
                    actionState = 77;
                    saveBuffer[0] = -1;
                    return;
                }
                break;

            case 4: // '\004'
                if(saveBuffer[2] > 3)
                {
                    actionState = 77;
                    saveBuffer[0] = -1;
                    return;
                }
                break;
            }
            animFrame2 = saveBuffer[2];
            if(animFrame2 == 3)
                strikeEnemies();
        }
    }

    private void updateMovement()
    {
        // A held direction steers and turns the hero in the air.
        switch(dpadKeyMask)
        {
        case 4: // '\004'
            facing = 4;
            speedX = -4;
            break;

        case 8: // '\b'
            facing = 3;
            speedX = 4;
            break;
        }
        switch(nextPhase)
        {
        case 0: // '\0'
            // Take-off: frame 2 applies the first rise, and frame 3 begins rising.
            if(animFrame2 == 2)
            {
                velocityStep = fadeY / 10;
                fadeY += 18;
                computeOffset(7, airAnim, 2, speedX, velocityStep);
                applyOffset();
            }
            animFrame2++;
            if(animFrame2 == 3)
                nextPhase = 1;
            break;

        case 1: // '\001'
            // Rising: from -140 the moves are 14, 12, 10, 8, 6, 5, 3 and 1 px, 59 px in 8 ticks
            // before frame shifts.
            velocityStep = fadeY / 10;
            fadeY += 18;
            computeOffset(7, airAnim, animFrame2 - 1, speedX, velocityStep);
            clearFlags();
            setFlag((byte)7);
            setFlag((byte)9);
            setFlag((byte)5);
            updateHitboxes(airAnim, animFrame2 - 1);
            // Something ahead: with no wall behind he is set clear of it, and he keeps rising
            // straight up.
            if(hitsBounds(facing, deltaX, deltaY))
            {
                clearFlags();
                setFlag((byte)7);
                updateHitboxes(airAnim, animFrame2 - 1);
                int offset = 3;
                if(facing == 3)
                    offset = 4;
                if(!hitsBounds(offset, deltaX, deltaY))
                {
                    if(facing == 3)
                        playerX = (short)(anchorX - 24);
                    if(facing == 4)
                        playerX = (short)(anchorX + tileWidth + 18);
                }
                playerY += deltaY;
            } else
            {
                clearFlags();
                setFlag((byte)2);
                updateHitboxes(airAnim, animFrame2 - 1);
                // Head, shrunk to half, tested against a ceiling; a bump ends the rise at once.
                shrinkBounds(50);
                if(!hitsBounds(1, deltaX, deltaY))
                {
                    applyOffset();
                } else
                {
                    computeOffset(7, airAnim, 3, 0, 0);
                    applyOffset();
                    fadeY = 0;
                    nextPhase = 2;
                    animFrame2++;
                }
            }
            // The rise is over when the speed turns downward.
            if(fadeY >= 0)
            {
                computeOffset(7, airAnim, animFrame2 - 1 + 1, 0, 0);
                applyOffset();
                animFrame2++;
                nextPhase = 2;
            }
            break;

        case 2: // '\002'
            // The top: one tick, sideways speed worn down by 1.
            velocityStep = fadeY / 10;
            fadeY += 18;
            if(speedX > 0)
                speedX--;
            else
            if(speedX < 0)
                speedX++;
            nextPhase = 3;
            computeOffset(7, airAnim, animFrame2 - 1 + 1, 0, 0);
            applyOffset();
            animFrame2++;
            break;

        case 3: // '\003'
            velocityStep = fadeY / 10;
            // Fall speed grows to at most 144 / 10 = 14 px a tick.
            if(fadeY < 130)
                fadeY += 18;
            // Late in a fall the sideways speed wears off by 1 a tick.
            if(fadeY > 120)
                if(speedX > 0)
                    speedX--;
                else
                if(speedX < 0)
                    speedX++;
            clearFlags();
            setFlag((byte)7);
            setFlag((byte)9);
            setFlag((byte)5);
            updateHitboxes(airAnim, animFrame2 - 1);
            computeOffset(7, airAnim, animFrame2 - 1, speedX, velocityStep);
            // A wall ahead is tested with half the fall, and the hero is set clear of it when his
            // head has room.
            if(hitsBounds(facing, deltaX, deltaY / 2))
            {
                clearFlags();
                setFlag((byte)2);
                updateHitboxes(airAnim, animFrame2 - 1);
                if(!hitsBounds(1, deltaX, deltaY))
                {
                    if(facing == 3)
                        playerX = (short)(anchorX - 24);
                    if(facing == 4)
                        playerX = (short)(anchorX + tileWidth + 18);
                }
                speedX = 0;
                clearFlags();
                setFlag((byte)8);
                updateHitboxes(airAnim, animFrame2 - 1);
                // Ground under the feet: landing.
                if(hitsBounds(2, 0, deltaY))
                {
                    nextPhase = 4;
                    // Landing puts the player 55 px above anchorY for one tick. Phase 4 then
                    // settles at anchorY - 42, the standing height also used by updateVineClimb.
                    playerY = (short)(anchorY - 55);
                    animFrame2 = 7;
                    speedX = 0;
                } else
                {
                    playerY += deltaY;
                }
            } else
            {
                clearFlags();
                setFlag((byte)8);
                updateHitboxes(airAnim, animFrame2 - 1);
                // With no wall, ground is tested with the full move.
                if(hitsBounds(2, deltaX, deltaY))
                {
                    nextPhase = 4;
                    playerY = (short)(anchorY - 55);
                    animFrame2 = 7;
                    speedX = 0;
                } else
                {
                    playerY += deltaY;
                }
                playerX += deltaX;
            }
            break;

        case 4: // '\004'
            // Standing at anchorY - 42.
            actionState = 0;
            animFrame2 = 1;
            playerY = (short)((anchorY - 42) + 0);
            break;
        }
        // An exit found by findExit ahead of or just behind the player switches to actionState 7.
        // Comparing against lastTile stops the tile just let go of from being taken again.
        // lastTile is set in updateVineClimb and cleared to -1 by updateIdle and updateWalk.
        if(facing == 3)
        {
            if(findExit(20, 0) != -1 && findExit(20, 0) != lastTile)
            {
                playerX = (short)(checkpointX - 16);
                actionState = 7;
                animFrame2 = 1;
                return;
            }
            if(findExit(-6, 0) != -1 && findExit(-6, 0) != lastTile)
            {
                playerX = (short)(checkpointX + 22 + 10);
                facing = 4;
                actionState = 7;
                animFrame2 = 1;
            }
        } else
        {
            if(findExit(-16, 0) != -1 && findExit(-16, 0) != lastTile)
            {
                playerX = (short)(checkpointX + 22 + 10);
                actionState = 7;
                animFrame2 = 1;
                return;
            }
            if(findExit(6, 0) != -1 && findExit(6, 0) != lastTile)
            {
                playerX = (short)(checkpointX - 16);
                facing = 3;
                actionState = 7;
                animFrame2 = 1;
            }
        }
        // An attack key pressed while rising or falling queues an air attack; saveBuffer[1]
        // remembers the jump frame to go back to.
        if(saveBuffer[0] == -1)
        {
            if(nextPhase == 1 || nextPhase == 3)
                switch(attackKeyMask)
                {
                default:
                    break;

                case 53: // '5'
                    saveBuffer[0] = 4;
                    saveBuffer[1] = animFrame2;
                    saveBuffer[2] = 0;
                    break;

                case 64: // '@'
                    saveBuffer[0] = 2;
                    saveBuffer[1] = animFrame2;
                    saveBuffer[2] = 0;
                    break;
                }
        } else
        {
            saveBuffer[1] = animFrame2;
        }
        // The machine holds the hero in its mouth while drawing him in.
        if(attackPhase == 1)
        {
            playerY = (short)(cameraOffset[1] + 0 + 24 - 41);
            animFrame2 = 2;
            nextPhase = 0;
            return;
        }
        // Thrown out: the hero rises again with fadeY -160.
        if(attackPhase == 2)
        {
            playerY = (short)((cameraOffset[1] + 0) - 50);
            animFrame2 = 3;
            nextPhase = 1;
            fadeY = -160;
            return;
        }
        // The shoe's second jump: back to take-off with fadeY -115.
        if(flashing && jumpKeyMask == 128)
        {
            nextPhase = 0;
            animFrame2 = 2;
            fadeY = -115;
            flashing = false;
        }
    }

    /**
     * State 8 only cycles frames 1 to 4; nothing moves the hero.
     */
    private void advanceFrame()
    {
        animFrame2++;
        if(animFrame2 > 4)
            animFrame2 = 1;
    }

    private void render(Graphics g)
    {
        // processEvents may switch actionState to the queued attack for this draw; the end of
        // render puts 77 and the jump frame back.
        processEvents();
        resetClip(g);
        int x = playerX + cameraX;
        int y = playerY + cameraY;
        // An attack during a fall is drawn 22 px lower, where the falling frames are.
        if(saveBuffer[0] != -1 && nextPhase == 3)
            y += 22;
        switch(actionState)
        {
            default:
                break;

            case 0: // '\0'
                drawCharacter(g, idleAnim, x, y, (byte)(animFrame2 - 1));
                break;

            case 1: // '\001'
            case 11: // '\013'
                drawCharacter(g, walkAnim, x, y, (byte)(animFrame2 - 1));
                break;

            case 2: // '\002'
                drawCharacter(g, kickAnim, x, y, (byte)(animFrame2 - 1));
                break;

            case 3: // '\003'
                // On a route the hero shows only while following waypoints, as the spin; moving to
                // the pipe he is hidden.
                switch(routeStep)
                {
                    default:
                        break;

                    case 2: // '\002'
                        sprites[31].setRegion(attackFrames[animFrame2 - 1]);
                        if(facing == 4)
                            sprites[31].flip();
                        sprites[31].draw(g, x, y);
                        break;
                }
                break;

            case 4: // '\004'
                drawCharacter(g, punchAnim, x, y, (byte)(animFrame2 - 1));
                break;

            case 5: // '\005'
                drawCharacter(g, crawlAnim, x, y, (byte)(animFrame2 - 1));
                break;

            case 6: // '\006'
                drawCharacter(g, chargedPunchAnim, x, y, (byte)(animFrame2 - 1));
                break;

            case 7: // '\007'
                drawCharacter(g, vineClimbAnim, x, y, (byte)(animFrame2 - 1));
                break;

            case 8: // '\b'
                drawCharacter(g, birdAnimData, x, y, (byte)(animFrame2 - 1));
                break;

            case 9: // '\t'
                switch(finished)
                {
                    default:
                        break;

                    case 0: // '\0'
                        drawCharacter(g, idleAnim, x, y, (byte)(animFrame2 - 1));
                        break;

                    case 1: // '\001'
                        drawCharacter(g, walkAnim, x, y, (byte)(animFrame2 - 1));
                        break;
                }
                break;

            case 10: // '\n'
                drawCharacter(g, hurtAnim, x, y, (byte)(animFrame2 - 1));
                break;

            case 77: // 'M'
                drawCharacter(g, airAnim, x, y, (byte)(animFrame2 - 1));
                break;

            // While rising (fadeY < 0) a single sprite frame is shown, and airAnim frames
            // afterwards.
            case 101:
                if(fadeY < 0)
                {
                    sprites[31].setRegion(clipRects[29]);
                    if(facing == 4)
                        sprites[31].flip();
                    sprites[31].draw(g, x, y);
                } else
                {
                    drawCharacter(g, airAnim, x, y, (byte)(animFrame2 - 1));
                }
                break;
        }
        if(saveBuffer[0] != -1)
        {
            actionState = 77;
            animFrame2 = saveBuffer[1];
        }
    }

    /**
     * Applies item i, where itemTable[i] holds {type, amount, score}. Type 0 heals and builds
     * toward max HP, type 1 builds toward attackPower, type 2 fills energy, and any other type
     * only counts and scores.
     */
    private void applyItem(int i) {
        switch (itemTable[(i)][0]) {
            case 0:
                health += itemTable[(i)][1];
                if (health > maxHitPoints)
                    health = maxHitPoints;
                hpProgress += itemTable[(i)][1];
                if (hpProgress > 100) {
                    maxHitPoints += 5;
                    hpProgress -= 100;
                }
                break;

            case 1:
                attackProgress += itemTable[(i)][1];
                if (attackProgress > 100) {
                    attackPower += 5;
                    attackProgress -= 100;
                }
                break;

            case 2:
                // On overflow energy drops to 0 rather than carrying the excess, and critical is set.
                energyPercent += itemTable[(i)][1];
                if (energyPercent > 100) {
                    energyPercent = 0;
                    critical = true;
                }
                break;
        }
        actionCounts[i]++;
        scoreTotal += itemTable[(i)][2];
        // A score of 5000 to 9999 grants a life and starts the score again from 0: 4990 plus 20
        // gives 5010, a life and 0.
        if (scoreTotal / 5000 == 1) {
            scoreTotal = 0;
            livesLeft++;
        }
    }

    private void resetGame() {
        mode = 1;
        attackPower = 10;
        livesLeft = 1;
        maxHitPoints = 100;
        scoreTotal = 0;
        // Only the continue path, main menu state 2, reads the save; without one a notice shows
        // and level 1 starts.
        if (screenState == 2 && menuState == 0) {
            if (!loadGame())
                spawnEffect(5, (screenWidth >> 1), screenHeight - 20, 0, 0, 0, "没有存档");
        }
        // This runs after loading, so health starts at the loaded maxHitPoints, and the loaded
        // attackProgress and energyPercent are zeroed again.
        resetStats();
        // Villain, cutscene and hurt state back to their starting values.
        villainX = 400;
        villainY = 272;
        faceFrame = 0;
        blinking = false;
        flashing = false;
        animTick = 0;
        anchorX = 0;
        anchorY = 0;
        inCutscene = false;
        flashTimer = 0;
        enemyHitPending = false;
        critical = false;
        punchCharge = 0;
        respawnPending = false;
        heroDying = false;
        statsPanelState = 0;
        for (int i = 0; i < helpShown.length; i++) {
            helpShown[i] = false;
        }
    }

    /**
     * Refills health to the current maximum and clears all progress bars. It also sets
     * invulnerable, which makes isPlayerInRange report false until something clears it.
     */
    private void resetStats() {
        health = maxHitPoints;
        energyPercent = 0;
        hpProgress = 0;
        attackProgress = 0;
        invulnerable = true;
        enemyHitPending = false;
    }

    /**
     * Reads record 1 in the layout saveGame writes; any failure returns false.
     */
    private boolean loadGame() {
        RecordStore record = null;
        try {
            // Opening creates the store when missing; a new store has no record 1, so getRecord
            // throws and false comes back.
            record = RecordStore.openRecordStore("yy.game", true);
            byte[] bis = record.getRecord(1);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(bis);
            DataInputStream in = new DataInputStream(byteIn);

            mode = in.readByte();
            // Read unsigned: raised past 127, the value comes back whole (up to 255).
            maxHitPoints = in.readUnsignedByte();
            attackProgress = in.readByte();
            attackPower = in.readInt();
            scoreTotal = in.readInt();
            energyPercent = in.readByte();
            livesLeft = in.readByte();

            for (int i = 0; i < levelFlags.length; i++) {
                levelFlags[i] = in.readBoolean();
            }

            in.close();
            byteIn.close();
            return true;
        } catch (Exception e) {

        } finally {
            if (record != null) {
                try {
                    record.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    /**
     * Layout: byte mode, byte maxHitPoints, byte attackProgress, int attackPower, int scoreTotal, byte
     * energyPercent, byte livesLeft, then one boolean per levelFlags entry. writeByte keeps only
     * the low 8 bits: maxHitPoints, read back unsigned, round-trips 0..255, the others -128..127.
     */
    private boolean saveGame() {
        RecordStore record = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(out);

            dataOut.writeByte(mode);
            dataOut.writeByte(maxHitPoints);
            dataOut.writeByte(attackProgress);
            dataOut.writeInt(attackPower);
            dataOut.writeInt(scoreTotal);
            dataOut.writeByte(energyPercent);
            dataOut.writeByte(livesLeft);

            for (int i = 0; i < levelFlags.length; i++) {
                dataOut.writeBoolean(levelFlags[i]);
            }

            byte[] saveData = out.toByteArray();

            out.close();
            dataOut.close();

            record = RecordStore.openRecordStore("yy.game", true);
            // The first save adds the record, which a new store numbers 1; later saves overwrite
            // record 1.
            if (record.getNumRecords() <= 0) {
                record.addRecord(saveData, 0, saveData.length);
            } else {
                record.setRecord(1, saveData, 0, saveData.length);
            }

            return true;
        } catch (Exception e) {
        } finally {
            if (record != null) {
                try {
                    record.closeRecordStore();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;

    }

    /**
     * Sets up slot index as an enemy of kind at its layout cell; an active slot is left alone.
     */
    private void initEnemy(int kind, int index) {
        if (enemyActive[index])
            return;

        enemyKind[index] = (byte) kind;
        enemyFrame[index] = 0;
        // Health, damage and speed from enemyTable.
        enemyHealth[index] = enemyTable[kind][0];
        enemySpeed[index] = enemyTable[kind][2];
        enemyHp[index] = enemyTable[kind][1];
        enemyDir[index] = 4;
        enemyActive[index] = true;
        bulletDamage[index] = 0;
        bonusValues[index] = 0;
        bonusFlags[index] = false;
        enemyAlwaysActive[index] = false;
        enemyDead[index] = false;

        switch (kind) {
            case 0:
                // Kind 0 stands its 44 by 22 box on the cell's top: column 15, row 33 gives x 240,
                // y 506.
                enemyX[index] = enemyLayouts[(mode - 1)][(index)][0] * 16;
                enemyY[index] = enemyLayouts[(mode - 1)][(index)][1] * 16 - 22;
                enemyWidth[index] = 44;
                enemyHeight[index] = 22;
                break;
            case 1:
                enemyX[index] = enemyLayouts[(mode - 1)][(index)][0] * 16;
                enemyY[index] = enemyLayouts[(mode - 1)][(index)][1] * 16 - 1;
                // Kinds 1, 3 and 4 use negative sizes, so their boxes reach left and up from an
                // anchor on the cell's top-left corner, kind 1 one pixel higher.
                enemyWidth[index] = -30;
                enemyHeight[index] = -40;
                break;
            case 2:
                enemyX[index] = enemyLayouts[(mode - 1)][(index)][0] * 16;
                enemyY[index] = enemyLayouts[(mode - 1)][(index)][1] * 16;
                // Kind 2's box reaches 48 px left and 180 px up, and it acts even off screen.
                enemyWidth[index] = -48;
                enemyHeight[index] = -180;
                enemyAlwaysActive[index] = true;
                break;
            case 3:
                enemyX[index] = enemyLayouts[(mode - 1)][(index)][0] * 16;
                enemyY[index] = enemyLayouts[(mode - 1)][(index)][1] * 16;
                enemyWidth[index] = -25;
                enemyHeight[index] = -35;
                break;
            case 4:
                enemyX[index] = enemyLayouts[(mode - 1)][(index)][0] * 16;
                enemyY[index] = enemyLayouts[(mode - 1)][(index)][1] * 16;
                enemyWidth[index] = -25;
                enemyHeight[index] = -22;
                break;


        }

    }

    // True when a wall is ahead of the enemy or there is no ground in front of it
    private boolean isBlocked(int index) {

        // dx reaches half the width plus one step ahead: width -25 and speed 2 give 12 + 2 = 14.
        int dx = (enemyDir[index] == 3) ? (Math.abs(enemyWidth[index] / 2) + enemySpeed[index]) : (-Math.abs(enemyWidth[index] / 2) - enemySpeed[index]);
        int dy = enemyHeight[index] < 0 ? 0 : enemyHeight[index];
        // Boxes reaching up look for a wall 8 px above the anchor, others at half height.
        if (enemyHeight[index] < 0) {
            if (isSolid(enemyX[index] + dx, enemyY[index] - 8, false))
                return true;
        } else if (isSolid(enemyX[index] + dx, enemyY[index] + enemyHeight[index] / 2, false)) {
            return true;
        }

        // No ground 8 px below the feet ahead also counts, so patrols turn at ledges.
        if (!isSolid(enemyX[index] + dx, enemyY[index] + dy + 8,
                false)) {
            return true;
        }
        return false;
    }

    // Checks whether the player is within dx/dy of the enemy and turns the enemy towards the player
    private boolean isPlayerInRange(int index, int dx, int dy) {
        if (enemyHitPending)
            return false;
        clearFlags();
        setFlag((byte) 7);
        setFlag((byte) 2);
        setFlag((byte) 8);
        setFlag((byte) 6);
        updateHitboxes(idleAnim, 0);
        if (invulnerable || blinking || heroDying) return false;

        // With negative sizes the enemy's centre lies up and left of its anchor: width -30 puts it
        // 15 px left.
        int curX = enemyX[index] + enemyWidth[index] / 2;
        int curY = enemyY[index] + enemyHeight[index] / 2;
        int targetX = bounds[0] + (bounds[2] - bounds[0]) / 2;
        int targetY = bounds[3] + (bounds[5] - bounds[3]) / 2;

        if (Math.abs(curX - targetX) > dx || Math.abs(curY - targetY) > dy)
            return false;
        // A hit also turns the enemy toward the hero.
        if ((curX - targetX) > 0) {
            enemyDir[index] = 4;
        } else
            enemyDir[index] = 3;
        return true;
    }

    /**
     * One tick of an enemy, by kind and then by its state in bulletDamage; bonusValues counts
     * ticks within the state.
     */
    private void updateEnemy(int index) {
        // A defeated enemy is put in state 4 every tick.
        if (enemyDead[index]) bulletDamage[index] = 4;

        switch (enemyKind[index]) {
            case 0:
                switch (bulletDamage[index]) {
                    // Patrol: every fourth tick one frame and one step, turning at walls and
                    // ledges; after 20 ticks a hero within 50 px starts the chase.
                    case 0:
                        if (bonusValues[index] % 4 == 0) {
                            enemyFrame[index]++;
                            if (enemyFrame[index] > 2) enemyFrame[index] = 1;
                            if (enemyDir[index] == 4) {
                                if (isBlocked(index))
                                    enemyDir[index] = 3;
                                else {
                                    enemyX[index] -= enemySpeed[index];
                                }
                            } else {
                                if (isBlocked(index))
                                    enemyDir[index] = 4;
                                else {
                                    enemyX[index] += enemySpeed[index];
                                }
                            }

                            if (bonusValues[index] > 20)
                                if (isPlayerInRange(index, 50, 50)) {
                                    bulletDamage[index] = 1;
                                    bonusValues[index] = 0;
                                }

                        }
                        bonusValues[index]++;
                        break;
                    // Chase every other tick without turning at obstacles: within 30 px it
                    // attacks, beyond 50 it patrols again, and it gives up after 100 ticks.
                    case 1:
                        if (bonusValues[index] % 2 == 0) {

                            enemyFrame[index]++;
                            if (enemyFrame[index] > 2) enemyFrame[index] = 1;
                            if (enemyDir[index] == 4) {
                                if (!isBlocked(index))
                                    enemyX[index] -= enemySpeed[index];
                            } else {
                                if (!isBlocked(index))
                                    enemyX[index] += enemySpeed[index];
                            }
                            if (isPlayerInRange(index, 50, 50)) {
                                if (isPlayerInRange(index, 30, 30)) {
                                    bulletDamage[index] = 3;
                                    bonusValues[index] = 0;
                                }
                            } else {
                                bulletDamage[index] = 0;
                                bonusValues[index] = 0;
                            }
                        }
                        bonusValues[index]++;
                        if (bonusValues[index] > 100) {
                            bulletDamage[index] = 0;
                            bonusValues[index] = 0;
                        }
                        break;

                    // Attack: on its third tick it strikes if the hero is still within 30 px, then
                    // patrols again.
                    case 3:
                        bonusValues[index]++;
                        enemyFrame[index]++;
                        if (enemyFrame[index] > 2)
                            enemyFrame[index] = 1;
                        if (bonusValues[index] == 3) {
                            if (isPlayerInRange(index, 30, 30)) {
                                applyDamage(index);
                                enemyHitPending = true;
                            }
                            bonusValues[index] = 0;
                            bulletDamage[index] = 0;
                        }
                        break;
                    // Dying fall: speed grows by 1.5 px a tick while it drifts 2 px sideways;
                    // leaving the screen right or below frees the slot.
                    case 4:
                        enemyFrame[index] = 3;
                        int sp = enemySpeed[index] / 10;
                        enemySpeed[index] += 15;
                        enemyY[index] += sp;
                        if (enemyDir[index] == 3)
                            enemyX[index] += 2;
                        else
                            enemyX[index] -= 2;
                        if (enemyX[index] + cameraX >= screenWidth || enemyY[index] + cameraY >= screenHeight)
                            enemyActive[index] = false;
                        break;
                    // Hurt: four ticks, then it chases and can be struck again.
                    case 5:
                        enemyFrame[index] = 1;
                        bonusValues[index]++;
                        if (bonusValues[index] > 3) {
                            bulletDamage[index] = 1;
                            bonusValues[index] = 0;
                            bonusFlags[index] = false;
                        }
                        break;
                }
                break;
            case 1:
                switch (bulletDamage[index]) {
                    // Walk: every other tick one step, turning at obstacles; each step has one
                    // chance in ten to stop, and after 25 ticks a hero within 60 px starts the
                    // windup.
                    case -1:
                        if (bonusValues[index] % 2 == 0) {

                            enemyFrame[index]++;
                            if (enemyFrame[index] > 2) enemyFrame[index] = 1;
                            if (enemyDir[index] == 4) {
                                if (isBlocked(index))
                                    enemyDir[index] = 3;
                                else {
                                    enemyX[index] -= enemySpeed[index];
                                }
                            } else {
                                if (isBlocked(index))
                                    enemyDir[index] = 4;
                                else {
                                    enemyX[index] += enemySpeed[index];
                                }
                            }
                            if (randomInt(10) == 4)
                                bulletDamage[index] = 0;
                            if (bonusValues[index] > 25)
                                if (isPlayerInRange(index, 60, 60)) {
                                    bulletDamage[index] = 1;
                                    bonusValues[index] = 0;
                                }

                        }
                        bonusValues[index]++;
                        break;
                    // Stand: every fourth tick a random frame, a random turn, and one chance in
                    // four to walk on.
                    case 0:
                        enemyFrame[index] = 3;
                        if (bonusValues[index] % 4 == 0) {
                            {
                                if (randomInt(4) == 2)
                                    enemyFrame[index] = 4;
                                if (randomInt(8) == 1)
                                    if (enemyDir[index] == 4)
                                        enemyDir[index] = 3;
                                    else
                                        enemyDir[index] = 4;
                                if (randomInt(4) == 2)
                                    bulletDamage[index] = -1;
                            }

                            if (bonusValues[index] > 25)
                                if (isPlayerInRange(index, 60, 60)) {
                                    bulletDamage[index] = 1;
                                    bonusValues[index] = 0;
                                }
                        }
                        bonusValues[index]++;
                        break;
                    // Windup: frame 5, then the chase on its fifth tick.
                    case 1:
                        enemyFrame[index] = 5;
                        if (bonusValues[index] > 3) {
                            bulletDamage[index] = 2;
                            bonusValues[index] = 0;
                            enemyFrame[index] = 1;
                        }
                        bonusValues[index]++;
                        break;
                    // Chase as kind 0's, with 60 px to keep the hero and 30 to attack; after 100
                    // ticks it walks again.
                    case 2:
                        if (bonusValues[index] % 2 == 0) {

                            enemyFrame[index]++;
                            if (enemyFrame[index] > 2) enemyFrame[index] = 1;
                            if (enemyDir[index] == 4) {
                                if (isBlocked(index))
                                    enemyDir[index] = 3;
                                else {
                                    enemyX[index] -= enemySpeed[index];
                                }
                            } else {
                                if (isBlocked(index))
                                    enemyDir[index] = 4;
                                else {
                                    enemyX[index] += enemySpeed[index];
                                }
                            }
                            if (isPlayerInRange(index, 60, 60)) {
                                if (isPlayerInRange(index, 30, 30)) {
                                    bulletDamage[index] = 3;
                                    bonusValues[index] = 0;
                                    enemyFrame[index] = 6;
                                }
                            } else {
                                bulletDamage[index] = 0;
                                bonusValues[index] = 0;
                            }
                        }
                        bonusValues[index]++;
                        if (bonusValues[index] > 100) {
                            bulletDamage[index] = -1;
                            bonusValues[index] = 0;
                        }
                        break;
                    case 3:
                        // Damage is applied on tick 3 if the player is within 30 px, and the state
                        // ends after tick 4, so the hit happens once per attack.
                        if (bonusValues[index] == 3 && isPlayerInRange(index, 30, 30)) {
                            applyDamage(index);
                            enemyHitPending = true;
                        }
                        if (bonusValues[index] > 4) {
                            bonusValues[index] = 0;
                            bulletDamage[index] = 0;
                        }
                        bonusValues[index]++;
                        enemyFrame[index]++;
                        if (enemyFrame[index] > 7) enemyFrame[index] = 6;
                        break;
                    // Defeated: frame 5, gone after five ticks without falling.
                    case 4:
                        enemyFrame[index] = 5;
                        bonusValues[index]++;
                        if (bonusValues[index] > 4)
                            enemyActive[index] = false;
                        break;
                    // Hurt: four ticks, then the chase, or one chance in ten straight into an
                    // attack.
                    case 5:
                        enemyFrame[index] = 5;
                        bonusValues[index]++;
                        if (bonusValues[index] > 3) {
                            bulletDamage[index] = 2;
                            if (randomInt(10) == 1)
                                bulletDamage[index] = 3;
                            bonusValues[index] = 0;
                            bonusFlags[index] = false;
                        }
                        break;
                }
                break;
            case 3:
                switch (bulletDamage[index]) {
                    // Patrol as kind 0's but every other tick, with four walking frames.
                    case 0:
                        if (bonusValues[index] % 2 == 0) {
                            enemyFrame[index]++;
                            if (enemyFrame[index] > 4) enemyFrame[index] = 1;
                            if (enemyDir[index] == 4) {
                                if (isBlocked(index))
                                    enemyDir[index] = 3;
                                else {
                                    enemyX[index] -= enemySpeed[index];
                                }
                            } else {
                                if (isBlocked(index))
                                    enemyDir[index] = 4;
                                else {
                                    enemyX[index] += enemySpeed[index];
                                }
                            }

                            if (bonusValues[index] > 20)
                                if (isPlayerInRange(index, 50, 50)) {
                                    bulletDamage[index] = 1;
                                    bonusValues[index] = 0;
                                }

                        }
                        bonusValues[index]++;
                        break;
                    case 1:
                        if (bonusValues[index] % 2 == 0) {

                            enemyFrame[index]++;
                            if (enemyFrame[index] > 4) enemyFrame[index] = 1;
                            if (enemyDir[index] == 4) {
                                if (!isBlocked(index))
                                    enemyX[index] -= enemySpeed[index];
                            } else {
                                if (!isBlocked(index))
                                    enemyX[index] += enemySpeed[index];
                            }
                            if (isPlayerInRange(index, 50, 50)) {
                                if (isPlayerInRange(index, 30, 30)) {
                                    bulletDamage[index] = 3;
                                    bonusValues[index] = 0;
                                    enemyFrame[index] = 6;
                                }
                            } else {
                                bulletDamage[index] = 0;
                                bonusValues[index] = 0;
                            }
                        }
                        bonusValues[index]++;
                        if (bonusValues[index] > 100) {
                            bulletDamage[index] = 0;
                            bonusValues[index] = 0;
                        }
                        break;

                    // Attack frames 6 to 10; the blow lands as they pass 10, five ticks after
                    // frame 6.
                    case 3:
                        bonusValues[index]++;
                        enemyFrame[index]++;
                        if (enemyFrame[index] > 10) {
                            enemyFrame[index] = 6;
                            if (isPlayerInRange(index, 30, 30)) {
                                applyDamage(index);
                                enemyHitPending = true;
                            }
                            bonusValues[index] = 0;
                            bulletDamage[index] = 0;
                        }
                        break;
                    case 4:
                        enemyFrame[index] = 11;
                        int sp = enemySpeed[index] / 10;
                        enemySpeed[index] += 15;
                        enemyY[index] += sp;
                        if (enemyDir[index] == 3)
                            enemyX[index] += 2;
                        else
                            enemyX[index] -= 2;
                        if (enemyX[index] + cameraX >= screenWidth || enemyY[index] + cameraY >= screenHeight)
                            enemyActive[index] = false;
                        break;
                    case 5:
                        enemyFrame[index] = 1;
                        bonusValues[index]++;
                        if (bonusValues[index] > 3) {
                            bulletDamage[index] = 1;
                            bonusValues[index] = 0;
                            bonusFlags[index] = false;
                        }
                        break;
                }
                break;
            case 4:
                switch (bulletDamage[index]) {
                    // Patrol with three walking frames.
                    case 0:
                        if (bonusValues[index] % 2 == 0) {
                            enemyFrame[index]++;
                            if (enemyFrame[index] > 3) enemyFrame[index] = 1;
                            if (enemyDir[index] == 4) {
                                if (isBlocked(index))
                                    enemyDir[index] = 3;
                                else {
                                    enemyX[index] -= enemySpeed[index];
                                }
                            } else {
                                if (isBlocked(index))
                                    enemyDir[index] = 4;
                                else {
                                    enemyX[index] += enemySpeed[index];
                                }
                            }

                            if (bonusValues[index] > 20)
                                if (isPlayerInRange(index, 50, 50)) {
                                    bulletDamage[index] = 1;
                                    bonusValues[index] = 0;
                                }

                        }
                        bonusValues[index]++;
                        break;
                    case 1:
                        if (bonusValues[index] % 2 == 0) {

                            enemyFrame[index]++;
                            if (enemyFrame[index] > 3) enemyFrame[index] = 1;
                            if (enemyDir[index] == 4) {
                                if (!isBlocked(index))
                                    enemyX[index] -= enemySpeed[index];
                            } else {
                                if (!isBlocked(index))
                                    enemyX[index] += enemySpeed[index];
                            }
                            if (isPlayerInRange(index, 50, 50)) {
                                if (isPlayerInRange(index, 30, 30)) {
                                    bulletDamage[index] = 3;
                                    bonusValues[index] = 0;
                                    enemyFrame[index] = 4;
                                }
                            } else {
                                bulletDamage[index] = 0;
                                bonusValues[index] = 0;
                            }
                        }
                        bonusValues[index]++;
                        if (bonusValues[index] > 100) {
                            bulletDamage[index] = 0;
                            bonusValues[index] = 0;
                        }
                        break;

                    // Attack on frame 4; the blow lands on the third tick.
                    case 3:
                        bonusValues[index]++;
                        enemyFrame[index]++;
                        if (enemyFrame[index] > 4)
                            enemyFrame[index] = 4;
                        if (bonusValues[index] == 3) {
                            if (isPlayerInRange(index, 30, 30)) {
                                applyDamage(index);
                                enemyHitPending = true;
                            }
                            bonusValues[index] = 0;
                            bulletDamage[index] = 0;
                        }
                        break;
                    case 4:
                        enemyFrame[index] = 1;
                        int sp = enemySpeed[index] / 10;
                        enemySpeed[index] += 15;
                        enemyY[index] += sp;
                        if (enemyDir[index] == 3)
                            enemyX[index] += 2;
                        else
                            enemyX[index] -= 2;
                        if (enemyX[index] + cameraX >= screenWidth || enemyY[index] + cameraY >= screenHeight)
                            enemyActive[index] = false;
                        break;
                    case 5:
                        enemyFrame[index] = 1;
                        bonusValues[index]++;
                        if (bonusValues[index] > 3) {
                            bulletDamage[index] = 1;
                            bonusValues[index] = 0;
                            bonusFlags[index] = false;
                        }
                        break;
                }
                break;
            case 2:
                switch (bulletDamage[index]) {
                    // Asleep until, checked every fourth tick, the hero comes within 140 px across
                    // and 200 up or down.
                    case 0:
                        enemyFrame[index] = 1;
                        if (bonusValues[index] % 4 == 0)
                            if (isPlayerInRange(index, 140, 200)) {
                                bulletDamage[index] = 1;
                                bonusValues[index] = 0;
                            }
                        bonusValues[index]++;
                        break;
                    case 1:
                        // Waking: frame 2 for three ticks, then active.
                        enemyFrame[index] = 2;
                        if (bonusValues[index] >= 3) {
                            enemyFrame[index] = 3;
                            bonusValues[index] = 0;
                            bulletDamage[index] = 2;
                        }
                        bonusValues[index]++;
                        break;
                    case 2:
                        if (bonusValues[index] % 4 < 2) enemyFrame[index] = 3;
                        else enemyFrame[index] = 4;

                        if (isPlayerInRange(index, 100, 200)) {
                            // While the hero stays within 100 px across, an event every 8 ticks in
                            // the first 30 of each 50: ticks 0, 8, 16, 24, then 50, 58, 66, 74.
                            if (((bonusValues[index] % 50) < 30 && (bonusValues[index] % 8) == 0))
                                runEvent(randomInt(2) + 1);
                        } else {
                            bulletDamage[index] = 0;
                            bonusValues[index] = 0;
                        }
                        bonusValues[index]++;
                        if (bonusValues[index] > 100) {
                            bonusValues[index] = 0;
                            if (mode == 4) {
                                // Place tile 16 in row 15 unless one is already there
                                boolean bool = false;
                                for (int i = 38; i < 43; i++)
                                    if (mapTilesB[i][15] == 16) bool = true;
                                if (!bool) mapTilesB[38 + randomInt(5)][15] = 16;
                            }
                        }

                        break;
                    case 4:
                        // Defeated: sinks 5 px a tick, and once its count passes 30 it is gone and
                        // the level ends.
                        enemyY[index] += 5;
                        System.out.println("enimytime=" + bonusValues[index]);
                        if (bonusValues[index] > 30) {
                            enemyActive[index] = false;
                            checkLevelComplete();
                            System.out.println("here is exe!");
                        }
                        bonusValues[index]++;
                        break;
                }
        }
    }

    /**
     * When needsLevelPayment() is true, the message flow starts instead and the level does not advance here.
     */
    private void checkLevelComplete() {
        if (needsLevelPayment()) {
            openLevelSmsDialog("过关短信", messages[0]);
            return;

        }
        nextLevel();

    }

    // The hero dies, 0 having fallen below the map, 1 killed. The death effect runs while
    // heroDying; respawnPending then takes him back, once, however often this is called meanwhile or
    // while a payment dialog is open.
    private void showGameOver(int kind) {
        if (heroDying || respawnPending || smsDialogActive)
            return;
        heroDying = true;
        respawnPending = true;
        if (kind == 0)
            spawnEffect(45, 0, 0, 0, 0, 0, "");
        else
            spawnEffect(44, playerX + cameraX, playerY + cameraY, 0, -80, 0, "");
    }

    // While the death effect runs the hero is gone (actionState 102 neither moves nor draws him)
    // and no hit knocks him back.
    private void setStateEnd() {
        actionState = 102;
        enemyHitPending = false;
    }

    // Once the death effect is over: a life is taken and the hero comes back, or with none left
    // the revive SMS is offered.
    private void respawnAtCheckpoint() {
        if (heroDying)
            return;
        respawnPending = false;
        if (livesLeft <= 0) {
            openSmsDialog("复活短信", messages[3], (byte) 1);
            return;
        }
        livesLeft--;
        resumeGame();
    }

    // Back to play with full health, standing on the last sceneHotspots entry the hero has passed
    // (the level's start at least: feet on its row), so away from a level end he stood at.
    private void resumeGame() {
        int[][] spots = sceneHotspots[mode - 1];
        int i = spots.length - 1;
        // Spots at columns 1, 50 and 109 with playerX 1000 give column 50, the last one not ahead
        // of him.
        while (i > 0 && spots[i][0] * tileWidth > playerX)
            i--;
        playerX = (short) (spots[i][0] * tileWidth);
        playerY = (short) (spots[i][1] * tileHeight - 42);
        actionState = 0;
        animFrame2 = 1;
        resetStats();
    }

    // The status bar at the top: health against maxHitPoints, energy (blinking while the crit
    // state lasts), lives and the score.
    private void drawStatusBar(Graphics g) {
        resetClip(g);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, 14);
        g.setColor(0x666666);
        g.fillRect(2, 2, 50, 5);
        g.fillRect(2, 9, 50, 3);
        g.setColor(0xff3333);
        // The health bar is 50 px at full: 60 of 100 gives 30 px, and below 0 shows empty.
        g.fillRect(2, 2, (health > 0 ? health : 0) * 50 / maxHitPoints, 5);
        g.setColor(critical && flashTimer % 4 < 2 ? 0xff9900 : 0xffff00);
        // Energy fills 50 px at 100; while critical it shows full and blinks.
        g.fillRect(2, 9, critical ? 50 : energyPercent / 2, 3);
        g.setColor(0xff6699);
        g.fillArc(58, 2, 10, 10, 0, 360);
        drawNumber(g, String.valueOf(livesLeft), 70, 2);
        String score = String.valueOf(scoreTotal);
        // The score is right-aligned 2 px from the edge.
        drawNumber(g, score, screenWidth - 2 - score.length() * (charWidth2 + charSpacing), 2);
    }

    // The stats panel that the right soft key drops in (effect 9): attack and max health, each
    // with its progress toward the next raise of 5.
    private void drawHud(Graphics g, int x, int y) {
        resetClip(g);
        g.setColor(0x330099);
        g.fillRect(x, y, screenWidth - 2 * x, 40);
        g.setColor(0xffffff);
        g.drawRect(x, y, screenWidth - 2 * x - 1, 39);
        g.drawString("攻击 " + attackPower, x + 4, y + 2, 20);
        g.drawString("生命 " + maxHitPoints, x + 4, y + 20, 20);
        g.drawRect(x + 90, y + 7, 70, 5);
        g.drawRect(x + 90, y + 25, 70, 5);
        g.setColor(0xff9900);
        // Progress bars are 69 px at 100: 50 gives 34 px.
        g.fillRect(x + 91, y + 8, attackProgress * 69 / 100, 4);
        g.fillRect(x + 91, y + 26, hpProgress * 69 / 100, 4);
    }

    // flashTimer counts the frames for what flashes: the crit state in the status bar, and the
    // bar over the hero that shows the shoe's ticks left (animTick), flashing in the last 50.
    private void drawFlash(Graphics g) {
        flashTimer++;
        if (animTick > 50 || animTick > 0 && flashTimer % 4 < 2) {
            g.setColor(0xffff00);
            // At 200 ticks the bar is 25 px wide, losing a pixel every 8 ticks.
            g.fillRect(playerX + cameraX, playerY + cameraY - 6, animTick / 8, 2);
        }
    }

    /**
     * Advances mode and loads its map and group; loading ends straight in play, without the level
     * title.
     */
    private void nextLevel() {
        mode++;
        loadStage(mode);
        setScreen(mode, 1, 0, 0, 1);
    }

    private void updateEnemies() {
        int ww = 0, hh = 0;
        for (int i = 0; i < enemyLayouts[mode - 1].length; i++) {
            if (enemyActive[i]) {
                ww = enemyX[i] + cameraX;
                hh = enemyY[i] + cameraY;
                // Only enemies within 40 px of the screen sideways and 20 px above or below act,
                // unless always active.
                if ((ww > -40 && ww < screenWidth + 40 && hh > -20 && hh < screenHeight + 20) || enemyAlwaysActive[i]) {
                    {
                        updateEnemy(i);

                    }
                }

            } else {
                // Respawn an inactive enemy after a delay
                if (bonusValues[i] >= 1000 && !enemyAlwaysActive[i]) {
                    // 1000 counted ticks is about 70 s at 70 ms a frame; initEnemy resets the
                    // count.
                    initEnemy(enemyKind[i], i);
                }
                bonusValues[i]++;
            }
        }
    }

    /**
     * The hero's blow reaches the live enemies that his body (row 7) and its striking part touch:
     * the foot of the kick (actionState 2, row 8), the fist of the charged punch (6, row 5) or of
     * the punch (row 9). Each loses attackPower, twice that in the crit state; drawSprites kills
     * one left with no health.
     */
    private void strikeEnemies() {
        byte[][][] poses = punchAnim;
        clearFlags();
        setFlag((byte) 7);
        if (actionState == 2) {
            poses = kickAnim;
            setFlag((byte) 8);
        } else if (actionState == 6) {
            poses = chargedPunchAnim;
            setFlag((byte) 5);
        } else
            setFlag((byte) 9);
        updateHitboxes(poses, animFrame2 - 1);
        for (int i = 0; i < enemyLayouts[mode - 1].length; i++) {
            // The enemy's box spans its anchor and anchor + size, whichever the signs.
            int x = Math.min(enemyX[i], enemyX[i] + enemyWidth[i]);
            int y = Math.min(enemyY[i], enemyY[i] + enemyHeight[i]);
            // Any enemy not overlapping the hero's striking box, or not alive, is skipped.
            if (!enemyActive[i] || enemyDead[i] || bounds[2] < x || bounds[0] > x + Math.abs(enemyWidth[i])
                    || bounds[5] < y || bounds[1] > y + Math.abs(enemyHeight[i]))
                continue;
            enemyHealth[i] -= critical ? attackPower * 2 : attackPower;
            bonusFlags[i] = true;
            // The tree boss (kind 2) has no hurt state 5.
            if (enemyKind[i] != 2) {
                bulletDamage[i] = 5;
                bonusValues[i] = 0;
            }
        }
    }

    // Enemy index's blow takes its enemyHp from the hero, safe where isPlayerInRange keeps enemies
    // off him: knocked down, blinking back after a death, in a pipe, dying.
    private void applyDamage(int index) {
        if (enemyHitPending || invulnerable || blinking || heroDying)
            return;
        health -= enemyHp[index];
        if (health <= 0)
            showGameOver(1);
    }

    /**
     * Knocks the hero into the hurt pose, actionState 10, dropping any blow played in the air;
     * updateHurt ends it four ticks later and clears enemyHitPending. A route runs on first.
     */
    private void knockDown() {
        if (actionState == 10 || actionState == 3 || heroDying)
            return;
        // Drops a queued air attack, so render does not put state 77 back over the hurt pose.
        saveBuffer[0] = -1;
        actionState = 10;
        animFrame2 = 1;
        jumpStep = 0;
    }

    /**
     * Draws the active enemies, frame enemyFrame of their kind's SpriteSet, mirrored when they
     * face -x. One struck (bonusFlags) and left with no health, by a blow or by route 3, is
     * killed here: it scores, turns the way the hero faces and falls off (the boss sinks) in
     * state 4.
     */
    private void drawSprites(Graphics g) {
        for (int i = 0; i < enemyLayouts[mode - 1].length; i++) {
            if (!enemyActive[i])
                continue;
            if (bonusFlags[i] && enemyHealth[i] <= 0 && !enemyDead[i]) {
                enemyDead[i] = true;
                bonusValues[i] = 0;
                enemyDir[i] = facing;
                scoreTotal += enemyTable[enemyKind[i]][0];
            }
            SpriteSet set = sceneObjects[enemyKind[i]];
            // Frame rows are {x, y, w, h, dx, dy} from the .ac file.
            int[] f = set.frames[enemyFrame[i]];
            sprites[set.sheet].setRegion(f[0], f[1], f[2], f[3]);
            if (enemyDir[i] == 4)
                sprites[set.sheet].flip();
            sprites[set.sheet].draw(g, enemyX[i] + f[4] + cameraX, enemyY[i] + f[5] + cameraY);
        }
    }

    private void drawObjects(Graphics g) {
        for (int j = 0; j < pendingEvents.size(); j++) {
            Cell cell = (Cell) pendingEvents.elementAt(j);
            // Items 0 to 3 are drawn on their cell.
            if (mapTilesB[cell.column][cell.row] <= 3) {
                sprites[22].setRegion(clipRects[mapTilesB[cell.column][cell.row]]);
                sprites[22].draw(g, cameraX + cell.column * tileWidth, cameraY + cell.row * tileHeight);
            } else if (mapTilesB[cell.column][cell.row] > 9) {
                // 10 to 12 stand on the cell's bottom.
                if (mapTilesB[cell.column][cell.row] <= 12) {
                    sprites[22].setRegion(clipRects[mapTilesB[cell.column][cell.row]]);
                    sprites[22].draw(g, cameraX + cell.column * tileWidth, cameraY + (cell.row + 1) * tileHeight - clipRects[mapTilesB[cell.column][cell.row]][3]);
                } else if (mapTilesB[cell.column][cell.row] <= 15) {
                    drawStackedBlocks(g, cameraX + cell.column * tileWidth, cameraY + cell.row * tileHeight, mapTilesC[cell.column][cell.row]);
                } else if (mapTilesB[cell.column][cell.row] <= 16) {
                    sprites[22].setRegion(clipRects[mapTilesB[cell.column][cell.row]]);
                    sprites[22].draw(g, cameraX + cell.column * tileWidth, cameraY + cell.row * tileHeight);
                } else if (mapTilesB[cell.column][cell.row] <= 23) {
                    sprites[22].setRegion(clipRects[mapTilesB[cell.column][cell.row]]);
                    sprites[22].draw(g, cameraX + cell.column * tileWidth, cameraY + cell.row * tileHeight);
                } else if (mapTilesB[cell.column][cell.row] <= 26) {
                    cameraOffset[0] = cell.column * tileWidth;
                    cameraOffset[1] = cell.row * tileHeight + 7;
                    loading = true;
                }
            }
            // 32 to 46 are plain scenery.
            if (mapTilesB[cell.column][cell.row] >= 32
                    && mapTilesB[cell.column][cell.row] <= 46) {
                sprites[22].setRegion(clipRects[mapTilesB[cell.column][cell.row]]);
                sprites[22].draw(g, cameraX + cell.column * tileWidth, cameraY + cell.row * tileHeight);
            }
            // Pipes: 100 drawn plain, 101 mirrored, at the current pipe frame.
            if (mapTilesB[cell.column][cell.row] == 100) {
                drawSprite(g, cameraX + cell.column * tileWidth, cameraY + cell.row * tileHeight, blinkFrame - 1, false);
            }
            if (mapTilesB[cell.column][cell.row] == 101) {
                drawSprite(g, cameraX + cell.column * tileWidth, cameraY + cell.row * tileHeight, blinkFrame - 1, true);
            }
        }

        for (int k = 0; k < activeSprites.size(); ++k) {
            Cell cell = (Cell) activeSprites.elementAt(k);
            // Vines within 32 px of the screen sideways.
            if (cameraX + cell.column * tileWidth > -32 && cameraX + cell.column * tileWidth < screenWidth + 32) {
                drawTower(g, cameraX + cell.column * tileWidth, cameraY + cell.row * tileHeight, mapTilesB[cell.column][cell.row], mapTilesC[cell.column][cell.row]);
            }
        }

    }

    private void drawMap(Graphics g) {
        // Centre first, then clamp to the map.
        updateCamera();
        resetClip(g);
        clampCamera();
        drawBackground(g);

        int i;
        // Two passes, so every back piece is drawn before any front piece; both are culled by the
        // back piece's cell.
        for (i = 0; i < this.stageSprites[this.mapIndex - 1].length; ++i) {
            if (this.stageSprites[this.mapIndex - 1][i][2] * 16 + this.cameraX > -screenWidth && this.stageSprites[this.mapIndex - 1][i][2] * 16 + this.cameraX < 2 * screenWidth && this.stageSprites[this.mapIndex - 1][i][3] * 16 - 108 + this.cameraY > -screenHeight && this.stageSprites[this.mapIndex - 1][i][3] * 16 - 108 + this.cameraY < 2 * screenHeight) {
                this.sprites[2].setRegion(143, 66, 99, 108);
                this.sprites[2].draw(g, this.stageSprites[this.mapIndex - 1][i][2] * 16 + this.cameraX, this.stageSprites[this.mapIndex - 1][i][3] * 16 - 108 + this.cameraY);
            }
        }
        for (i = 0; i < this.stageSprites[this.mapIndex - 1].length; ++i) {
            if (this.stageSprites[this.mapIndex - 1][i][2] * 16 + this.cameraX > -screenWidth && this.stageSprites[this.mapIndex - 1][i][2] * 16 + this.cameraX < 2 * screenWidth && this.stageSprites[this.mapIndex - 1][i][3] * 16 - 108 + this.cameraY > -screenHeight && this.stageSprites[this.mapIndex - 1][i][3] * 16 - 108 + this.cameraY < 2 * screenHeight) {
                this.sprites[2].setRegion(0, 21, 141, 153);
                this.sprites[2].draw(g, this.stageSprites[this.mapIndex - 1][i][0] * 16 + this.cameraX, this.stageSprites[this.mapIndex - 1][i][1] * 16 - 153 + this.cameraY);
            }
        }
        // Visible tiles: cameraX -100 with 16 px tiles starts at column 6.
        int startCol = -this.cameraX / this.tileWidth;
        int startRow = -this.cameraY / this.tileHeight;
        int endCol = startCol + this.viewTilesX + 2;
        int endRow = startRow + this.viewTilesY + 2;

        // Only this frame's cells are queued.
        this.pendingEvents.removeAllElements();
        for (int j = startCol; j < endCol; ++j) {
            for (int k = startRow; k < endRow; ++k) {
                if (j >= 0 && j < this.mapWidth
                        && k >= 0 && k < this.mapHeight) {
                    // 55 means no tile; tile 23 comes from sheet x 48, y 32 with ten tiles per
                    // sheet row.
                    if (this.mapTilesA[j][k] < 55) {
                        i = this.mapTilesA[j][k] % this.tileTypeCount
                                * this.tileWidth;
                        int srcY = this.mapTilesA[j][k] / this.tileTypeCount
                                * this.tileHeight;
                        this.sprites[21].setRegion(i, srcY, this.tileWidth,
                                this.tileHeight);
                        this.sprites[21].draw(g, this.cameraX + j
                                * this.tileWidth, this.cameraY + k
                                * this.tileHeight);
                    }

                    // Cells with an object are queued for drawObjects.
                    if (this.mapTilesB[j][k] > -1) {
                        this.pendingEvents.addElement(new Cell(j, k));
                    }
                }
            }
        }

    }

    /**
     * Level level (mode) starts: its map is read, the hero stands at the level's first hotspot
     * (its row is the ground under him), the enemies of enemyLayouts get the kinds the map
     * gives, and the loading screen reads the map again while loadStage is 1.
     */
    private void loadStage(int level) {
        mapIndex = (byte) level;
        loadStage = 1;
        endingStage = 0;
        loadMap(level);
        playerX = (short) (sceneHotspots[level - 1][0][0] * tileWidth);
        playerY = (short) (sceneHotspots[level - 1][0][1] * tileHeight - 42);
        actionState = 0;
        animFrame2 = 1;
        facing = 3;
        attackPhase = 0;
        enemyHitPending = false;
        saveBuffer[0] = -1;
        // Every slot goes inactive before the level's own enemies are set up.
        for (int i = 0; i < enemyActive.length; i++) {
            enemyActive[i] = false;
            bonusValues[i] = 0;
        }
        // Slots past the level's layout stay inactive.
        for (int i = 0; i < enemyLayouts[level - 1].length; i++) {
            initEnemy(enemyKind[i], i);
        }
        // The villain (drawVillain, 48 pixels tall) stands on the ground at column 25 of level 4
        // and at column 93 of level 7, where the hero stops 18 pixels short of him.
        if (level == 4) {
            villainX = 25 * tileWidth;
            villainY = 20 * tileHeight - 48;
        }
        if (level == 7) {
            villainX = 93 * tileWidth;
            villainY = 21 * tileHeight - 48;
        }
    }

    /**
     * Reads /m<index>.txt: a line "S width height" in tiles, a line "E" with the kind of each enemy
     * of enemyLayouts, and lines "A x y w h value" (or B, C) that fill w by h cells of that layer
     * from column x, row y. Unfilled cells are 55 in A (no tile), -1 in B (nothing), 0 in C.
     */
    private void loadMap(int index) {
        tileWidth = 16;
        tileHeight = 16;
        // 11 by 13 whole tiles fit the 176 by 208 screen.
        viewTilesX = (byte) (screenWidth / tileWidth);
        viewTilesY = (byte) (screenHeight / tileHeight);
        tileTypeCount = 10;
        Vector lines = readLines("/m" + index + ".txt");
        for (int i = 0; i < lines.size(); i++) {
            int[] line = (int[]) lines.elementAt(i);
            if (line[0] == 'S') {
                mapWidth = (byte) line[1];
                mapHeight = (byte) line[2];
                mapTilesA = new byte[mapWidth][mapHeight];
                mapTilesB = new byte[mapWidth][mapHeight];
                mapTilesC = new byte[mapWidth][mapHeight];
                for (int x = 0; x < mapWidth; x++) {
                    for (int y = 0; y < mapHeight; y++) {
                        // 55 and -1 mark empty cells; mapTilesC stays 0.
                        mapTilesA[x][y] = 55;
                        mapTilesB[x][y] = -1;
                    }
                }
            } else if (line[0] == 'E') {
                for (int k = 1; k < line.length; k++) {
                    // Kinds in slot order.
                    enemyKind[k - 1] = (byte) line[k];
                }
            } else {
                // Any letter other than A and B fills mapTilesC.
                byte[][] layer = line[0] == 'A' ? mapTilesA : line[0] == 'B' ? mapTilesB : mapTilesC;
                for (int x = line[1]; x < line[1] + line[3]; x++) {
                    for (int y = line[2]; y < line[2] + line[4]; y++) {
                        layer[x][y] = (byte) line[5];
                    }
                }
            }
        }
        // The vines (7 grows up from its cell, 8 hangs down) are drawn and climbed from here.
        activeSprites.removeAllElements();
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                if (mapTilesB[x][y] == 7 || mapTilesB[x][y] == 8) {
                    activeSprites.addElement(new Cell(x, y));
                }
            }
        }
    }

    /**
     * Reads the enemy animations into sceneObjects, by kind: a line "K kind slot frames" starts
     * a kind drawn from sprite slot slot, then each line "F x y w h dx dy" is the next frame: the
     * region of the sheet and where it is drawn from the enemy's enemyX, enemyY.
     */
    private void loadSpriteSets(String path) {
        if (sceneObjects == null) {
            sceneObjects = new SpriteSet[enemyTable.length];
        }
        Vector lines = readLines(path);
        SpriteSet set = null;
        int frame = 0;
        for (int i = 0; i < lines.size(); i++) {
            int[] line = (int[]) lines.elementAt(i);
            if (line[0] == 'K') {
                set = new SpriteSet();
                set.sheet = line[2];
                set.frames = new int[line[3]][6];
                sceneObjects[line[1]] = set;
                frame = 0;
            } else {
                // x, y, w, h, dx, dy after the letter.
                System.arraycopy(line, 1, set.frames[frame], 0, 6);
                frame++;
            }
        }
    }

    // Keeps the hero, about 22 by 42 pixels from playerX and playerY, in the middle of the screen.
    private void updateCamera() {
        // playerX 500 gives cameraX 88 - 500 - 11 = -423.
        cameraX = (screenWidth >> 1) - playerX - 11;
        cameraY = (screenHeight >> 1) - playerY - 21;
    }

    // Keeps the view inside the map.
    private void clampCamera() {
        if (cameraX > 0) {
            cameraX = 0;
        }
        if (cameraY > 0) {
            cameraY = 0;
        }
        // A map 120 tiles wide allows cameraX down to 176 - 1920 = -1744.
        if (cameraX < screenWidth - mapWidth * tileWidth) {
            cameraX = screenWidth - mapWidth * tileWidth;
        }
        if (cameraY < screenHeight - mapHeight * tileHeight) {
            cameraY = screenHeight - mapHeight * tileHeight;
        }
    }

    // The sky, then the level's background picture (slot 0, or slot 1 on levels 3 and 7) at half
    // the map's scrolling speed, repeated across the screen.
    private void drawBackground(Graphics g) {
        g.setColor(0x6699cc);
        g.fillRect(0, 0, screenWidth, screenHeight);
        Sprite back = sprites[0] != null ? sprites[0] : sprites[1];
        if (back != null) {
            // The start x is cameraX / 2 % width, at or below 0: with width 176 and cameraX -400
            // it is -200 % 176 = -24.
            for (int x = cameraX / 2 % back.width(); x < screenWidth; x += back.width()) {
                back.draw(g, x, 0);
            }
        }
    }

    /**
     * The lines of a text resource (the maps and the .ac files) as numbers: a line's first letter
     * as its character code, then its numbers. '#' starts a comment; empty lines are left out.
     */
    private Vector readLines(String path) {
        Vector lines = new Vector();
        // Up to 24 values per line.
        int[] numbers = new int[24];
        int count = 0;
        int sign = 1;
        boolean inNumber = false;
        boolean comment = false;
        try {
            java.io.InputStream in = getClass().getResourceAsStream(path);
            int c = 0;
            while (c != -1) {
                c = in.read();
                // '#' hides the rest of the line.
                if (c == '#') {
                    comment = true;
                }
                if (c >= '0' && c <= '9' && !comment) {
                    // Digits build up the number in progress.
                    numbers[count] = inNumber ? numbers[count] * 10 + c - '0' : c - '0';
                    inNumber = true;
                    continue;
                }
                if (inNumber) {
                    // The sign from a '-' before it applies when the number ends.
                    numbers[count++] *= sign;
                    inNumber = false;
                    sign = 1;
                }
                if (c == '-' && !comment) {
                    sign = -1;
                }
                if (c >= 'A' && c <= 'Z' && !comment) {
                    // Capital letters count as values; "A 3 4 2 1 -5" becomes {65, 3, 4, 2, 1,
                    // -5}.
                    numbers[count++] = c;
                }
                // Each non-empty line ends as one array.
                if (c == '\n' || c == -1) {
                    if (count > 0) {
                        int[] line = new int[count];
                        System.arraycopy(numbers, 0, line, 0, count);
                        lines.addElement(line);
                    }
                    count = 0;
                    comment = false;
                }
            }
            in.close();
        } catch (Exception e) {
            System.out.println("load " + path + " erro!");
        }
        return lines;
    }

    private void drawVillain(Graphics g) {
        // Four parts of pose faceFrame from sheet 4, each at its offset from villainX and
        // villainY.
        if (blockShapes[faceFrame][0][0] > -1) {
            if (facingLeft) {
                sprites[4].setRegion(bossFrames[blockShapes[faceFrame][0][0] + 11]);
                sprites[4]
                        .draw(
                        g,
                        villainX + cameraX + blockShapes[faceFrame][0][1],
                        villainY + cameraY + blockShapes[faceFrame][0][2]);
            } else {
                sprites[4].setRegion(bossFrames[blockShapes[faceFrame][0][0]]);
                sprites[4]
                        .draw(
                        g,
                        villainX + cameraX + blockShapes[faceFrame][0][1],
                        villainY + cameraY + blockShapes[faceFrame][0][2]);
            }
        }
        if (blockShapes[faceFrame][1][0] > -1) {
            sprites[4].setRegion(bossFrames[blockShapes[faceFrame][1][0]]);
            sprites[4]
                    .draw(
                    g,
                    villainX + cameraX + blockShapes[faceFrame][1][1],
                    villainY + cameraY + blockShapes[faceFrame][1][2]);
        }
        if (blockShapes[faceFrame][2][0] > -1) {
            sprites[4].setRegion(bossFrames[blockShapes[faceFrame][2][0]]);
            sprites[4]
                    .draw(
                    g,
                    villainX + cameraX + blockShapes[faceFrame][2][1],
                    villainY + cameraY + blockShapes[faceFrame][2][2]);
        }
        if (blockShapes[faceFrame][3][0] > -1) {
            sprites[4].setRegion(bossFrames[blockShapes[faceFrame][3][0]]);
            sprites[4]
                    .draw(
                    g,
                    villainX + cameraX + blockShapes[faceFrame][3][1],
                    villainY + cameraY + blockShapes[faceFrame][3][2]);
        }
        // Poses 3 and 4 add the large region 10 at the origin, pose 2 region 9.
        if (faceFrame == 3 || faceFrame == 4) {
            sprites[4].setRegion(bossFrames[10]);
            sprites[4].draw(g, villainX + cameraX, villainY + cameraY);
        }
        if (faceFrame == 2) {
            sprites[4].setRegion(bossFrames[9]);
            sprites[4].draw(g, villainX + cameraX, villainY + cameraY);
        }
    }

    private void runEvent(int eventId) {
        switch (eventId) {
            // Event 1 raises a column from y 320 at a random column 33 to 42; event 2 drops an
            // object from y 48 down to the map's floor. Both act on level 4 only.
            case 1:
                for (int k = 0; k < 1; ++k) {
                    if (mode == 4) {
                        spawnEffect(eventId, (randomInt(10) + 33) * 16, 320, 0, 0,
                                0, "");
                    }
                }

                return;
            case 2:
                for (int k = 0; k < 1; ++k) {
                    if (mode == 4) {
                        spawnEffect(eventId, (randomInt(10) + 33) * 16, 48, 0,
                                mapHeight * 16, 0, "");
                    }
                }

                return;
            default:
        }
    }

    private void drawBodyPart(Graphics g, int part, int x, int y) {
        // Piece [0] at the origin, then [6] and [3] at their offsets; negative indices are left
        // out.
        if (heroPhysics[part][0] > -1) {

            sprites[7].setRegion(attachFrames[heroPhysics[part][0]]);
            sprites[7].draw(g, x, y);
        }

        if (heroPhysics[part][6] > -1) {

            sprites[7].setRegion(attachFrames[heroPhysics[part][6]]);
            sprites[7].draw(g, x + heroPhysics[part][7], y + heroPhysics[part][8]);
        }

        if (heroPhysics[part][3] > -1) {

            sprites[7].setRegion(attachFrames[heroPhysics[part][3]]);
            sprites[7].draw(g, x + heroPhysics[part][4], y + heroPhysics[part][5]);
        }

    }

    private void drawAttackEffect(Graphics g) {
        // Drawing the hero in: mouth 24 for two frames, then 26 and the throw.
        if (attackPhase == 1) {
            ++attackTimer;
            attackFrame = 0;
            if (attackTimer >= 3) {
                attackFrame = 2;
                attackPhase = 2;
                attackTimer = 0;
            }
        } else if (attackPhase == 2) {
            attackFrame = 1;
            attackPhase = 0;
        } else {
            attackFrame = 1;
        }

        // Two halves 31 px apart, then the mouth over them.
        sprites[22].setRegion(clipRects[27]);
        sprites[22].draw(g, cameraX + cameraOffset[0], cameraY + cameraOffset[1]);
        sprites[22].setRegion(clipRects[28]);
        sprites[22].draw(g, cameraX + cameraOffset[0] + 31, cameraY + cameraOffset[1]);
        switch (attackFrame) {
            case 0:
                sprites[22].setRegion(clipRects[24]);
                break;
            case 1:
                sprites[22].setRegion(clipRects[25]);
                break;
            case 2:
                sprites[22].setRegion(clipRects[26]);
        }

        sprites[22].draw(g, cameraX + cameraOffset[0], cameraY + cameraOffset[1]);
        loading = false;
    }

    private void drawStackedBlocks(Graphics g, int x, int y, int count) {
        // One piece below 2, two pieces (15 on 13) at 2, three pieces (14, 15, 13) from 3.
        if (count < 2) {
            sprites[22].setRegion(clipRects[13]);
            sprites[22].draw(g, x, y);
        } else if (count < 3) {
            sprites[22].setRegion(clipRects[15]);
            sprites[22].draw(g, x, y);
            sprites[22].setRegion(clipRects[13]);
            sprites[22].draw(g, x, y + clipRects[15][3]);
        } else {
            sprites[22].setRegion(clipRects[14]);
            sprites[22].draw(g, x, y);
            sprites[22].setRegion(clipRects[15]);
            sprites[22].draw(g, x, y + clipRects[14][3]);
            sprites[22].setRegion(clipRects[13]);
            sprites[22].draw(g, x, y + clipRects[14][3]
                    + clipRects[15][3]);
        }

    }

    private void drawTower(Graphics g, int x, int y, int type, int height) {
        int drawX = x;
        int drawY = y;
        int k;
        // Growing up: base at the cell, middle pieces 6 and 5 alternating above it, end piece 4 on
        // top.
        if (type == 7) {
            sprites[22].setRegion(clipRects[type]);
            sprites[22].draw(g, drawX, drawY);

            // segments alternate between two pieces, stacked upwards
            for (k = 0; k < height - 2; ++k) {
                if (k % 2 == 0) {
                    drawY -= clipRects[6][3];
                    sprites[22].setRegion(clipRects[6]);
                    sprites[22].draw(g, drawX, drawY);
                } else {
                    drawY -= clipRects[5][3];
                    sprites[22].setRegion(clipRects[5]);
                    sprites[22].draw(g, drawX, drawY);
                }
            }

            drawY -= clipRects[4][3];

            sprites[22].setRegion(clipRects[4]);
            sprites[22].draw(g, drawX, drawY);
        } else if (type == 8) {
            sprites[22].setRegion(clipRects[type]);
            sprites[22].draw(g, drawX, drawY);

            // segments alternate between two pieces, stacked downwards
            drawY += clipRects[type][3];

            for (k = 0; k < height - 2; ++k) {
                if (k % 2 == 0) {
                    sprites[22].setRegion(clipRects[6]);
                    sprites[22].draw(g, drawX, drawY);
                    drawY += clipRects[6][3];
                } else {
                    sprites[22].setRegion(clipRects[5]);
                    sprites[22].draw(g, drawX, drawY);
                    drawY += clipRects[5][3];
                }
            }
            sprites[22].setRegion(clipRects[type + 1]);
            sprites[22].draw(g, drawX, drawY);
        }

    }

    /**
     * The pipe frame advances every third frame through 1 to 5; past 5 blinking stops and the
     * route moves on, about 15 frames after startRoute.
     */
    private void updateBlink() {
        if (!blinking) {
            blinkFrame = 1;
        } else {
            blinkTick = (byte) (++blinkTick % 3);
            if (blinkTick == 0) {
                ++blinkFrame;
            }

            if (blinkFrame > 5) {
                blinkFrame = 1;
                blinking = false;
            }
        }

    }

    /**
     * Two parts per pipe frame; mirrored pipes place the second part against the first part's
     * width.
     */
    private void drawSprite(Graphics g, int x, int y, int index, boolean mirrored) {
        sprites[20].setRegion(damageBoxes[blinkParts[index][0]]);
        if (mirrored) {
            sprites[20].flip();
        }
        sprites[20]
                .draw(g, x + blinkParts[index][1], y + blinkParts[index][2]);
        sprites[20].setRegion(damageBoxes[blinkParts[index][3]]);
        if (mirrored) {
            sprites[20].flip();
            sprites[20]
                    .draw(
                    g,
                    x - blinkParts[index][4]
                    + (damageBoxes[blinkParts[index][0]][2] - damageBoxes[blinkParts[index][3]][2]),
                    y + blinkParts[index][5]);
        } else {
            sprites[20].draw(g, x + blinkParts[index][4], y
                    + blinkParts[index][5]);
        }

    }

    private static void resetClip(Graphics g) {
        // Every draw routine starts from a full-screen clip.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawNumber(Graphics g, String numberStr, int x, int y) {
        if (numberImage == null) {
            try {
                numberImage = Image.createImage("/num.png");
                // ten glyphs '0' to '9' side by side, drawn a pixel apart
                charWidth2 = numberImage.getWidth() / 10;
                charSpacing = 1;
            } catch (Exception e) {
            }
        }
        for (int j = 0; j < numberStr.length(); ++j) {
            // a one-character string's hash code is its character code; glyphs start at '0'
            int charCode = numberStr.substring(j, j + 1).hashCode();
            int drawX = j * (charWidth2 + charSpacing) + x;
            int drawY = y;
            // The digit is charCode - 32 - 16 = charCode - 48: '7' is 55, so the picture is moved
            // 7 digit widths left.
            int glyph = charCode - 32;

            // Clip to one digit's cell.
            g.setClip(drawX, drawY, charWidth2, numberImage.getHeight());
            g.drawImage(numberImage, drawX - (glyph - 16) * charWidth2, drawY,
                    Graphics.TOP | Graphics.LEFT);
        }

        resetClip(g);
    }

    private void drawLoading(Graphics g) {
        int progress = 0;
        // Progress starts on the second loading frame; the first only shows the empty screen.
        if (screenState == 1) {
            progress = loadProgress();
            // While loadStage is 1 the map and the enemy animations are read again on each loading
            // frame.
            if (loadStage == 1) {
                loadMap(mapIndex);
                switch (mode) {
                    case 2:
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                        loadSpriteSets("/e.ac");
                        break;
                    case 4:
                        loadSpriteSets("/ebosstree.ac");
                        break;
                }
            }
        }
        switch (screenMode) {
            case 0:
                g.setColor(0);
                clearScreen(g);
                String text = "载入中";
                // One dot per 10 percent.
                for (int i = 0; i < progress / 10; ++i) {
                    text = new StringBuffer(String.valueOf(text)).append(".").toString();
                }

                g.setColor(16777215);
                g.drawString(text, screenWidth - 60, screenHeight - 4, 36);
                break;
            case 1:
                resetClip(g);
                try {
                    if (loadBackground == null) {
                        loadBackground = Image
                                .createImage(ResourceLoader.pathFor(16));
                    }
                    if (loadBar == null) {
                        loadBar = Image.createImage(ResourceLoader.pathFor(17));
                    }
                } catch (Exception e) {
                    System.out.println("load img erro!");
                }

                g.drawImage(loadBackground, 0, 0,
                        Graphics.TOP | Graphics.LEFT);
                // The bar shows up to progress percent of the width: 50 percent gives 88 px.
                g.setClip(0, 156, screenWidth * progress / 100, 36);
                g.drawImage(loadBar, 0, 156, Graphics.TOP
                        | Graphics.LEFT);
                break;
            default:
        }
        screenState = 1;
        // Done: on to the target screen.
        if (progress == 100) {
            menuState = nextState;
            screenState = nextSubState;
            // A level starts: save it for continue.
            if (menuState == 1) {
                // Each start of a level is saved.
                saveGame();
            }
            // Level 4 opens with its meeting scene.
            if (mode == 4 && menuState == 1) {
                spawnEffect(10, 0, 0, 0, 0, 0, "");
            }
        }
    }

    /**
     * Enters loading with group and the screen that follows it.
     */
    private void setScreen(int group, int state, int subState, int transition, int displayMode) {
        resourceGroup = (byte) group;
        nextState = (byte) state;
        nextSubState = (byte) subState;
        transitionType = (byte) transition;
        screenMode = (byte) displayMode;
        menuState = 88;
        screenState = 0;
        loadCount = 0;
    }

    /**
     * As setScreen, but loading returns to the current screen.
     */
    private void pushScreen(int group, int transition, int displayMode) {
        resourceGroup = (byte) group;
        nextState = (byte) menuState;
        nextSubState = (byte) screenState;
        transitionType = (byte) transition;
        screenMode = (byte) displayMode;
        menuState = 88;
        screenState = 0;
        loadCount = 0;
    }

    private void loadSprite(int id) {
        // A slot already loaded is kept.
        if (sprites[id] == null) {
            sprites[id] = new Sprite(ResourceLoader.pathFor(id));
        }
    }

    /**
     * Loads one sprite of the group per call and returns the percent done: 7 sprites give 14, 28,
     * 42, 57, 71, 85, 100.
     */
    private int loadProgress() {
        switch (transitionType) {
            case 0:
                if (loadCount == 0) {
                    for (int i = 0; i < maxObjects; ++i) {
                        // A hard switch on its first step frees every slot below maxObjects that
                        // the new group does not list, so that loadSprite reloads only what is
                        // missing.
                        if (!isInGroup(i)) {
                            // Frees every slot the new group does not list.
                            sprites[i] = null;
                        }
                    }
                }
                break;
            case 1:
                break;
            default:
                return 0;
        }
        loadSprite(groupSlots[resourceGroup][loadCount]);
        ++loadCount;
        return loadCount * 100 / groupSlots[resourceGroup].length;
    }

    private boolean isInGroup(int id) {
        for (int i = 0; i < groupSlots[resourceGroup].length; ++i) {
            if (groupSlots[resourceGroup][i] == id) {
                return true;
            }
        }
        return false;
    }

   // True when the current level still has to be unlocked by SMS
   private boolean needsLevelPayment() {
      if (!smsEnabled) {
         return false;
      }
      if (levelFlags[mode - 1]) {
         return false;
      }
      return true;
   }

   /**
    * Draws the dialog with its text scrolling behind and runs one step of the sending flow.
    */
   private void paintSmsDialog(Graphics graphics) {
      drawScrollingText(graphics, dialogTitle, dialogText);
      switch (this.smsState) {
         case 0:
            resetClip(graphics);
            drawSoftKeys(graphics, "发送", "取消");
            // -6 sends with the arguments of the dialog's type.
            if (this.command == -6) {
               this.smsState = 1;
               smsTimer = 0;
               smsSender = null;
               switch (smsType) {
                  case 0:
                     smsSender = new SmsSender("12345", (byte) 14);
                     break;
                  case 1:
                     smsSender = new SmsSender("1234567", (byte) 12);
                     break;
                  default:
                     break;
               }
               smsSender.send();
               break;
            }
            if (this.command == -7) {
               // -7 shows the cancel text and waits in state 4.
               openSmsDialog("取消发送", messages[2], smsType);
               this.smsState = 4;
            }
            break;
         case 1:
            resetClip(graphics);
            smsTimer++;
            if (smsSender != null) {
               // Status 0 is failure, 1 still sending, 2 success.
               switch (SmsSender.getStatus()) {
                  case 0:
                     // Failure shows the failure text, then back to the prompt after 30 frames.
                     openSmsDialog("发送失败", messages[1], smsType);
                     this.smsState = 3;
                     smsTimer = 0;
                     break;
                  case 1:
                     {
                        // animated dots while the message is being sent
                        String dots = ".";
                        for (int dot = 0; dot < smsTimer % 5; dot++) {
                           dots = dots + ".";
                        }
                        graphics.drawString("发送中" + dots,
                              (screenWidth >> 1) - 20, screenHeight - 36, 20);
                        break;
                     }
                  case 2:
                     this.smsState = 2;
                     smsTimer = 0;
                     break;
                  default:
                     break;
               }
            }
            break;
         case 2:
            resetClip(graphics);
            graphics.drawString("发送成功!", screenWidth >> 1, screenHeight - 36, 17);
            smsTimer++;
            // Success closes on -6 or after 40 frames.
            if (this.command != -6 && smsTimer <= 40) {
               break;
            }
            switch (smsType) {
               case 0:
                  // levelFlags is indexed from 0 while mode starts at 1, so level 1 uses
                  // entry 0.
                  levelFlags[mode - 1] = true;
                  nextLevel();
                  break;
               case 1:
                  resumeGame();
                  // Assigned after resumeGame(), so livesLeft ends up as 3 whatever that call leaves.
                  livesLeft = 3;
                  break;
               default:
                  break;
            }
            smsDialogActive = false;
            smsSender = null;
            break;
         case 3:
            resetClip(graphics);
            graphics.drawString("发送失败!", screenWidth >> 1, screenHeight - 36, 17);
            smsTimer++;
            if (smsTimer > 30) {
               this.smsState = 0;
               smsTimer = 0;
            }
            break;
         case 4:
            resetClip(graphics);
            graphics.drawString("用户取消", screenWidth >> 1, screenHeight - 36, 17);
            smsTimer++;
            // Stays on the cancel screen until more than 80 frames pass or any key arrives, which
            // shows up as command no longer being 8888.
            if (smsTimer <= 80 && this.command == 8888) {
               break;
            }
            switch (smsType) {
               case 0:
                  // Cancelling a level payment puts the hero back at a respawn cell with full
                  // health; the level does not advance.
                  resumeGame();
                  break;
               case 1:
                  System.out.println("GameSubState=" + screenState);
                  // Cancelling the revive ends in the defeat screen.
                  screenState = 100;
                  break;
               default:
                  break;
            }
            smsDialogActive = false;
            break;
         default:
            break;
      }
      // The key is spent here every frame.
      this.command = 8888;
   }

   /**
    * As openSmsDialog with type 0.
    */
   private void openLevelSmsDialog(String dialogTitle, String dialogText) {
      smsDialogActive = true;
      smsType = 0;
      this.dialogTitle = dialogTitle;
      this.dialogText = dialogText;
      smsState = 0;
      smsTimer = 0;
      textScrollY = screenHeight - 50;
   }

   private void openSmsDialog(String dialogTitle, String dialogText, byte type) {
      smsDialogActive = true;
      smsType = type;
      this.dialogTitle = dialogTitle;
      this.dialogText = dialogText;
      smsState = 0;
      smsTimer = 0;
      textScrollY = screenHeight - 50;
   }

   // Draws the title bar and the text scrolling upwards, wrapped to the screen width
   private void drawScrollingText(Graphics graphics, String title, String text) {
      resetClip(graphics);
      graphics.setColor(11399167);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      drawOutlinedText(graphics, title, screenWidth >> 1, 4, 17, 14737632, 6710886);
      graphics.setColor(16777179);
      resetClip(graphics);
      // One line under the title, one above the soft keys.
      graphics.drawLine(0, 4 + fontHeight + 4, screenWidth, 8 + fontHeight);
      graphics.drawLine(0, screenHeight - 40, screenWidth, screenHeight - 40);
      int lineWidth = 0;
      String line = "";
      int lineIndex = 0;
      int lineSpacing = fontHeight + 2;
      int top = 12 + fontHeight;
      // Text is clipped to the area between them.
      graphics.setClip(4, top, screenWidth, screenHeight - 40 - 12 - fontHeight);
      for (int index = 0; index < text.length(); index++) {
         if (lineWidth < screenWidth - 16) {
            if (text.charAt(index) == '\n') {
               if (lineIndex * lineSpacing + textScrollY + fontHeight >= 0
                     && top + lineIndex * lineSpacing + textScrollY <= screenHeight - 40) {
                  graphics.drawString(line, 4, top + lineIndex * lineSpacing + textScrollY, 20);
               }
               lineIndex++;
               line = "";
               lineWidth = 0;
            } else {
               line = line + text.charAt(index);
               lineWidth = graphics.getFont().stringWidth(line);
            }
         } else {
            if (lineIndex * lineSpacing + textScrollY + fontHeight >= 0
                  && top + lineIndex * lineSpacing + textScrollY <= screenHeight - 40) {
               graphics.drawString(line, 4, top + lineIndex * lineSpacing + textScrollY, 20);
            }
            lineIndex++;
            lineWidth = 0;
            line = String.valueOf(text.charAt(index));
         }
      }
      if (lineIndex * lineSpacing + textScrollY + fontHeight >= 0
            && top + lineIndex * lineSpacing + textScrollY <= screenHeight - 30) {
         graphics.drawString(line, 4, top + lineIndex * lineSpacing + textScrollY, 20);
      }
      // Scrolls 1 px a frame and starts again from the bottom after the last row passes the top.
      textScrollY--;
      if (lineIndex * lineSpacing + textScrollY + fontHeight < 0) {
         textScrollY = screenHeight - 40;
      }
   }

   // Maps a key code to the game's internal key bit
   private int mapKey(int keyCode) {
      // Game actions first, 1 up, 2 left, 5 right, 6 down, then key codes: # jump 128, * 512, 0
      // kick 64, 5 punch 53, and 2, 4, 6, 8 as directions.
      switch (getGameAction(keyCode)) {
         case 1:
            return 16;
         case 2:
            return 4;
         case 5:
            return 8;
         case 6:
            return 32;
         default:
            switch (keyCode) {
               case 35:
                  return 128;
               case 42:
                  return 512;
               case 48:
                  return 64;
               case 50:
                  return 16;
               case 52:
                  return 4;
               case 53:
                  return 53;
               case 54:
                  return 8;
               case 56:
                  return 32;
               default:
                  return 0;
            }
      }
   }

   private static void updateKeyState(int key, boolean pressed) {
      if (pressed) {
         // Directions go to dpadKeyMask, # to jumpKeyMask, the attack keys to attackKeyMask; a
         // release clears the same bits.
         if (key == 16 || key == 32 || key == 4 || key == 8) {
            dpadKeyMask |= key;
         }
         if (key == 128) {
            jumpKeyMask |= key;
         }
         if (key == 53 || key == 64) {
            attackKeyMask |= key;
            return;
         }
      } else {
         if (key == 16 || key == 32 || key == 4 || key == 8) {
            dpadKeyMask &= ~key;
         }
         if (key == 128) {
            jumpKeyMask &= ~key;
         }
         if (key == 53 || key == 64) {
            attackKeyMask &= ~key;
         }
      }
   }

   public final void keyPressed(int keyCode) {
      updateKeyState(mapKey(keyCode), true);
      // command gets the raw code, then the game action's code when it has one.
      this.command = keyCode;
      switch (getGameAction(keyCode)) {
         case 1:
            this.command = 16;
            break;
         case 2:
            this.command = 4;
            break;
         case 5:
            this.command = 8;
            break;
         case 6:
            this.command = 32;
            break;
         case 8:
            // FIRE counts as the 5 key.
            this.command = 53;
            break;
         default:
            break;
      }
      // Soft key codes are brought to -7 and -6, trading places when softKeysSwapped; -20, -5 and
      // 20 become -5.
      switch (keyCode) {
         case -22:
         case -7:
         case 22:
            if (softKeysSwapped) {
               this.command = -6;
               return;
            }
            this.command = -7;
            return;
         case -21:
         case -6:
         case 21:
            if (softKeysSwapped) {
               this.command = -7;
               return;
            }
            this.command = -6;
            return;
         case -20:
         case -5:
         case 20:
            this.command = -5;
            break;
         default:
            break;
      }
   }

   public final void keyReleased(int keyCode) {
      updateKeyState(mapKey(keyCode), false);
      getGameAction(keyCode);
      // command holds a key only from its press until its release.
      command = 8888;
   }
}
