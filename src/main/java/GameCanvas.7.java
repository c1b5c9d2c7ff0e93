import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    public boolean dirty;
    public byte level;
    public byte mode2;
    public int level2;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean running;
    public Image image;
    public int menuState;
    public int screenState;
    public int command;
    public static int dpadKeyMask = 0;
    public static int fireKey = 0;
    public static int coins2 = 0;
    public boolean dirty2;
    public int hudTimer;
    public Image backImage;
    public byte[] effectPhase;
    public byte[] effectType;
    public byte[][] mapTilesA;
    public byte[][] mapTilesB;
    public byte[][] mapTilesC;
    public byte mapIndex;
    public byte mapWidth;
    public byte mapHeight;
    public byte tileWidth;
    public byte tileHeight;
    public byte viewTilesX;
    public byte viewTilesY;
    public byte tileTypeCount;
    public byte loadStage;
    public short[][][] stageSprites;
    public int cameraX;
    public int cameraY;
    public Vector pendingEvents;
    public Vector activeSprites;
    public final int[][] clipRects;
    public final int[][] bossFrames;
    public final byte[][][] blockShapes;
    public boolean facingLeft;
    public byte faceFrame;
    public int mapPixelW;
    public int mapPixelH;
    public final int[][] attachFrames;
    public final byte[][] heroPhysics;
    public boolean loading;
    public byte attackPhase;
    public byte attackFrame;
    public byte attackTimer;
    public int[] cameraOffset;
    public int[][] damageBoxes;
    public byte blinkFrame;
    public boolean blinking;
    public byte blinkTick;
    public byte[][] blinkParts;
    public int charWidth2;
    public int charSpacing;
    public Image numberImage;
    public Image loadBackground;
    public Image loadBar;
    public byte nextState;
    public byte nextSubState;
    public byte screenMode;
    public byte transitionType;
    public int loadCount;
    public byte resourceGroup;
    public static int lineHeight = 50;
    public Sprite[] sprites;
    public final short[][] groupSlots;
    public byte mode;

    private void drawObjects(Graphics g) {
        for (int j = 0; j < pendingEvents.size(); j++) {
            Cell cell = (Cell) pendingEvents.elementAt(j);
            if (mapTilesB[cell.column][cell.row] <= 3) {
                sprites[22].setRegion(clipRects[mapTilesB[cell.column][cell.row]]);
                sprites[22].paint(g, cameraX + cell.column * tileWidth, cameraY + cell.row * tileHeight);
            } else if (mapTilesB[cell.column][cell.row] > 9) {
                if (mapTilesB[cell.column][cell.row] <= 12) {
                    sprites[22].setRegion(clipRects[mapTilesB[cell.column][cell.row]]);
                    // Bottom-aligns the piece with the tile's lower edge: row 4, tileHeight 16 and
                    // region height 10 put it at y 70.
                    sprites[22].paint(g, cameraX + cell.column * tileWidth, cameraY + (cell.row + 1) * tileHeight - clipRects[mapTilesB[cell.column][cell.row]][3]);
                } else if (mapTilesB[cell.column][cell.row] <= 15) {
                    drawStackedBlocks(g, cameraX + cell.column * tileWidth, cameraY + cell.row * tileHeight, mapTilesC[cell.column][cell.row]);
                } else if (mapTilesB[cell.column][cell.row] <= 16) {
                    sprites[22].setRegion(clipRects[mapTilesB[cell.column][cell.row]]);
                    sprites[22].paint(g, cameraX + cell.column * tileWidth, cameraY + cell.row * tileHeight);
                } else if (mapTilesB[cell.column][cell.row] <= 23) {
                    sprites[22].setRegion(clipRects[mapTilesB[cell.column][cell.row]]);
                    sprites[22].paint(g, cameraX + cell.column * tileWidth, cameraY + cell.row * tileHeight);
                } else if (mapTilesB[cell.column][cell.row] <= 26) {
                    // Tile values 24 to 26 draw nothing here; they only record where
                    // drawAttackEffect paints, and loading flags that a position was set.
                    cameraOffset[0] = cell.column * tileWidth;
                    cameraOffset[1] = cell.row * tileHeight + 7;
                    loading = true;
                }
            }
            if (mapTilesB[cell.column][cell.row] >= 32
                    && mapTilesB[cell.column][cell.row] <= 46) {
                sprites[22].setRegion(clipRects[mapTilesB[cell.column][cell.row]]);
                sprites[22].paint(g, cameraX + cell.column * tileWidth, cameraY + cell.row * tileHeight);
            }
            if (mapTilesB[cell.column][cell.row] == 100) {
                // blinkFrame stays within 1..5 outside updateBlink, so the part index runs from 0
                // to 4; value 101 draws the same parts mirrored.
                drawSprite(g, cameraX + cell.column * tileWidth, cameraY + cell.row * tileHeight, blinkFrame - 1, false);
            }
            if (mapTilesB[cell.column][cell.row] == 101) {
                drawSprite(g, cameraX + cell.column * tileWidth, cameraY + cell.row * tileHeight, blinkFrame - 1, true);
            }
        }

        for (int k = 0; k < activeSprites.size(); ++k) {
            Cell cell = (Cell) activeSprites.elementAt(k);
            // Only a horizontal cull is done, with a 32-pixel margin so tall pieces partly on
            // screen still draw.
            if (cameraX + cell.column * tileWidth > -32 && cameraX + cell.column * tileWidth < screenWidth + 32) {
                drawTower(g, cameraX + cell.column * tileWidth, cameraY + cell.row * tileHeight, mapTilesB[cell.column][cell.row], mapTilesC[cell.column][cell.row]);
            }
        }

    }

    private void drawMap(Graphics g) {
        updateCamera();
        resetClip(g);
        // Clamping runs after the update so all drawing uses the clamped camera.
        clampCamera();
        drawBackground(g);

        int i;
        for (i = 0; i < this.stageSprites[this.mapIndex - 1].length; ++i) {
            // Entries are in 16-pixel units and the 108-pixel region hangs above its y, so y 10
            // puts the top at 52 + cameraY. The cull keeps anything within one screen beyond each
            // edge.
            if (this.stageSprites[this.mapIndex - 1][i][2] * 16 + this.cameraX > -screenWidth && this.stageSprites[this.mapIndex - 1][i][2] * 16 + this.cameraX < 2 * screenWidth && this.stageSprites[this.mapIndex - 1][i][3] * 16 - 108 + this.cameraY > -screenHeight && this.stageSprites[this.mapIndex - 1][i][3] * 16 - 108 + this.cameraY < 2 * screenHeight) {
                this.sprites[2].setRegion(143, 66, 99, 108);
                this.sprites[2].paint(g, this.stageSprites[this.mapIndex - 1][i][2] * 16 + this.cameraX, this.stageSprites[this.mapIndex - 1][i][3] * 16 - 108 + this.cameraY);
            }
        }
        // A separate pass keeps every second region on top of every first region.
        for (i = 0; i < this.stageSprites[this.mapIndex - 1].length; ++i) {
            if (this.stageSprites[this.mapIndex - 1][i][2] * 16 + this.cameraX > -screenWidth && this.stageSprites[this.mapIndex - 1][i][2] * 16 + this.cameraX < 2 * screenWidth && this.stageSprites[this.mapIndex - 1][i][3] * 16 - 108 + this.cameraY > -screenHeight && this.stageSprites[this.mapIndex - 1][i][3] * 16 - 108 + this.cameraY < 2 * screenHeight) {
                this.sprites[2].setRegion(0, 21, 141, 153);
                this.sprites[2].paint(g, this.stageSprites[this.mapIndex - 1][i][0] * 16 + this.cameraX, this.stageSprites[this.mapIndex - 1][i][1] * 16 - 153 + this.cameraY);
            }
        }
        // cameraX and cameraY are non-positive scroll offsets; cameraX -40 with 16-pixel tiles
        // starts at column 2. The extra 2 tiles cover partly visible edges.
        int startCol = -this.cameraX / this.tileWidth;
        int startRow = -this.cameraY / this.tileHeight;
        int endCol = startCol + this.viewTilesX + 2;
        int endRow = startRow + this.viewTilesY + 2;

        for (int j = startCol; j < endCol; ++j) {
            for (int k = startRow; k < endRow; ++k) {
                if (j >= 0 && j < this.mapWidth
                        && k >= 0 && k < this.mapHeight) {
                    if (this.mapTilesA[j][k] < 55) {
                        // The tile sheet holds tileTypeCount tiles per row: with index 23, count
                        // 10 and 16-pixel tiles the source is (48, 32). Indices 55 and above draw
                        // no tile.
                        i = this.mapTilesA[j][k] % this.tileTypeCount
                                * this.tileWidth;
                        int srcY = this.mapTilesA[j][k] / this.tileTypeCount
                                * this.tileHeight;
                        this.sprites[21].setRegion(i, srcY, this.tileWidth,
                                this.tileHeight);
                        this.sprites[21].paint(g, this.cameraX + j
                                * this.tileWidth, this.cameraY + k
                                * this.tileHeight);
                    }

                    // Cells with any overlay value are queued for drawObjects, which reads their
                    // type from mapTilesB.
                    if (this.mapTilesB[j][k] > -1) {
                        this.pendingEvents.addElement(new Cell(j, k));
                    }
                }
            }
        }

    }

    private void drawPlayer(Graphics g) {
        // Each row is {frame, dx, dy} and frame -1 skips that layer; rows 0 to 3 draw back to
        // front.
        if (blockShapes[faceFrame][0][0] > -1) {
            if (facingLeft) {
                // The left-facing frames of layer 0 sit 11 entries after the right-facing ones.
                sprites[4].setRegion(bossFrames[blockShapes[faceFrame][0][0] + 11]);
                sprites[4]
                        .paint(
                        g,
                        mapPixelW + cameraX + blockShapes[faceFrame][0][1],
                        mapPixelH + cameraY + blockShapes[faceFrame][0][2]);
            } else {
                sprites[4].setRegion(bossFrames[blockShapes[faceFrame][0][0]]);
                sprites[4]
                        .paint(
                        g,
                        mapPixelW + cameraX + blockShapes[faceFrame][0][1],
                        mapPixelH + cameraY + blockShapes[faceFrame][0][2]);
            }
        }
        if (blockShapes[faceFrame][1][0] > -1) {
            sprites[4].setRegion(bossFrames[blockShapes[faceFrame][1][0]]);
            sprites[4]
                    .paint(
                    g,
                    mapPixelW + cameraX + blockShapes[faceFrame][1][1],
                    mapPixelH + cameraY + blockShapes[faceFrame][1][2]);
        }
        if (blockShapes[faceFrame][2][0] > -1) {
            sprites[4].setRegion(bossFrames[blockShapes[faceFrame][2][0]]);
            sprites[4]
                    .paint(
                    g,
                    mapPixelW + cameraX + blockShapes[faceFrame][2][1],
                    mapPixelH + cameraY + blockShapes[faceFrame][2][2]);
        }
        if (blockShapes[faceFrame][3][0] > -1) {
            sprites[4].setRegion(bossFrames[blockShapes[faceFrame][3][0]]);
            sprites[4]
                    .paint(
                    g,
                    mapPixelW + cameraX + blockShapes[faceFrame][3][1],
                    mapPixelH + cameraY + blockShapes[faceFrame][3][2]);
        }
        // Overlays for faceFrame 2, 3 and 4 are painted last so they cover the layers.
        if (faceFrame == 3 || faceFrame == 4) {
            sprites[4].setRegion(bossFrames[10]);
            sprites[4].paint(g, mapPixelW + cameraX, mapPixelH + cameraY);
        }
        if (faceFrame == 2) {
            sprites[4].setRegion(bossFrames[9]);
            sprites[4].paint(g, mapPixelW + cameraX, mapPixelH + cameraY);
        }
    }

    private void runEvent(int eventId) {
        switch (eventId) {
            case 1:
                for (int k = 0; k < 1; ++k) {
                    if (mode == 4) {
                        // One effect per event, only in mode 4, at column 33 plus randomInt(10),
                        // converted to pixels by the factor of 16.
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
        // Pieces are drawn in the order 0, 6, 3, each skipped when its frame is -1, so piece 3
        // ends up on top.
        if (heroPhysics[part][0] > -1) {

            sprites[7].setRegion(attachFrames[heroPhysics[part][0]]);
            sprites[7].paint(g, x, y);
        }

        if (heroPhysics[part][6] > -1) {

            sprites[7].setRegion(attachFrames[heroPhysics[part][6]]);
            sprites[7].paint(g, x + heroPhysics[part][7], y + heroPhysics[part][8]);
        }

        if (heroPhysics[part][3] > -1) {

            sprites[7].setRegion(attachFrames[heroPhysics[part][3]]);
            sprites[7].paint(g, x + heroPhysics[part][4], y + heroPhysics[part][5]);
        }

    }

    private void drawAttackEffect(Graphics g) {
        // Phase 1 shows region 24 for two calls and region 26 on the third; phase 2 then shows 25
        // once and falls back to the idle 25.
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

        sprites[22].setRegion(clipRects[27]);
        sprites[22].paint(g, cameraX + cameraOffset[0], cameraY + cameraOffset[1]);
        sprites[22].setRegion(clipRects[28]);
        sprites[22].paint(g, cameraX + cameraOffset[0] + 31, cameraY + cameraOffset[1]);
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

        sprites[22].paint(g, cameraX + cameraOffset[0], cameraY + cameraOffset[1]);
        // Clears the flag set in drawObjects, so the effect is drawn only on frames where a 24–26
        // tile was queued.
        loading = false;
    }

    private void drawStackedBlocks(Graphics g, int x, int y, int count) {
        // Counts below 2 draw one piece and 3 or more draw three; pieces stack downwards by their
        // region heights.
        if (count < 2) {
            sprites[22].setRegion(clipRects[13]);
            sprites[22].paint(g, x, y);
        } else if (count < 3) {
            sprites[22].setRegion(clipRects[15]);
            sprites[22].paint(g, x, y);
            sprites[22].setRegion(clipRects[13]);
            sprites[22].paint(g, x, y + clipRects[15][3]);
        } else {
            sprites[22].setRegion(clipRects[14]);
            sprites[22].paint(g, x, y);
            sprites[22].setRegion(clipRects[15]);
            sprites[22].paint(g, x, y + clipRects[14][3]);
            sprites[22].setRegion(clipRects[13]);
            sprites[22].paint(g, x, y + clipRects[14][3]
                    + clipRects[15][3]);
        }

    }

    private void drawTower(Graphics g, int x, int y, int type, int height) {
        int drawX = x;
        int drawY = y;
        int k;
        if (type == 7) {
            sprites[22].setRegion(clipRects[type]);
            sprites[22].paint(g, drawX, drawY);

            // segments alternate between two pieces, stacked upwards
            for (k = 0; k < height - 2; ++k) {
                if (k % 2 == 0) {
                    drawY -= clipRects[6][3];
                    sprites[22].setRegion(clipRects[6]);
                    sprites[22].paint(g, drawX, drawY);
                } else {
                    drawY -= clipRects[5][3];
                    sprites[22].setRegion(clipRects[5]);
                    sprites[22].paint(g, drawX, drawY);
                }
            }

            drawY -= clipRects[4][3];

            sprites[22].setRegion(clipRects[4]);
            sprites[22].paint(g, drawX, drawY);
        } else if (type == 8) {
            sprites[22].setRegion(clipRects[type]);
            sprites[22].paint(g, drawX, drawY);

            // segments alternate between two pieces, stacked downwards
            drawY += clipRects[type][3];

            for (k = 0; k < height - 2; ++k) {
                if (k % 2 == 0) {
                    sprites[22].setRegion(clipRects[6]);
                    sprites[22].paint(g, drawX, drawY);
                    drawY += clipRects[6][3];
                } else {
                    sprites[22].setRegion(clipRects[5]);
                    sprites[22].paint(g, drawX, drawY);
                    drawY += clipRects[5][3];
                }
            }
            // The downward tower ends with the region after its base type.
            sprites[22].setRegion(clipRects[type + 1]);
            sprites[22].paint(g, drawX, drawY);
        }

    }

    private void updateBlink() {
        if (!blinking) {
            blinkFrame = 1;
        } else {
            // blinkTick cycles 0..2, so blinkFrame advances every third call; from 1 it passes 5
            // after 15 calls, then resets and blinking stops.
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

    private void drawSprite(Graphics g, int x, int y, int index, boolean mirrored) {
        sprites[20].setRegion(damageBoxes[blinkParts[index][0]]);
        if (mirrored) {
            sprites[20].mirror();
        }
        sprites[20]
                .paint(g, x + blinkParts[index][1], y + blinkParts[index][2]);
        sprites[20].setRegion(damageBoxes[blinkParts[index][3]]);
        if (mirrored) {
            sprites[20].mirror();
            // The mirrored second part is reflected within the first part's width: x + w1 - dx -
            // w2. With widths 20 and 12 and dx 3 it lands at x + 5.
            sprites[20]
                    .paint(
                    g,
                    x - blinkParts[index][4]
                    + (damageBoxes[blinkParts[index][0]][2] - damageBoxes[blinkParts[index][3]][2]),
                    y + blinkParts[index][5]);
        } else {
            sprites[20].paint(g, x + blinkParts[index][4], y
                    + blinkParts[index][5]);
        }

    }

    private static void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawNumber(Graphics g, String numberStr, int x, int y) {
        if (numberImage == null) {
            try {
                numberImage = Image.createImage("/num.png");
            } catch (Exception e) {
            }
        }
        for (int j = 0; j < numberStr.length(); ++j) {
            // a one-character string's hash code is its character code; glyphs start at '0'
            int charCode = numberStr.substring(j, j + 1).hashCode();
            int drawX = j * (charWidth2 + charSpacing) + x;
            int drawY = y;
            int glyph = charCode - 32;

            g.setClip(drawX, drawY, charWidth2, numberImage.getHeight());
            // Shifts the strip left so only the wanted glyph falls inside the one-glyph clip:
            // glyph - 16 equals charCode - 48, so '0' needs no shift and '7' moves the image 7 *
            // charWidth2 pixels left.
            g.drawImage(numberImage, drawX - (glyph - 16) * charWidth2, drawY,
                    Graphics.TOP | Graphics.LEFT);
        }

        // Restores the full-screen clip narrowed for each glyph.
        resetClip(g);
    }

    private void drawLoading(Graphics g) {
        int progress = 0;
        if (screenState == 1) {
            progress = loadProgress();
            if (loadStage == 1) {
                // Nothing here changes loadStage, so while it is 1 the map and sprite sets load
                // again on every loading step.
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
                // One dot per full 10 percent, so 45 percent shows four dots.
                for (int i = 0; i < progress / 10; ++i) {
                    text = new StringBuffer(String.valueOf(text)).append(".").toString();
                }

                g.setColor(16777215);
                // White text, anchor 36 is BOTTOM | LEFT.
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
                // The clip reveals the bar in proportion to progress: a 176-pixel screen at 50
                // percent shows 88 pixels.
                g.setClip(0, 156, screenWidth * progress / 100, 36);
                g.drawImage(loadBar, 0, 156, Graphics.TOP
                        | Graphics.LEFT);
                break;
            default:
        }
        // The first frame after setScreen or pushScreen (screenState 0) only draws the screen at 0
        // percent; loading starts on the next frame, and each later frame loads one slot.
        screenState = 1;
        // Leaves the loading state only at exactly 100, so a group must have at least one slot.
        if (progress == 100) {
            menuState = nextState;
            screenState = nextSubState;
            if (mode == 4 && menuState == 1) {
                spawnEffect(10, 0, 0, 0, 0, 0, "");
            }
        }
    }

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

    private void pushScreen(int group, int transition, int displayMode) {
        resourceGroup = (byte) group;
        // Saves the current state as the destination, so loading returns to where it was called
        // from.
        nextState = (byte) menuState;
        nextSubState = (byte) screenState;
        transitionType = (byte) transition;
        screenMode = (byte) displayMode;
        menuState = 88;
        screenState = 0;
        loadCount = 0;
    }

    private void loadSprite(int id) {
        // A filled slot is kept, so a soft transition reuses sprites already loaded.
        if (sprites[id] == null) {
            sprites[id] = new Sprite(ResourceLoader.pathFor(id));
        }
    }

    private int loadProgress() {
        switch (transitionType) {
            case 0:
                if (loadCount == 0) {
                    for (int i = 0; i < lineHeight; ++i) {
                        // A hard switch on its first step frees every slot below lineHeight that
                        // the new group does not list, so that loadSprite reloads only what is
                        // missing.
                        if (!isInGroup(i)) {
                            sprites[i] = null;
                        }
                    }
                }
                break;
            case 1:
                break;
            default:
                // Any other transition loads nothing and reports 0, so progress never reaches 100.
                return 0;
        }
        loadSprite(groupSlots[resourceGroup][loadCount]);
        ++loadCount;
        // Integer percent that reaches exactly 100 only on the last slot; with 3 slots it returns
        // 33, 66, 100. No further call may follow, because loadCount would then index past the
        // group.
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
}
