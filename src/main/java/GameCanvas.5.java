import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * Player logic and drawing on a Nokia FullCanvas. actionState selects the animation set, and every
 * jump and fall enters actionState 77, with nextPhase as its sub-step.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{

    public boolean paused;
    public byte mode2;
    public byte subState;
    public byte level;
    public static int screenWidth;
    public static boolean busy;
    public int menuState;
    public int screenState;
    public int command;
    public static int dpadKeyMask = 0;
    public static int fireKey = 0;
    public static int coins2 = 0;
    public boolean dirty2;
    public boolean active;
    public String backgroundStory;
    public String infoText;
    public long lastFrameTime;
    public long startTime;
    public int frameTimer;
    public int bonusCount;
    public final int[][] attackFrames;
    public final int[][] bodyRects;
    public final int[][] armFrames;
    public final int[][] ceilingTiles;
    public final byte[][][] idleAnim;
    public final byte[][][] bossAnimData;
    public final byte[][][] jumpAnim;
    public final byte[][][] climbAnim;
    public final byte[][][] fallAnim;
    public final byte[][][] climbAnim2;
    public final byte[][][] deathAnim;
    public final byte[][][] attackAnim;
    public final byte[][][] birdAnimData;
    public final byte[][][] fishAnimData;
    public int[] hitboxCoords;
    private int anchorX;
    private int anchorY;
    public boolean flashing;
    public byte lastTile;
    public int checkpointX;
    private boolean atPeak;
    /**
     * Vertical speed in tenths of a pixel per tick. Each step moves by fadeY / 10, truncated
     * toward zero, so -140 gives -14 px and anything from -9 to 9 gives 0.
     */
    private int fadeY;
    private int velocityStep;
    private byte cooldown;
    private byte speedX;
    public byte animFrame2;
    public byte jumpStep;
    public int deltaX;
    public int deltaY;
    public byte[] hitTile;
    public byte finished;
    private byte nextPhase;
    /**
     * Holds a queued mid-air action. [0] is the actionState to play (-1 means none), [1] is the
     * animFrame2 to resume, and [2] is the overlay's frame counter.
     */
    private byte[] saveBuffer;
    public final int[][][] levelMapData;
    public byte routeIndex;
    public byte routeStep;
    public byte waypointIndex;
    private int dropCount;
    public int[] moveVelocity;
    public int[] enemyHealth;
    public short[] bonusValues;
    public boolean[] bonusFlags;
    public byte[][] tileMap;
    public short playerX;
    public short playerY;
    public byte actionState;
    public byte mapWidth;
    public byte mapHeight;
    public byte tileWidth;
    public int cameraX;
    public int cameraY;
    public final int[][] clipRects;
    public byte attackPhase;
    public int[] cameraOffset;
    public byte routeMode;
    public boolean blinking;
    public byte facing;
    public Sprite[] sprites;
    public byte mode;

    /**
     * animFrame2 cycles 1..4 going up and 4..1 going down. Going up needs findExit to still find
     * something 4 px higher. Going down starts a fall (actionState 77, phase 3) when nothing is
     * found 34 px below, and lands at anchorY - 42 on body contact.
     */
    private void updateJump()
    {
        clearFlags();

        for(int i = 0; i < 10; i++)
        {
            setFlag((byte)i);
        }

        updateHitboxes(attackAnim, animFrame2 - 1);
        int dir;
        if(facing == 3)
            dir = 20;
        else
            dir = -20;
        lastTile = findExit(dir, 0);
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
        if(dpadKeyMask == 16)
        {
            animFrame2++;
            if(animFrame2 > 4)
                animFrame2 = 1;
            int k = 0;
            int dirX;
            if(facing == 3)
                dirX = 20;
            else
                dirX = -20;
            if(findExit(dirX, -4) != -1 && !checkPartCollision(0, -14, 1, 1, armFrames, attackAnim, animFrame2 - 1))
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
            if(findExit(dirX, 34) == -1)
            {
                actionState = 77;
                animFrame2 = 5;
                fadeY = 5;
                speedX = 0;
                nextPhase = 3;
                return;
            }
            if(checkPartCollision(0, 12, 2, 7, bodyRects, attackAnim, 0))
            {
                actionState = 0;
                animFrame2 = 1;
                playerY = (short)(anchorY - 42);
            } else
            {
                playerY += 4;
            }
        }
        if(fireKey == 128)
        {
            speedX = 0;
            if(dpadKeyMask == 4)
                speedX = -4;
            if(dpadKeyMask == 8)
                speedX = 4;
            actionState = 77;
            // Jumping off starts weaker (-130) than a jump from the ground (-140).
            fadeY = -130;
            animFrame2 = 3;
            nextPhase = 1;
        }
    }

    private void updateRoute()
    {
        animFrame2++;
        if(animFrame2 > 4)
            animFrame2 = 1;
        switch(routeStep)
        {
        case 0: // '\0'
            if(!blinking)
                routeStep = 1;
            break;

        // Snaps to waypoint 0 as soon as either coordinate is at or past it, which absorbs the
        // truncation in the step size.
        case 1: // '\001'
            playerX += moveVelocity[0];
            playerY += moveVelocity[1];
            if(playerX >= levelMapData[routeIndex][0][1] || playerY >= levelMapData[routeIndex][0][2])
            {
                playerX = (short)levelMapData[routeIndex][0][1];
                playerY = (short)levelMapData[routeIndex][0][2];
                routeStep = 2;
            }
            break;

        // Each waypoint row is {facing, x, y}. Routes 1 and 2 return at the last row without
        // moving; route 3 and the others still move to that row below.
        case 2: // '\002'
            waypointIndex++;
            if(routeIndex == 1)
            {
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
                if(waypointIndex >= levelMapData[routeIndex].length - 1)
                {
                    facing = 3;
                    playerX = 696;
                    actionState = 77;
                    nextPhase = 3;
                    animFrame2 = 5;
                    spawnEffect(55, 720 + cameraX, playerY + cameraY, 0, 0, 0, "");
                    // enemyHealth[0] drops by 100 per arrival. The bonus is cleared and flagged
                    // only when health goes below 0, not at exactly 0.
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
            facing = (byte)levelMapData[routeIndex][waypointIndex][0];
            moveTo(levelMapData[routeIndex][waypointIndex][1], levelMapData[routeIndex][waypointIndex][2]);
            break;
        }
    }

    /**
     * Moves 3 px per tick in the held direction while frames cycle 1..6. A blocked arm check adds
     * 6 ticks of cooldown, during which only the animation runs. Losing body contact starts a fall
     * with fadeY 1, placed beside anchorX.
     */
    private void updateWallClimb()
    {
        if(cooldown > 0)
            cooldown--;
        if(dpadKeyMask == 8 && facing == 3)
        {
            animFrame2++;
            if(animFrame2 > 6)
                animFrame2 = 1;
            if(cooldown == 0)
            {
                if(checkPartCollision(13, 7, 3, 2, armFrames, climbAnim2, animFrame2 - 1))
                    cooldown += 6;
                else
                {
                    playerX += 3;
                    if(!checkPartCollision(0, 6, 2, 7, bodyRects, climbAnim2, animFrame2 - 1))
                    {
                        actionState = 77;
                        animFrame2 = 4;
                        fadeY = 1;
                        playerX = (short)(anchorX + 16 + 12);
                        return;
                    }
                }
            }
        }
        if(dpadKeyMask == 4 && facing == 3)
        {
            animFrame2--;
            if(animFrame2 < 1)
                animFrame2 = 6;
            if(cooldown == 0)
            {
                if(checkPartCollision(-41, 7, 4, 2, armFrames, climbAnim2, animFrame2 - 1))
                    cooldown += 6;
                else
                {
                    playerX -= 3;
                    if(!checkPartCollision(-4, 6, 2, 7, bodyRects, climbAnim2, animFrame2 - 1))
                    {
                        actionState = 77;
                        animFrame2 = 4;
                        fadeY = 1;
                        playerX = (short)(anchorX - 24);
                        return;
                    }
                }
            }
        }
        if(dpadKeyMask == 4 && facing == 4)
        {
            animFrame2++;
            if(animFrame2 > 6)
                animFrame2 = 1;
            if(cooldown == 0)
            {
                if(checkPartCollision(-13, 7, 4, 2, armFrames, climbAnim2, animFrame2 - 1))
                    cooldown += 6;
                else
                {
                    playerX -= 3;
                    if(!checkPartCollision(0, 6, 2, 7, bodyRects, climbAnim2, animFrame2 - 1))
                    {
                        actionState = 77;
                        animFrame2 = 4;
                        fadeY = 1;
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
                if(checkPartCollision(41, 7, 3, 2, armFrames, climbAnim2, animFrame2 - 1))
                    cooldown += 6;
                else
                {
                    playerX += 3;
                    if(!checkPartCollision(4, 6, 2, 7, bodyRects, climbAnim2, animFrame2 - 1))
                    {
                        actionState = 77;
                        animFrame2 = 4;
                        fadeY = 1;
                        playerX = (short)(anchorX + 16 + 24);
                        return;
                    }
                }
            }
        }
        if(dpadKeyMask == 16 && !checkPartCollision(0, -19, 1, 1, ceilingTiles, idleAnim, 0))
        {
            animFrame2 = 1;
            actionState = 0;
            playerY -= 19;
        }
        checkPartCollision(0, 6, 2, 7, bodyRects, climbAnim2, animFrame2 - 1);
    }

    /**
     * updateEnemies2 runs on frames 3 and 4, so twice per six-frame run.
     */
    private void updateHurt()
    {
        animFrame2++;
        if(animFrame2 > 6)
        {
            actionState = 0;
            animFrame2 = 1;
        }
        if(animFrame2 == 3 || animFrame2 == 4)
            updateEnemies2();
    }

    /**
     * Holding coins2 53 during frames 1 or 2 turns the attack into actionState 6. Otherwise
     * updateEnemies2 runs once, on frame 3.
     */
    private void updateAttack()
    {
        if((animFrame2 == 1 || animFrame2 == 2) && coins2 == 53)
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
                updateEnemies2();
        }
    }

    /**
     * While coins2 is 53 and the frame is still 1..4, dropCount charges up to 25. Once released,
     * the frame climbs to 6 and stays there, so holding again does not restart charging. Each tick
     * at frame 6 calls updateEnemies2 and takes 2 off, so a full charge of 25 gives 13 calls.
     * dropCount is not reset here, so the next charge starts from 0 or -1.
     */
    private void updateDrop()
    {
        if(coins2 == 53 && animFrame2 <= 4)
        {
            animFrame2++;
            if(animFrame2 > 4)
                animFrame2 = 1;
            dropCount++;
            if(dropCount >= 25)
                dropCount = 25;
        } else
        {
            animFrame2++;
            if(animFrame2 > 6)
                animFrame2 = 6;
            if(animFrame2 == 6)
            {
                updateEnemies2();
                dropCount -= 2;
                if(dropCount <= 0)
                {
                    actionState = 0;
                    animFrame2 = 1;
                }
            }
        }
    }

    /**
     * Approach speed is a tenth of the distance to waypoint 0, truncated: moving from x 100 to 200
     * gives 10 px per tick. routeStep stays 0 until blinking, set here, is cleared.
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
     * Calls touchTile at the start and at three evenly spaced points, but not at the destination.
     * Moving from x 0 to 40 gives dx 10 and touches 0, 10, 20 and 30.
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

    /**
     * jumpStep is a byte. After 127 it wraps to -128 and the next call resets it to 0, so the
     * rhythm slips once per wrap. With period 3 it returns true on calls 3, 6, 9 and so on.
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
        case 3:
            if(tileTypeAt(hitboxCoords[4] + 4, hitboxCoords[5] - 4) == 1)
                return 1;
            if(tileTypeAt(hitboxCoords[6] + 4, hitboxCoords[7] + 4) == 2)
                return 2;
            break;

        case 4:
            if(tileTypeAt(hitboxCoords[6] - 4, hitboxCoords[7] - 4) == 2)
                return 3;
            if(tileTypeAt(hitboxCoords[4] - 4, hitboxCoords[5] + 4) == 1)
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
        int col = x / 16;
        int row = y / 16;
        if(col >= 0 && col < mapWidth && row >= 0 && row < mapHeight)
        {
            if(tileMap[col][row] == 25 || tileMap[col][row] == 16)
            {
                hitTile[0] = (byte)col;
                hitTile[1] = (byte)row;
                return 1;
            }
            if(tileMap[col][row] == 26 || tileMap[col][row] == 15)
            {
                hitTile[0] = (byte)col;
                hitTile[1] = (byte)row;
                return 2;
            }
        }
        return 0;
    }

    /**
     * Exit tiles are checked before anything else. A hit switches to actionState 9 and skips input
     * for this tick.
     */
    private void updateState2()
    {
        lastTile = -1;
        if(cooldown > 0)
            cooldown--;
        animFrame2++;
        if(animFrame2 > 6)
            animFrame2 = 1;

        if(checkExitTile() != 0)
        {
            actionState = 9;
            finished = 1;
            return;
        }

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
            if(!hitsBounds(3, 6, -4))
                playerX += 6;
            else
                playerX = (short)((anchorX + (0 - 22)) - 2);
        }
        if(dpadKeyMask == 4)
        {
            facing = 4;
            updateHitboxes(idleAnim, 0);
            if(!hitsBounds(4, -6, -4))
                playerX -= 6;
            else
                playerX = (short)(anchorX + tileWidth + 18);
        }
        if(fireKey == 128)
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
        switch(coins2)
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
        // Runs after the fire and coins2 checks, so when no direction is held, its choice of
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
        if(mode == 1)
            checkTriggers();
        switch(mode)
        {
        default:
            break;

        // The level ends at tile column 108. With tileWidth 16 that means playerX of 1718 or more
        // (108 * 16 - 10).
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

    /**
     * The idle loop of frames 1..5 advances only when isTickMultiple(3) is true, so once every
     * third call.
     */
    private void updateIdle()
    {
        if(isTickMultiple(3))
            animFrame2++;
        atPeak = false;
        lastTile = -1;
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

            // Up near an exit starts actionState 7, placing the player at checkpointX - 16 when
            // facing 3 or at checkpointX + 32 when facing 4. updateMovement uses the same
            // placement.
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
            // updateWallClimb moves back by the same 19 px.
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

        if(fireKey == 128)
        {
            actionState = 77;
            speedX = 0;
            fadeY = -140;
            animFrame2 = 1;
            nextPhase = 0;
        }

        switch(coins2)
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

    /**
     * Upward speed is capped at 16 px per tick, and fadeY is held at -90 or below after each step.
     * Once saturated, the player keeps rising 7 px per tick (-90 + 15 = -75, and -75 / 10 = -7).
     * Leaving the top of the map (playerY < 0) calls checkLevelComplete.
     */
    private void applyGravity()
    {
        fadeY += 15;
        velocityStep = fadeY / 10;
        if(velocityStep <= -(10 + 6))
            velocityStep = -(10 + 6);
        if(fadeY > -90)
            fadeY = -90;
        playerY += velocityStep;
        if(playerY < 0)
        {
            checkLevelComplete();
            System.out.println((new StringBuffer("x=")).append(playerX / 16).append(" y=").append(playerY / 16).toString());
        }
    }

    /**
     * Plays a queued overlay. Action 2 shows frames 1..6 and action 4 shows frames 1..3; then
     * control returns to actionState 77 and saveBuffer[0] goes back to -1. updateEnemies2 runs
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
                updateEnemies2();
        }
    }

    private void updateMovement()
    {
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
            if(animFrame2 == 2)
            {
                velocityStep = fadeY / 10;
                fadeY += 18;
                computeOffset(7, deathAnim, 2, speedX, velocityStep);
                applyOffset();
            }
            animFrame2++;
            if(animFrame2 == 3)
                nextPhase = 1;
            break;

        // Rising arc: fadeY grows by 18 per tick after its step is taken. From -140 the steps are
        // -14, -12, -10, -8, -6, -5, -3 and -1, and fadeY reaches 4 on the eighth tick, which ends
        // the rise below.
        case 1: // '\001'
            velocityStep = fadeY / 10;
            fadeY += 18;
            computeOffset(7, deathAnim, animFrame2 - 1, speedX, velocityStep);
            clearFlags();
            setFlag((byte)7);
            setFlag((byte)9);
            setFlag((byte)5);
            updateHitboxes(deathAnim, animFrame2 - 1);
            if(hitsBounds(facing, deltaX, deltaY))
            {
                clearFlags();
                setFlag((byte)7);
                updateHitboxes(deathAnim, animFrame2 - 1);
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
                updateHitboxes(deathAnim, animFrame2 - 1);
                shrinkBounds(50);
                if(!hitsBounds(1, deltaX, deltaY))
                {
                    applyOffset();
                } else
                {
                    computeOffset(7, deathAnim, 3, 0, 0);
                    applyOffset();
                    fadeY = 0;
                    nextPhase = 2;
                    animFrame2++;
                }
            }
            // Peak reached (fadeY no longer negative), so the next frame is shown and the apex
            // phase starts.
            if(fadeY >= 0)
            {
                computeOffset(7, deathAnim, animFrame2 - 1 + 1, 0, 0);
                applyOffset();
                animFrame2++;
                nextPhase = 2;
            }
            break;

        case 2: // '\002'
            velocityStep = fadeY / 10;
            fadeY += 18;
            if(speedX > 0)
                speedX--;
            else
            if(speedX < 0)
                speedX++;
            nextPhase = 3;
            computeOffset(7, deathAnim, animFrame2 - 1 + 1, 0, 0);
            applyOffset();
            animFrame2++;
            break;

        // Falling: fadeY stops growing once it reaches 130, which bounds the fall step. From 0 it
        // stops at 144, a step of 14 px. Past 120, horizontal speed decays by 1 per tick toward 0.
        case 3: // '\003'
            velocityStep = fadeY / 10;
            if(fadeY < 130)
                fadeY += 18;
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
            updateHitboxes(deathAnim, animFrame2 - 1);
            computeOffset(7, deathAnim, animFrame2 - 1, speedX, velocityStep);
            // Only half the vertical move is used for this wall test; the floor tests below use
            // the full deltaY.
            if(hitsBounds(facing, deltaX, deltaY / 2))
            {
                clearFlags();
                setFlag((byte)2);
                updateHitboxes(deathAnim, animFrame2 - 1);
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
                updateHitboxes(deathAnim, animFrame2 - 1);
                if(hitsBounds(2, 0, deltaY))
                {
                    nextPhase = 4;
                    // Landing puts the player 55 px above anchorY for one tick. Phase 4 then
                    // settles at anchorY - 42, the standing height also used by updateJump.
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
                updateHitboxes(deathAnim, animFrame2 - 1);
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
            actionState = 0;
            animFrame2 = 1;
            playerY = (short)((anchorY - 42) + 0);
            break;
        }
        // An exit found by findExit ahead of or just behind the player switches to actionState 7.
        // Comparing against lastTile stops the tile just let go of from being taken again.
        // lastTile is set in updateJump and cleared to -1 by updateIdle and updateState2.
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
        // An overlay may only start while rising (phase 1) or falling (phase 3). While one is
        // playing, saveBuffer[1] keeps following the frame that render will restore.
        if(saveBuffer[0] == -1)
        {
            if(nextPhase == 1 || nextPhase == 3)
                switch(coins2)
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
        // attackPhase 1 and 2 override the arc and pin the player relative to cameraOffset. Both
        // return before the flashing check.
        if(attackPhase == 1)
        {
            playerY = (short)(cameraOffset[1] + 0 + 24 - 41);
            animFrame2 = 2;
            nextPhase = 0;
            return;
        }
        if(attackPhase == 2)
        {
            playerY = (short)((cameraOffset[1] + 0) - 50);
            animFrame2 = 3;
            nextPhase = 1;
            fadeY = -160;
            return;
        }
        // Restarts the rise from frame 2 with fadeY -115. Clearing flashing limits this to once
        // until flashing is set again.
        if(flashing && fireKey == 128)
        {
            nextPhase = 0;
            animFrame2 = 2;
            fadeY = -115;
            flashing = false;
        }
    }

    private void advanceFrame()
    {
        animFrame2++;
        if(animFrame2 > 4)
            animFrame2 = 1;
    }

    /**
     * Runs processEvents before drawing, so a queued overlay action takes over actionState for
     * this paint. The block at the end puts actionState back to 77 and restores the saved frame,
     * so the airborne logic resumes where it paused. The overlay advances once per call of render.
     */
    private void render(Graphics g)
    {
        processEvents();
        resetClip(g);
        int x = playerX + cameraX;
        int y = playerY + cameraY;
        // During a falling overlay the sprite is drawn 22 px lower.
        if(saveBuffer[0] != -1 && nextPhase == 3)
            y += 22;
        // animFrame2 is 1-based, so every animation index below subtracts 1.
        switch(actionState)
        {
            default:
                break;

            case 0: // '\0'
                drawCharacter(g, idleAnim, x, y, (byte)(animFrame2 - 1));
                break;

            case 1: // '\001'
            case 11: // '\013'
                drawCharacter(g, bossAnimData, x, y, (byte)(animFrame2 - 1));
                break;

            case 2: // '\002'
                drawCharacter(g, jumpAnim, x, y, (byte)(animFrame2 - 1));
                break;

            // Route movement is drawn only while routeStep is 2; nothing is drawn during the wait
            // and the approach.
            case 3: // '\003'
                switch(routeStep)
                {
                    default:
                        break;

                    case 2: // '\002'
                        sprites[31].setFrame(attackFrames[animFrame2 - 1]);
                        if(facing == 4)
                            sprites[31].mirror();
                        sprites[31].draw(g, x, y);
                        break;
                }
                break;

            case 4: // '\004'
                drawCharacter(g, climbAnim, x, y, (byte)(animFrame2 - 1));
                break;

            case 5: // '\005'
                drawCharacter(g, climbAnim2, x, y, (byte)(animFrame2 - 1));
                break;

            case 6: // '\006'
                drawCharacter(g, fallAnim, x, y, (byte)(animFrame2 - 1));
                break;

            case 7: // '\007'
                drawCharacter(g, attackAnim, x, y, (byte)(animFrame2 - 1));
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
                        drawCharacter(g, bossAnimData, x, y, (byte)(animFrame2 - 1));
                        break;
                }
                break;

            case 10: // '\n'
                drawCharacter(g, fishAnimData, x, y, (byte)(animFrame2 - 1));
                break;

            case 77: // 'M'
                drawCharacter(g, deathAnim, x, y, (byte)(animFrame2 - 1));
                break;

            // While rising (fadeY < 0) a single sprite frame is shown, and deathAnim frames
            // afterwards.
            case 101:
                if(fadeY < 0)
                {
                    sprites[31].setFrame(clipRects[29]);
                    if(facing == 4)
                        sprites[31].mirror();
                    sprites[31].draw(g, x, y);
                } else
                {
                    drawCharacter(g, deathAnim, x, y, (byte)(animFrame2 - 1));
                }
                break;
        }
        if(saveBuffer[0] != -1)
        {
            actionState = 77;
            animFrame2 = saveBuffer[1];
        }
    }

}
