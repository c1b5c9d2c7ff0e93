import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * 游戏画布：负责游戏绘制和核心逻辑。
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    public boolean paused;
    public boolean paused2;
    public byte mode2;
    public String title;
    public String subtitle;
    public byte level;
    public byte difficulty;
    public Player2 scene;
    public int level2;

    // --- 屏幕显示信息 ---
    public static int screenWidth;         // 屏幕宽度
    public static int screenHeight;        // 屏幕高度

    public Image image;

    public int menuState;
    /**
     * Values handled here: 0 play, 1 pause menu, 5 story text, 6 sound menu, 88 level title, 100
     * failure, 101 victory.
     */
    public int screenState;                // 当前画面状态
    public int command;                    // 当前按键，8888 表示没有待处理的按键

    public static int counterA = 0;
    public static int counterB = 0;
    public static int counterC = 0;

    public boolean dirty2;
    public boolean active;                 // 为 true 时绘制特效
    public String backgroundStory;

    public int bonusCount;
    public boolean dirty;
    public int charsPerLine;

    public Sprite hero;
    public Player bgm;                     // 背景音乐

    // --- 特效相关变量 ---
    public byte[] effectPhase;             // 特效阶段
    public byte[] effectType;              // 特效类型
    public int[] effectVx;
    public int[] baseY;
    public int[] effectX;                  // 特效 X 坐标
    public int[] effectY;                  // 特效 Y 坐标
    public int[] effectTimer;              // 特效已播放帧数
    public String[] effectText;            // 特效文字
    public boolean[] alive;                // 特效是否存在
    private byte shakeFrame;

    public final int[][] attackFrames;
    public final int[][] bodyRects;
    public final int[][] baseRects;
    public final int[][] armRects;
    public final int[][] legRects;
    public final int[][] armFrames;
    public final int[][] ceilingTiles;
    public final int[][] coinRects;
    public final int[][] bridgeRects;
    public final byte[][][] fallPoses;
    public final byte[][][] idleAnim;
    public final byte[][][] deathAnim;
    public final byte[][][] birdAnimData;

    public int[] bounds;                   // 碰撞框的四个角：0/1 左上，2/3 右上，4/5 右下，6/7 左下
    private boolean[] boxTouched;

    private int anchorX;
    private int anchorY;
    private boolean fireHeld;

    private boolean atPeak;
    private int fadeY;

    private boolean needsRestart;
    public byte animFrame2;
    public byte jumpStep;
    private byte nextPhase;
    private int dropCount;

    public boolean fast;
    public byte[] enemyDir;
    public boolean enemyHitPending;
    public boolean hasNote;
    public boolean bulletActive;
    public byte jumpFlag;
    public byte[][] mapTilesC;
    public short playerX;
    public byte actionState;
    public byte mapWidth;                  // 地图宽度（格）
    public byte mapHeight;                 // 地图高度（格）
    public byte tileWidth;                 // 每格宽度（像素）
    public byte tileHeight;                // 每格高度（像素）
    public int cameraX;
    public int cameraY;

    public final int[][] clipRects;
    public int mapPixelW;
    public boolean loading;
    public byte facing;                    // 4 表示镜像绘制
    public Sprite[] sprites;
    public byte mode;

    private void drawEffects(final Graphics g) {
        // The clip is reset before the early return, so later drawing is not limited by a clip
        // left from earlier.
        g.setClip(0, 0, screenWidth, screenHeight);
        if (!active) {
            return;
        }
        // The effect arrays are read at indices 0 to 19, so each must hold at least 20 entries.
        for (int i = 0; i < 20; ++i) {
            if (alive[i]) {
                switch (effectType[i]) {
                    case 1:
                        sprites[22].setRegion(clipRects[31][0], clipRects[31][1], clipRects[31][2], baseY[i]);
                        sprites[22].draw(g, effectX[i] + cameraX, effectY[i] + cameraY);
                        break;
                    case 2:
                        // The effect is marked dead but is still drawn on this frame, and is gone
                        // from the next one.
                        if (effectY[i] >= baseY[i]) {
                            alive[i] = false;
                        }
                        sprites[22].setRegion(clipRects[30]);
                        sprites[22].draw(g, effectX[i] + cameraX, effectY[i] + cameraY);
                        break;
                    case 3:
                        g.setColor(16777215);
                        // Drawn in screen coordinates, unlike types 1 and 2, which add the camera
                        // offset.
                        g.drawLine(effectX[i], effectY[i], effectX[i] - 2, effectY[i] + 6);
                        break;
                    case 5: {
                        g.setColor(16777215);
                        // Anchor 20 is TOP|LEFT. The text is drawn on every frame up to and
                        // including the one where the timer has reached 8.
                        g.drawString(effectText[i], effectX[i], effectY[i], 20);
                        if (effectTimer[i] >= 8) {
                            alive[i] = false;
                            break;
                        }
                        break;
                    }
                    case 9:
                    {
                        drawHud(g, effectX[i], effectY[i] - 40);
                        break;
                    }
                    case 10: //上下黑边
                    {
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, effectY[i]);
                        // The bottom bar starts effectY pixels above the bottom edge but is always
                        // 20 pixels tall, so it meets the screen edge only while effectY is 20.
                        g.fillRect(0, screenHeight - effectY[i], screenWidth, 20);
                        switch (effectPhase[i]) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5: {
                                // The player is drawn over the bars only while mapPixelW + cameraX
                                // lies within 0 to screenWidth. Phases above 5 never draw the
                                // player.
                                if (mapPixelW + cameraX <= screenWidth && mapPixelW + cameraX >= 0) {
                                    drawPlayer(g);
                                    break;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 44: {
                        drawCharacter(g, fallPoses, effectX[i], effectY[i], (byte) 0);
                        break;
                    }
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
                            // Five copies spaced 176 pixels apart from effectVx cover 880 pixels.
                            sprites[1].draw(g, effectVx[i] + j * 176, baseY[i]);
                        }
                        switch (effectPhase[i]) {
                            case 0: {
                                drawBodyPart(g, 0, 100 + effectVx[i], 152 + baseY[i]);
                                break;
                            }
                            case 1: {
                                drawBodyPart(g, 1, 100 + effectVx[i], 152 + baseY[i]);
                                // attackFrames must hold at least four rows for the timer modulo
                                // 4.
                                sprites[31].setRegion(attackFrames[effectTimer[i] % 4]);
                                sprites[31].draw(g, effectVx[i] + effectX[i], baseY[i] + effectY[i]);
                                break;
                            }
                            case 2: {
                                // The body part alternates between 2 and 3 on even and odd frames
                                // and moves 10 pixels right per frame. At timer 20 it sits 200
                                // pixels past its start.
                                drawBodyPart(g, effectTimer[i] % 2 + 2, 100 + effectVx[i] + 10 * effectTimer[i], 152 + baseY[i]);
                                this.drawCharacter(g, birdAnimData, effectVx[i] + effectX[i], baseY[i] + effectY[i], (byte) (effectTimer[i] % 4));
                                break;
                            }
                            case 3: {
                                this.drawBodyPart(g, effectTimer[i] % 2 + 2, 100 + effectVx[i] + 10 * effectTimer[i], 152 + baseY[i]);
                                this.drawCharacter(g, deathAnim, effectVx[i] + effectX[i], baseY[i] + effectY[i], (byte) 4);
                                // At timer 20 in phase 3 the effect ends and the level-complete
                                // check runs from inside the draw loop.
                                if (effectTimer[i] >= 20) {
                                    alive[i] = false;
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
                // The timer advances for every live effect after it is drawn, including one just
                // marked dead on this frame.
                ++this.effectTimer[i];
            }
        }
    }
    
    private void clearEffects() {
        // Only liveness is cleared. Timers and other effect data remain in their slots.
        for (int i = 0; i < 20; ++i) {
            alive[i] = false;
        }
    }
    
    /**
     * Truncates toward zero: 37 gives 3, and -37 gives -3.
     */
    private static int toTens(final int value) {
        return value / 10;
    }
    
    private void drawScreen(final Graphics g) {
        switch (this.screenState) {
            case 0: {
                this.resumeMusic();
                if (!this.dirty2 && !this.fireHeld) {
                    switch (this.command) {
                        // -7 and -6 are the FullCanvas soft keys. -7 moves jumpFlag from 0 to 2
                        // and from 2 to 1, and does nothing at 1. Only the step from 0 spawns the
                        // type 9 effect.
                        case -7: {
                            if (this.jumpFlag == 2) {
                                this.jumpFlag = 1;
                            } else if (this.jumpFlag == 0) {
                                this.jumpFlag = 2;
                                this.spawnEffect(9, 4, 0, 0, 0, 0, "");
                                break;
                            }
                            break;
                        }
                        case -6: {
                            this.screenState = 1;
                            this.stopMusic();
                            break;
                        }
                    }
                }
                // The key is consumed even when it was ignored above, so a press made while dirty2
                // or fireHeld is set is lost rather than queued.
                this.command = 8888;
                this.updateBlink();
                if (!this.fireHeld && !this.dirty2 && !this.paused2) {
                    this.updateState();
                }
                // Unless menuState is 1, the frame ends here without clearing or drawing anything.
                if (this.menuState != 1) {
                    break;
                }
                if (!this.fireHeld && !this.dirty2 && !this.paused2) {
                    this.updateEnemies();
                }
                // Unlike the updates above, this check and the ones after drawing run even when
                // paused2, fireHeld or dirty2 is set.
                if (this.enemyHitPending) {
                    this.prepareJump();
                }
                this.clearScreen(g);
                this.drawMap(g);
                this.drawSprites(g);
                this.drawEndingScene(g);
                if (this.bulletActive) {
                    this.setStateEnd();
                }
                if (this.hasNote) {
                    this.respawnAtCheckpoint();
                }
                // 闪烁：12 帧内每 4 帧隐藏 1 帧
                if (this.needsRestart) {
                    // render is skipped when shakeFrame is 3, 7 or 11. It is also skipped on the
                    // frame the counter reaches 12, where it resets and needsRestart clears, so
                    // the player is hidden four times per cycle.
                    ++this.shakeFrame;
                    if (this.shakeFrame >= 12) {
                        this.shakeFrame = 0;
                        this.needsRestart = false;
                    }
                    else if (this.shakeFrame % 4 < 3) {
                        this.render(g);
                    }
                }
                else {
                    this.render(g);
                }
                this.drawObjects(g);
                this.drawFlash(g);
                // The attack effect and then the status bar are drawn after the player and
                // objects, so they stay on top.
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
                // Anchor 17 is TOP|HCENTER. The fill is 0xE0E0E0 and the outline 0x666666.
                this.drawOutlinedText(g, "失败！！！", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 17, 14737632, 6710886);
                // Any key returns to screenState 0 through setScreen.
                if (this.command != 8888) {
                    this.setScreen(0, 0, 0, 0, 0);
                    break;
                }
                break;
            }
            case 101: {
                this.clearScreen(g);
                this.drawOutlinedText(g, "胜利！！！", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 17, 14737632, 6710886);
                if (this.command != 8888) {
                    this.setScreen(0, 0, 0, 0, 0);
                    break;
                }
                break;
            }
            case 88: {
                this.clearScreen(g);
                g.setColor(16777215);
                // The number shown is mode.
                g.drawString(new StringBuffer("第").append(this.mode).append("关").toString(), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 17);
                this.drawSoftKeys(g, "", "继续");
                break;
            }
            case 6: {
                this.drawSoundMenu(g);
                break;
            }
            case 5: {
                this.drawScrollText(g, this.backgroundStory);
                break;
            }
        }
    }
    
    // 描边文字：先用描边色在周围 8 个方向各画一次，再用填充色画正文
    private void drawOutlinedText(final Graphics graphics, final String text, final int anchorX, final int anchorY, final int anchor, final int fillColor, final int outlineColor) {
        // Clears any clip left by earlier drawing so the outline is not cut off.
        resetClip(graphics);
        // The eight one-pixel outline copies must come before the fill so the main text sits on
        // top.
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
    
    private void startRound() {
        this.animFrame2 = 1;
        // Everything below runs only on ticks that are multiples of 4. On other ticks only
        // animFrame2 is set.
        if (this.isTickMultiple(4)) {
            this.actionState = 0;
            this.animFrame2 = 1;
            this.jumpStep = 0;
            this.enemyHitPending = false;
            this.clearFlags();
            this.setFlag((byte) 6);
            this.setFlag((byte) 8);
            this.updateHitboxes(idleAnim, 0);
            if (this.facing == 3) {
                // With facing 3 the left edge is probed 4 pixels higher. On a hit the player moves
                // to 10 pixels right of the tile edge isSolid stored in anchorX. Otherwise the
                // right edge is probed and the player moves 15 pixels left of it.
                if (this.hitsBounds(4, 0, -4)) {
                    this.playerX = (short)(this.anchorX + 10);
                }
            }
            else if (this.hitsBounds(3, 0, -4)) {
                this.playerX = (short)(this.anchorX - 15);
            }
            // With no solid tile 4 pixels below the bottom edge, the player starts falling:
            // actionState 77 with animFrame2 5 and nextPhase 3.
            if (!this.hitsBounds(2, 0, 4)) {
                this.actionState = 77;
                this.animFrame2 = 5;
                this.nextPhase = 3;
                this.fadeY = 0;
            }
        }
    }
    
    /**
     * Each row of poses[frame] is {region index, dx, dy}. Row 0 is the base part, row 10 is an
     * offset added to every part, and the other rows are further parts. Rows 4, 8, 11 and 12 are
     * skipped when their index is negative. Rows 11 and 12 are used only in actionState 77 or 101.
     * Drawing order is rows 0, 5, 1, 2, 3, 4, 6, 7, 8, 9, 11, 12, so later rows cover earlier
     * ones.
     */
    private void drawCharacter(final Graphics g, final byte[][][] poses, final int x, final int y, final byte frame) {
        this.sprites[31].setRegion(this.baseRects[poses[frame][0][0]]);
        // When mirrored, each part's dx and the shared offset are negated. The base width minus
        // the part width is then added, so parts line up against the base's right edge.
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
            // In actionState 6 at animFrame2 6, the legs shift dropCount pixels ahead in the
            // facing direction. With fast set, a sprites[3] trail is drawn beside them: region x 0
            // normally, region x 30 when mirrored.
            if (this.actionState == 6 && this.animFrame2 == 6) {
                this.sprites[31].draw(g, x + -poses[frame][5][1] - poses[frame][10][0] + (this.baseRects[poses[frame][0][0]][2] - this.legRects[poses[frame][5][0]][2]) - this.dropCount, y + poses[frame][5][2] + poses[frame][10][1]);
            }
            else {
                this.sprites[31].draw(g, x + -poses[frame][5][1] - poses[frame][10][0] + (this.baseRects[poses[frame][0][0]][2] - this.legRects[poses[frame][5][0]][2]), y + poses[frame][5][2] + poses[frame][10][1]);
            }
            if (this.fast && this.actionState == 6 && this.animFrame2 == 6) {
                this.sprites[3].setRegion(30, 0, 30, 25);
                this.sprites[3].draw(g, x - 20 + -poses[frame][5][1] - poses[frame][10][0] + (this.baseRects[poses[frame][0][0]][2] - this.legRects[poses[frame][5][0]][2]) - this.dropCount, y + poses[frame][5][2] + poses[frame][10][1] - 7);
            }
        }
        else {
            if (this.actionState == 6 && this.animFrame2 == 6) {
                this.sprites[31].draw(g, x + poses[frame][5][1] + poses[frame][10][0] + this.dropCount, y + poses[frame][5][2] + poses[frame][10][1]);
            }
            else {
                this.sprites[31].draw(g, x + poses[frame][5][1] + poses[frame][10][0], y + poses[frame][5][2] + poses[frame][10][1]);
            }
            if (this.fast && this.actionState == 6 && this.animFrame2 == 6) {
                this.sprites[3].setRegion(0, 0, 30, 25);
                this.sprites[3].draw(g, x - 9 + poses[frame][5][1] + poses[frame][10][0] + this.dropCount, y - 7 + poses[frame][5][2] + poses[frame][10][1]);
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
        // In actionState 0 the coin slot shows coinRects[0] unless atPeak is set. The mirrored
        // offset below still uses the width of the pose's own coin region.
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
        // Division truncates toward zero, so coordinates from -tileWidth+1 to -1 fall in column 0
        // and are tested as tiles, not as outside the map. For example, x = -5 with tileWidth 16
        // gives column 0.
        x /= this.tileWidth;
        y /= this.tileHeight;
        if (x < 0 || y < 0 || x >= this.mapWidth || y >= this.mapHeight) {
            // Any probe with snap set that reaches below the last row ends the game. This includes
            // side probes from hitsBounds, since it always passes snap as true.
            if (snap && y >= this.mapHeight) {
                this.showGameOver(0);
            }
            return true;
        }
        if (this.mapTilesC[x][y] == 0) {
            return false;
        }
        // Only tile value 1 blocks. 0 and every other value are passable.
        if (this.mapTilesC[x][y] != 1) {
            return false;
        }
        // Records the top-left pixel of the solid tile that was hit. startRound uses anchorX to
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
                // Top and bottom edges are sampled at every pixel from bounds[0] up to but not
                // including bounds[2]. Side edges are sampled every 2 pixels. The first solid
                // sample returns, so anchorX and anchorY hold that tile.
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
                // The right edge is sampled at x = bounds[2], the box's right coordinate.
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
     * Only ever grows the box to cover the rectangle. It then rewrites the copied corners so that
     * bounds[2] = bounds[4], bounds[3] = bounds[1], bounds[6] = bounds[0] and bounds[7] =
     * bounds[5].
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
        // Only the first 10 flags are cleared, so boxTouched needs at least 10 entries.
        for (int i = 0; i < 10; ++i) {
            this.boxTouched[i] = false;
        }
    }
    
    private void setFlag(final byte index) {
        // A negative index means no flag and is ignored.
        if (index > -1) {
            this.boxTouched[index] = true;
        }
    }
    
    // 按百分比缩放碰撞框，保持中心不变
    private void shrinkBounds(final int percent) {
        // Relies on that corner layout, reading width from bounds[2] and height from bounds[7].
        // For example, a box from 0 to 40 at 50 percent gives newX = 40 * 50 / 200 = 10 and width
        // 20, so 10 to 30. A percent above 100 enlarges the box, and integer division can shift
        // the centre by a pixel.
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
}
