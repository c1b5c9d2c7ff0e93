import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;

// Main game canvas: shared game state plus the constructor that fills the lookup tables,
// sprite frame sets and menu texts, then starts the title music and the game thread.
public final class GameCanvas extends FullCanvas implements Runnable {
    public boolean running;
    public boolean[] levelFlags;
    public byte mode;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean started;
    public int menuState;
    public int screenState;
    public int command;
    public String helpText;
    public String aboutText;
    public long startTime;
    public boolean soundOn;
    public int levelParam;
    public int hudTimer;
    public byte[] effectPhase;
    public byte[] effectType;
    public int[] effectVx;
    public int[] baseY;
    public int[] effectX;
    public int[] effectY;
    public int[] effectTimer;
    public int[] effectValue;
    public String[] effectText;
    public boolean[] alive;
    public String[] dialogLines;
    public final int[][] sdeadFrms;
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
    public final byte[][][] bossAnimData;
    public final byte[][][] jumpAnim;
    public final byte[][][] climbAnim;
    public final byte[][][] fallAnim;
    public final byte[][][] climbAnim2;
    public final byte[][][] deathAnim;
    public final byte[][][] attackAnim1;
    public final byte[][][] birdAnimData;
    public final byte[][][] fishAnimData;
    public int[] bounds;
    private boolean[] actionFlags;
    public final String[] helpTexts;
    public boolean[] helpShown;
    public final byte[][] checkpointPositions;
    public byte[] saveBuffer;
    private byte[] defaultRecord;
    public final int[][][] levelMapData;
    public int[] moveVelocity;
    public int[] actionCounts;
    public int[][] itemTable;
    public final int[][] jumpTable;
    public final int[][] enemyTable;
    public byte[] enemyKind;
    public boolean[] enemyDead;
    public int[] enemyX;
    public int[] enemyY;
    public short[] enemyWidth;
    public short[] enemyHeight;
    public int[] enemyFrame;
    public int[] enemyHealth;
    public int[] enemyHp;
    public int[] enemySpeed;
    public byte[] enemyDir;
    public boolean[] enemyActive;
    public byte[] bulletDamage;
    public short[] bonusValues;
    public boolean[] enemyAlwaysActive;
    public boolean[] bonusFlags;
    public SpriteSet[] sceneObjects;
    public final int[][][] enemyLayouts;
    public int[][][] sceneHotspots;
    public Random random;
    public byte currentScene;
    public byte previousScene;
    public String[] menuItemsA;
    public String[] menuItemsB;
    public int[][] exits;
    public short[][][] stageSprites;
    public Vector pendingEvents;
    public Vector activeSprites;
    public final int[][] clipRects;
    public final int[][] bossFrames;
    public final byte[][][] blockShapes;
    public int mapPixelW;
    public int mapPixelH;
    public final int[][] attachFrames;
    public final byte[][] heroPhysics;
    public boolean loading;
    public int[] cameraOffset;
    public int[][] damageBoxes;
    public byte[][] blinkParts;
    public int frameDelay;
    public int frameTick;
    public static int maxObjects = 50;
    public Actor[] actors;
    public final short[][] groupSlots;

    /**
     * Fills every table before the thread starts at the end, because run() on the new thread can
     * read any of these fields as soon as start() returns.
     */
    public GameCanvas() {
        // Eight flags, the same count as the rows of groupSlots; only index 0 starts true.
        levelFlags = new boolean[8];
        levelFlags[0] = true;
        // Starts at -1, below any index into menuItemsA or menuItemsB.
        menuState = -1;
        screenState = 0;
        // Set to 0 here but overwritten with 8888 near the end of the constructor, so 8888 is the
        // value the thread first sees.
        command = 0;
        helpText = "\u6e38\u620f\u80cc\u666f\uff1a\n\u679c\u51bb\u738b\u56fd\u7684\u56db\u5927\u795e\u5668\u88ab\u8d2a\u98df\u5c0f\u6770\u76d7\u8d70\uff0c\u8fd9\u5173\u7cfb\u5230\u6574\u4e2a\u738b\u56fd\u7684\u5b58\u4ea1\uff01\u6211\u4eec\u7684\u679c\u51bb\u738b\u5b50\u4e3a\u4e86\u6574\u4e2a\u738b\u56fd\u7684\u547d\u8fd0\uff0c\u51b3\u5b9a\u8e0f\u4e0a\u5bfb\u627e\u795e\u5668\u7684\u65c5\u7a0b\uff01\n\u64cd\u4f5c\u8bf4\u660e\uff1a\n  4\u952e/\u5de6\u952e  \u5de6\u79fb\u52a8\n  6\u952e/\u53f3\u952e  \u53f3\u79fb\u52a8\n  #\u952e  \u8df3\u8dc3\n  5\u952e  \u6325\u62f3(\u957f\u6309\u7eed\u529b)\n  0\u952e  \u8e22\u817f\n  2\u952e/\u4e0a\u952e  \u4e0a\u6500\u767b\n  8\u952e/\u4e0b\u952e  \u530d\u5310\u524d\u8fdb\n\u9053\u5177\u8bf4\u660e\uff1a\n  \u82f9\u679c\uff1a\u6062\u590d\u751f\u547d\uff0c\u7d2f\u8ba1\u589e\u52a0\u6700\u5927\u751f\u547d\n  \u8349\u8393\uff1a\u7d2f\u8ba1\u589e\u52a0\u653b\u51fb\n  \u9999\u8549\uff1a\u7d2f\u8ba1\u8fdb\u5165\u66b4\u51fb\u72b6\u6001\n";
        aboutText = "\u53d1\u884c\u5546\uff1a\u793a\u4f8b\u5de5\u4f5c\u5ba4\n\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000\n\u5ba2\u670d\u90ae\u7bb1\uff1aservice@studio.example\n\u7f51\u5740\uff1awap.studio.example";
        startTime = 0L;
        soundOn = true;
        levelParam = 50;
        hudTimer = 0;

        // The effect arrays are parallel slots: index i in each one describes the same effect. All
        // ten are sized 20, so up to 20 effects exist at once, and resizing one means resizing
        // all.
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
        // Three story strings kept as literal text; the order of the array is the order they are
        // shown in.
        dialogLines = new String[] {
            "贪吃的小杰比喜欢四处寻找好吃的东西。他的愿望就是能够找到传说中的果冻王国，据说那里到处都是可口的果冻人，他只要一想起来就满脸口水。终于有一天，他在一个小岛上发现了果冻王国。可是果冻人有四大神器的帮助，使得他们拥有超强的体魄、变态的能力，小杰比被他们狠狠的蹂躏。于是小杰比趁夜偷取了四大神器把它们分散到世界各地。",
            "失去四大神器的果冻人，会慢慢恢复到滑软可口的果冻状态，如果不能在四天内将神器找回，那么等待他们的将是最为悲惨的被吃结局。",
            "我们英勇威猛、飘逸帅气的果冻王子，为了拯救全国人民的命运，踏上了寻找神器，教训小杰比的旅程。。。"
        };
        // Each row holds four ints. Most rect tables below use the same four-int layout, with
        // sheet positions and sizes in the ranges seen here.
        sdeadFrms = new int[][] {
            {1, 0, 22, 22}, {23, 0, 22, 22}, {45, 0, 22, 22}, {67, 0, 22, 22}
        };
        bodyRects = new int[][] {
            {0, 75, 21, 19}, {21, 75, 20, 20}, {0, 95, 18, 18}, {19, 95, 18, 18}, {0, 114, 30, 18}, {0, 133, 30, 18}
        };
        baseRects = new int[][] {
            {32, 23, 6, 13}, {39, 23, 5, 20}, {45, 23, 5, 31}, {31, 44, 12, 9}, {31, 54, 15, 8},
            {42, 63, 4, 31}, {47, 63, 4, 20}
        };
        armRects = new int[][] {
            {75, 38, 12, 13}, {88, 43, 12, 8}, {59, 53, 13, 11}, {73, 52, 14, 13}, {88, 55, 14, 10},
            {53, 70, 11, 11}, {65, 72, 13, 10}, {79, 68, 11, 14}, {52, 82, 15, 13}, {68, 82, 12, 14},
            {81, 84, 14, 11}, {11, 64, 15, 10}
        };
        legRects = new int[][] {
            {38, 95, 13, 11}, {52, 96, 11, 13}, {64, 97, 14, 9}, {79, 97, 13, 10}, {38, 109, 14, 10},
            {56, 109, 9, 14}, {67, 110, 14, 12}, {38, 126, 11, 9}, {50, 126, 10, 10}, {61, 127, 13, 9},
            {75, 127, 12, 10}, {38, 137, 10, 10}, {49, 137, 9, 13}, {60, 137, 11, 11}
        };
        armFrames = new int[][] {
            {51, 29, 12, 11}, {51, 41, 12, 11}
        };
        ceilingTiles = new int[][] {
            {51, 23, 11, 5}, {63, 23, 11, 5}, {64, 29, 10, 11}
        };
        coinRects = new int[][] {
            {31, 63, 3, 4}, {35, 63, 3, 4}, {39, 62, 3, 5}
        };
        // The last row is empty, with length zero, so reading any element of it throws
        // ArrayIndexOutOfBoundsException.
        bridgeRects = new int[][] {
            {47, 55, 3, 7}, {51, 55, 2, 7}, {54, 55, 4, 7}, {32, 68, 8, 3}, {32, 72, 8, 3}, {}
        };
        // Each animation frame in these byte tables has eleven rows. Ten are triples and the last
        // is a pair; deathAnim is the exception with thirteen rows. Every value must fit a byte,
        // -128 to 127, or the literal will not compile without a cast.
        fallPoses = new byte[][][] {
            {
                {4, 0, 0}, {0, 15, 0}, {0, 15, 5}, {2, 20, 5}, {0, 12, 8}, {10, 17, 14},
                {11, 11, 31}, {2, 9, 15}, {-1, -18, -25}, {1, 4, 13}, {0, 0}
            }
        };
        // The first and last frames are identical, so the cycle returns to its starting pose.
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
        bossAnimData = new byte[][][] {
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
        jumpAnim = new byte[][][] {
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
        climbAnim = new byte[][][] {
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
        fallAnim = new byte[][][] {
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
        // The fifth row of every frame starts with -1, where the other tables mostly hold 0 or a
        // small positive value.
        climbAnim2 = new byte[][][] {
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
        // Frames 4 and 5 are identical, so that pose is held for two steps. From frame 2 on, the
        // extra two rows carry values instead of the -1 placeholders of frames 0 and 1.
        deathAnim = new byte[][][] {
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
        attackAnim1 = new byte[][][] {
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
        // The middle numbers here run up to 77, so they still fit a byte, but larger offsets would
        // need a wider type.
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
        // The final pair starts with -10, the only negative first value among the trailing pairs.
        fishAnimData = new byte[][][] {
            {
                {4, 0, 0}, {0, 15, -1}, {1, 15, 4}, {2, 20, 4}, {0, 12, 8}, {7, 8, 8},
                {2, 24, 28}, {2, 11, 15}, {5, 15, 31}, {6, 0, 21}, {-10, 0}
            }
        };
        bounds = new int[8];
        actionFlags = new boolean[10];
        // Six tutorial strings, while helpShown below has seven flags.
        helpTexts = new String[] {
            "\u6b22\u8fce\u8fdb\u5165\u5947\u5e7b\u738b\u56fd\u7684\u6e38\u620f\uff0c\u4e0b\u9762\u5c06\u7b80\u5355\u4ecb\u7ecd\u6e38\u620f\u7684\u64cd\u4f5c\u3002\u5982\u679c\u60f3\u8df3\u8fc7\u6559\u7a0b\u90e8\u5206\uff0c\u53ef\u4ee5\u6309\u4e0b\u5de6\u8f6f\u952e\u9009\u62e9\u8df3\u8fc7\u6559\u7a0b\uff01\u6309\u4e0b4\uff0c6\u6570\u5b57\u952e\u6216\u8005\u5bfc\u822a\u952e\u7684\u5de6\u53f3\uff0c\u53ef\u4ee5\u63a7\u5236\u4eba\u7269\u7684\u79fb\u52a8\uff01",
            "\u5f88\u597d\uff0c\u770b\u5230\u524d\u9762\u7684\u9ad8\u53f0\u4e86\u5417\uff1f\u73b0\u5728\u60a8\u53ea\u9700\u8981\u6309\u4e0b\u524d\u8fdb\u548c#\u53f7\u952e\u5c31\u53ef\u4ee5\u4f7f\u4eba\u7269\u8df3\u8dc3\uff01",
            "\u5f53\u60a8\u6309\u4e0b\u6570\u5b57\u952e8\u6216\u8005\u5bfc\u822a\u952e\u4e0b\uff0c\u53ef\u4ee5\u4f7f\u4eba\u7269\u8db4\u4e0b\uff0c\u8fd9\u6837\u53ef\u4ee5\u901a\u8fc7\u5411\u524d\u65b9\u90a3\u6837\u72ed\u957f\u7684\u901a\u9053\uff01",
            "\u6309\u4e0b\u6570\u5b57\u952e2\u6216\u8005\u5bfc\u822a\u952e\u4e0a\uff0c\u53ef\u4ee5\u4f7f\u4eba\u7269\u6293\u4f4f\u6811\u85e4\uff0c\u8fd9\u65f6\u7ee7\u7eed\u6309\u4e0a\u6216\u8005\u4e0b\uff0c\u80fd\u5728\u6811\u85e4\u4e0a\u79fb\u52a8\uff01\u6309#\u53f7\u952e\u53ef\u4ee5\u4f7f\u4eba\u7269\u4ece\u6811\u85e4\u4e0a\u8df3\u4e0b\uff01\u4e0b\u9762\u8bd5\u8bd5\u5427\uff01",
            "\u6ce8\u610f\u5230\u4e00\u4e2a\u978b\u5b50\u7684\u9053\u5177\u4e86\u5417\uff0c\u5403\u5230\u5b83\u5f53\u4f60\u8df3\u8dc3\u7684\u65f6\u5019\uff0c\u53ef\u4ee5\u8fde\u8df3\u4e24\u6b21\uff01\u4e0d\u8fc7\u4f5c\u7528\u65f6\u95f4\u6709\u9650\uff0c\u8981\u5c3d\u5feb\u4f7f\u7528\u54e6\uff01",
            "\u5438\u5410\u673a\uff0c\u662f\u5f88\u6709\u7528\u7684\u9053\u5177\uff0c\u518d\u63a5\u4e0b\u6765\u7684\u6e38\u620f\u4f1a\u975e\u5e38\u6709\u7528\uff0c\u8bd5\u8bd5\u770b\u5427\uff01"
        };
        // Seven flags, matching the seven rows of checkpointPositions, enemyLayouts, sceneHotspots
        // and stageSprites. Keeping these tables the same length keeps one scene index valid in
        // all of them.
        helpShown = new boolean[7];
        // Row 0 is {0, 0}; the other rows mostly share the second value 21.
        checkpointPositions = new byte[][] {
            {0, 0}, {11, 21}, {29, 21}, {47, 21}, {72, 21}, {79, 15}, {103, 21}
        };
        // Two bytes; defaultRecord below is three bytes starting with -1, so the two buffers are
        // not interchangeable.
        saveBuffer = new byte[2];
        defaultRecord = new byte[] {-1, 0, 0};
        // Each entry holds three ints, and the first is 3 or 4 in every row shown. The x and y
        // values are mostly multiples of 16, for example 1168, 1184 and 1200. Some rows break that
        // step, such as 1376 to 196 to 200, or 374 and 70.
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
        moveVelocity = new int[2];
        actionCounts = new int[3];
        // The first column equals the row index, 0 to 2, so a lookup by that column and a lookup
        // by position give the same row.
        itemTable = new int[][] {
            {0, 15, 20}, {1, 10, 25}, {2, 18, 30}
        };
        jumpTable = new int[][] {
            {0, 0, 44, 22}, {0, 22, 44, 22}, {0, 44, 44, 26}
        };
        // Five rows of three ints. Row 2 has 1800 in the first column, far above the 50 to 150 of
        // the other rows, and 0 in the third column.
        enemyTable = new int[][] {
            {50, 7, 2}, {100, 10, 4}, {1800, 10, 0}, {120, 12, 2}, {150, 15, 2}
        };

        // The enemy arrays are parallel slots of 20. The longest enemyLayouts row has 15
        // positions, which is under this count.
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
        // Starts null, so any use before it is assigned would throw NullPointerException.
        sceneObjects = null;
        // Index 0 is an empty row, so a scene with that index lists no positions. The index lines
        // up with sceneHotspots and stageSprites, which also have seven rows.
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
        // Every row has at least one pair, unlike enemyLayouts and stageSprites, which have empty
        // rows.
        sceneHotspots = new int[][][] {
            {{3, 21}}, {{2, 33}, {37, 25}}, {{4, 22}, {35, 17}}, {{6, 20}, {30, 20}},
            {{1, 61}, {50, 45}, {109, 49}}, {{1, 75}, {40, 71}}, {{1, 21}}
        };
        // Seeded from the clock by the no-argument Random constructor, so sequences differ between
        // runs.
        random = new Random();
        currentScene = 0;
        previousScene = 0;
        menuItemsA = new String[] {"\u8fd4\u56de\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u8bbe\u7f6e",
            "\u56de\u4e3b\u754c\u9762"};
        // The same four entries as menuItemsA in the same order, plus a fifth. Shared indices 0 to
        // 3 therefore mean the same item in both menus.
        menuItemsB = new String[] {"\u8fd4\u56de\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u8bbe\u7f6e",
            "\u56de\u4e3b\u754c\u9762", "\u8df3\u8fc7\u6559\u7a0b"};
        // Fifteen rows of four ints, all zero until filled elsewhere.
        exits = new int[15][4];
        // Values are shorts, limited to -32768 to 32767. Scenes 2, 5 and 6 have empty rows.
        stageSprites = new short[][][] {
            {{10, 21, 15, 21}, {24, 21, 26, 21}},
            {{0, 33, 5, 33}, {13, 33, 15, 33}, {20, 33, 22, 33}, {28, 33, 31, 33}},
            {},
            {{6, 20, 10, 20}, {15, 20, 20, 20}, {22, 20, 23, 20}, {30, 20, 38, 20}, {42, 20, 45, 20}},
            {{7, 61, 15, 59}, {26, 61, 30, 61}, {40, 61, 41, 61}},
            {},
            {}
        };
        pendingEvents = new Vector();
        activeSprites = new Vector();
        // Row 16 repeats row 3 exactly, {69, 166, 22, 16}, so both indices draw the same rect.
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
        bossFrames = new int[][] {
            {134, 0, 22, 24}, {134, 24, 18, 26}, {178, 22, 25, 28}, {157, 0, 9, 15}, {157, 15, 10, 14},
            {159, 29, 15, 8}, {167, 5, 3, 9}, {168, 20, 4, 9}, {178, 14, 10, 8}, {79, 1, 7, 12},
            {0, 0, 65, 50}, {111, 0, 23, 23}, {116, 24, 18, 26}, {65, 22, 25, 28}, {98, 5, 3, 9},
            {96, 20, 4, 9}, {80, 14, 10, 8}, {102, 0, 9, 15}, {101, 15, 10, 14}, {94, 29, 15, 9}
        };
        // Row 4 is the negation of row 3 in the first column of each triple: 0 and -1, 1 and -1, 5
        // and -5, 8 and -8.
        blockShapes = new byte[][][] {
            {{0, 0, 0}, {1, 2, 22}, {3, -2, 20}, {6, 15, 26}},
            {{0, 0, 1}, {1, 2, 22}, {4, -2, 21}, {7, 15, 26}},
            {{0, 0, 0}, {2, -7, 20}, {-1, -8, 0}, {-1, -8, 0}},
            {{0, 0, 0}, {1, 11, 5}, {5, 0, 0}, {8, 25, 1}},
            {{-1, 0, 0}, {-1, 11, 5}, {-5, 0, 0}, {-8, 25, 1}}
        };
        // Initial size only, 400 by 272, which is larger than the 176 by 208 screen set below.
        mapPixelW = 400;
        mapPixelH = 272;
        attachFrames = new int[][] {
            {0, 34, 37, 42}, {0, 0, 39, 34}, {37, 43, 37, 33}, {47, 0, 15, 16}, {39, 16, 11, 4},
            {39, 24, 11, 5}, {60, 13, 14, 23}
        };
        // Four rows of nine bytes. The first three values are 0 in every row, and -39 or -37
        // appear in the fifth column.
        heroPhysics = new byte[][] {
            {0, 0, 0, 1, -39, 5, 4, 24, 13},
            {0, 0, 0, 2, -37, 6, 3, 19, 6},
            {0, 0, 0, 1, -39, 5, -1, 24, 13},
            {0, 0, 0, 2, -37, 6, -1, 24, 13}
        };
        loading = false;
        cameraOffset = new int[2];
        // Seven rows of four ints in the same layout as the rect tables above.
        damageBoxes = new int[][] {
            {3, 23, 16, 16}, {0, 0, 22, 19}, {23, 0, 19, 22}, {32, 24, 4, 6}, {31, 32, 6, 4},
            {21, 23, 8, 7}, {20, 31, 10, 10}
        };
        blinkParts = new byte[][] {
            {0, 0, 0, 4, 3, 3},
            {1, -4, -3, 3, -1, 3},
            {0, 0, 0, 4, 3, 3},
            {0, 0, 0, 6, 2, 1},
            {2, -2, 2, 5, 6, 7}
        };
        // Starts at 8, with frameTick at 0, so counting begins from zero.
        frameDelay = 8;
        frameTick = 0;
        // Sized from maxObjects when the constructor runs. Changing the static afterwards does not
        // resize an existing array, and all 50 slots start null.
        actors = new Actor[maxObjects];
        // Eight rows, one per levelFlags entry. Every row begins with 6, 28, 23, and row lengths
        // vary from 7 to 17.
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
        // Static, so the value is shared by every instance and outlives this one.
        started = true;
        command = 8888;
        // Full-screen mode is requested only when Actor.skipFullScreen is false.
        if (!Actor.skipFullScreen) {
            setFullScreenMode(true);
        }
        // The size is fixed at 176 by 208 rather than read from getWidth() and getHeight(), so any
        // drawing that relies on these assumes that screen size.
        screenWidth = 176;
        screenHeight = 208;
        // Music starts only after all tables are filled and the screen size is set.
        playMusic("/music.mid");
        // Starting the thread last publishes every field written above to run(), because
        // Thread.start() orders earlier writes before the new thread's actions.
        new Thread(this).start();
    }
}
