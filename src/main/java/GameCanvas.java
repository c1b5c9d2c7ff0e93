import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Full-screen canvas holding the game state. This part covers the SMS payment dialog and the
 * translation of key codes into the game's key state.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
   public boolean softKeysSwapped;
   public boolean smsEnabled = true;
   /**
    * Indexes 1 (failure) and 2 (cancel) are used directly by the dialog, so the order matters.
    */
   public final String[] messages = { "发送过关短信，每条1元人民币!",
                                      "付款失败：\n1、非中国移动用户\n2、电话卡已过期\n3、余额不足\n4、其它。\n谢谢您对本游戏的支持。",
                                      "用户取消发送：谢谢您对本游戏的支持!",
                                      "发送复活短信，每条1.5元人民币，并获得3条命！"
   };
   public boolean[] levelPaid;
   public boolean smsDialogActive;
   /**
    * 0 unlocks the current level, 1 buys extra lives.
    */
   public byte smsType;
   public String dialogTitle;
   public String dialogText;
   /**
    * 0 confirm, 1 sending, 2 sent, 3 failed, 4 cancelled.
    */
   public byte smsState;
   public byte smsTimer;
   public SmsSender smsSender;
   public int textScrollY;
   public static int screenWidth;
   public static int screenHeight;
   public static boolean busy;
   public Image logoImage;
   public int gameState;
   public int gameSubState;
   /**
    * Last key for per-frame handling. 8888 means none; -6 and -7 are the soft keys after swapping.
    */
   public int lastKey;
   /**
    * Bit set of held directions: 16 up, 32 down, 4 left, 8 right.
    */
   public static int dirKeyState = 0;
   public static int poundKeyState = 0;
   /**
    * Holds 53 or 64 (key 0) while a fire key is down.
    */
   public static int fireKeyState = 0;
   public boolean soundEnabled;
   public boolean vibrationEnabled;
   public String infoText;
   public String helpText;
   public long frameStartTime;
   public long lastFrameTime;
   public int frameCount;
   public String statusText;
   public int menuIndex;
   public int menuOffset;
   public int menuCount;
   public int scrollOffset;
   public int loadProgress;
   public boolean loadingDone;
   public int tickCounter;
   public Actor player;
   public int score;
   public boolean gameOver;
   public Player musicPlayer;
   public int musicIndex;
   public int volume;
   public Image backgroundImage;
   public byte stageIndex;
   public byte[] tileData;
   public byte[] tileFlags;
   public int[] itemX;
   public int[] itemY;
   public int[] itemType;
   public int[] itemState;
   public int[] itemTimer;
   public int[] itemValue;
   public String[] itemNames;
   public boolean[] itemVisible;
   public byte itemCount;
   public String[] menuItems;
   private byte menuCursor;
   public final int[][] animFrames;
   public final int[][] hitBoxes;
   public final int[][] attackBoxes;
   public final int[][] spawnPoints;
   public final int[][] bonusTable;
   public final int[][] enemyStats;
   public final int[][] weaponStats;
   public final int[][] bossStats;
   public final int[][] levelGoals;
   public final byte[][][] animSequences;
   public final byte[][][] moveSequences;
   public final byte[][][] enemyPatterns;
   public final byte[][][] bossPatterns;
   public final byte[][][] levelScripts;
   public final byte[][][] eventScripts;
   public final byte[][][] itemTables;
   public final byte[][][] trapTables;
   public final byte[][][] dropTables;
   public final byte[][][] waveTables;
   public final byte[][][] dialogScripts;
   public int[] animTimers;
   private boolean[] optionFlags;
   private int cursorX;
   private int cursorY;
   public int shakeTimer;
   public boolean shaking;
   public byte shakePhase;
   public int flashTimer;
   private boolean introShown;
   private boolean introDone;
   private int introTimer;
   private int introStep;
   private byte introPage;
   private byte introLine;
   private boolean introSkipped;
   public byte heroState;
   public byte heroFrame;
   public int heroX;
   public int heroY;
   public int heroVx;
   public int heroVy;
   public final String[] skillNames;
   public boolean[] skillUnlocked;
   public final byte[][] skillCosts;
   public byte[] skillLevels;
   public byte selectedSkill;
   private byte skillCursor;
   private byte[] skillBuffer;
   public final int[][][] levelLayouts;
   public byte layoutIndex;
   public byte layoutRow;
   public byte layoutColumn;
   private int layoutTimer;
   public int[] comboCounts;
   public boolean comboActive;
   public byte comboLevel;
   public int hp;
   public int maxHp;
   public int mp;
   public int maxMp;
   public int attack;
   public int defense;
   public int lives;
   public int experience;
   public int[] statBonuses;
   public int[][] statTable;
   public final int[][] expTable;
   public final int[][] upgradeCosts;
   public byte[] enemyTypes;
   public boolean[] enemyAlive;
   public int[] enemyX;
   public int[] enemyY;
   public short[] enemyHp;
   public short[] enemyMaxHp;
   public int[] enemyVx;
   public int[] enemyVy;
   public int[] enemyTimer;
   public int[] enemyTarget;
   public byte[] enemyState;
   public boolean[] enemyFacingLeft;
   public byte[] enemyFrame;
   public short[] enemyDamage;
   public boolean[] enemyHit;
   public boolean[] enemyActive;
   public boolean enemiesCleared;
   public Sprite[] sprites;
   public final int[][][] spriteFrames;
   public int[][][] spriteOffsets;
   public boolean bossActive;
   public boolean bossDefeated;
   public byte bossState;
   public int fontHeight;
   public int fontWidth;
   public long randomSeed;
   public Random random;
   public byte sceneType;
   public byte sceneStep;
   public byte sceneTimer;
   public String[] storyLines;
   public String[] tipLines;
   public byte[][] mapTilesA;
   public byte[][] mapTilesB;
   public byte[][] mapTilesC;
   public short playerX;
   public short playerY;
   public byte actionState;
   public int[][] layerOffsets;
   public byte mapWidth;
   public byte mapHeight;
   public byte viewTilesX;
   public byte viewTilesY;
   public byte tileWidth;
   public byte tileHeight;
   public byte currentScene;
   public byte previousScene;
   public byte animFrame;
   public short[][][] tileAnimations;
   public int cameraX;
   public int cameraY;
   public Vector activeSprites;
   public Vector bullets;
   public final int[][] bulletTypes;
   public final int[][] bulletSpeeds;
   public final byte[][][] bulletPatterns;
   public boolean bulletFired;
   public byte bulletType;
   public int anchorX;
   public int anchorY;
   public final int[][] effectRects;
   public final byte[][] effectSequences;
   public boolean effectActive;
   public byte effectType;
   public byte effectFrame;
   public byte effectTimer;
   public int[] effectPosition;
   public int[][] particlePositions;
   public byte particleCount;
   public boolean endingActive;
   public byte endingStage;
   public byte[][] endingScript;
   public byte endingLine;
   public int endingTimer;
   public int endingScroll;
   public Image tileImage;
   public Image hudImage;
   public Image numberImage;
   public byte hudFrame;
   public byte hudBlink;
   public byte hudIcon;
   public byte hudMode;
   public int hudTimer;
   public byte saveSlot;
   public static int frameDelay = 50;
   public Actor[] actors;
   public final short[][] actorStats;
   public byte currentLevel;

   // True when the current level still has to be unlocked by SMS
   private boolean needsLevelPayment() {
      if (!smsEnabled) {
         return false;
      }
      // Levels are numbered from 1, hence the - 1.
      if (levelPaid[currentLevel - 1]) {
         return false;
      }
      return true;
   }

   private void paintSmsDialog(Graphics graphics) {
      drawScrollingText(graphics, dialogTitle, dialogText);
      switch (this.smsState) {
         case 0:
            resetClip(graphics);
            drawSoftKeys(graphics, "发送", "取消");
            if (this.lastKey == -6) {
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
               // smsType is 0 or 1 on this path. Both cases create a sender before send() is
               // called.
               smsSender.send();
               break;
            }
            if (this.lastKey == -7) {
               openSmsDialog("取消发送", messages[2], smsType);
               // Must follow openSmsDialog, because that call resets smsState to 0. In the other
               // order the dialog would go back to the confirm screen.
               this.smsState = 4;
            }
            break;
         case 1:
            resetClip(graphics);
            smsTimer++;
            if (smsSender != null) {
               // Status is read from the SmsSender class, not the instance. 0 shows the failure
               // text, 1 keeps waiting, and 2 moves to the success screen.
               switch (SmsSender.getStatus()) {
                  case 0:
                     openSmsDialog("发送失败", messages[1], smsType);
                     // Set after openSmsDialog for the same reason: that call resets smsState to
                     // 0.
                     this.smsState = 3;
                     smsTimer = 0;
                     break;
                  case 1:
                     {
                        // animated dots while the message is being sent
                        String dots = ".";
                        // Draws smsTimer % 5 extra dots after the first one, so the text cycles
                        // through 1 to 5 dots.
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
            // Stays on the success screen until the left soft key is pressed or more than 40
            // frames pass.
            if (this.lastKey != -6 && smsTimer <= 40) {
               break;
            }
            switch (smsType) {
               case 0:
                  // levelPaid is indexed from 0 while currentLevel starts at 1, so level 1 uses
                  // entry 0.
                  levelPaid[currentLevel - 1] = true;
                  nextLevel();
                  break;
               case 1:
                  resumeGame();
                  // Assigned after resumeGame(), so lives ends up as 3 whatever that call leaves.
                  lives = 3;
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
            // A failed send shows its message for 30 frames, then returns to the confirm screen so
            // the player can retry.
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
            // shows up as lastKey no longer being 8888.
            if (smsTimer <= 80 && this.lastKey == 8888) {
               break;
            }
            switch (smsType) {
               case 0:
                  resumeGame();
                  break;
               case 1:
                  System.out.println("GameSubState=" + gameSubState);
                  gameSubState = 100;
                  break;
               default:
                  break;
            }
            smsDialogActive = false;
            break;
         default:
            break;
      }
      // Runs after every dialog paint, so each key press is handled by exactly one frame. 8888 is
      // the "no key" value, which keyReleased also sets.
      this.lastKey = 8888;
   }

   /**
    * Same as openSmsDialog with type 0, the level-unlock SMS.
    */
   private void openLevelSmsDialog(String dialogTitle, String dialogText) {
      smsDialogActive = true;
      smsType = 0;
      this.dialogTitle = dialogTitle;
      this.dialogText = dialogText;
      smsState = 0;
      smsTimer = 0;
      // Text starts near the bottom of the screen and scrolls upward from there.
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
      drawShadowedString(graphics, title, screenWidth >> 1, 4, 17, 14737632, 6710886);
      graphics.setColor(16777179);
      resetClip(graphics);
      graphics.drawLine(0, 4 + fontHeight + 4, screenWidth, 8 + fontHeight);
      graphics.drawLine(0, screenHeight - 40, screenWidth, screenHeight - 40);
      int lineWidth = 0;
      String line = "";
      int lineIndex = 0;
      int lineSpacing = fontHeight + 2;
      int top = 12 + fontHeight;
      // Clips drawing to the region between the title separator and the line at screenHeight - 40.
      graphics.setClip(4, top, screenWidth, screenHeight - 40 - 12 - fontHeight);
      for (int index = 0; index < text.length(); index++) {
         // Width is checked before the next character is appended. A line is closed only once it
         // already reaches screenWidth - 16, so it can end up one character wider than that.
         if (lineWidth < screenWidth - 16) {
            if (text.charAt(index) == '\n') {
               // Only lines that overlap the visible band between the title and the soft-key area
               // are drawn.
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
            // The character that did not fit starts the next line, so it is not lost.
            line = String.valueOf(text.charAt(index));
         }
      }
      if (lineIndex * lineSpacing + textScrollY + fontHeight >= 0
            && top + lineIndex * lineSpacing + textScrollY <= screenHeight - 30) {
         graphics.drawString(line, 4, top + lineIndex * lineSpacing + textScrollY, 20);
      }
      // Moves the text up one pixel per paint.
      textScrollY--;
      // Restarts the scroll once the last line has left the top. With fontHeight 12 (spacing 14)
      // and three lines, this happens when 28 + textScrollY + 12 < 0, that is at textScrollY =
      // -41.
      if (lineIndex * lineSpacing + textScrollY + fontHeight < 0) {
         textScrollY = screenHeight - 40;
      }
   }

   // Maps a key code to the game's internal key bit
   private int mapKey(int keyCode) {
      // MIDP game actions UP, LEFT, RIGHT and DOWN map to the bits 16, 4, 8 and 32. The keypad
      // digits 2, 4, 6 and 8 give the same bits when the device reports no game action for them.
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
                  // Key 5 returns its own code 53 rather than a single bit. updateKeyState treats
                  // 53 as a fire key.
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
         if (key == 16 || key == 32 || key == 4 || key == 8) {
            dirKeyState |= key;
         }
         if (key == 128) {
            poundKeyState |= key;
         }
         if (key == 53 || key == 64) {
            fireKeyState |= key;
            return;
         }
      } else {
         if (key == 16 || key == 32 || key == 4 || key == 8) {
            // Clears only the released bit, so other directions still held stay set.
            dirKeyState &= ~key;
         }
         if (key == 128) {
            poundKeyState &= ~key;
         }
         if (key == 53 || key == 64) {
            fireKeyState &= ~key;
         }
      }
   }

   public final void keyPressed(int keyCode) {
      updateKeyState(mapKey(keyCode), true);
      // Starts as the raw code. The game-action and soft-key mappings below overwrite it.
      this.lastKey = keyCode;
      switch (getGameAction(keyCode)) {
         case 1:
            this.lastKey = 16;
            break;
         case 2:
            this.lastKey = 4;
            break;
         case 5:
            this.lastKey = 8;
            break;
         case 6:
            this.lastKey = 32;
            break;
         // The FIRE game action is reported as 53, the same value key 5 gives.
         case 8:
            this.lastKey = 53;
            break;
         default:
            break;
      }
      switch (keyCode) {
         // Right soft key codes used by different handsets. When softKeysSwapped is set, it
         // reports as -6 instead.
         case -22:
         case -7:
         case 22:
            if (softKeysSwapped) {
               this.lastKey = -6;
               return;
            }
            this.lastKey = -7;
            return;
         case -21:
         // Left soft key codes. After any swap, -6 always means "send" and -7 "cancel" in the
         // dialog.
         case -6:
         case 21:
            if (softKeysSwapped) {
               this.lastKey = -7;
               return;
            }
            this.lastKey = -6;
            return;
         case -20:
         case -5:
         case 20:
            // Centre/select key codes from different handsets are all reported as -5.
            this.lastKey = -5;
            break;
         default:
            break;
      }
   }

   public final void keyReleased(int keyCode) {
      updateKeyState(mapKey(keyCode), false);
      getGameAction(keyCode);
      lastKey = 8888;
   }
}
