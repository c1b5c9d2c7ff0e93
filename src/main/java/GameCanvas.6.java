import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas: holds player stats, the save format and the per-enemy state machines that run
 * once per tick. Enemy arrays are indexed by the slot in enemyLayouts for the current mode.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public final int[][] enemyTable;
    public final int[][][] enemyLayouts;
    public boolean flashing;
    public int animTick;
    public int charWidth;
    public int cellWidth;
    public byte jumpFlag;
    public byte faceFrame;
    public int level2;
    public int livesLeft;
    public int scoreTotal;
    public int cameraX;
    public int cameraY;
    public int spawnX;
    public int spawnY;
    public byte[][] mapTilesB;
    public int attackScore;
    public byte level;
    public byte mode;
    public byte mode2;
    public int energyPercent;
    public boolean fast;
    public boolean[] enemyAlwaysActive;
    public boolean[] bonusFlags;
    public int[] enemyHp;
    public int[] enemySpeed;
    public boolean bulletActive;
    public int[] enemyFrame;
    public int mapPixelW;
    public int mapPixelH;
    public boolean enemyHitPending;
    public int stageScore;
    private int dropCount;
    private int anchorY;
    public boolean paused;
    public int menuState;
    public String title;
    public String subtitle;
    public boolean bossAlert;
    public int maxHitPoints;
    public boolean blinking;
    private boolean needsRestart;
    public boolean[] levelFlags;
    public String hintText;
    public boolean[] helpShown;
    public byte difficulty;
    public int[] enemyX;
    public int[] enemyY;
    public byte[] enemyKind;
    public boolean[] enemyActive;
    public short[] enemyWidth;
    public short[] enemyHeight;
    public byte[] bulletDamage;
    public short[] bonusValues;
    public int[] enemyHealth;
    public byte[] enemyDir;
    public final byte[][][] idleAnim;
    private int anchorX;
    private boolean fireHeld;
    public boolean[] enemyDead;
    public int screenState;
    public byte flashTimer;
    public int[][] itemTable;
    public int[] actionCounts;
    public int health;
    public int hpProgress;
    public int mpProgress;
    public int[] bounds;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean busy;
    public boolean dirty;

    /**
     * Applies item i, where itemTable[i] holds {type, amount, score}. Type 0 heals and builds
     * toward max HP, type 1 builds toward attackScore, type 2 fills energy, and any other type
     * only counts and scores.
     */
    private void applyItem(int i) {
        switch (itemTable[(i)][0]) {
            case 0:
                health += itemTable[(i)][1];
                if (health > maxHitPoints)
                    health = maxHitPoints;
                // Progress carries over past 100, so 90 + 20 = 110 raises maxHitPoints by 5 and
                // leaves 10. Exactly 100 does not trigger the raise.
                hpProgress += itemTable[(i)][1];
                if (hpProgress > 100) {
                    maxHitPoints += 5;
                    hpProgress -= 100;
                }
                break;

            case 1:
                mpProgress += itemTable[(i)][1];
                if (mpProgress > 100) {
                    attackScore += 5;
                    mpProgress -= 100;
                }
                break;

            case 2:
                // On overflow energy drops to 0 rather than carrying the excess, and fast is set.
                energyPercent += itemTable[(i)][1];
                if (energyPercent > 100) {
                    energyPercent = 0;
                    fast = true;
                }
                break;
        }
        actionCounts[i]++;
        scoreTotal += itemTable[(i)][2];
        // A life is granted only while the quotient is exactly 1 (a total of 5000..9999). The
        // total is then cleared, so 4900 + 200 = 5100 gives one life and restarts from 0.
        if (scoreTotal / 5000 == 1) {
            scoreTotal = 0;
            livesLeft++;
        }
    }

    /**
     * Defaults are set before the optional load, so a load that fails early falls back to them. A
     * load that fails partway keeps whatever fields were already read.
     */
    private void resetGame() {
        mode = 1;
        attackScore = 10;
        livesLeft = 1;
        maxHitPoints = 100;
        scoreTotal = 0;
        if (screenState == 2 && menuState == 0) {
            // A save is only loaded when starting from screenState 2 with menu item 0. If it is
            // missing, a message appears centred 20 px above the bottom edge.
            if (!loadGame())
                spawnEffect(5, (screenWidth >> 1), screenHeight - 20, 0, 0, 0, "没有存档");
        }
        // This runs after loading, so health starts at the loaded maxHitPoints, and the loaded
        // mpProgress and energyPercent are zeroed again.
        resetStats();
        spawnX = 400;
        spawnY = 272;
        faceFrame = 0;
        blinking = false;
        flashing = false;
        animTick = 0;
        anchorX = 0;
        anchorY = 0;
        fireHeld = false;
        flashTimer = 0;
        enemyHitPending = false;
        fast = false;
        dropCount = 0;
        bossAlert = false;
        bulletActive = false;
        jumpFlag = 0;
        for (int i = 0; i < helpShown.length; i++) {
            helpShown[i] = false;
        }
    }

    /**
     * Refills health to the current maximum and clears all progress bars. It also sets
     * needsRestart, which makes isPlayerInRange report false until something clears it.
     */
    private void resetStats() {
        health = maxHitPoints;
        energyPercent = 0;
        hpProgress = 0;
        mpProgress = 0;
        needsRestart = true;
        enemyHitPending = false;
    }

    /**
     * Reads record 1 of "yy.game". The field order and widths must match saveGame exactly. Any
     * exception, such as no record yet in a freshly created store, returns false.
     */
    private boolean loadGame() {
        RecordStore record = null;
        try {
            record = RecordStore.openRecordStore("yy.game", true);
            byte[] bis = record.getRecord(1);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(bis);
            DataInputStream in = new DataInputStream(byteIn);

            mode = in.readByte();
            // readByte sign-extends, so a stored value above 127 comes back negative.
            maxHitPoints = in.readByte();
            mpProgress = in.readByte();
            attackScore = in.readInt();
            scoreTotal = in.readInt();
            energyPercent = in.readByte();
            livesLeft = in.readByte();

            // One boolean per levelFlags entry; the array length must equal the one used when
            // saving.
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
     * Layout: byte mode, byte maxHitPoints, byte mpProgress, int attackScore, int scoreTotal, byte
     * energyPercent, byte livesLeft, then one boolean per levelFlags entry. writeByte keeps only
     * the low 8 bits, so only -128..127 round-trip.
     */
    private boolean saveGame() {
        RecordStore record = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(out);

            dataOut.writeByte(mode);
            dataOut.writeByte(maxHitPoints);
            dataOut.writeByte(mpProgress);
            dataOut.writeInt(attackScore);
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
            // The first record added to a new store gets id 1, which is what loadGame reads and
            // what setRecord overwrites later.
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
     * Does nothing for a slot that is already active. Otherwise it resets the slot from
     * enemyTable[kind] = {health, hp, speed} and places it from enemyLayouts[mode - 1], so mode
     * must be at least 1.
     */
    private void initEnemy(int kind, int index) {
        if (enemyActive[index])
            return;

        enemyKind[index] = (byte) kind;
        enemyFrame[index] = 0;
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
                // Layout coordinates are in 16 px tiles. Tile (10, 5) gives x = 160 and, for kind
                // 0, y = 80 - 22 = 58, so the 22 px box sits just above that tile row.
                enemyX[index] = enemyLayouts[(mode - 1)][(index)][0] * 16;
                enemyY[index] = enemyLayouts[(mode - 1)][(index)][1] * 16 - 22;
                enemyWidth[index] = 44;
                enemyHeight[index] = 22;
                break;
            case 1:
                enemyX[index] = enemyLayouts[(mode - 1)][(index)][0] * 16;
                enemyY[index] = enemyLayouts[(mode - 1)][(index)][1] * 16 - 1;
                // Negative sizes mark the anchor as the bottom edge of the box. isBlocked uses
                // their absolute value, and isPlayerInRange's centre then lies above and to the
                // left of the anchor.
                enemyWidth[index] = -30;
                enemyHeight[index] = -40;
                break;
            case 2:
                enemyX[index] = enemyLayouts[(mode - 1)][(index)][0] * 16;
                enemyY[index] = enemyLayouts[(mode - 1)][(index)][1] * 16;
                enemyWidth[index] = -48;
                enemyHeight[index] = -180;
                // Kind 2 updates even off screen and is never respawned by updateEnemies.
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

        // Probe x lies half the width plus one step ahead in the facing direction (3 = +x, 4 =
        // -x). Width -30 at speed 2 gives dx = 17 or -17.
        int dx = (enemyDir[index] == 3) ? (Math.abs(enemyWidth[index] / 2) + enemySpeed[index]) : (-Math.abs(enemyWidth[index] / 2) - enemySpeed[index]);
        // For a bottom-anchored enemy the ground probe starts at the anchor; otherwise it starts
        // below the box.
        int dy = enemyHeight[index] < 0 ? 0 : enemyHeight[index];
        if (enemyHeight[index] < 0) {
            if (isSolid(enemyX[index] + dx, enemyY[index] - 8, false))
                return true;
        } else if (isSolid(enemyX[index] + dx, enemyY[index] + enemyHeight[index] / 2, false)) {
            return true;
        }

        // No solid tile 8 px below the probe point counts as blocked too, so walkers turn at
        // ledges instead of stepping off.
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
        // These steps rebuild the player's hitbox in bounds before any early return. The recompute
        // happens on every call, including the nested 50/30 checks.
        clearFlags();
        setFlag((byte) 7);
        setFlag((byte) 2);
        setFlag((byte) 8);
        setFlag((byte) 6);
        updateHitboxes(idleAnim, 0);
        if (needsRestart || blinking || bulletActive) return false;

        int curX = enemyX[index] + enemyWidth[index] / 2;
        int curY = enemyY[index] + enemyHeight[index] / 2;
        // The player centre is the midpoint of bounds[0]..bounds[2] horizontally and
        // bounds[3]..bounds[5] vertically.
        int targetX = bounds[0] + (bounds[2] - bounds[0]) / 2;
        int targetY = bounds[3] + (bounds[5] - bounds[3]) / 2;

        if (Math.abs(curX - targetX) > dx || Math.abs(curY - targetY) > dy)
            return false;
        // The enemy turns only when the player is in range: it faces 4 (toward -x) when the player
        // is on its left side, 3 otherwise.
        if ((curX - targetX) > 0) {
            enemyDir[index] = 4;
        } else
            enemyDir[index] = 3;
        return true;
    }

    /**
     * bulletDamage[index] is the state of this enemy and bonusValues[index] is the tick count
     * within that state. Every state change here resets the count to 0.
     */
    private void updateEnemy(int index) {
        // A dead enemy is forced into state 4 (fall or fade out) on every tick, whatever it was
        // doing.
        if (enemyDead[index]) bulletDamage[index] = 4;

        switch (enemyKind[index]) {
            case 0:
                switch (bulletDamage[index]) {
                    case 0:
                        // Walking advances only every 4th tick. Ticks 0..20 of the state never
                        // check for the player, which gives a short delay before it can attack
                        // again.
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
                    case 1:
                        // While chasing, it keeps moving without turning at walls and drops back
                        // to walking once the player leaves the 50 px box. After more than 100
                        // ticks it gives up.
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

                    case 3:
                        bonusValues[index]++;
                        enemyFrame[index]++;
                        if (enemyFrame[index] > 2)
                            enemyFrame[index] = 1;
                        // The hit lands only on the third tick of the attack, and only if the
                        // player is still within 30 px.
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
                        enemyFrame[index] = 3;
                        // Falling accelerates because the step uses the speed before it grows by
                        // 15. Speed 20 gives steps of 2, 3, 5, 6, ... px. The speed is only
                        // restored by initEnemy.
                        int sp = enemySpeed[index] / 10;
                        enemySpeed[index] += 15;
                        enemyY[index] += sp;
                        if (enemyDir[index] == 3)
                            enemyX[index] += 2;
                        else
                            enemyX[index] -= 2;
                        // This is a screen-space test. An enemy falling off the left or top edge
                        // is not deactivated here.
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
            case 1:
                switch (bulletDamage[index]) {
                    // For kind 1, state -1 is walking and state 0 is standing with random turns.
                    // Each can switch to the other at random.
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
                    case 1:
                        enemyFrame[index] = 5;
                        // Wind-up holds frame 5 for a few ticks, then moves to the chase state 2.
                        if (bonusValues[index] > 3) {
                            bulletDamage[index] = 2;
                            bonusValues[index] = 0;
                            enemyFrame[index] = 1;
                        }
                        bonusValues[index]++;
                        break;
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
                        // Damage is applied on tick 3, and the state ends after tick 4, so the hit
                        // happens once per attack.
                        if (bonusValues[index] == 3) {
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
                    case 4:
                        // After more than 4 ticks the slot goes inactive, and updateEnemies starts
                        // counting toward a respawn.
                        enemyFrame[index] = 5;
                        bonusValues[index]++;
                        if (bonusValues[index] > 4)
                            enemyActive[index] = false;
                        break;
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
                    case 0:
                        enemyFrame[index] = 1;
                        // The player check runs every 4th tick over a tall 140 x 200 box.
                        if (bonusValues[index] % 4 == 0)
                            if (isPlayerInRange(index, 140, 200)) {
                                bulletDamage[index] = 1;
                                bonusValues[index] = 0;
                            }
                        bonusValues[index]++;
                        break;
                    case 1:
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
                            // Events fire only on ticks that are a multiple of 8 and fall within
                            // the first 30 of each 50. The tick count wraps to 0 after 100.
                            if (((bonusValues[index] % 50) < 30 && (bonusValues[index] % 8) == 0))
                                runEvent(randomInt(2) + 1);
                        } else {
                            bulletDamage[index] = 0;
                            bonusValues[index] = 0;
                        }
                        bonusValues[index]++;
                        if (bonusValues[index] > 100) {
                            bonusValues[index] = 0;
                            // In mode 4 this runs once per 101-tick cycle of the firing state.
                            if (mode == 4) {
                                // Place tile 16 in row 15 unless one is already there
                                boolean bool = false;
                                for (int i = 38; i < 43; i++)
                                    if (mapTilesB[i][15] == 16) bool = true;
                                if (!bool) mapTilesB[38 + randomInt(6)][15] = 16;
                            }
                        }

                        break;
                    case 4:
                        // Sinks 5 px per tick. After more than 30 ticks the slot deactivates and
                        // the level-complete path runs once. This state only ends this way because
                        // kind 2 is never respawned.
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
     * When canSend() is true, the message flow starts instead and the level does not advance here.
     */
    private void checkLevelComplete() {
        if (canSend()) {
            begin("过关短信", messages[0]);
            return;

        }
        nextLevel();

    }

    private void nextLevel() {
        // mode is incremented before loadStage, since stage data and enemyLayouts are indexed by
        // it.
        mode++;
        loadStage(mode);
        setScreen(mode, 1, 0, 0, 1);
    }

    private void updateEnemies() {
        int ww = 0, hh = 0;
        // The loop bound is the current mode's layout count, so every enemy array must be at least
        // that long.
        for (int i = 0; i < enemyLayouts[mode - 1].length; i++) {
            if (enemyActive[i]) {
                ww = enemyX[i] + cameraX;
                hh = enemyY[i] + cameraY;
                // Active enemies update only within 40 px of the screen horizontally and 20 px
                // vertically, unless they are marked always active.
                if ((ww > -40 && ww < screenWidth + 40 && hh > -20 && hh < screenHeight + 20) || enemyAlwaysActive[i]) {
                    {
                        updateEnemy(i);

                    }
                }

            } else {
                // Respawn an inactive enemy after a delay
                if (bonusValues[i] >= 1000 && !enemyAlwaysActive[i]) {
                    initEnemy(enemyKind[i], i);
                }
                bonusValues[i]++;
            }
        }
    }

}
