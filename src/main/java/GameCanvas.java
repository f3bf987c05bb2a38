/*
 * Runs a side-scrolling platform game on a full-screen canvas. The thread in run() advances a byte
 * state (logo, loading, menus, level splash, play, game over) in passes at least 90 ms apart, and
 * has paint draw that state. Key callbacks record the last key and a few timers, which handleInput
 * applies at the end of each pass. loadLevel builds a level from fixed tables and a map file;
 * loadMap reads that file into a tile grid and a collision grid, which drawing, player probes and
 * sprite movement all index. Enemies are spawnTable rows shared by reference with five
 * spriteSlots, and bananas are a separate three-row pool.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    /* Game states */
    // draws the logo
    private final byte STATE_INIT = 0;
    // loads the shared resources
    private final byte STATE_LOADING = 10;
    // title screen and menus
    private final byte STATE_MENU = 20;
    // shows the name of the level
    private final byte LEVEL_SPLASH = 30;
    // gameplay
    private final byte STATE_PLAY = 40;
    // game over
    private final byte STATE_GAME_OVER = 50;
    // repaints, then loads the level like LEVEL_SPLASH
    private final byte STATE_SLEEP = 60;
    // state while the canvas is hidden
    private final static byte STATE_PAUSED = 111;

    String title;
    int[][] grid;
    GameMIDlet midlet;

    public Image[] frames;
    private Image bufferImage;

    // game thread
    private Thread gameThread;

    // current game state
    private byte state;
    // state stored while hidden
    private byte savedState;
    /**
     * Set by hideNotify and cleared by showNotify. run reads it under the same lock and parks
     * again any state it set during a pass the canvas spent hidden.
     */
    private boolean hidden;

    // current menu screen
    int menuScreen;
    public int counter = 0;

    // set to leave the game loop
    private boolean exiting = false;

    // true while a key is held
    private boolean keyHeld;

    // last key code
    private int lastKey;

    /**
     * Both sizes are read once at construction and are final, so layout, boss clamps and view
     * tests keep using them even if the canvas size changes later.
     */
    private final int canvasWidth = getWidth();
    private final int canvasHeight = getHeight();

    private final int playerHalfWidth = 90;
    /**
     * Size of a grid cell in pixels for both map grids. x / 16 gives a column, e.g. level x 600 is
     * column 37 and x 608 is column 38.
     */
    private final byte tileSize = 16;
    private final byte tileHeight = 16;

    private int shakeTimer = 0;
    /**
     * Set by keyPressed and cleared right after the loop's handleInput call, so a press is seen by
     * at most one pass even while the key is held. The banana throw tests it, so holding the key
     * does not keep throwing.
     */
    private boolean keyPending = false;
    /**
     * Also set on every press, but cleared only by the handlers that act on it (menu moves, jumps,
     * opening the in-game menu). Those actions therefore fire once per press, while walking, which
     * ignores it, repeats every pass the key is held.
     */
    private boolean keyConsumed = false;
    /**
     * Set to 20 when down is released and lowered by one per pass to 0. A jump pressed while it is
     * positive becomes a crouch jump.
     */
    private byte crouchJumpTimer;
    /**
     * Marks a jump begun from a crouch: it uses frame 2, forward speed 6 and the shorter probe box
     * in isFree. applyGravity lands it in state 4, and state 4's update clears it.
     */
    private boolean crouchJump;
    /**
     * Main menu item shown: 0 start, 1 help, 2 about, 3 quit. handleInput wraps it in both
     * directions and paint draws the image for it.
     */
    private int menuCursor;
    private int menuValue;

    private final byte speedA = 0;
    private final byte speedB = 1;
    private final byte speedC = 2;
    private final byte speedD = 5;

    private final byte speedE = 0;
    private final byte speedF = 1;
    private final byte speedG = 2;

    // in-game menu: 0 back to game, 1 help, 2 main menu
    private byte menuSelect;
    // in-game menu help page shown
    private boolean helpOpen;
    // "confirm / cancel" prompt shown
    private boolean confirmShown;
    // "confirm" selected in the prompt
    private boolean confirmChoice;

    private final byte speedH = 0;
    private final byte speedI = 2;
    private final byte speedJ = 1;
    private final byte speedK = 3;

    /**
     * facing uses RIGHT 0 and LEFT 1. initBanana copies facing into a banana's direction field, so
     * direction 0 there also means thrown right.
     */
    private final int LEFT = 1;
    private final int RIGHT = 0;

    /**
     * Set to 4 by releasing left or right and lowered by one per pass to 0. A jump pressed just
     * after releasing a direction therefore becomes a forward jump.
     */
    int forwardJumpTimer;

    /**
     * Next banana row tried on a throw. It advances and wraps after every throw press, even when
     * that row is still in flight, in which case the press throws nothing.
     */
    private int bananaIndex;
    /**
     * Level number counted from 1. Tables are read at level - 1, so only 1 to 8 index them;
     * drawGame shows the ending text once it passes 8.
     */
    private int level = 1;
    /**
     * Set by checkLevelEnd. While it is true input is ignored, and run walks the player right
     * until past the map's right edge, which sets levelEnding.
     */
    private boolean levelClear;
    private boolean bonusStage;
    /**
     * True from the jump that opens the bonus entrance until run sees the player land back on the
     * cannon spot. While it is set, drawGame draws the cannon image and returns before the bonus
     * switch.
     */
    private boolean cannonMode;
    /**
     * Set on leaving the bonus stage, so the entrance cannot open again until restartLevel or
     * resetLevelState clears it.
     */
    private boolean bonusDone;
    private boolean bonusPending;
    /**
     * These hold the level while the bonus stage borrows the grids, image arrays and camera.
     * drawGame saves them on entry and run restores them on exit.
     */
    private int savedPlayerX;
    private int savedY;
    private int savedLevelWidth;
    private int savedCameraX;
    private int[][] savedTileLayer;
    private int[][] savedCollisionMap;
    private Image[] savedTileImages;
    private Image[] savedPropImages;
    /**
     * One row per board: level x, bottom y, and a flag where 0 means moving right and 1 means
     * sinking. Only the bonus stage creates it.
     */
    private int[][] surfboards;
    private Image surfImage;
    private Image seaImage;
    /**
     * Frame counter of the bonus stage. currentFrame uses it instead of frameCount while
     * bonusStage is set.
     */
    private int animTick;
    private Image[] seaFrames;
    private boolean levelEnding;
    private Image[] missionImages;
    /**
     * Screen x of the two scrolling backdrop images. Each play frame run subtracts cameraShift
     * from them.
     */
    private int cloud1X;
    private int cloud2X;
    /**
     * Rows of 12 ints that become sprites by reference: 0 frame id, 1 level x of the left edge, 2
     * level y of the bottom edge, 3 width, 4 height, 5 behaviour type, 6 transform (0, 0x2000
     * flip, or a rotation), 7 activity (0 waiting, 1 active, -1 launched by the row before), 8
     * animation flag, 9 alive 1 or hit 0, 10 motion counter, 11 spawn counter or -1 for a single
     * spawn.
     */
    private int[][] spawnTable;
    /**
     * Five active slots holding the same arrays as the spawnTable rows. A change to a slot's
     * sprite, such as [7] = 0, therefore also changes its table row. addEnemyToSlot fills the
     * first null slot and does not place the row when all five are full.
     */
    private int[][] spriteSlots = new int[5][];
    /**
     * A 0 to 29 roll drawn once per boss update and used by that boss's state choice.
     */
    private int randomRoll;
    /**
     * Shared boss phase. For both bosses it is 0 idle, 1 the throw or drop sequence, 2 a hop in
     * place, 3 a leap toward the facing, and 4 an arc away from it; the level 8 boss adds 5, a
     * short step. Each phase uses sprite[10] as its step counter.
     */
    private byte bossState;
    private final byte dirLeft = 0;
    private final byte dirRight = 1;
    private final byte dirUp = 2;
    private final byte dirDown = 3;
    private final byte dirFire = 4;
    private final byte dirCount = 5;
    /**
     * Set when a boss's health reaches 0. drawPlayer then also draws the player on the frames it
     * would otherwise skip while invulnTimer runs.
     */
    private boolean bossDefeated;
    /**
     * throwReady and dropReady are set by the level 4 and level 8 boss at the end of state 1, and
     * cleared by updateSprites once it has launched the row that follows the boss.
     */
    private boolean throwReady;
    private boolean dropReady;
    private final byte dirMax = 5;
    /**
     * Boss hit points, also the pixel width of the boss bar's clip. resetLevelState restores 20
     * and 25, and restartLevel keeps the current values.
     */
    private byte level4BossHealth = 20;
    private byte level8BossHealth = 25;
    private Image[] monsterImages;
    private Image bossBarImage;
    /**
     * Play frames since loadLevel. It drives the time bar, the sprite animation cycles and the
     * tile animation, and advances only while playing and not yet cleared.
     */
    private int frameCount;
    private int animCounter;
    /**
     * Advances on every second main-menu pass. paint uses blinkCounter % 5 to slide the arrow
     * marks and % 2 to swap the two confirm images.
     */
    private int blinkCounter;
    /**
     * Paints left for the final text after level 8. It is set back to 20 when the menu returns.
     */
    private int endCounter = 20;
    private byte gameOverTimer = 10;
    DirectGraphics directGraphics;

    /* Sprite rectangles: x, y, width, height */
    private int[][] playerFrameRects = {
        {0, 89, 21, 26},
        {0, 201, 21, 25},
        {0, 70, 18, 19},
        {0, 43, 26, 27},
        {0, 144, 18, 29},
        {0, 115, 18, 29},
        {0, 0, 31, 25},
        {0, 173, 21, 28},
        {0, 25, 29, 18}
    };

    /**
     * Rows are x, y, w, h on /monsters.png, indexed by frame id; loadMonsterImages crops only the
     * ids the level lists. Frames are stacked vertically, each y being the previous y plus its
     * height, e.g. 0 + 15 = 15 and 15 + 14 = 29.
     */
    private int[][] monsterFrameRects = {
        {0, 0, 19, 15},
        {0, 15, 20, 14},
        {0, 29, 16, 12},
        {0, 41, 15, 12},
        {0, 53, 16, 14},
        {0, 67, 16, 14},
        {0, 81, 16, 15},
        {0, 96, 16, 16},
        {0, 112, 16, 16},
        {0, 128, 16, 16},
        {0, 144, 16, 16},
        {0, 160, 16, 22},
        {0, 182, 16, 16},
        {0, 198, 9, 16},
        {0, 214, 5, 5},
        {0, 219, 16, 16},
        {0, 235, 16, 16},
        {0, 251, 16, 14},
        {0, 265, 29, 15},
        {0, 280, 29, 15},
        {0, 295, 21, 30},
        {0, 325, 21, 28},
        {0, 353, 20, 30},
        {0, 383, 7, 7},
        {0, 390, 27, 24},
        {0, 414, 28, 24},
        {0, 438, 27, 24},
        {0, 462, 15, 14}
    };

    /**
     * The six fruit frames on /fruits.png. loadLevelImages appends them as the last six props, and
     * the bonus stage uses them as its whole prop set.
     */
    private int fruitFrameRects[][] = {
        {0, 0, 9, 15},
        {0, 15, 14, 16},
        {0, 31, 16, 15},
        {0, 46, 15, 14},
        {0, 60, 15, 15},
        {0, 75, 15, 13}
    };

    Random rng = new Random();

    // thrown bananas
    int[][] bananas = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
    {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
    {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
    /**
     * Set by touching a frame 6 sprite and cleared by loadLevel. While it is set, new bananas use
     * image 1 and a 24 px hit box instead of 16 px.
     */
    private boolean poweredUp = false;

    Image[] bananaImages = new Image[2];

    Image coverImage;
    Image startMenuImage;
    Image helpMenuImage;
    Image aboutMenuImage;
    Image quitMenuImage;
    Image confirmImage;
    Image confirmImage2;
    Image returnImage;

    Image timebarImage;

    /**
     * Full time bar of 26 units. The bar loses 1 per 40 play frames outside levels 4 and 8 and 10
     * per damaging tile, and gains 5 per fruit, so a full bar drains in 26 × 40 = 1040 frames.
     */
    private final byte maxHealth = 26;
    // current time bar value
    byte health = maxHealth;

    private byte maxLives = 3;
    /**
     * 0 means a fresh level, for which loadLevel sets 3. Lives only go down within a level, so the
     * checks lifeCount == maxLives mark a first attempt.
     */
    private int lifeCount = 0;

    String[] levelNames = {
        "第一关 荒岛",
        "第二关 冰窟",
        "第三关 海底",
        "第四关 雪人",
        "第五关 太阳岛",
        "第六关 水晶洞",
        "第七关 珊瑚海",
        "第八关 蜗牛"
    };

    /**
     * Start pose per level, passed to loadPlayerStart. Levels 3 and 7 start in state 8 (floating)
     * with frame 4.
     */
    private byte[][] levelParams = {
        // state, frame, facing, x, y
        {6, 0, 0, 16, 50},
        {6, 0, 0, 16, 50},
        {8, 4, 0, 16, 50},
        {6, 0, 0, 16, 50},
        {6, 0, 0, 16, 50},
        {6, 0, 0, 16, 50},
        {8, 4, 0, 1, 50},
        {6, 0, 0, 16, 50}
    };

    /**
     * Map size in 16 px cells (64 columns is 1024 px). The two image counts size the arrays that
     * loadLevelImages fills, and the tile count is also loadMap's offset for prop ids.
     */
    private byte[][] levelSizes = {
        // width, height, tile images, prop images
        {64, 8, 15, 12},
        {64, 8, 2, 15},
        {64, 8, 4, 14},
        {8, 8, 2, 15},
        {80, 8, 15, 12},
        {80, 8, 2, 15},
        {64, 8, 4, 14},
        {8, 8, 15, 12}
    };

    // monster frame ids per level
    private byte[][] levelSpriteIds = {
        {0, 1, 2, 3, 4, 5, 6},
        {9, 10, 11, 12, 13, 14, 6},
        {15, 16, 17, 18, 19, 6},
        {20, 21, 22, 23},
        {0, 1, 2, 3, 4, 5, 6, 7, 8},
        {9, 10, 11, 12, 13, 14, 6},
        {15, 16, 17, 18, 19, 6},
        {24, 25, 26, 2, 3, 27}
    };

    /**
     * These are the last six props of each level (12 props give 6 to 11). Levels 4 and 8 have
     * none, and collectFruits skips them.
     */
    private byte[][] fruitIds = {
        // first and last collectible prop id
        {6, 11},
        {9, 14},
        {8, 13},
        {},
        {6, 11},
        {9, 14},
        {8, 13},
        {}
    };

    /**
     * Visible width used by the camera: scrollRight keeps cameraX at most levelWidth * 16 - 128,
     * e.g. 896 on a 64-column map.
     */
    int screenPad = 128;
    /**
     * Screen height as the game uses it. drawTiles draws while x and y are below it, and a player
     * whose feet are 30 px past it has fallen out.
     */
    int groundY = 128;
    Image[] tileImages;
    Image[] propImages;
    /**
     * Cells index tileImages; -1 is empty.
     */
    int[][] tileLayer;
    /**
     * Cells index propImages and also decide solidity and hazards; -1 is empty.
     */
    static int[][] collisionMap;
    int levelWidth = 0;
    int levelHeight = 0;
    /**
     * Level x of the screen's left edge. Play code moves it forward with scrollRight, and
     * scrollLeft is called only to undo a blocked step, so the view does not scroll back left.
     */
    static int cameraX;
    /**
     * Set only to 0, by resetCamera, but kept in every view and draw calculation.
     */
    static int cameraY;
    int scrollX = 0;
    int scrollY = 0;
    int renderX = 0;
    int renderY = 0;
    int tileCol = 0;
    int tileRow = 0;
    int tileCursorX = 0;
    int tileCursorY = 0;
    /**
     * Half the pixels the player walked since the last play frame (see movePlayerX). run moves the
     * backdrop images by it and then zeroes it.
     */
    int cameraShift;
    private boolean dirtyFlag;

    /**
     * Screen x of the player's left edge. The level x is cameraX + playerX, e.g. playerX 32 with
     * cameraX 600 is level x 632.
     */
    int playerX = 16;
    /**
     * Screen y of the player's feet, since the player is drawn BOTTOM|LEFT. A player standing on
     * row 7 rests at 106.
     */
    int playerY = 112;
    final int playerStartX = 30;
    int playerLeft;
    int playerRight;
    int playerTop;
    int playerBottom;
    int knockbackX;
    Image[] playerImages;
    /**
     * Index into playerImages, as set by updatePlayer: 0 standing, 1 forward jump, 2 crouch, 3
     * throw, 4 and 5 floating, 6 dying, 7 knockback arc, 8 knockback slide.
     */
    int frameIndex;
    /**
     * Player state: 0 standing, 1 one walk step, 2 jump up, 3 forward jump, 4 crouch, 5 knockback,
     * 6 falling, 7 dying, 8 floating in levels 3 and 7. updatePlayer runs one step of it per
     * frame.
     */
    int playerState;
    int facing;
    final int minX = 0;
    final int moveLeft = 1;
    final int moveRight = 2;
    final int jumpKey = 3;
    final int attackKey = 4;
    final int pauseKey = 5;
    final int actionKey = 6;
    final int menuKey = 7;
    final int fireKey = 8;
    byte forwardJumpSpeed;
    /**
     * Fall steps are 2^fallExponent - fallOffset pixels. Both values grow by one per falling
     * frame, giving 2, 3, 6, 13 and so on, and landing resets them to 1 and 0.
     */
    byte fallExponent = 1;
    byte fallOffset = 0;
    /**
     * The jump rise uses 2^riseExponent - riseOffset. The dying state also uses riseExponent 6 to
     * mark that its rise is over.
     */
    byte riseExponent = 5;
    byte riseOffset = 4;
    /**
     * Knockback counters: knockbackPhase 3 means idle and the hit that starts a knockback lowers
     * it to 2. knockbackRise is the per-frame lift, shrinking by 2 each frame. knockbackSlide
     * counts 8 slide frames from 4 down to -3.
     */
    byte knockbackRise = 6;
    byte knockbackPhase = 3;
    byte knockbackSlide = 4;
    /**
     * Frames of floating left in levels 3 and 7. loadLevel sets it to 0 there, so the player
     * starts by sinking.
     */
    byte floatTimer = 50;

    final byte gravityCap = 30;
    // invulnerability timer
    byte invulnTimer = 30;
    /**
     * Bounce factor read by updateLeaper. The bosses set it to 3 when they launch a row, and each
     * bounce lowers it by one to no less than 0.
     */
    byte jumpSpeed = 3;
    // shows the throwing frame once
    boolean throwFlag;

    /**
     * Keeps the MIDlet; when the loop ends, run calls its quitApp as long as gameThread is still
     * set.
     */
    public GameCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
    }

    GameMIDlet midlet() {
        return midlet;
    }

    /**
     * Loads only the player frames, the time bar and the banana images. Everything else is loaded
     * per screen or per level.
     */
    private final void initResources() {
        loadPlayerImages();
    }

    /**
     * Builds or rebuilds the current level, so callers set level first. On a first attempt it also
     * sizes the grids and loads the level's tile, prop, monster and animation images. After a lost
     * life those stay loaded, while the timers, pose, camera, map grids, bananas and spawn rows
     * are rebuilt.
     */
    private void loadLevel() {
        // Restarting frameCount also restarts the 40-frame time drain and every sprite animation
        // cycle.
        frameCount = 0;
        health = maxHealth;
        levelClear = false;
        if (lifeCount == 0) {
            lifeCount = maxLives;
        }

        resetJumpState();
        // loadPlayerStart sets invulnTimer to 30 frames; the first attempt clears it, so the grace
        // period follows only a lost life.
        loadPlayerStart(levelParams[level - 1]);
        if (lifeCount == maxLives) {
            invulnTimer = 0;
        }
        resetCamera();
        if (lifeCount == maxLives) {
            // restartLevel leaves tileImages and propImages in place, so after a lost life loadMap
            // still sees the same tileImages.length for its prop offset.
            loadLevelSize(levelSizes[level - 1]);
        }
        if (lifeCount == maxLives) {
            loadLevelImages(level);
        }

        // loadMap sizes the grids from levelWidth and offsets props by tileImages.length, so both
        // must already be set for this level.
        loadMap("map" + level + "n");

        // Drops every banana in flight so none carries over into the rebuilt map.
        for (byte i = 0; i < bananas.length; i++) {
            bananas[i][7] = 0;
        }

        poweredUp = false;
        if (lifeCount == maxLives) {
            loadMonsterImages(levelSpriteIds[level - 1]);
        }

        // Per-level setup. Levels 4 and 8 keep an existing spawnTable because restartLevel does
        // not clear it there, so the boss row survives a lost life. The other levels always get a
        // fresh table, which brings every enemy and item back.
        switch (level) {

            case 1:
            case 5:
            case 8: {
                if (lifeCount == maxLives) {
                    // Keeps both frames of prop 4 and tiles 9 and 11 before drawGame starts
                    // overwriting those slots. The pairs are props 4 and 5, tiles 9 and 10, and
                    // tiles 11 and 12.
                    tileAnimSources = new Image[3][2];
                    tileAnimSources[0][0] = propImages[4];
                    tileAnimSources[0][1] = propImages[5];
                    tileAnimSources[1][0] = tileImages[9];
                    tileAnimSources[1][1] = tileImages[10];
                    tileAnimSources[2][0] = tileImages[11];
                    tileAnimSources[2][1] = tileImages[12];
                }
                if (lifeCount == maxLives) {
                    missionImages = new Image[4];
                    byte i = 0;
                    // An image that fails to load ends the loop, leaving it and the later entries
                    // null.
                    try {
                        for (; i < missionImages.length; i++) {
                            missionImages[i] = Image.createImage("/mission1/" + i + ".png");
                        }
                    } catch (Exception e) {

                    }
                }
                cloud1X = 48;
                cloud2X = 10;
                if (level == 1) { // 荒岛
                    // Rows use the layout given at spawnTable. The frame 6 row with behaviour -1
                    // is the banana power-up, and every row here spawns once ([11] -1) when its
                    // box comes into view.
                    spawnTable = new int[][]{
                        {4, 336, 42, 16, 14, 2, 0, 0, 0, 0, 4, -1},
                        {0, 448, 106, 19, 15, 0, 0, 0, 0, 0, 4, -1},
                        {0, 544, 106, 19, 15, 0, 0, 0, 0, 0, 4, -1},
                        {2, 608, 106, 15, 12, 1, 0, 0, 0, 0, 4, -1},
                        {6, 640, 42, 14, 15, -1, 0, 0, -1, 0, 1, -1},
                        {4, 656, 26, 16, 14, 2, 0, 0, 0, 0, 4, -1},
                        {0, 672, 106, 19, 15, 0, 0, 0, 0, 0, 4, -1},
                        {2, 688, 58, 15, 12, 1, 0, 0, 0, 0, 4, -1},
                        {0, 720, 106, 19, 15, 0, 0, 0, 0, 0, 4, -1},
                        {2, 896, 106, 15, 12, 1, 0, 0, 0, 0, 4, -1},
                        {0, 912, 106, 19, 15, 0, 0, 0, 0, 0, 4, -1}
                    };
                    // The break leaves the case here, so the level 5 and 8 checks below are not
                    // reached for level 1.
                    break;
                }
                if (level == 5) { // 太阳岛
                    spawnTable = new int[][]{
                        {0, 160, 106, 19, 15, 0, 0, 0, 0, 0, 4, -1},
                        {0, 496, 106, 19, 15, 0, 0, 0, 0, 0, 4, -1},
                        {0, 656, 106, 19, 15, 0, 0, 0, 0, 0, 4, -1},
                        {0, 800, 106, 19, 15, 0, 0, 0, 0, 0, 4, -1},
                        {0, 1168, 106, 19, 15, 0, 0, 0, 0, 0, 4, -1},
                        {2, 80, 106, 15, 12, 1, 0, 0, 0, 0, 4, -1},
                        {2, 384, 106, 15, 12, 1, 0, 0, 0, 0, 4, -1},
                        {4, 736, 42, 16, 14, 2, 0, 0, 0, 0, 4, -1},
                        {4, 608, 42, 16, 14, 2, 0, 0, 0, 0, 4, -1},
                        {4, 320, 74, 16, 14, 2, 0, 0, 0, 0, 4, -1},
                        {7, 224, 74, 16, 16, 9, 0, 0, 0, 0, 4, -1},
                        {7, 496, 74, 16, 16, 9, 0, 0, 0, 0, 4, -1},
                        {7, 1088, 74, 16, 16, 9, 0, 0, 0, 0, 4, -1},
                        {7, 1200, 74, 16, 16, 9, 0, 0, 0, 0, 4, -1}
                    };
                    break;
                }
                if (level == 8) { // 蜗牛
                    // The null check keeps the boss rows across lost lives. Row 0 is the boss
                    // (behaviour 12); rows 1 and 2 start with [7] -1, and updateSprites launches
                    // them from it.
                    if (spawnTable == null) {
                        spawnTable = new int[][]{
                            {25, 96, 106, 27, 24, 12, 0, 0, -1, 15, 3, -1},
                            {27, 80, 94, 15, 14, 13, 0, -1, -1, 0, -1, 0},
                            {2, 0, 0, 16, 12, 14, 0, -1, -1, 0, -1, 0}
                        };
                    }
                    if (bossBarImage == null) {
                        bossBarImage = loadImage("/bossbar.png");
                    }
                }
                break;
            }

            case 2: // 冰窟
            {
                // Frame 13 rows (behaviour 3, [11] 0) drop from y 16 every 30 frames while in
                // view. Each frame 11 row is followed by a frame 14 row with [7] -1 that it
                // launches every 40 frames, so each pair must stay adjacent.
                spawnTable = new int[][]{
                    {6, 64, 106, 14, 15, -1, 0, 0, -1, 0, 1, -1},
                    {13, 114, 16, 9, 16, 3, 0, 0, -1, 0, 0, 0},
                    {13, 386, 16, 9, 16, 3, 0, 0, -1, 0, 0, 0},
                    {13, 498, 16, 9, 16, 3, 0, 0, -1, 0, 0, 0},
                    {13, 626, 16, 9, 16, 3, 0, 0, -1, 0, 0, 0},
                    {13, 754, 16, 9, 16, 3, 0, 0, -1, 0, 0, 0},
                    {13, 738, 16, 9, 16, 3, 0, 0, -1, 0, 0, 0},
                    {13, 850, 16, 9, 16, 3, 0, 0, -1, 0, 0, 0},
                    {11, 128, 106, 16, 22, -1, 0, 0, -1, 0, 4, -1},
                    {14, 128, 88, 5, 5, 5, 0, -1, -1, 0, 4, 0},
                    {11, 320, 106, 16, 22, -1, 0, 0, -1, 0, 4, -1},
                    {14, 320, 88, 5, 5, 5, 0, -1, -1, 0, 4, 0},
                    {11, 416, 106, 16, 22, -1, 0, 0, -1, 0, 4, -1},
                    {14, 416, 88, 5, 5, 5, 0, -1, -1, 0, 4, 0},
                    {9, 240, 74, 16, 16, 2, 0, 0, 0, 0, 4, -1},
                    {9, 832, 42, 16, 16, 2, 0, 0, 0, 0, 4, -1},
                    {9, 944, 74, 16, 16, 2, 0, 0, 0, 0, 4, -1},
                    {12, 400, 106, 16, 16, 4, 0, 0, 0, -1, 4, -1},
                    {12, 960, 106, 16, 16, 4, 0, 0, 0, -1, 4, -1}
                };
                break;
            }

            case 3: // 海底
            {
                // Mostly frame 15 rows (behaviour 7), which turn at cells 4, 5 and 7, plus frame
                // 18 rows (behaviour 8) and frame 16 rows (behaviour 6).
                spawnTable = new int[][]{
                    {15, 112, 42, 16, 16, 7, 0, 0, -1, 0, 1, -1},
                    {15, 96, 122, 16, 16, 7, 0, 0, -1, 0, 1, -1},
                    {15, 176, 74, 16, 16, 7, 0, 0, -1, 0, 1, -1},
                    {15, 240, 16, 16, 16, 7, 0, 0, -1, 0, 1, -1},
                    {15, 320, 42, 16, 16, 7, 0, 0, -1, 0, 1, -1},
                    {15, 336, 58, 16, 16, 7, 0, 0, -1, 0, 1, -1},
                    {15, 368, 122, 16, 16, 7, 0, 0, -1, 0, 1, -1},
                    {15, 416, 58, 16, 16, 7, 0, 0, -1, 0, 1, -1},
                    {15, 480, 16, 16, 16, 7, 0, 0, -1, 0, 1, -1},
                    {15, 560, 74, 16, 16, 7, 0, 0, -1, 0, 1, -1},
                    {15, 608, 42, 16, 16, 7, 0, 0, -1, 0, 1, -1},
                    {15, 720, 58, 16, 16, 7, 0, 0, -1, 0, 1, -1},
                    {15, 752, 26, 16, 16, 7, 0, 0, -1, 0, 1, -1},
                    {15, 784, 74, 16, 16, 7, 0, 0, -1, 0, 1, -1},
                    {15, 704, 122, 16, 16, 7, 0, 0, -1, 0, 1, -1},
                    {15, 880, 58, 16, 16, 7, 0, 0, -1, 0, 1, -1},
                    {15, 944, 42, 16, 16, 7, 0, 0, -1, 0, 1, -1},
                    {18, 208, 106, 27, 15, 8, 0, 0, 0, 0, 4, -1},
                    {18, 496, 106, 27, 15, 8, 0, 0, 0, 0, 4, -1},
                    {18, 592, 106, 27, 15, 8, 0, 0, 0, 0, 4, -1},
                    {18, 960, 106, 27, 15, 8, 0, 0, 0, 0, 4, -1},
                    {16, 256, 58, 16, 15, 6, 0, 0, 0, 0, 4, -1},
                    {16, 368, 90, 16, 15, 6, 0, 0, 0, 0, 4, -1},
                    {16, 640, 58, 16, 15, 6, 0, 0, 0, 0, 4, -1},
                    {16, 816, 42, 16, 15, 6, 0, 0, 0, 0, 4, -1}
                };
                // Levels 3 and 7 start the player in state 8. With floatTimer 0 the player sinks
                // at once instead of floating.
                floatTimer = 0;
                break;
            }

            case 4: // 雪人
            {
                if (spawnTable == null) {
                    // Row 0 is the boss (behaviour 10, [10] 5 for its arcs). Row 1, frame 23,
                    // waits with [7] -1 until the boss ends a throw on frame 22.
                    spawnTable = new int[][]{
                        {20, 96, 106, 20, 28, 10, 0, 0, -1, 15, 5, -1},
                        {23, 80, 86, 7, 7, 11, 0, -1, -1, 0, -1, 0}
                    };
                }
                if (bossBarImage == null) {
                    bossBarImage = loadImage("/bossbar.png");
                }
                break;
            }

            case 6: // 水晶洞
            {
                spawnTable = new int[][]{
                    {6, 48, 106, 14, 15, -1, 0, 0, -1, 0, 1, -1},
                    {13, 178, 16, 9, 16, 3, 0, 0, -1, 0, 0, 0},
                    {13, 258, 16, 9, 16, 3, 0, 0, -1, 0, 0, 0},
                    {13, 386, 16, 9, 16, 3, 0, 0, -1, 0, 0, 0},
                    {13, 690, 16, 9, 16, 3, 0, 0, -1, 0, 0, 0},
                    {13, 946, 16, 9, 16, 3, 0, 0, -1, 0, 0, 0},
                    {13, 1090, 16, 9, 16, 3, 0, 0, -1, 0, 0, 0},
                    {11, 112, 106, 16, 22, -1, 0, 0, -1, 0, 4, -1},
                    {14, 112, 88, 5, 5, 5, 0, -1, -1, 0, 4, 0},
                    {11, 560, 106, 16, 22, -1, 0, 0, -1, 0, 4, -1},
                    {14, 560, 88, 5, 5, 5, 0, -1, -1, 0, 4, 0},
                    {11, 656, 106, 16, 22, -1, 0, 0, -1, 0, 4, -1},
                    {14, 656, 88, 5, 5, 5, 0, -1, -1, 0, 4, 0},
                    {11, 992, 106, 16, 22, -1, 0, 0, -1, 0, 4, -1},
                    {14, 992, 88, 5, 5, 5, 0, -1, -1, 0, 4, 0},
                    {11, 1040, 106, 16, 22, -1, 0, 0, -1, 0, 4, -1},
                    {14, 1040, 88, 5, 5, 5, 0, -1, -1, 0, 4, 0},
                    {11, 1168, 106, 16, 22, -1, 0, 0, -1, 0, 4, -1},
                    {14, 1168, 88, 5, 5, 5, 0, -1, -1, 0, 4, 0},
                    {9, 208, 74, 16, 16, 2, 0, 0, 0, 0, 4, -1},
                    {9, 400, 58, 16, 16, 2, 0, 0, 0, 0, 4, -1},
                    {9, 912, 26, 16, 16, 2, 0, 0, 0, 0, 4, -1},
                    {9, 1104, 74, 16, 16, 2, 0, 0, 0, 0, 4, -1},
                    {12, 256, 106, 16, 16, 4, 0, 0, 0, -1, 1, -1},
                    {12, 848, 106, 16, 16, 4, 0, 0, 0, -1, 1, -1}
                };
                break;
            }

            case 7: // 珊瑚海
            {
                // Rows with transform 8192 (0x2000) start moving right and are drawn flipped; the
                // others start moving left.
                spawnTable = new int[][]{
                    {15, 112, 26, 16, 16, 7, 8192, 0, -1, 0, 1, -1},
                    {15, 112, 74, 16, 16, 7, 0, 0, -1, 0, 1, -1},
                    {15, 160, 90, 16, 16, 7, 0, 0, -1, 0, 1, -1},
                    {15, 208, 58, 16, 16, 7, 0, 0, -1, 0, 1, -1},
                    {15, 240, 106, 16, 16, 7, 0, 0, -1, 0, 1, -1},
                    {15, 448, 58, 16, 16, 7, 0, 0, -1, 0, 1, -1},
                    {15, 512, 26, 16, 16, 7, 8192, 0, -1, 0, 1, -1},
                    {15, 528, 74, 16, 16, 7, 8192, 0, -1, 0, 1, -1},
                    {15, 592, 106, 16, 16, 7, 0, 0, -1, 0, 1, -1},
                    {15, 608, 42, 16, 16, 7, 0, 0, -1, 0, 1, -1},
                    {15, 656, 42, 16, 16, 7, 0, 0, -1, 0, 1, -1},
                    {15, 688, 106, 16, 16, 7, 0, 0, -1, 0, 1, -1},
                    {15, 784, 58, 16, 16, 7, 0, 0, -1, 0, 1, -1},
                    {15, 832, 90, 16, 16, 7, 0, 0, -1, 0, 1, -1},
                    {15, 912, 58, 16, 16, 7, 0, 0, -1, 0, 1, -1},
                    {15, 960, 90, 16, 16, 7, 0, 0, -1, 0, 1, -1},
                    {16, 160, 58, 16, 15, 6, 0, 0, 0, 0, 4, -1},
                    {16, 272, 90, 16, 15, 6, 0, 0, 0, 0, 4, -1},
                    {16, 640, 74, 16, 15, 6, 0, 0, 0, 0, 4, -1},
                    {16, 864, 42, 16, 15, 6, 0, 0, 0, 0, 4, -1},
                    {16, 976, 74, 16, 15, 6, 0, 0, 0, 0, 4, -1},
                    {18, 352, 106, 27, 15, 8, 0, 0, 0, 0, 4, -1},
                    {18, 416, 106, 27, 15, 8, 0, 0, 0, 0, 4, -1},
                    {18, 752, 106, 27, 15, 8, 0, 0, 0, 0, 4, -1}
                };
                floatTimer = 0;
                break;
            }

            default: {
            }
        }
    }

    // animation frames of the scrolling props in levels 1, 5 and 8
    Image[][] tileAnimSources;

    /*  Thread start Method ||
     * ========= */
    public final void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /*  Thread stop Method ||
     * ========= */
    public final void stopThread() {
        // The loop sees exiting on its next check. Since gameThread is null afterwards, run's last
        // check does not call quitApp.
        exiting = true;
        frames = null;
        gameThread = null;
        System.gc();
    }

    /**
     * Draws the screen for the current state. STATE_INIT also advances to STATE_LOADING here, so
     * loading starts only after the logo has been painted. The play and in-game menu screens go
     * through drawGame, which can itself change state.
     */
    protected final void paint(Graphics g) {
        try {
            switch (state) {
                case STATE_INIT: {
                    g.drawImage(loadImage("/logo.png"), 0, 0, 20);
                    state = STATE_LOADING;
                    return;
                }

                case STATE_MENU: {
                    switch (menuScreen) {
                        case 0  /*游戏菜单*/: {
                            g.drawImage(coverImage, 0, 0, 20);
                            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            g.setColor(196, 38, 190);
                            for (byte i = 0; i < 4; i++) {
                                // Four rects of growing height form an arrow mark on each side of
                                // the menu image. blinkCounter % 5 shifts both marks up to 4 px
                                // outward and then back.
                                g.drawRect((canvasWidth >> 1) - 32 + i - blinkCounter % 5, canvasHeight - 10 - i, 1, 1 + 2 * i);
                                g.drawRect((canvasWidth >> 1) + 32 - i + blinkCounter % 5, canvasHeight - 10 - i, 1, 1 + 2 * i);
                            }
                            // blinkCounter changes on every second menu pass, so each confirm
                            // image stays for two passes.
                            if (blinkCounter % 2 == 0) {
                                g.drawImage(confirmImage, 2, canvasHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
                            } else {
                                g.drawImage(confirmImage2, 2, canvasHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
                            }
                            if (menuCursor == 0) {
                                g.drawImage(startMenuImage, canvasWidth >> 1, canvasHeight - 4, Graphics.BOTTOM | Graphics.HCENTER);
                            } else if (menuCursor == 2) {
                                g.drawImage(aboutMenuImage, canvasWidth >> 1, canvasHeight - 4, Graphics.BOTTOM | Graphics.HCENTER);
                            } else if (menuCursor == 1) {
                                g.drawImage(helpMenuImage, canvasWidth >> 1, canvasHeight - 4, Graphics.BOTTOM | Graphics.HCENTER);
                            } else if (menuCursor == 3) {
                                g.drawImage(quitMenuImage, canvasWidth >> 1, canvasHeight - 4, Graphics.BOTTOM | Graphics.HCENTER);
                            }
                            break;
                        }
                        case 1  /*关于*/: {
                            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            g.setColor(0x000000);
                            g.fillRect(0, 0, canvasWidth, canvasHeight);
                            g.setColor(0xffffff);
                            g.drawString("发行商网站：", 6, 42, 20);
                            g.drawString("客服电话与Email：", 6, 78, 20);
                            g.setColor(0xffff00);
                            g.drawString("星辰无线代理发行", 4, 18, 20);
                            g.drawString("http://www.publisher.example", 4, 54, 20);
                            g.drawString("010-00000000", 4, 90, 20);
                            g.drawString("service@publisher.example", 4, 102, 20);
                            g.drawImage(returnImage, canvasWidth - 2, canvasHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
                            break;
                        }
                        case 2  /*游戏说明*/: {
                            g.setColor(0x000000);
                            g.fillRect(0, 0, canvasWidth, canvasHeight);
                            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            g.setColor(0xffffff);
                            g.drawString("5       攻击", 2, 2, Graphics.TOP | Graphics.LEFT);
                            g.drawString("6/→    前进", 2, 20, Graphics.TOP | Graphics.LEFT);
                            g.drawString("4/←    后退", 2, 38, Graphics.TOP | Graphics.LEFT);
                            g.drawString("2/↑    竖直上跳", 2, 56, Graphics.TOP | Graphics.LEFT);
                            g.drawString("8/↓    下蹲", 2, 74, Graphics.TOP | Graphics.LEFT);
                            g.drawString("3/→↑  向前跳", 2, 92, Graphics.TOP | Graphics.LEFT);
                            g.drawImage(returnImage, canvasWidth - 2, canvasHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
                            break;
                        }
                        // The in-game menu draws the frozen game underneath through drawGame. The
                        // item held in menuSelect is drawn in orange.
                        case 5: { // in-game menu
                            if (helpOpen || confirmShown) {
                                if (helpOpen) { // help page
                                    g.setColor(0x000000);
                                    g.fillRect(0, 0, canvasWidth, canvasHeight);
                                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                                    g.setColor(0xffffff);
                                    g.drawString("5       攻击", 2, 2, Graphics.TOP | Graphics.LEFT);
                                    g.drawString("6/→    前进", 2, 20, Graphics.TOP | Graphics.LEFT);
                                    g.drawString("4/←    后退", 2, 38, Graphics.TOP | Graphics.LEFT);
                                    g.drawString("2/↑    竖直上跳", 2, 56, Graphics.TOP | Graphics.LEFT);
                                    g.drawString("8/↓    下蹲", 2, 74, Graphics.TOP | Graphics.LEFT);
                                    g.drawString("3/→↑  向前跳", 2, 92, Graphics.TOP | Graphics.LEFT);
                                    g.drawImage(returnImage, canvasWidth - 2, canvasHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
                                } else if (confirmShown) { // prompt before returning to the main menu
                                    // The prompt draws over the game frame, with the chosen answer
                                    // in orange and the other in white.
                                    drawGame(g);
                                    if (confirmChoice) {
                                        // selected item in orange
                                        g.setColor(0xff8a00);
                                        g.drawString("确定", canvasWidth / 3, canvasHeight / 3, Graphics.TOP | Graphics.HCENTER);
                                        g.setColor(0xffffff);
                                        g.drawString("取消", canvasWidth * 2 / 3, canvasHeight / 3, Graphics.TOP | Graphics.HCENTER);
                                    } else {
                                        g.setColor(0xffffff);
                                        g.drawString("确定", canvasWidth / 3, canvasHeight / 3, Graphics.TOP | Graphics.HCENTER);
                                        g.setColor(0xff8a00);
                                        g.drawString("取消", canvasWidth * 2 / 3, canvasHeight / 3, Graphics.TOP | Graphics.HCENTER);
                                    }
                                }
                            } else {
                                drawGame(g);

                                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                                g.setColor(0xffffff);
                                // A white rect 1 px larger on each side than the green panel forms
                                // its border.
                                g.fillRect(35, 22, 56, 58); // border
                                g.setColor(0x2fc099);
                                g.fillRect(36, 23, 54, 56); // panel
                                if (menuSelect == 0) { // back to game
                                    g.setColor(0xff8a00);
                                    g.drawString("回到游戏", canvasWidth >> 1, 27, Graphics.TOP | Graphics.HCENTER);
                                    g.setColor(0xffffff);
                                    g.drawString("帮助", canvasWidth >> 1, 45, Graphics.TOP | Graphics.HCENTER);
                                    g.drawString("主菜单", canvasWidth >> 1, 63, Graphics.TOP | Graphics.HCENTER);
                                } else if (menuSelect == 1) { // help
                                    g.setColor(0xffffff);
                                    g.drawString("回到游戏", canvasWidth >> 1, 27, Graphics.TOP | Graphics.HCENTER);
                                    g.setColor(0xff8a00);
                                    g.drawString("帮助", canvasWidth >> 1, 45, Graphics.TOP | Graphics.HCENTER);
                                    g.setColor(0xffffff);
                                    g.drawString("主菜单", canvasWidth >> 1, 63, Graphics.TOP | Graphics.HCENTER);
                                } else if (menuSelect == 2) { // main menu
                                    g.setColor(0xffffff);
                                    g.drawString("回到游戏", canvasWidth >> 1, 27, Graphics.TOP | Graphics.HCENTER);
                                    g.setColor(0xffffff);
                                    g.drawString("帮助", canvasWidth >> 1, 45, Graphics.TOP | Graphics.HCENTER);
                                    g.setColor(0xff8a00);
                                    g.drawString("主菜单", canvasWidth >> 1, 63, Graphics.TOP | Graphics.HCENTER);
                                }
                            }
                            break;
                        }
                        default: {
                        }
                    }
                    break;
                }

                case LEVEL_SPLASH: {
                    g.setColor(0x55e3);
                    g.fillRect(0, 0, canvasWidth, canvasHeight);
                    g.setColor(0xffffff);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    g.drawString(levelNames[level - 1], canvasWidth >> 1, 50, Graphics.TOP | Graphics.HCENTER);

                    break;
                }

                case STATE_PLAY: {
                    drawGame(g);
                    break;
                }

                case STATE_GAME_OVER: {
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                    g.setColor(0xffffff);
                    g.drawString("游戏结束", canvasWidth >> 1, canvasWidth >> 1, Graphics.BOTTOM | Graphics.HCENTER);

                    break;
                }

                default: {
                }

            }
        } catch (Exception exception) {

            g.setClip(0, 0, canvasWidth, canvasHeight);
            g.setColor(0x000000);
            exception.printStackTrace();
            // Keys are delivered on this same thread, so paint returns until '0' has been pressed.
            if (lastKey != KEY_NUM0) {
                return;
            }
            exiting = true;
        }
    }

    /**
     * Draws one play frame in layers: backdrop, tiles, sprites, boss bar, player, bananas and HUD.
     * It also makes two transitions as side effects: it enters the bonus stage once bonusPending
     * is set, and once levelEnding is set it resets the level and moves on to the next splash or
     * the ending text.
     */
    void drawGame(Graphics g) {
        directGraphics = DirectUtils.getDirectGraphics(g);
        if (!levelEnding) {
            if (!bonusStage) {

                // Levels 1, 5 and 8 draw the sky layers and advance the shared tile animation,
                // levels 2, 4 and 6 clear to black, and levels 3 and 7 draw no backdrop before the
                // tiles.
                switch (level) {
                    case 1:
                    case 5:
                    case 8: {
                        // missionImages[3] fills the screen, [0] stays fixed, and [1] and [2]
                        // scroll at cloud1X and cloud2X.
                        g.drawImage(missionImages[3], 0, 0, 20);
                        g.drawImage(missionImages[0], 80, 16, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(missionImages[1], cloud1X, 32, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(missionImages[2], cloud2X, 32, Graphics.TOP | Graphics.LEFT);
                        // Writing the current frame into these slots animates every map cell that
                        // uses them: prop 4 every frame, tiles 9 and 11 every third frame.
                        // tileAnimSources keeps both frames because these slots are overwritten.
                        propImages[4] = currentFrame(tileAnimSources[0]);
                        if (frameCount % 3 == 0) {
                            tileImages[9] = currentFrame(tileAnimSources[1]);
                            tileImages[11] = currentFrame(tileAnimSources[2]);
                        }
                        break;
                    }
                    case 2:
                    case 4:
                    case 6: {
                        g.setColor(0x00000);
                        g.fillRect(0, 0, canvasWidth, canvasHeight);
                        break;
                    }
                    default: {
                    }
                }
                // Tiles are drawn before sprites and the player, so those appear on top of the
                // map.
                drawTiles(g);
                for (int i = 0; i < spriteSlots.length; i++) {
                    if (spriteSlots[i] != null) {
                        drawSprite(g, spriteSlots[i]);
                    }
                }
                // boss health bar
                if (level == 4) {
                    // The clip width is the boss's health in pixels, so the level 4 bar shows 20
                    // px at full health and loses 1 px per hit.
                    g.setClip(canvasWidth - 27, 3, level4BossHealth, 3);
                    g.drawImage(bossBarImage, canvasWidth - 27, 3, 20);
                    g.setClip(0, 0, canvasWidth, canvasHeight);
                } else if (level == 8) {
                    g.setClip(canvasWidth - 27, 3, level8BossHealth, 3);
                    g.drawImage(bossBarImage, canvasWidth - 27, 3, 20);
                    g.setClip(0, 0, canvasWidth, canvasHeight);
                }

                drawPlayer(g);
                for (int i = 0; i < bananas.length; i++) {
                    if (bananas[i][7] == 1) {
                        drawBanana(g, bananas[i]);
                    }
                }
                g.drawImage(timebarImage, 3, 3, 20);
                g.setColor(0xffffff);
                // With health 20, the 6 used units are painted white from x 26 to 32.
                g.fillRect((32 - (maxHealth - health)), 5, (maxHealth - health), 2); // covers the used part of the time bar
                g.setColor(255, 66, 55);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.drawString("x" + lifeCount, 44, 3, Graphics.TOP | Graphics.LEFT); // lives
                if (levelClear) {
                    g.setColor(0xffff);
                    g.drawString("过关!", canvasWidth >> 1, 45, Graphics.TOP | Graphics.HCENTER);
                }

                // While the entrance jump is in the air, the cannon image is drawn at its fixed
                // level position and the method returns. The bonus switch below therefore waits
                // until run clears cannonMode on landing.
                if (cannonMode) {
                    g.translate(-cameraX, -cameraY);
                    if (level == 1) {
                        g.drawImage(monsterImages[monsterImages.length - 1], 607, 107, Graphics.BOTTOM | Graphics.LEFT);
                    } else if (level == 2) {
                        g.drawImage(monsterImages[monsterImages.length - 1], 528, 107, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    g.translate(cameraX, cameraY);
                    return;
                }
                // switches to the bonus stage, keeping the level to restore it later
                if (bonusPending && !bonusDone) {
                    // The live level's arrays and camera are parked in the saved fields. The bonus
                    // map then replaces tileImages, propImages and both grids.
                    playerState = 6;
                    savedCameraX = cameraX;
                    savedTileImages = tileImages;
                    savedTileLayer = tileLayer;
                    savedCollisionMap = collisionMap;
                    savedPropImages = propImages;
                    // The player comes back 6 px left of where the bonus stage began.
                    savedPlayerX = playerX - 6;
                    savedLevelWidth = levelWidth;
                    cameraX = 0;
                    // tileImages is given 2 slots before loadMap, so bonus prop ids are offset by
                    // 2 + 26.
                    tileImages = new Image[2];
                    propImages = new Image[6];
                    tileImages[0] = loadImage("/mission1/1/90.png");
                    seaFrames = new Image[2];
                    seaFrames[0] = loadImage("/mission1/1/90.png");
                    seaFrames[1] = loadImage("/mission1/1/91.png");
                    if (seaImage == null) {
                        seaImage = loadImage("/mission1/3.png");
                    }

                    Image image = loadImage("/fruits.png");
                    for (byte idx = 0; idx < propImages.length; idx++) {
                        propImages[idx] = cropFrame(image, fruitFrameRects[idx]);
                    }

                    System.gc();
                    surfImage = loadImage("/surf.png");
                    // 48 columns make 768 px. levelHeight keeps the level's 8 rows, which loadMap
                    // uses for the bonus grids.
                    levelWidth = 48;
                    loadMap("map9n");

                    playerState = 6;
                    frameIndex = 0;
                    facing = RIGHT;
                    playerX = 2;
                    playerY = 20;
                    updatePlayerBounds();

                    // There are five boards at columns 0, 15, 21, 33 and 42 with bottoms at y 116,
                    // drawn BOTTOM|LEFT. isFree's exact test puts the player on one at playerY
                    // 103.
                    surfboards = new int[][]{
                        {0 * tileSize, 7 * tileSize + 4, 0},
                        {15 * tileSize, 7 * tileSize + 4, 0},
                        {21 * tileSize, 7 * tileSize + 4, 0},
                        {33 * tileSize, 7 * tileSize + 4, 0},
                        {42 * tileSize, 7 * tileSize + 4, 0}
                    };
                    bonusStage = true;
                    return;
                }
                return;
            }

            // bonus stage
            g.drawImage(seaImage, 0, 0, 20);
            if (animTick % 3 == 0) {
                tileImages[0] = currentFrame(seaFrames);
            }
            drawTiles(g);
            // The two translates cancel out, so the player is drawn at screen x playerX like in
            // the level.
            g.translate(-cameraX, -cameraY);
            if (facing == RIGHT) {
                g.drawImage(playerImages[frameIndex], cameraX + playerX, cameraY + playerY, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                directGraphics = DirectUtils.getDirectGraphics(g);
                directGraphics.drawImage(playerImages[frameIndex], cameraX + playerX, cameraY + playerY, Graphics.BOTTOM | Graphics.LEFT, 8192);
            }
            g.translate(cameraX, cameraY);
            for (int i = 0; i < bananas.length; i++) {
                if (bananas[i][7] == 1) {
                    drawBanana(g, bananas[i]);
                }
            }
            g.drawImage(timebarImage, 3, 3, 20);
            g.setColor(0xffffff);
            g.fillRect((32 - (maxHealth - health)), 5, (maxHealth - health), 2);
            g.setColor(0x000000);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString("x" + lifeCount, 44, 3, Graphics.TOP | Graphics.LEFT);
            for (byte i = 0; i < surfboards.length; i++) {

                g.translate(-cameraX, 0);
                // The clip stays at y 100 to 116 while a board's bottom y grows, so a sinking
                // board slides down out of view.
                g.setClip(surfboards[i][0], 100, 16, 16);
                g.drawImage(surfImage, surfboards[i][0], surfboards[i][1], Graphics.BOTTOM | Graphics.LEFT);
                g.translate(cameraX, 0);
            }
        } else {
            // resetLevelState runs before level++, so its level checks free the finished level's
            // images and reset its boss values.
            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), getHeight());
            resetLevelState();
            level++;
            // Levels up to 8 continue with the splash. Past 8, the ending text is painted 20
            // times, and then the menu returns at level 1.
            if (level <= 8) {
                state = LEVEL_SPLASH;
                levelEnding = false;
            } else if (endCounter > 0) {
                g.setColor(0xffff);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.drawString("通关，游戏结束", canvasWidth >> 1, 45, Graphics.TOP | Graphics.HCENTER);
                endCounter--;
            } else {
                endCounter = 20;
                levelEnding = false;
                state = STATE_MENU;
                menuScreen = 0;
                level = 1;
            }
        }
    }

// =========================================================================
// = The MAIN GAME LOOP                                                   =
// =========================================================================
    public final void run() {
        // Each loop pass is one frame: the state's work (which repaints), then input, timer decay,
        // GC and a sleep that pads the pass to 90 ms.
        long timebaseStart = 0L;
        long totalTime = 0L;
        long timeDiff = 0L;

        try {
            while (!exiting) {

                timebaseStart = System.currentTimeMillis();
                switch (state) {
                    // Reached after paint has drawn the logo in STATE_INIT. It loads the player
                    // images, switches to the menu and keeps the logo on screen for 1.2 s.
                    case STATE_LOADING: {
                        initResources();
                        state = STATE_MENU;
                        Thread.sleep(1200);
                        break;
                    }
                    case STATE_MENU: {
                        // animCounter counts main-menu passes, and blinkCounter advances on every
                        // second one.
                        if (menuScreen == 0) {
                            animCounter++;
                            if (animCounter % 2 == 0) {
                                blinkCounter++;
                            }

                            // The main menu images are loaded lazily because starting a game sets
                            // them to null. Coming back to the menu loads them again.
                            if (coverImage == null) {
                                coverImage = loadImage("/cover.png");
                            }
                            if (startMenuImage == null) {
                                startMenuImage = loadImage("/startMenu.png");
                            }
                            if (helpMenuImage == null) {
                                helpMenuImage = loadImage("/helpMenu.png");
                            }
                            if (aboutMenuImage == null) {
                                aboutMenuImage = loadImage("/aboutMenu.png");
                            }
                            if (quitMenuImage == null) {
                                quitMenuImage = loadImage("/quitMenu.png");
                            }
                            if (confirmImage == null) {
                                confirmImage = loadImage("/confirm.png");
                            }
                            if (confirmImage2 == null) {
                                confirmImage2 = loadImage("/confirm1.png");
                            }
                            if (returnImage == null) {
                                returnImage = loadImage("/return.png");
                            }
                        }

                        if (menuScreen == 0) {
                            // menuReady is set only after the images above are in place, and
                            // handleInput ignores main-menu keys until then.
                            menuReady = true;
                        }
                        repaint();
                        serviceRepaints();
                        break;
                    }
                    // There is no break here: after one extra repaint this state runs the splash
                    // case below, which loads the level.
                    case STATE_SLEEP:
                        repaint();
                        serviceRepaints();
                    // loadLevel runs before the repaint, so the level name is shown while the
                    // level is already built. The state then waits 1 s and starts play.
                    case LEVEL_SPLASH: {
                        loadLevel();
                        repaint();
                        serviceRepaints();
                        Thread.sleep(1000);
                        state = STATE_PLAY;
                        break;
                    }
                    case STATE_PLAY: {
                        if (!bonusStage) {
                            // checkLevelEnd comes first, so once levelClear is set the walk-out
                            // branch below already takes over in this frame.
                            checkLevelEnd();
                            if (!levelClear) {
                                // leaving the cannon area cancels the bonus entrance
                                if (cannonMode && playerState == 0 && playerY == 106) {
                                    // cannonMode is cleared when the player lands (state 0, y 106)
                                    // overlapping the cannon spot, level x 607 to 623 in level 1.
                                    // bonusPending stays set, so this frame's paint switches to
                                    // the bonus stage.
                                    if (level == 1) {
                                        if (playerX + cameraX < 623 && playerX + cameraX + 20 > 607) {
                                            cannonMode = false;
                                        }
                                    } else if (level == 2) {
                                        if (playerX + cameraX < 544 && playerX + cameraX + 20 > 528) {
                                            cannonMode = false;
                                        }
                                    }
                                }
                                // While invulnTimer is not 0, checkDamage ignores sprites and
                                // hazards and drawPlayer blinks the player.
                                if (invulnTimer != 0) {
                                    invulnTimer--;
                                }
                                frameCount++;

                                // the time bar drains outside the boss levels
                                if (level != 4 && level != 8 && frameCount % 40 == 0 && --health < 0) {
                                    health = 0;
                                }
                                // A dying player is not tested again. Otherwise checkDamage would
                                // call resetJumpState every frame and restart the dying rise.
                                if (playerState != 7) {
                                    checkDamage();
                                }

                                // Slots whose row was marked [7] 0 are emptied before
                                // updateSprites runs, which frees room for rows coming into view.
                                removeInactiveSprites();

                                updateSprites(spawnTable);

                                // Only live sprites ([9] 1) are tested. The arguments are the
                                // sprite's right, left, bottom and top, and hitsAnyBanana removes
                                // the first banana that overlaps.
                                for (int i = 0; i < spriteSlots.length; i++) {
                                    if (spriteSlots[i] != null && spriteSlots[i][9] == 1 && hitsAnyBanana(bananas, spriteSlots[i][1] + spriteSlots[i][3], spriteSlots[i][1], spriteSlots[i][2], spriteSlots[i][2] - spriteSlots[i][4])) {
                                        switch (spriteSlots[i][0]) {
                                            case 2:
                                            case 3:
                                            case 27:
                                                // Frames 2, 3 and 27 are knocked up first: with [10]
                                                // 4, applyFall lifts them 8, 4 and 2 px before they
                                                // drop.
                                                spriteSlots[i][10] = 4;
                                                spriteSlots[i][9] = 0;
                                                break;
                                            case 12:
                                                // Frame 12 falls only when banana row 0 holds the
                                                // powered-up image.
                                                if (bananas[0][0] == 1) {
                                                    spriteSlots[i][9] = 0;
                                                }
                                                break;
                                            // These are immune, but hitsAnyBanana has still used
                                            // up the banana.
                                            case 13:
                                            case 14:
                                            case 23:
                                                break;
                                            case 20:
                                            case 21:
                                            case 22:
                                                // level4BossHealth is the clip width of the boss bar, so
                                                // each hit shortens it by 1 px.
                                                if (--level4BossHealth == 0) {
                                                    spriteSlots[i][9] = 0;
                                                    bossDefeated = true;
                                                    break;
                                                }
                                                if (bossState == 0 && invulnTimer != 0) {
                                                    bossState = 4;
                                                }
                                                break;
                                            case 24:
                                            case 25:
                                            case 26:
                                                if (--level8BossHealth == 0) {
                                                    spriteSlots[i][9] = 0;
                                                    bossDefeated = true;
                                                    break;
                                                }
                                                if (bossState == 0 && invulnTimer != 0) {
                                                    bossState = 4;
                                                }
                                                break;
                                            default:
                                                // Other frames fall from their current [10]. A
                                                // walker row with [10] 4 rises 8, 4 and 2 px first,
                                                // and one with [10] 0 drops at once.
                                                spriteSlots[i][9] = 0;
                                                break;
                                        }
                                    }
                                }

                                // Probing one pixel lower finds ground still under the player. On
                                // row 7 the player rests at y 106, where (106 + 5) / 16 = 6, while
                                // y 107 gives (107 + 5) / 16 = 7, a solid row.
                                if (playerState == 0 || playerState == 1 || playerState == 4) {
                                    playerY++;
                                    if (isFree()) {
                                        playerState = 6;
                                    }
                                    playerY--;
                                }
                                // fell out of the level
                                if (playerY - 30 >= groundY) {
                                    // A life is lost when the feet pass y 158 (groundY + 30).
                                    // Losing the last life switches to game over and frees the
                                    // level; otherwise the level restarts.
                                    lifeCount--;
                                    if (lifeCount == 0) {
                                        state = STATE_GAME_OVER;
                                        resetLevelState();
                                        level = 1;
                                    } else {
                                        restartLevel();
                                    }
                                }
                                if (playerState != 7) {
                                    collectFruits();
                                }
                                // Skipped after a game over, since resetLevelState has just
                                // dropped the maps that isBlocked and the sprite updates read.
                                if (state != STATE_GAME_OVER) {
                                    updatePlayer();
                                    for (byte i = 0; i < bananas.length; i++) {
                                        // A banana on a solid cell is removed before it moves in
                                        // this frame.
                                        if (bananas[i][7] == 1 && isBlocked(bananas[i])) {
                                            bananas[i][7] = 0;
                                        }
                                        if (bananas[i][7] == 1) {
                                            moveBanana(bananas[i]);
                                        }
                                    }
                                    if (spriteSlots != null) {
                                        for (int i = 0; i < spriteSlots.length; i++) {
                                            if (spriteSlots[i] != null) {
                                                updateSpriteByType(spriteSlots[i]);
                                                // In levels 4 and 8, a sprite leaving the view on
                                                // any side is emptied from its slot, and its row
                                                // keeps its [7] value.
                                                if (level == 4 || level == 8) {
                                                    if (spriteSlots[i] != null && (spriteSlots[i][1] + spriteSlots[i][3] < cameraX || spriteSlots[i][1] > cameraX + canvasWidth || spriteSlots[i][2] - spriteSlots[i][4] > cameraY + canvasHeight || spriteSlots[i][2] < cameraY)) {
                                                        spriteSlots[i] = null;
                                                    }
                                                } else {
                                                    // Elsewhere a sprite is retired only when it leaves
                                                    // the left, bottom or top of the view. A spawned row
                                                    // gets [7] 0, which returns it to waiting where
                                                    // updateSprites tests it against the view each
                                                    // frame; a launched row ([7] -1) is just emptied
                                                    // from its slot.
                                                    if (spriteSlots[i][1] + spriteSlots[i][3] < cameraX || spriteSlots[i][2] - spriteSlots[i][4] > cameraY + canvasHeight || spriteSlots[i][2] < cameraY) {
                                                        if (spriteSlots[i][7] != -1) {
                                                            spriteSlots[i][7] = 0;
                                                        } else {
                                                            spriteSlots[i] = null;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // background scrolling
                                    if (level == 1 || level == 5 || level == 8) {
                                        // cameraShift moves the two backdrop images against the walk.
                                        // Once 32 px off the left they re-enter at the right edge,
                                        // with 1 in 50 odds per frame.
                                        cloud1X -= cameraShift;
                                        cloud2X -= cameraShift;
                                        cameraShift = 0;
                                        if (cloud1X < -32 && randomInt(50) == 3) {
                                            cloud1X = canvasWidth;
                                        }
                                        if (cloud2X < -32 && randomInt(50) == 33) {
                                            cloud2X = canvasWidth;
                                        }
                                    }
                                }
                            } else {
                                // level cleared: the player walks off to the right
                                if (playerX + cameraX < levelWidth * tileSize) {
                                    // Standing is turned into a right walk step every frame, so
                                    // the player walks out without input.
                                    if (playerState == 0) {
                                        facing = RIGHT;
                                        playerState = 1;
                                        updatePlayer();
                                    } else if (playerState == 8) {
                                        // Emptying floatTimer makes a floating player sink
                                        // straight away.
                                        floatTimer = 0;
                                        updatePlayer();
                                    } else {
                                        updatePlayer();
                                    }
                                    for (byte i = 0; i < bananas.length; i++) {
                                        if (bananas[i][7] == 1 && isBlocked(bananas[i])) {
                                            bananas[i][7] = 0;
                                        }
                                        if (bananas[i][7] == 1) {
                                            moveBanana(bananas[i]);
                                        }
                                    }
                                    // Level 3 leaves its sprites still during the walk-out.
                                    if (level != 3) {
                                        for (int i = 0; i < spriteSlots.length; i++) {
                                            if (spriteSlots[i] != null) {
                                                updateSpriteByType(spriteSlots[i]);
                                            }
                                        }
                                    }
                                } else {
                                    levelEnding = true;
                                }
                            }
                            repaint();
                            serviceRepaints();
                            // This is the pass where cannonMode has just been cleared with
                            // bonusPending set: the paint above has switched to the bonus stage,
                            // and the loop holds that first frame for 1 s.
                            if (bonusPending && !cannonMode && !bonusDone) {
                                Thread.sleep(1000);
                            }
                            break;
                        }
                        // leaving the bonus stage restores the saved level
                        if (playerY > canvasHeight || playerX >= canvasWidth || playerX < 0) {
                            bonusStage = false;
                            bonusDone = true;
                            cameraX = savedCameraX;
                            // tileImages must be back before loadMap, whose prop offset uses its
                            // length. loadMap then rebuilds both grids from the level's file.
                            tileImages = savedTileImages;
                            tileLayer = savedTileLayer;
                            collisionMap = savedCollisionMap;
                            propImages = savedPropImages;
                            levelWidth = savedLevelWidth;
                            loadMap("map" + level + "n");

                            // The player drops back in from y 20 at the saved x, in the falling
                            // state, and lands through the level's normal falling code.
                            playerState = 6;
                            frameIndex = 0;
                            facing = RIGHT;
                            playerX = savedPlayerX;
                            playerY = 20;
                            updatePlayerBounds();

                            // The bonus images are dropped. They are loaded again on the next
                            // visit, which bonusDone prevents until a restart.
                            surfImage = null;
                            seaImage = null;
                            seaFrames = null;
                            surfboards = null;

                            System.gc();
                        }
                        if (bonusStage) {
                            animTick++;
                            collectFruits();
                            // Standing players are probed every frame. That probe also keeps a
                            // ridden board's flag at 0 through isFree.
                            if ((playerState == 0 || playerState == 1 || playerState == 4) && isFree()) {
                                playerState = 6;
                            }
                            // The camera scrolls 3 px per frame once board 0 is past x 32, until
                            // it reaches the map end at 48 × 16 - 128 = 640. Otherwise the player
                            // moves 3 px right on screen.
                            if (surfboards[0][0] > 32 && cameraX != levelWidth * tileSize - screenPad) {
                                scrollRight(3);
                            } else {
                                playerX += 3;
                            }
                            updatePlayer();
                            // Only the first board whose flag is 0 moves, 3 px right per frame,
                            // and the loop stops there; boards before it with flag 1 sink 3 px per
                            // frame, and boards after it wait. A moving board starts sinking once
                            // its right edge reaches the next board or the map end, e.g. board 0
                            // from x 0 switches at x 225, since 225 + 16 reaches board 1 at 240.
                            for (byte i = 0; i < surfboards.length; i++) {
                                if (surfboards[i][2] == 0) {
                                    if (i + 1 < surfboards.length) {
                                        if (surfboards[i][0] + 16 >= surfboards[i + 1][0]) {
                                            surfboards[i][2] = 1;
                                        }
                                    } else if (surfboards[i][0] + 16 >= levelWidth * tileSize) {
                                        surfboards[i][2] = 1;
                                    }
                                }
                                if (surfboards[i][2] == 1) {
                                    surfboards[i][1] += 3;
                                }
                                if (surfboards[i][2] == 0) {
                                    surfboards[i][0] += 3;
                                    break;
                                }
                            }
                            for (byte i = 0; i < bananas.length; i++) {
                                // The bonus stage has no solid-cell test for bananas, so they are
                                // dropped past the screen's right or bottom edge, or by moveBanana
                                // at y 105.
                                if (bananas[i][7] == 1 && (bananas[i][1] > canvasWidth || bananas[i][2] > canvasHeight)) {
                                    bananas[i][7] = 0;
                                }
                                if (bananas[i][7] == 1) {
                                    moveBanana(bananas[i]);
                                }
                            }
                            repaint();
                            serviceRepaints();
                        }
                        break;
                    }
                    case STATE_GAME_OVER: {
                        // The game-over text is repainted on each pass, and the level data and
                        // camera are cleared again on each one.
                        repaint();
                        serviceRepaints();
                        clearLevelData();
                        resetCamera();
                        // The game-over screen stays for 11 frames while gameOverTimer goes from 10
                        // to -1.
                        if (--gameOverTimer < 0) {
                            state = STATE_MENU;
                            menuScreen = 0;
                            gameOverTimer = 10;
                        }
                        break;

                    }

                    default: {
                    }
                }
                // Input is applied after the frame's update and paint, so a press takes effect
                // from the next pass. keyHeld repeats handling every pass while a key is down, and
                // keyPending covers a press released before the pass.
                if (keyHeld || keyPending) {
                    handleInput();
                }
                keyPending = false;
                if (shakeTimer > 0) {
                    shakeTimer--;
                }
                // Both timers are lowered every pass and clamped back to 0 below. crouchJumpTimer
                // is a byte, and without the clamp it would wrap to a positive value after enough
                // passes.
                crouchJumpTimer--;
                forwardJumpTimer--;

                if (forwardJumpTimer < 0) {
                    forwardJumpTimer = 0;
                }
                if (crouchJumpTimer < 0) {
                    crouchJumpTimer = 0;
                }
                System.gc();
                timeDiff = System.currentTimeMillis() - timebaseStart;

                // frame period of at least 90 ms
                if (timeDiff < 90L) {
                    Thread.sleep(90L - timeDiff);
                }
                // A state this frame set while hidden waits for showNotify.
                synchronized (this) {
                    if (hidden && state != STATE_PAUSED) {
                        savedState = state;
                        state = STATE_PAUSED;
                    }
                }
            }
        } catch (Exception exception) {
            repaint();
            serviceRepaints();
            while (lastKey != KEY_NUM0) {

            }
        }
        // gameThread is null once stopThread has run, when the MIDlet is already being destroyed.
        if (gameThread != null) {
            midlet.quitApp();
        }
    }

    private boolean menuReady;

    /**
     * Only records the key. handleInput acts on lastKey in a later loop pass, so of two presses
     * before that pass only the last code is handled.
     */
    protected final void keyPressed(int code) {
        // Code -10 asks the loop to end. run then calls quitApp unless stopThread has already
        // cleared gameThread.
        if (code == -10) {
            exiting = true;
        }
        keyHeld = true;
        // handled by the game loop
        keyPending = true;
        lastKey = code;
        keyConsumed = true;
    }

    /**
     * Releasing any key clears keyHeld, even while another key is still down. The two timers set
     * here open the short windows used for forward and crouch jumps.
     */
    protected final void keyReleased(int code) {
        keyHeld = false;
        if (code == KEY_NUM6 || code == -4 || code == KEY_NUM4 || code == -3) {
            forwardJumpTimer = 4;
        }
        if (code == KEY_NUM8 || code == -2) {
            crouchJumpTimer = 20;
        }
    }

    /* Key handler, called from the game loop */
    final void handleInput() {
        // Applies lastKey to the current state. Menu actions need keyConsumed, which keeps a held
        // key from repeating them. In play, walking repeats every pass the key is held, while
        // jumps, the menu and throws act once per press.
        switch (state) {
            case STATE_MENU: {
                if (keyConsumed) {
                    switch (menuScreen) {
                        case 0  /*首页游戏菜单*/: {
                            if (menuReady) {
                                if (lastKey == KEY_NUM2 || lastKey == KEY_NUM4 || lastKey == -3) {
                                    if (menuCursor == 0) {
                                        menuCursor = 3;
                                    } else {
                                        menuCursor--;
                                    }
                                } else if (lastKey == KEY_NUM8 || lastKey == KEY_NUM6 || lastKey == -4) {
                                    if (menuCursor == 3) {
                                        menuCursor = 0;
                                    } else {
                                        menuCursor++;
                                    }
                                } else if (lastKey == -6 || lastKey == KEY_NUM5) {
                                    // start, help, about, quit
                                    switch (menuCursor) {
                                        case 0  /*START*/: {
                                            // Start goes to the splash for the current level,
                                            // which every path back to this menu has set to 1. The
                                            // main menu images are released, and returnImage is
                                            // kept because the help pages still draw it.
                                            state = LEVEL_SPLASH;

                                            coverImage = null;
                                            startMenuImage = null;
                                            helpMenuImage = null;
                                            aboutMenuImage = null;
                                            quitMenuImage = null;
                                            confirmImage = null;
                                            confirmImage2 = null;
                                            break;
                                        }
                                        case 1  /*游戏说明*/: {
                                            menuScreen = 2;
                                            break;
                                        }
                                        case 2  /*关于*/: {
                                            menuScreen = 1;
                                            break;
                                        }
                                        case 3  /*退出*/: {
                                            // run() quits the MIDlet once its loop ends.
                                            exiting = true;
                                            break;
                                        }

                                        default: {
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 1  /*关于*/: {
                            // -7 or 5 goes back to the main menu. The outer keyConsumed check
                            // makes it act once per press.
                            if (lastKey == -7 || lastKey == KEY_NUM5) {
                                menuScreen = 0;
                            }

                            break;
                        }
                        case 2  /*游戏说明*/: {
                            if (lastKey == -7 || lastKey == KEY_NUM5) {
                                menuScreen = 0;
                            }

                            break;
                        }

                        case 5  /*游戏过程中菜单*/: {
                            if (helpOpen || confirmShown) {
                                if (helpOpen) {
                                    if ((lastKey == -7 || lastKey == KEY_NUM5) && keyConsumed) {
                                        helpOpen = false;
                                        keyConsumed = false;
                                    }
                                } else if (confirmShown) {
                                    // Left picks confirm and right picks cancel, matching where
                                    // paint draws the two answers.
                                    if (lastKey == -3 || lastKey == KEY_NUM4) {
                                        confirmChoice = true;
                                    } else if (lastKey == -4 || lastKey == KEY_NUM6) {
                                        confirmChoice = false;
                                    } else if (lastKey == -6 || lastKey == KEY_NUM5) {
                                        // Confirming leaves the game: the level is freed and set
                                        // to 1, and since the state is still STATE_MENU, the main
                                        // menu shows on the next pass.
                                        if (confirmChoice) {
                                            // back to the main menu
                                            menuSelect = 0;
                                            confirmShown = false;
                                            confirmChoice = false;
                                            resetLevelState();
                                            level = 1;
                                            menuScreen = 0;
                                        } else {
                                            confirmShown = false;
                                            confirmChoice = false;
                                        }
                                    }
                                }
                            } else {
                                // Up, down, left and right all move the highlight, wrapping
                                // between items 0 and 2.
                                if (lastKey == KEY_NUM2 || lastKey == -1 || lastKey == -3) {
                                    if (menuSelect == 0) {
                                        menuSelect = 2;
                                    } else {
                                        menuSelect--;
                                    }
                                } else if (lastKey == KEY_NUM8 || lastKey == -2 || lastKey == -4) {
                                    if (menuSelect == 2) {
                                        menuSelect = 0;
                                    } else {
                                        menuSelect++;
                                    }
                                } else if ((lastKey == -6 || lastKey == KEY_NUM5) && keyConsumed) {
                                    switch (menuSelect) {
                                        case 0: // back to game
                                            // Only the state changes. The player, sprites and
                                            // timers are as the menu found them, because the menu
                                            // state does not update them.
                                            state = STATE_PLAY;
                                            break;
                                        case 1: // help
                                            helpOpen = true;
                                            break;
                                        case 2: // main menu, asks first
                                            confirmShown = true;
                                            break;
                                        default:
                                            break;
                                    }
                                    keyConsumed = false;
                                }
                            }
                            break;
                        }
                        default: {
                        }


                    }

                    keyConsumed = false;
                }
                break;
            }
            case STATE_PLAY:
                // Play input is ignored once the level is cleared, while run walks the player out.
                if (!levelClear) {
                    // From standing, a right press starts a one-frame walk step (state 1), which
                    // updatePlayer turns back into standing, so holding the key walks by repeating
                    // this every pass. In a crouch the player shuffles 1 px and sets crouchJump,
                    // which state 4's next update clears; while floating the player moves 2 px.
                    if (lastKey == KEY_NUM6 || lastKey == -4) { // forward
                        if (playerState != 7) {
                            if (playerState == 0) {
                                setFacing(RIGHT);
                                playerState = 1;
                            } else if (playerState == 4) {
                                setFacing(RIGHT);
                                crouchJump = true;
                                movePlayerX(1);
                            } else if (playerState == 8) {
                                setFacing(RIGHT);
                                movePlayerX(2);
                            }
                        }
                    } else if (lastKey == KEY_NUM4 || lastKey == -3) { // back
                        if (playerState != 7) {
                            if (playerState == 0) {
                               setFacing(LEFT);
                               playerState = 1;
                            } else if (playerState == 4) {
                                setFacing(LEFT);
                                crouchJump = true;
                                movePlayerX(1);
                            } else if (playerState == 8) {
                                setFacing(LEFT);
                                movePlayerX(2);
                            }
                        }
                    } else if (lastKey == KEY_NUM2 || lastKey == -1) { // jump up, or swim up in levels 3 and 7
                        // No jump while dying or crouched. In levels 3 and 7, key 2 swims up
                        // instead.
                        if (playerState != 7 && playerState != 4) {
                            if (level != 3 && level != 7) {
                                // No jump while already falling (state 6). keyConsumed allows one
                                // jump per press.
                                if (playerState != 6 && keyConsumed) {
                                    // For 20 frames after down is released (crouchJumpTimer), a jump
                                    // becomes a crouch jump. For 3 frames after left or right is
                                    // released (forwardJumpTimer > 1), key 2 jumps forward, so direction
                                    // then 2 acts as a diagonal.
                                    if (crouchJumpTimer > 0) {
                                        crouchJump = true;
                                    }

                                    if (crouchJump) {
                                        if (forwardJumpTimer > 1) {
                                            playerState = 3;
                                            forwardJumpSpeed = 6;
                                        } else {
                                            playerState = 2;
                                            if (level == 1) {
                                                // The bonus entrance opens only for a straight jump
                                                // from the ground (y 106) at level x 601 to 610 in
                                                // level 1, or 516 to 535 in level 2, and only while
                                                // bonusDone is false.
                                                if (playerX + cameraX >= 601 && playerX + cameraX <= 610 && playerY == 106 && !bonusDone) {
                                                    bonusPending = true;
                                                    cannonMode = true;
                                                }
                                            } else if (level == 2 && playerX + cameraX >= 516 && playerX + cameraX <= 535 && playerY == 106 && !bonusDone) {
                                                cannonMode = true;
                                                bonusPending = true;
                                            }
                                        }
                                    } else {
                                        if (forwardJumpTimer > 1) {
                                            playerState = 3;
                                            forwardJumpSpeed = 4;
                                        } else {
                                            playerState = 2;
                                            if (level == 1) {
                                                if (playerX + cameraX >= 601 && playerX + cameraX <= 610 && playerY == 106 && !bonusDone) {
                                                    cannonMode = true;
                                                    bonusPending = true;
                                                }
                                            } else if (level == 2 && playerX + cameraX >= 516 && playerX + cameraX <= 535 && playerY == 106 && !bonusDone) {
                                                cannonMode = true;
                                                bonusPending = true;
                                            }
                                        }
                                    }
                                    keyConsumed = false;
                                }
                            } else {
                                // Swimming rises 2 px per pass while the key is held, and stops
                                // once the head, 30 px above y, would leave the top of the view.
                                // Each pass refills floatTimer to 50.
                                playerState = 8;
                                if (frameCount % 3 == 0) {
                                    frameIndex = 5;
                                }
                                if (playerY - 30 - 2 >= cameraY) {
                                    playerY -= 2;
                                }
                                floatTimer = 50;
                            }
                        }
                    } else if (lastKey == KEY_NUM3) { // forward jump
                        // Key 3 is a direct forward jump on the land levels, refused while dying,
                        // crouched or falling. It does not need keyConsumed, so holding it starts
                        // a new forward jump after each landing.
                        if (level != 3 && level != 7 && playerState != 7 && playerState != 4 && playerState != 6) {
                            if (crouchJumpTimer > 0) {
                                crouchJump = true;
                            }
                            if (crouchJump) {
                                forwardJumpSpeed = 6;
                            } else {
                                forwardJumpSpeed = 4;
                            }
                            playerState = 3;
                        }
                    } else if (lastKey == KEY_NUM8 || lastKey == -2) { // crouch
                        // While floating, down empties floatTimer so the player sinks. From
                        // standing it starts a crouch.
                        if (playerState != 7) {
                            if (playerState == 8) {
                                floatTimer = 0;
                            } else if (playerState == 0) {
                                playerState = 4;
                            }
                        }
                    } else if (lastKey == -6 && keyConsumed) { // in-game menu
                        // -6 on a fresh press opens the in-game menu. run then only repaints, so
                        // play stays frozen until the player picks "back to game".
                        state = STATE_MENU;
                        menuScreen = 5;
                        keyConsumed = false;
                    } else if ((lastKey == 8 || lastKey == KEY_NUM5) && keyPending && playerState != 7) { // throw a banana
                        throwFlag = true;
                        if (bananas[bananaIndex][7] == 0) {
                            initBanana(bananas[bananaIndex]);
                            bananas[bananaIndex][7] = 1;
                        }
                        bananaIndex++;

                        if (bananaIndex >= bananas.length) {
                            bananaIndex = 0;
                        }
                    }
                }
                break;
            default:{
                break;
            }
        }
    }

    /**
     * Each player frame is cut from /players.png with the player frame rects. Banana image 0 is
     * the normal one and 1 the powered-up one.
     */
    private void loadPlayerImages() {
        try {
            timebarImage = Image.createImage("/timebar.png");
            playerImages = new Image[playerFrameRects.length];
            Image playersImage = loadImage("/players.png");
            for (int i = 0; i < playerImages.length; i++) {
                playerImages[i] = cropFrame(playersImage, playerFrameRects[i]);
            }
            for (byte i = 0; i < bananaImages.length; i++) {
                bananaImages[i] = Image.createImage("/bullet/banana" + i + ".png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Image cropFrame(Image src, int[] rect) {
        // Copies one rect of a sheet into a new fully transparent image: drawing the sheet at (-x,
        // -y) puts the rect's corner at the new image's origin, and the rest falls outside it.
        Image cropped = DirectUtils.createImage(rect[2], rect[3], 0);
        cropped.getGraphics().drawImage(src, -rect[0], -rect[1], 20);
        return cropped;
    }

    private Image cropTile(Image sprite, int x, int y, byte width, byte height) {
        // Same cut as cropFrame with explicit coordinates. loadLevelImages uses it for level 1's
        // column of tiles.
        Image cropped = DirectUtils.createImage(width, height, 0);
        cropped.getGraphics().drawImage(sprite, -x, -y, 20);
        return cropped;
    }

    private Image loadImage(String path) {
        // Errors are printed and turned into a null return.
        try {
            return Image.createImage(path);
        } catch (Exception te) {
            System.out.println("Image " + path + te);
            return null;
        }
    }

    /**
     * Marks the row alive and puts it into the first empty slot of five. When all five are taken,
     * the row is not placed, and it keeps the flags its caller set.
     */
    void addEnemyToSlot(int[] enemy) {
        enemy[9] = 1;
        if (spriteSlots[0] == null) {
            spriteSlots[0] = enemy;
        } else if (spriteSlots[1] == null) {
            spriteSlots[1] = enemy;
        } else if (spriteSlots[2] == null) {
            spriteSlots[2] = enemy;
        } else if (spriteSlots[3] == null) {
            spriteSlots[3] = enemy;
        } else if (spriteSlots[4] == null) {
            spriteSlots[4] = enemy;
        }
    }

    /**
     * Walks the whole spawn table once per play frame. Waiting rows ([7] 0) are activated when
     * their box overlaps the view, rows with [7] -1 are launched from the row before them, and
     * active rows are left to the per-type updates.
     */
    void updateSprites(int[][] table) {
        if (table != null) {
            for (int i = 0; i < table.length; i++) {
                switch (table[i][7]) {
                    // This branch takes launched entries. They read table[i - 1] (and case 27 also
                    // table[i - 2]), so such an entry can never be first in a table, and reordering a
                    // table changes which entry launches it.
                    case -1:
                        // projectiles launched by the entry before them
                        if (table[i - 1][9] == 1) {
                            // The launch rule is picked by the launcher's current frame id, not
                            // its type: the level 4 boss ends its throw on frame 22 with throwReady
                            // set, the level 8 boss ends its drop on frame 26 with dropReady set.
                            // Changing those frame ids in updateLevel4Boss or updateLevel8Boss stops the
                            // launches.
                            switch (table[i - 1][0]) {
                                case 11:
                                    // Frame 11 launchers fire every 40 frames, counted while the
                                    // launcher's [9] is 1. The projectile starts at the launcher's
                                    // x and keeps its own table y.
                                    if (++table[i][11] % 40 == 0) {
                                        table[i][1] = table[i - 1][1];
                                        addEnemyToSlot(table[i]);
                                    }
                                    break;
                                case 22:
                                    // The row is placed 10 px beyond the side the boss faces and
                                    // 18 px above its feet. [10] -1 starts updateLeaper in its
                                    // falling half.
                                    if (throwReady) {
                                        if (table[i - 1][6] == 0) {
                                            table[i][6] = 0;
                                            table[i][1] = table[i - 1][1] - 10;
                                        } else if (table[i - 1][6] == 0x2000) {
                                            table[i][6] = 0x2000;
                                            table[i][1] = table[i - 1][1] + table[i - 1][3] + 10;
                                        }
                                        table[i][2] = table[i - 1][2] - 18;
                                        table[i][10] = -1;
                                        jumpSpeed = 3;
                                        addEnemyToSlot(table[i]);
                                        throwReady = false;
                                    }
                                    break;
                                case 26:
                                    if (dropReady) {
                                        if (table[i - 1][6] == 0) {
                                            table[i][6] = 0;
                                            table[i][1] = table[i - 1][1] - 10;
                                        } else if (table[i - 1][6] == 0x2000) {
                                            table[i][6] = 0x2000;
                                            table[i][1] = table[i - 1][1] + table[i - 1][3] + 10;
                                        }
                                        table[i][2] = table[i - 1][2] - 18;
                                        table[i][10] = -1;
                                        jumpSpeed = 3;
                                        addEnemyToSlot(table[i]);
                                        dropReady = false;
                                    }
                                    break;
                                case 27:
                                    // This row goes straight into slot 2, not through
                                    // addEnemyToSlot, and only while the boss idles and slot 2 is
                                    // empty. Its position comes from the boss, two rows back.
                                    if (bossState == 0 && spriteSlots[2] == null) {
                                        if (table[i - 2][6] == 0) {
                                            table[i][6] = 0;
                                            table[i][1] = table[i - 2][1] - 10;
                                        } else if (table[i - 2][6] == 0x2000) {
                                            table[i][6] = 0x2000;
                                            table[i][1] = table[i - 2][1] + table[i - 2][3] + 10;
                                        }
                                        table[i][2] = table[i - 2][2] - 18;
                                        table[i][10] = -1;
                                        table[i][9] = 1;
                                        spriteSlots[2] = table[i];
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 0:
                        // activates entries that come into view
                        if (cameraX + canvasWidth >= table[i][1] && cameraX <= table[i][1] + table[i][3] && cameraY <= table[i][2] && cameraY + canvasHeight >= table[i][2] - table[i][4]) {
                            if (table[i][11] == -1) {
                                table[i][7] = 1;
                                addEnemyToSlot(table[i]);
                            } else {
                                // Rows with a counter in [11] respawn. Only frame 13 is handled
                                // here, dropped again from y 16 every 30 frames while it is in
                                // view.
                                switch (table[i][0]) {
                                    case 13:
                                        if (++table[i][11] % 30 == 0) {
                                            table[i][2] = 16;
                                            table[i][7] = 1;
                                            addEnemyToSlot(table[i]);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    void removeInactiveSprites() {
        // Empties slots whose row has [7] 0, as set when a row leaves the view, a dropper lands,
        // or checkDamage consumes a sprite, so updateSprites can refill them.
        for (int removeIds = 0; removeIds < spriteSlots.length; removeIds++) {
            if (spriteSlots[removeIds] != null) {
                if (spriteSlots[removeIds][7] == 0) {
                    spriteSlots[removeIds] = null;
                }
            }
        }
    }

    // a sprite that was hit (index 9 is 0) falls off the screen
    void updateSpriteByType(int[] sprite) {
        // Behaviour codes -1 to 14 select the update methods below, and any other code leaves the
        // sprite still.
        switch (sprite[5]) {
            case -1:
                if (sprite[9] == 0) {
                    applyFall(sprite);
                } else {
                    updateNone(sprite);
                }
                break;
            case 0:
                if (sprite[9] == 0) {
                    applyFall(sprite);
                } else {
                    updateWalker(sprite);
                }
                break;
            case 1:
                if (sprite[9] == 0) {
                    applyFall(sprite);
                } else {
                    updateSlowWalker(sprite);
                }
                break;
            case 2:
                if (sprite[9] == 0) {
                    applyFall(sprite);
                } else {
                    updateFlyer(sprite);
                }
                break;
            case 3:
                if (sprite[9] == 0) {
                    applyFall(sprite);
                } else {
                    updateDropper(sprite);
                }
                break;
            case 4:
                if (sprite[9] == 0) {
                    applyFall(sprite);
                } else {
                    updateJumper(sprite);
                }
                break;
            case 5:
                if (sprite[9] == 0) {
                    applyFall(sprite);
                } else {
                    updateSlider(sprite);
                }
                break;
            case 6:
                if (sprite[9] == 0) {
                    applyFall(sprite);
                } else {
                    updateTimedHop(sprite);
                }
                break;
            case 7:
                if (sprite[9] == 0) {
                    applyFall(sprite);
                } else {
                    updateChaser(sprite);
                }
                break;
            case 8:
                if (sprite[9] == 0) {
                    applyFall(sprite);
                } else {
                    updateBouncer(sprite);
                }
                break;
            case 9:
                if (sprite[9] == 0) {
                    applyFall(sprite);
                } else {
                    updatePacer(sprite);
                }
                break;
            case 10:
                if (sprite[9] == 0) {
                    applyFall(sprite);
                } else {
                    updateLevel4Boss(sprite);
                }
                break;
            case 11:
                if (sprite[9] == 0) {
                    applyFall(sprite);
                } else {
                    updateLeaper(sprite);
                }
                break;
            case 12:
                if (sprite[9] == 0) {
                    applyFall(sprite);
                } else {
                    updateLevel8Boss(sprite);
                }
                break;
            case 13:
                if (sprite[9] == 0) {
                    applyFall(sprite);
                } else {
                    updateCrawler(sprite);
                }
                break;
            case 14:
                if (sprite[9] == 0) {
                    applyFall(sprite);
                } else {
                    updateSwooper(sprite);
                }
                break;
            default:
                break;
        }
    }

    void updateNone(int[] sprite) {
    }

    /**
     * Moves 1 px every second frame and alternates between its base frame and the next: odd frames
     * add 1 to [0] and set [8], and even frames take it back. The first even frame subtracts
     * nothing, because [8] starts at 0.
     */
    void updateWalker(int[] sprite) {
        if (frameCount % 2 == 0) {
            if (sprite[8] == 1) {
                sprite[0]--;
            }
            if (sprite[6] == (0x0000)) {
                // It turns when the cell below its leading edge (6 px under its feet) is empty, or
                // when the cell at 3 px under its feet is 3 or 4.
                int tile = tileAt(sprite[1] - 1, sprite[2] + (6));
                int col = tileAt(sprite[1] - 1, sprite[2] + (6) - 3);
                if (tile != -1 && col != 4 && col != 3) {
                    sprite[1]--;
                } else {
                    sprite[6] = (0x2000);
                }
            } else {
                int tile = tileAt(sprite[1] + sprite[3] + 1, sprite[2] + (6));
                int col = tileAt(sprite[1] + sprite[3] + 1, sprite[2] + (6) - 3);
                if (tile != -1 && col != 4 && col != 3) {
                    sprite[1]++;
                } else {
                    sprite[6] = (0x0000);
                }
            }
        } else {
            sprite[0]++;
            sprite[8] = 1;
        }
    }

    /**
     * Same walk as updateWalker, but it steps on frames where frameCount % 6 is 0 and animates on
     * % 6 == 1, so it moves 1 px per 6 frames.
     */
    void updateSlowWalker(int[] sprite) {
        if (frameCount % 6 == 0) {
            if (sprite[8] == 1) {
                sprite[0]--;
            }
            if (sprite[6] == (0x0000)) {
                int tile = tileAt(sprite[1] - 1, sprite[2] + (6));
                int col = tileAt(sprite[1] - 1, sprite[2] + (6) - 3);
                if (tile != -1 && col != 4 && col != 3) {
                    sprite[1]--;
                } else {
                    sprite[6] = (0x2000);
                }
            } else {
                int tile = tileAt(sprite[1] + sprite[3] + 1, sprite[2] + (6));
                int col = tileAt(sprite[1] + sprite[3] + 1, sprite[2] + (6) - 3);
                if (tile != -1 && col != 4 && col != 3) {
                    sprite[1]++;
                } else {
                    sprite[6] = (0x0000);
                }
            }
        } else if (frameCount % 6 == 1) {
            sprite[0]++;
            sprite[8] = 1;
        }
    }

    /**
     * Flies left 3 px a frame. It climbs 5 px with 1 in 8 odds, and otherwise drops 5 px with 1 in
     * 5 odds; after a climb y is capped at 100. Its frame toggles on a 4-frame cycle.
     */
    void updateFlyer(int[] sprite) {
        sprite[1] -= 3;
        if (randomInt(8) == 5) {
            sprite[2] -= 5;
            if (sprite[2] > 100) {
                sprite[2] = 100;
            }
        } else if (randomInt(5) == 2) {
            sprite[2] += 5;
        }
        if (frameCount % 4 == 0) {
            if (sprite[8] == 1) {
                sprite[0]--;
            }
        } else if (frameCount % 4 == 1) {
            sprite[0]++;
            sprite[8] = 1;
        }
    }

    /**
     * Falls with a doubling step: as [10] goes 1, 2, 3 it moves 2, 4, 8 px, testing each pixel
     * with canMoveDown. On contact it resets [10] and sets [7] 0, so its slot is freed the next
     * frame and the row waits for its next 30-frame drop.
     */
    void updateDropper(int[] sprite) {
        sprite[10]++;
        for (short i = 0; i < (1 << sprite[10]); i++) {
            sprite[2]++;
            if (!canMoveDown(sprite)) {
                sprite[2]--;
                sprite[10] = 0;
                sprite[7] = 0;
                break;
            }
        }
    }

    /**
     * Rotates 90 degrees per frame through 90, 180, 270 and 0, and moves 5 px left but never below
     * x 176 (column 11). When the cell under its centre is empty it falls 2 × [10] px, and [10]
     * grows by one.
     */
    void updateJumper(int[] sprite) {
        if ((sprite[6] += 90) > 270) {
            sprite[6] = 0;
        }
        sprite[1] -= 5;
        if (sprite[1] < tileSize * 11) sprite[1] = tileSize * 11;
        if (tileAt(sprite[1] + sprite[3] / 2, sprite[2] + 1) == -1) {
            sprite[2] += sprite[10] * 2;
            sprite[10]++;
        }
    }

    /**
     * Slides left by [10] px per frame, 4 px for the level 2 and 6 projectile rows.
     */
    void updateSlider(int[] sprite) {
        sprite[1] -= sprite[10];
    }

    /**
     * Within each 50-frame cycle, frame 0 advances its image, and frame 10 takes it back and
     * starts a climb of 5, 4, 3, 2, 1, 1 px over frames 10 to 15, 16 px in all.
     */
    void updateTimedHop(int[] sprite) {
        if (frameCount % 50 == 0) {
            sprite[0]++;
            sprite[8] = 1;
        } else if (frameCount % 50 == 10) {
            if (sprite[8] == 1) {
                sprite[0]--;
            }
            sprite[2] -= 5;
        } else if (frameCount % 50 == 11) {
            sprite[2] -= 4;
        } else if (frameCount % 50 == 12) {
            sprite[2] -= 3;
        } else if (frameCount % 50 == 13) {
            sprite[2] -= 2;
        } else if (frameCount % 50 == 14) {
            sprite[2] -= 1;
        } else if (frameCount % 50 == 15) {
            sprite[2] -= 1;
        }
    }

    /**
     * Every second frame it moves 1 px and turns when the next cell at its feet is 4, 5 or 7,
     * which applyTileEffect treats as solid in levels 3 and 7. Moving left with x - 1 at 0 or
     * less, it steps without a test.
     */
    void updateChaser(int[] sprite) {
        if (frameCount % 2 == 0) {
            if (sprite[6] == (0x0000)) {
                if (sprite[1] - 1 > 0) {
                    int tile = tileAt(sprite[1] - 1, sprite[2]);
                    if (tile == 4 || tile == 5 || tile == 7) {
                        sprite[6] = (0x2000);
                    } else {
                        sprite[1]--;
                    }
                } else {
                    sprite[1]--;
                }
            } else {
                int tile = tileAt(sprite[1] + sprite[3] + 1, sprite[2]);
                if (tile == 4 || tile == 5 || tile == 7) {
                    sprite[6] = (0x0000);
                } else {
                    sprite[1]++;
                }
            }
        }
    }

    /**
     * Walks like updateWalker but on every third frame, turning where there is no floor or at
     * cells 2 or 3. On frame 2 of each cycle it moves one more pixel without a test, so it covers
     * 2 px per 3 frames.
     */
    void updateBouncer(int[] sprite) {
        if (frameCount % 3 == 0) {
            if (sprite[8] == 1) {
                sprite[0]--;
            }
            if (sprite[6] == (0x0000)) {
                int tile = tileAt(sprite[1] - 1, sprite[2] + (6));
                int col = tileAt(sprite[1] - 1, sprite[2] + (6) - 3);
                if (tile != -1 && col != 3 && col != 2) {
                    sprite[1]--;
                } else {
                    sprite[6] = (0x2000);
                }
            } else {
                int tile = tileAt(sprite[1] + sprite[3] + 1, sprite[2] + (6));
                int col = tileAt(sprite[1] + sprite[3] + 1, sprite[2] + (6) - 3);
                if (tile != -1 && col != 3 && col != 2) {
                    sprite[1]++;
                } else {
                    sprite[6] = (0x0000);
                }
            }
        } else if (frameCount % 3 == 2) {
            sprite[0]++;
            if (sprite[6] == (0x0000)) {
                sprite[1]--;
            } else if (sprite[6] == (0x2000)) {
                sprite[1]++;
            }
            sprite[8] = 1;
        }
    }

    /**
     * In frames 1 to 7 of each 35-frame cycle it animates and moves 1 px per frame: down until
     * past y 90, then up until above 74. [6] 0 and 180 hold the direction, and the 180 value also
     * makes drawSprite draw it rotated.
     */
    void updatePacer(int[] sprite) {
        if (frameCount % 35 == 0) {
            sprite[0]++;
            sprite[8] = 1;
        } else if (frameCount % 35 == 1) {
            if (sprite[8] == 1) {
                sprite[0]--;
            }
        } else if (frameCount % 35 == 2) {
            if (sprite[8] == 1) {
                sprite[0]++;
            }
        } else if (frameCount % 35 == 3) {
            if (sprite[8] == 1) {
                sprite[0]--;
            }
        } else if (frameCount % 35 == 4) {
            if (sprite[8] == 1) {
                sprite[0]++;
            }
        } else if (frameCount % 35 == 5) {
            if (sprite[8] == 1) {
                sprite[0]--;
            }
        } else if (frameCount % 35 == 6) {
            if (sprite[8] == 1) {
                sprite[0]++;
            }
        } else if (frameCount % 35 == 7) {
            if (sprite[8] == 1) {
                sprite[0]--;
            }
        }
        try {
            if ((frameCount % 35 > 0) && (frameCount % 35 < 8)) {
                if (sprite[6] == (0x0000)) {
                    sprite[2]++;
                    if (sprite[2] > 90) {
                        sprite[2]--;
                        sprite[6] = 180;
                        Thread.sleep(1000);
                    }
                } else if (sprite[6] == 180) {
                    sprite[2]--;
                    if (sprite[2] < 74) {
                        sprite[2]++;
                        sprite[6] = (0x0000);
                        Thread.sleep(1000);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    // boss of level 4
    void updateLevel4Boss(int[] sprite) {
        // Runs one step of bossState per frame. States 2, 3 and 4 share one arc: y changes by
        // -[10] × 4 as [10] goes 5 down to -5 (20, 16 ... -20 px, net 0 over 11 frames). State 3
        // also moves 10 px a frame toward the facing and state 4 3 px away from it. A hop (2)
        // always chains into a leap (3); the other states return to 0. The blocks are separate
        // ifs, so a state chosen at the top runs its first step in the same call.
        randomRoll = randomInt(30);
        if (bossState == 0) {
            // face the player
            if (playerX > sprite[1]) {
                sprite[6] = 8192;
            } else {
                sprite[6] = (0x0000);
            }
            sprite[0] = 20;
            // Near a banana, and with invulnTimer at 0, the boss hops with 15 in 30 odds.
            // Otherwise it throws with 2 in 30 odds when slot 1 is free. hitsAnyBanana also uses
            // up the banana it finds.
            if (hitsAnyBanana(bananas, sprite[1] + sprite[3], sprite[1], sprite[2], sprite[2] - sprite[4])) {
                if (invulnTimer == 0) {
                    if (randomRoll < 15) {
                        bossState = 2;
                    }
                }
            } else if (randomRoll < 2 && spriteSlots[1] == null) {
                bossState = 1;
            }
        }
        // [10] 5 shows frame 21, 4 to 0 shows frame 22, and the rest show frame 20.
        if (bossState == 2) {
            if (sprite[10] == 5) {
                sprite[0] = 21;
            } else if (sprite[10] < 5 && sprite[10] > -1) {
                sprite[0] = 22;
            } else {
                sprite[0] = 20;
            }
            if (sprite[10] > -6) {
                sprite[2] -= sprite[10] * 4;
                sprite[10]--;
            } else {
                sprite[10] = 5;
                bossState = 3;
            }
        }
        if (bossState == 3) {
            if (sprite[10] == 5) {
                sprite[0] = 21;
            } else if (sprite[10] < 5 && sprite[10] > -1) {
                sprite[0] = 22;
            } else {
                sprite[0] = 20;
            }
            if (sprite[10] > -6) {
                if (sprite[6] == (0x0000)) {
                    sprite[1] -= 10;
                    if (sprite[1] < 0) {
                        sprite[1] = 0;
                    }
                } else if (sprite[6] == (0x2000)) {
                    sprite[1] += 10;
                    // The boss stays between x 0 and canvasWidth - 20. The map is 8 columns (128
                    // px), so scrollRight holds cameraX at 0 and this is also its screen x.
                    if (sprite[1] > canvasWidth - 20) {
                        sprite[1] = canvasWidth - 20;
                    }
                }
                sprite[2] -= sprite[10] * 4;
                sprite[10]--;
            } else {
                sprite[10] = 5;
                bossState = 0;
            }
        }
        if (bossState == 4) {
            if (sprite[10] == 5) {
                sprite[0] = 21;
            } else if (sprite[10] < 5 && sprite[10] > -1) {
                sprite[0] = 22;
            } else {
                sprite[0] = 20;
            }
            if (sprite[10] > -6) {
                if (sprite[6] == (0x0000)) {
                    sprite[1] += 3;
                    if (sprite[1] > canvasWidth - 20) {
                        sprite[1] = canvasWidth - 20;
                    }
                } else if (sprite[6] == (0x2000)) {
                    sprite[1] -= 3;
                    if (sprite[1] < 0) {
                        sprite[1] = 0;
                    }
                }
                sprite[2] -= sprite[10] * 4;
                sprite[10]--;
            } else {
                sprite[10] = 5;
                bossState = 0;
            }
        }
        // The throw runs [10] from 5 to -9, alternating frames 21 and 22 three times. It ends on
        // frame 22 with throwReady, which updateSprites needs to launch the next entry.
        if (bossState == 1) {
            if (sprite[10] == 5) {
                sprite[0] = 21;
                sprite[10]--;
            } else if (sprite[10] < 5 && sprite[10] > -1) {
                sprite[0] = 22;
                sprite[10]--;
            } else if (sprite[10] == -1) {
                sprite[0] = 21;
                sprite[10]--;
            } else if (sprite[10] < -1 && sprite[10] > -5) {
                sprite[0] = 22;
                sprite[10]--;
            } else if (sprite[10] == -5) {
                sprite[0] = 21;
                sprite[10]--;
            } else if (sprite[10] < -5 && sprite[10] > -9) {
                sprite[0] = 22;
                sprite[10]--;
            } else {
                throwReady = true;
                bossState = 0;
                sprite[10] = 5;
            }
        }
    }

    /**
     * Moves 4 px a frame along its facing and bounces. From [10] -1 it drops 3, 6, 9 px, then each
     * reset to 3 lowers jumpSpeed, so later bounces climb 6 + 4 + 2 = 12 px, then 3 + 2 + 1 = 6
     * px, then nothing.
     */
    void updateLeaper(int[] sprite) {
        if (sprite[6] == (0x0000)) {
            sprite[1] -= 4;
        } else if (sprite[6] == (0x2000)) {
            sprite[1] += 4;
        }
        if (sprite[10] < 0) {
            if (sprite[10] > -4) {
                sprite[2] -= jumpSpeed * sprite[10];
                sprite[10]--;
            } else {
                sprite[10] = 3;
                jumpSpeed--;
                if (jumpSpeed < 0) {
                    jumpSpeed = 0;
                }
            }
        } else {
            sprite[2] -= sprite[10] * jumpSpeed;
            sprite[10]--;
        }
    }

    // boss of level 8
    void updateLevel8Boss(int[] sprite) {
        // Faces the player, then picks a state from a 0 to 29 roll. Near a banana with invulnTimer
        // 0, it hops with 6 in 30 odds, takes the backward arc (4) with 9 in 30, and otherwise
        // leaps. Elsewhere, a roll of 15 leaps, below 8 with slot 1 free it drops, and above 20 it
        // steps (5). Arcs use [10] 3 to -3 with ×6: 18, 12, 6, 0, -6, -12, -18 px.
        if (playerX > sprite[1]) {
            sprite[6] = 8192;
        } else {
            sprite[6] = (0x0000);
        }
        randomRoll = randomInt(30);
        if (bossState == 0) {
            sprite[0] = 25;
            if (hitsAnyBanana(bananas, sprite[1] + sprite[3], sprite[1], sprite[2], sprite[2] - sprite[4])) {
                if (invulnTimer == 0) {
                    if (randomRoll < 6) {
                        bossState = 2;
                    } else if (randomRoll > 20) {
                        bossState = 4;
                    } else {
                        bossState = 3;
                    }
                }
            } else if (randomRoll == 15) {
                bossState = 3;
            } else if (randomRoll < 8 && spriteSlots[1] == null) {
                bossState = 1;
            } else if (randomRoll > 20) {
                bossState = 5;
            }
        }
        // The hop uses the same arc as the leap but stays in place and keeps frame 25.
        if (bossState == 2) {
            sprite[0] = 25;
            if (sprite[10] > -4) {
                sprite[2] -= sprite[10] * 6;
                sprite[10]--;
            } else {
                sprite[10] = 3;
                bossState = 0;
            }
        }
        if (bossState == 3) {
            sprite[0] = 24;
            if (sprite[10] > -4) {
                if (sprite[6] == (0x0000)) {
                    sprite[1] -= 5;
                    if (sprite[1] < 0) {
                        sprite[1] = 0;
                    }
                } else if (sprite[6] == (0x2000)) {
                    sprite[1] += 5;
                    if (sprite[1] > canvasWidth - 20) {
                        sprite[1] = canvasWidth - 20;
                    }
                }
                sprite[2] -= sprite[10] * 6;
                sprite[10]--;
            } else {
                sprite[10] = 3;
                bossState = 0;
            }
        }
        if (bossState == 4) {
            sprite[0] = 24;
            if (sprite[10] > -4) {
                if (sprite[6] == (0x0000)) {
                    sprite[1] += 3;
                    if (sprite[1] > canvasWidth - 20) {
                        sprite[1] = canvasWidth - 20;
                    }
                } else if (sprite[6] == (0x2000)) {
                    sprite[1] -= 3;
                    if (sprite[1] < 0) {
                        sprite[1] = 0;
                    }
                }
                sprite[2] -= sprite[10] * 6;
                sprite[10]--;
            } else {
                sprite[10] = 3;
                bossState = 0;
            }
        }
        // Two 14 px hops in place: up 9, 4, 1, 0 and down 1, 4, 9, then the same again. At [10]
        // -11 it shows frame 26 with dropReady set, and it idles on the next frame. updateSprites
        // runs before this in a frame, so it still sees frame 26 there.
        if (bossState == 1) {
            if (sprite[10] >= 0) {
                sprite[2] -= sprite[10] * sprite[10];
                sprite[10]--;
            } else if (sprite[10] >= -3) {
                sprite[2] += sprite[10] * sprite[10];
                sprite[10]--;
            } else if (sprite[10] >= -7) {
                sprite[2] -= (sprite[10] + 7) * (sprite[10] + 7);
                sprite[10]--;
            } else if (sprite[10] >= -10) {
                sprite[2] += (-sprite[10] - 7) * (-sprite[10] - 7);
                sprite[10]--;
            } else if (sprite[10] == -11) {
                dropReady = true;
                sprite[0] = 26;
                sprite[10]--;
            } else {
                bossState = 0;
                sprite[10] = 3;
            }
        }
        // Moves 1 px toward its facing once, waits three frames, shows frame 25 for two frames,
        // then idles.
        if (bossState == 5) {
            if (sprite[10] == 3) {
                sprite[0] = 24;
                if (sprite[6] == (0x0000)) {
                    sprite[1]--;
                    if (sprite[1] < 0) {
                        sprite[1] = 0;
                    }
                } else if (sprite[6] == (0x2000)) {
                    sprite[1]++;
                    if (sprite[1] > canvasWidth - sprite[3]) {
                        sprite[1] = canvasWidth - sprite[3];
                    }
                }
                sprite[10]--;
            } else if (sprite[10] >= 0) {
                sprite[10]--;
            } else if (sprite[10] > -3) {
                sprite[0] = 25;
                sprite[10]--;
            } else {
                sprite[10] = 3;
                bossState = 0;
            }
        }
    }

    /**
     * Launched at [10] -1, it moves 8 px a frame and drops 2, 3, 5, 9 px (19 in all) over four
     * frames. On the fifth frame it resets [10] and empties slot 1.
     */
    void updateCrawler(int[] sprite) {
        if (sprite[6] == (0x0000)) {
            sprite[1] -= 8;
        } else if (sprite[6] == (0x2000)) {
            sprite[1] += 8;
        }
        if (sprite[10] == -1) {
            sprite[2] += 2;
            sprite[10]--;
        } else if (sprite[10] == -2) {
            sprite[2] += 3;
            sprite[10]--;
        } else if (sprite[10] == -3) {
            sprite[2] += 5;
            sprite[10]--;
        } else if (sprite[10] == -4) {
            sprite[2] += 9;
            sprite[10]--;
        } else {
            sprite[10] = -1;
            spriteSlots[1] = null;
        }
    }

    /**
     * Faces the player. As [10] goes -1 to -4 it descends 2, 3, 5, 8 px (18 in all), moving 2 px a
     * frame. After that, Java's negative remainder gives [10] % 4 values -1 and -3 every fourth
     * frame, e.g. -5 and -7, so it moves 2 px and shows frame 2, then shows frame 3.
     */
    void updateSwooper(int[] sprite) {
        if (playerX > sprite[1]) {
            sprite[6] = 8192;
        } else {
            sprite[6] = (0x0000);
        }
        if (sprite[10] < 0 && sprite[10] >= -4) {
            if (sprite[10] == -1) {
                sprite[2] += 2;
            } else if (sprite[10] == -2) {
                sprite[2] += 3;
            } else if (sprite[10] == -3) {
                sprite[2] += 5;
            } else if (sprite[10] == -4) {
                sprite[2] += 8;
            }
            if (sprite[6] == (0x0000)) {
                sprite[1] -= 2;
            } else if (sprite[6] == (0x2000)) {
                sprite[1] += 2;
            }
            sprite[10]--;
        } else {
            // [10] keeps decreasing here, and the remainder cycles through -1, -2, -3 and 0.
            if (sprite[10] % 4 == -1) {
                sprite[0] = 2;
                if (sprite[6] == (0x0000)) {
                    sprite[1] -= 2;
                } else if (sprite[6] == (0x2000)) {
                    sprite[1] += 2;
                }
            } else if (sprite[10] % 4 == -3) {
                sprite[0] = 3;
            }
            sprite[10]--;
        }
    }

    /**
     * Blocks at y 122 and below (groundY - 6), and where the cell at the sprite's left x, 6 px
     * under its feet, holds 0 or 8.
     */
    boolean canMoveDown(int[] sprite) {
        int tileX = sprite[1] / tileSize;
        int tileY = (sprite[2] + 6) / tileSize;
        if (sprite[2] >= groundY - 6) {
            return false;
        }
        if (collisionMap[tileX][tileY] == 0 || collisionMap[tileX][tileY] == 8) {
            return false;
        }
        return true;
    }

    /**
     * Moves 2 px right per frame on an arc from [10]: with [10] 4 it rises 8, 4, 2 px, then falls
     * 1, 2, 4, 8 px and so on, doubling until it leaves the view.
     */
    void applyFall(int[] sprite) {
        sprite[10]--;
        sprite[1] += 2;
        if (sprite[10] > 0) {
            sprite[2] -= 1 << sprite[10];
        } else {
            sprite[2] += 1 << -sprite[10];
        }
    }

    // random value in 0..max-1
    int randomInt(int max) {
        // nextInt() % max lies between -(max - 1) and max - 1, and negatives are shifted up by
        // max, e.g. -7 % 5 = -2 becomes 3. For a positive max the result is 0 to max - 1.
        int value = rng.nextInt() % max;
        if (value < 0) {
            value += max;
        }
        return value;
    }

    /**
     * Finds the sprite's image by looking up its frame id in the level's id list, and an id that
     * is not listed draws image 0. Transform 0 draws plainly; 90, 180, 270 and 8192 (0x2000) go
     * through DirectGraphics as rotations or a horizontal flip. Any other transform value draws
     * nothing.
     */
    void drawSprite(Graphics g, int[] sprite) {
        g.translate(-cameraX, -cameraY);
        directGraphics = DirectUtils.getDirectGraphics(g);
        byte imageIndex = 0;
        for (byte i = 0; i < levelSpriteIds[level - 1].length; i++) {
            if (levelSpriteIds[level - 1][i] == sprite[0]) {
                imageIndex = i;
                break;
            }
        }
        if (sprite[6] == (0x0000)) {
            g.drawImage(monsterImages[imageIndex], sprite[1], sprite[2], Graphics.BOTTOM | Graphics.LEFT);
        } else if (sprite[6] == 90) {
            directGraphics.drawImage(monsterImages[imageIndex], sprite[1], sprite[2], Graphics.BOTTOM | Graphics.LEFT, sprite[6]);
        } else if (sprite[6] == 180) {
            directGraphics.drawImage(monsterImages[imageIndex], sprite[1], sprite[2], Graphics.BOTTOM | Graphics.LEFT, sprite[6]);
        } else if (sprite[6] == 270) {
            directGraphics.drawImage(monsterImages[imageIndex], sprite[1], sprite[2], Graphics.BOTTOM | Graphics.LEFT, sprite[6]);
        } else if (sprite[6] == 8192) {
            directGraphics.drawImage(monsterImages[imageIndex], sprite[1], sprite[2], Graphics.BOTTOM | Graphics.LEFT, sprite[6]);
        }
        g.translate(cameraX, cameraY);
    }

    /**
     * Tests live bananas in row order and removes the first that overlaps, so one call retires at
     * most one banana even when several overlap.
     */
    boolean hitsAnyBanana(int[][] sprites, int x1, int x2, int y1, int y2) {
        boolean collision = false;
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i][7] == 1) {
                collision = hitsBanana(sprites[i], x1, x2, y1, y2);
                if (collision) {
                    sprites[i][7] = 0;
                    break;
                }

            }
        }
        return collision;
    }

    boolean hitsBanana(int[] sprite, int x1, int x2, int y1, int y2) {
        // The arguments are the other box's right, left, bottom and top, and touching edges count.
        // A sprite spanning x 100 to 116 meets a banana box 110 to 126, since 116 >= 110 and 100
        // <= 126.
        if (x1 >= sprite[3] && x2 <= sprite[4] && y1 >= sprite[5] && y2 <= sprite[6]) {
            return true;
        }
        return false;
    }

    // Collision detection
    boolean overlaps(int x1, int x2, int y1, int y2, int x3, int x4, int y3, int y4) {
        // The arguments are the player's left, right, top and bottom, then the sprite's right,
        // left, bottom and top. A player box from x 19 to 34 meets a sprite spanning 30 to 49,
        // since 49 >= 19 and 30 <= 34.
        if (x3 >= x1 && x4 <= x2 && y3 >= y1 && y4 <= y2) {
            return true;
        }
        return false;
    }

    /**
     * Picks frame frameCount % length in play and animTick % length in the bonus stage, so a
     * two-frame pair alternates every frame.
     */
    Image currentFrame(Image[] img) {
        int index = 0;
        if (!bonusStage) {
            index = frameCount % img.length;
        } else {
            index = animTick % img.length;
        }
        return img[index];
    }

    void checkLevelEnd() {
        switch (level) {
            case 1:
            case 2:
            case 5:
            case 6:
                // A 64-column map clears at level x 960, four columns before its end, and the
                // walk-out then continues to 1024.
                if (cameraX + playerX >= (levelWidth - 4) * tileSize) {
                    levelClear = true;
                }
                break;
            case 3:
            case 7:
                // Levels 3 and 7 clear two columns before the end, at 992 on 64 columns.
                if (cameraX + playerX >= (levelWidth - 2) * tileSize) {
                    levelClear = true;
                }
                break;
            case 4:
                // A boss level clears after the boss's health reaches 0, its slots are empty and
                // the player is standing.
                if (level4BossHealth == 0 && spriteSlots[0] == null && spriteSlots[1] == null && playerState == 0) {
                    levelClear = true;
                }
            case 8:
                if (level8BossHealth == 0 && spriteSlots[0] == null && spriteSlots[1] == null && spriteSlots[2] == null && playerState == 0) {
                    levelClear = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts the dying state when the time bar is empty. Otherwise, only while invulnTimer is 0,
     * it handles every live sprite overlapping the player's box: frame 6 grants the power-up,
     * frames 13 and 14 kill the player and retire themselves, and the others kill the player.
     */
    void checkDamage() {

        if (health == 0) {
            playerState = 7;
            resetJumpState();

        } else if (invulnTimer == 0) {
            for (int i = 0; i < spriteSlots.length; i++) {
                if (spriteSlots[i] != null && spriteSlots[i][9] == 1 && overlaps(playerLeft, playerRight, playerTop, playerBottom, spriteSlots[i][1] + spriteSlots[i][3], spriteSlots[i][1], spriteSlots[i][2], spriteSlots[i][2] - spriteSlots[i][4])) {
                    switch (spriteSlots[i][0]) {
                        case 6:
                            // power-up for the bananas
                            poweredUp = true;
                            spriteSlots[i][7] = 0;
                            // At y -11111 the row fails updateSprites' view test (cameraY 0 is
                            // never at or below it), so the power-up does not spawn again.
                            spriteSlots[i][2] = -11111;
                            continue;
                        case 13:
                        case 14:
                            playerState = 7;
                            resetJumpState();
                            spriteSlots[i][7] = 0;
                            continue;
                        case 27:
                            playerState = 8;
                            resetJumpState();
                            spriteSlots[1] = null;
                            break;
                        default:
                            break;
                    }
                    playerState = 7;
                    resetJumpState();
                }
            }
            // Levels 1 and 5 also check collision cell 4 around the player, and touching it starts
            // the dying state.
            if (level == 1 || level == 5) {
                if (playerState != 7) {
                    if (touchesHazard()) {
                        playerState = 7;
                        resetJumpState();
                    }
                }
            }
        }
    }

    /**
     * Each paint advances [8] through 1 to 4 and draws the banana at 0, 270, 180 and 90 degrees,
     * so it spins. A banana thrown left ([9] not 0) is also flipped vertically (0x4000).
     * Coordinates are screen coordinates.
     */
    void drawBanana(Graphics g, int[] sprite) {
        directGraphics = DirectUtils.getDirectGraphics(g);
        if (++sprite[8] > 4) {
            sprite[8] = 1;
        }
        switch (sprite[8]) {
            case 1:
                if (sprite[9] == 0) {
                    g.drawImage(bananaImages[sprite[0]], sprite[1], sprite[2], Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    directGraphics.drawImage(bananaImages[sprite[0]], sprite[1], sprite[2], Graphics.VCENTER | Graphics.HCENTER, 0x4000);
                }
                break;
            case 2:
                if (sprite[9] == 0) {
                    directGraphics.drawImage(bananaImages[sprite[0]], sprite[1], sprite[2], Graphics.VCENTER | Graphics.HCENTER, 270);
                } else {
                    directGraphics.drawImage(bananaImages[sprite[0]], sprite[1], sprite[2], Graphics.VCENTER | Graphics.HCENTER, 270 | 0x4000);
                }
                break;
            case 3:
                if (sprite[9] == 0) {
                    directGraphics.drawImage(bananaImages[sprite[0]], sprite[1], sprite[2], Graphics.VCENTER | Graphics.HCENTER, 180);
                } else {
                    directGraphics.drawImage(bananaImages[sprite[0]], sprite[1], sprite[2], Graphics.VCENTER | Graphics.HCENTER, 180 | 0x4000);
                }
                break;
            case 4:
                if (sprite[9] == 0) {
                    directGraphics.drawImage(bananaImages[sprite[0]], sprite[1], sprite[2], Graphics.VCENTER | Graphics.HCENTER, 90);
                } else {
                    directGraphics.drawImage(bananaImages[sprite[0]], sprite[1], sprite[2], Graphics.VCENTER | Graphics.HCENTER, 90 | 0x4000);
                }
                break;
            default:
                break;
        }
    }

    // starts a banana at the player's hand
    void initBanana(int[] sprite) {
        // Layout: [0] image (1 when powered up), [1] and [2] screen x and y of the centre, [3] to
        // [6] hit box left, right, top and bottom with x in level coordinates, [7] in flight, [8]
        // spin step, [9] direction (0 right), [10] rise exponent, [11] fall exponent.
        if (poweredUp) {
            sprite[0] = 1;
        } else {
            sprite[0] = 0;
        }
        sprite[8] = 0;
        sprite[10] = 2;
        sprite[11] = 0;
        sprite[9] = facing;
        if (sprite[9] == 0) {
            sprite[1] = playerX + 20;
            sprite[2] = playerY - 20;
        } else {
            sprite[1] = playerX;
            sprite[2] = playerY - 20;
        }
        if (sprite[0] == 0) {
            sprite[3] = cameraX + sprite[1] - 8;
            sprite[4] = cameraX + sprite[1] + 8;
            sprite[5] = sprite[2] - 8;
            sprite[6] = sprite[2] + 8;
        } else {
            sprite[3] = cameraX + sprite[1] - 12;
            sprite[4] = cameraX + sprite[1] + 12;
            sprite[5] = sprite[2] - 12;
            sprite[6] = sprite[2] + 12;
        }
    }

    // true when a banana hits the ground or leaves the screen
    boolean isBlocked(int[] sprite) {
        // For a banana thrown right, the cell at its level x, 7 px below its centre, decides.
        // Levels 2 and 6 stop on cells 0 to 8, levels 3 and 7 on cells 2, 3, 4, 5 and 7, and the
        // rest on cells 0 to 5; a centre at y groundY also stops it. A banana thrown left stops
        // only when its screen x reaches 0.
        if (sprite[9] == 0) {
            // thrown to the right
            int tile = tileAt(cameraX + sprite[1], sprite[2] + 7);
            switch (level) {
                case 2:
                case 6:
                    if (tile > 8 || tile == -1) {
                        if (sprite[2] != groundY) {
                            return false;
                        }
                    }
                    return true;
                case 3:
                case 7:
                    if (tile != 2 && tile != 3 && tile != 4 && tile != 5 && tile != 7) {
                        if (sprite[2] != groundY) {
                            return false;
                        }
                    }
                    return true;
                default:
                    if (tile == -1 || tile > 5) {
                        if (sprite[2] != groundY) {
                            return false;
                        }
                    }
                    return true;
            }
        } else {
            // thrown to the left
            if (sprite[1] > 0) {
                return false;
            }
            return true;
        }
    }

    // moves a banana along its arc and updates its hit box
    void moveBanana(int[] sprite) {
        // Moves 7 px a frame along its direction. It rises 4, 2, 1 px as [10] goes 2 to 0, then
        // falls 1, 2, 4, 8 px as [11] grows. Thrown from playerY 106 it starts at y 86, tops out
        // at 79, and reaches 105 on its fifth falling frame.
        if (sprite[9] == 0) {
            sprite[1] += 7;
        } else {
            sprite[1] -= 7;
        }
        if (sprite[10] >= 0) {
            sprite[2] -= 1 << sprite[10];
            sprite[10]--;
        } else {
            // y is clamped at 105, and the banana is retired on the next frame that finds it
            // exactly there.
            if (sprite[2] > 105) {
                sprite[2] = 105;
            } else if (sprite[2] == 105) {
                sprite[7] = 0;
            } else if (sprite[2] < 105) {
                sprite[2] += 1 << sprite[11];
                if (sprite[2] > 105) {
                    sprite[2] = 105;
                }
            }
            sprite[11]++;
        }
        if (sprite[0] == 0) {
            sprite[3] = cameraX + sprite[1] - 8;
            sprite[4] = cameraX + sprite[1] + 8;
            sprite[5] = sprite[2] - 8;
            sprite[6] = sprite[2] + 8;
        } else {
            sprite[3] = cameraX + sprite[1] - 12;
            sprite[4] = cameraX + sprite[1] + 12;
            sprite[5] = sprite[2] - 12;
            sprite[6] = sprite[2] + 12;
        }
    }

    /**
     * Rounds the column up, then steps back one, so x in 1 to 16 maps to column 0 and x 17 to
     * column 1. Columns are clamped to the map, e.g. x 1030 on 64 columns reads column 63. Rows
     * are capped at 7.
     */
    int tileAt(int x, int y) {
        int col = x / tileSize;
        if (x % tileSize != 0) {
            col++;
        }
        int row = y / tileSize;
        if (row > 7) {
            row = 7;
        }
        if (col > levelWidth) {
            col = levelWidth;
        }
        if (col < 1) {
            col = 1;
        }
        return collisionMap[col - 1][row];
    }

    /**
     * Image i belongs to the i-th id in the level's list, the same order drawSprite searches.
     */
    void loadMonsterImages(byte[] spriteData) {
        monsterImages = new Image[spriteData.length];
        Image spritesSheet = loadImage("/monsters.png");
        for (int i = 0; i < spriteData.length; i++) {
            monsterImages[i] = cropFrame(spritesSheet, monsterFrameRects[spriteData[i]]);
        }
        System.gc();
    }

    /**
     * Frees everything tied to the current level and sets lifeCount to 0, so the next loadLevel is
     * a first attempt. Every caller calls it before changing level, so its level checks apply to
     * the level being left.
     */
    void resetLevelState() {
        lifeCount = 0;
        bonusPending = false;
        bonusDone = false;
        bonusStage = false;
        cannonMode = false;
        tileAnimSources = null;
        clearLevelData();

        spawnTable = null;
        spriteSlots[0] = null;
        spriteSlots[1] = null;
        spriteSlots[2] = null;
        spriteSlots[3] = null;
        spriteSlots[4] = null;

        monsterImages = null;
        if (level == 1 || level == 5 || level == 8) {
            missionImages = null;
        }
        if (level == 4 || level == 8) {
            bossState = 0;
            bossDefeated = false;
            bossBarImage = null;
            level4BossHealth = 20;
            level8BossHealth = 25;
        }
        System.gc();
    }

    // reloads the level after a lost life; bosses keep their state
    void restartLevel() {

        // Rebuilds the level after a lost life. The grids are dropped for loadMap to rebuild, and
        // the bonus entrance opens again. Outside levels 4 and 8, slots and spawnTable are dropped
        // so loadLevel recreates every enemy; in levels 4 and 8 they are kept, so the boss keeps
        // its place, state and health.
        tileLayer = null;
        collisionMap = null;

        resetJumpState();

        bonusPending = false;
        bonusDone = false;
        if (level != 4 && level != 8) {
            spriteSlots[0] = null;
            spriteSlots[1] = null;
            spriteSlots[2] = null;
            spriteSlots[3] = null;
            spriteSlots[4] = null;
            spawnTable = null;
        }
        System.gc();
        try {
            // Pauses 1 s on the game thread before the level is rebuilt.
            Thread.sleep(1000);
        } catch (Exception e) {
        }

        loadLevel();
    }

    /**
     * Sets the grid size used by loadMap and allocates the image arrays that loadLevelImages
     * fills. The tileImages.length set here is also loadMap's prop id offset.
     */
    void loadLevelSize(byte[] data) {
        levelWidth = data[0];
        levelHeight = data[1];
        tileImages = new Image[data[2]];
        propImages = new Image[data[3]];
    }

    /**
     * Puts the view back at the level start and clears drawTiles' working values.
     */
    void resetCamera() {
        cameraX = 0;
        cameraY = 0;
        scrollX = 0;
        scrollY = 0;
        renderX = 0;
        renderY = 0;
        tileCol = 0;
        tileRow = 0;
        tileCursorX = 0;
        tileCursorY = 0;
    }

    // gfxs and maps are cleared
    void clearLevelData() {
        // drawTiles, isFree and the sprite code index these arrays, so loadLevelSize, loadMap and
        // loadLevelImages must run again before the next frame of play.
        tileLayer = null;
        collisionMap = null;
        tileImages = null;
        propImages = null;
        System.gc();
    }

    // draws the visible tiles and props
    void drawTiles(Graphics g) {
        // scrollX and scrollY are the negative pixel offsets of the first visible column and
        // row; cameraX 20 draws column 1 from x -4.
        scrollX = -(cameraX % tileSize);
        scrollY = -(cameraY % tileSize);
        tileCol = cameraX / tileSize;
        tileRow = cameraY / tileSize;
        renderY = scrollY;
        tileCursorY = tileRow;
        // Rows and columns are drawn while their top-left corner is above or left of 128, so a
        // camera between cells draws one extra partial column, e.g. cameraX 20 draws 9 columns
        // from x -4 to 124.
        while (renderY < groundY) {
            renderX = scrollX;
            tileCursorX = tileCol;
            while (renderX < groundY) {
                if /*background*/(tileLayer[tileCursorX][tileCursorY] != -1) {
                    switch (level) {
                        case 2:
                        case 4:
                        case 6:
                            // In levels 2, 4 and 6, tile 0 is drawn only in the bonus stage.
                            // loadLevelImages leaves that slot null for these levels, and the
                            // bonus stage puts its sea frame there.
                            if (tileLayer[tileCursorX][tileCursorY] == 0) {
                                if (bonusStage) {
                                    g.drawImage(tileImages[tileLayer[tileCursorX][tileCursorY]], renderX, renderY, 20);
                                }
                            } else {
                                g.drawImage(tileImages[tileLayer[tileCursorX][tileCursorY]], renderX, renderY, 20);
                            }
                            break;
                        default:
                            g.drawImage(tileImages[tileLayer[tileCursorX][tileCursorY]], renderX, renderY, 20);
                    }
                }
                // Props are drawn over the tile in the same cell.
                if /*props,hazard*/(collisionMap[tileCursorX][tileCursorY] != -1) {
                    g.drawImage(propImages[collisionMap[tileCursorX][tileCursorY]], renderX, renderY, 20);
                }
                tileCursorX++;
                renderX += tileSize;
            }
            tileCursorY++;
            renderY += tileSize;
        }
        dirtyFlag = false;
    }

    // reads two lists of (image, column, row) shorts, each ended by -1
    void loadMap(String path) {
        InputStream is = null;
        try {

            // Holds one (id, column, row) entry while it is read.
            int[] data = new int[3];
            is = getClass().getResourceAsStream("/" + path);
            DataInputStream in = new DataInputStream(is);
            tileLayer = null;
            tileLayer = new int[levelWidth][levelHeight];
            collisionMap = null;
            collisionMap = new int[levelWidth][levelHeight];
            // Every cell starts at -1, so cells the file does not list are empty in both grids.
            for (short x = 0; x < levelWidth; x++) {
                for (short y = 0; y < levelHeight; y++) {
                    tileLayer[x][y] = -1;
                    collisionMap[x][y] = -1;
                }
            }
            data[0] = in.readShort();
            // The first list puts tile ids into tileLayer unchanged.
            while (data[0] != -1) {
                data[1] = in.readShort();
                data[2] = in.readShort();
                tileLayer[data[1]][data[2]] = data[0];
                data[0] = in.readShort();
            }
            data[0] = in.readShort();
            while (data[0] != -1) {
                data[1] = in.readShort();
                data[2] = in.readShort();
                // Prop ids in the file come after the tile ids plus 26, so the stored prop index
                // is id - tileImages.length - 26. With 15 tile images, file id 41 becomes prop 0.
                // tileImages must therefore have its final size before loadMap runs.
                collisionMap[data[1]][data[2]] = data[0] - tileImages.length - 26;
                data[0] = in.readShort();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Fills the arrays that loadLevelSize allocated without resizing them, so the counts in
     * levelSizes decide how many images each set loads.
     */
    void loadLevelImages(int levelNumber) {
        // levels share the graphics of levels 1 to 3
        if (levelNumber == 4) {
            levelNumber = 2;
        } else if (levelNumber == 5) {
            levelNumber = 1;
        } else if (levelNumber == 6) {
            levelNumber = 2;
        } else if (levelNumber == 7) {
            levelNumber = 3;
        } else if (levelNumber == 8) {
            levelNumber = 1;
        }
        Image spritesSheet;
        int i;
        int tileX = 0, tileY = 0, tileW = 0, tileH = 0;
        int[][] frames;
        byte fruitIndex = 0;

        // Set 3 loads one file per tile, set 1 cuts its tiles from a vertical strip of 16 px cells
        // in /mission1/1/1.png, and set 2 loads only tile 1 and leaves tile 0 null.
        if (levelNumber != 2) {
            if (levelNumber != 1) {
                for (i = 0; i < tileImages.length; i++) {
                    tileImages[i] = loadImage("/mission" + levelNumber + "/1/" + i + ".png");
                }
            } else {
                spritesSheet = loadImage("/mission1/1/1.png");
                for (i = 0; i < tileImages.length; i++) {
                    tileImages[i] = cropTile(spritesSheet, 0, i * tileSize, tileSize, tileSize);
                }
            }
        } else {
            tileImages[0] = null;
            tileImages[1] = loadImage("/mission2/1/1.png");
        }

        spritesSheet = loadImage("/mission" + levelNumber + "/9/9.png");

        // Level props are cut from a vertical strip of 16 px cells, with prop i at y = 16 × i.
        frames = new int[(propImages.length - 6)][4];
        for (i = 0; i < frames.length; i++) {
            frames[i][0] = 0;
            frames[i][1] = i * tileSize;
            frames[i][2] = tileSize;
            frames[i][3] = tileSize;
        }
        for (i = 0; i < propImages.length - 6; i++) {
            propImages[i] = cropFrame(spritesSheet, frames[i]);
        }
        // the last six props are the fruits
        spritesSheet = loadImage("/fruits.png");
        for (i = propImages.length - 6; i < propImages.length; i++) {
            propImages[i] = cropFrame(spritesSheet, fruitFrameRects[fruitIndex++]);
        }
        spritesSheet = null;
        frames = null;
        System.gc();
    }

    /**
     * Moves the view left, never below 0. Only movePlayerX calls it, to undo a blocked scroll
     * step.
     */
    public void scrollLeft(int pixels) {
        cameraX -= pixels;
        if (cameraX < 0) {
            cameraX = 0;
        }
    }

    /**
     * Caps cameraX at levelWidth * 16 - 128: 896 on 64 columns, 640 in the 48-column bonus map and
     * 0 on the 8-column boss maps.
     */
    public void scrollRight(int pixels) {
        cameraX += pixels;
        if (cameraX + screenPad > levelWidth * tileSize) {
            cameraX = levelWidth * tileSize - screenPad;
        }
    }

    /* Jump State Handler ||
     * ========= */
    void resetJumpState() {
        // Puts the jump, fall and knockback counters back to their starting values. The rise and
        // fall amounts in applyGravity and updatePlayer depend on these exact values.
        forwardJumpSpeed = 0;
        fallExponent = 1;
        fallOffset = 0;
        riseExponent = 5;
        knockbackRise = 6;
        riseOffset = 4;
        knockbackPhase = 3;
        knockbackSlide = 4;
    }

    /**
     * Sets the start pose from a levelParams row and starts 30 frames of invulnerability, which
     * loadLevel clears on a first attempt.
     */
    void loadPlayerStart(byte[] data) {
        playerState = data[0];
        frameIndex = data[1];
        facing = data[2];
        playerX = data[3];
        playerY = data[4];
        updatePlayerBounds();

        invulnTimer = 30;
    }

    // advances the player state
    void updatePlayer() {
        // Runs one step of playerState. Branches that move the player go through movePlayerX,
        // isFree or applyGravity, which can change the state themselves, and the hit box is
        // refreshed at the end.
        switch (playerState) {
            case 0:
                frameIndex = 0;
                break;
            case 1: {
                if (++frameIndex > 1) {
                    frameIndex = 0;
                }
                // In play a walk step is 3 px through movePlayerX. In the bonus stage it is 2 px
                // with no collision test.
                if (!bonusStage) {
                    movePlayerX(3);
                } else {
                    if (facing == RIGHT) {
                        playerX += 2;
                    } else {
                        playerX -= 2;
                    }
                }
                // The isFree probes inside movePlayerX can switch to knockback (5), which must
                // not be overwritten.
                if (playerState != 5) {
                    playerState = 0;
                }
                break;
            }
            case 2: {
                if (crouchJump) {
                    frameIndex = 2;
                }
                applyGravity(0);
                break;
            }
            case 3: {
                frameIndex = 1;
                if (crouchJump) {
                    frameIndex = 2;
                }
                // forwardJumpSpeed is 4 for a normal forward jump and 6 from a crouch.
                int amount = movePlayerX(forwardJumpSpeed);
                applyGravity(forwardJumpSpeed - amount);
                break;
            }
            case 4: {
                frameIndex = 2;
                crouchJump = false;
                if (isFree()) {
                    playerState = 0;
                }
                break;
            }
            case 5: {
                // knocked back by a hazard
                if (knockbackPhase != 3) {
                    knockbackPhase--;
                    frameIndex = 7;
                    movePlayerX(4);
                    playerY -= knockbackRise;
                    if (playerY > 96 && knockbackPhase < -1) {
                        playerY = 96;
                        if (level == 3 || level == 7) {
                            if (facing == RIGHT) {
                                if (playerX + 2 > 32) {
                                    scrollRight(2);
                                } else {
                                    playerX += 2;
                                }
                            } else if (facing == LEFT) {
                                playerX -= 2;
                            }
                        }
                        knockbackPhase = 3;
                    }
                    knockbackRise -= 2;
                    knockbackX = playerX;
                } else if (knockbackSlide > -4) {
                    if (facing == RIGHT) {
                        playerX = knockbackX + 5;
                    } else {
                        playerX = knockbackX - 5;
                    }
                    playerY = 106;
                    frameIndex = 8;
                    knockbackSlide--;
                } else {
                    resetJumpState();
                    playerState = 0;
                }
                break;
            }
            case 6: {
                // falling
                frameIndex = 0;
                // Falling covers 2^fallExponent - fallOffset px per frame (2, 3, 6, 13 ...) until
                // blocked, then the player stands.
                int count = 0;
                while (count < (1 << fallExponent) - fallOffset) {
                    playerY++;
                    if (isFree()) {
                        count++;
                    } else {
                        if (!bonusStage) {
                            playerY--;
                        }
                        playerState = 0;
                        fallExponent = 1;
                        fallOffset = 0;
                        break;
                    }
                }
                if (playerState == 6) {
                    fallExponent++;
                    fallOffset++;
                }
                break;
            }
            case 7: {
                // dying: jumps up, then falls off the screen
                if (riseExponent != 6) {
                    // The dying rise and fall make no collision tests, so the player passes
                    // through the map until run's fall-out test at y 158 ends the life.
                    playerY -= (1 << riseExponent) - riseOffset;
                    riseExponent--;
                    riseOffset--;
                    if (riseExponent == 0) {
                        riseExponent = 6;
                        riseOffset = 5;
                    }
                } else {
                    playerY += (1 << fallExponent) - fallOffset;
                    fallExponent++;
                    fallOffset++;
                }
                frameIndex = 6;
                break;
            }
            case 8: {
                // Key 2 sets floatTimer to 50 frames of floating. Once it runs out, the player
                // sinks 1 px per frame until blocked and then stands.
                floatTimer--;
                // While floatTimer is positive, frame 5 is set on every third frame. drawPlayer
                // switches frameIndex to 4 after each paint in state 8, so the two alternate.
                if (floatTimer > 0 && frameCount % 3 == 0) {
                    frameIndex = 5;
                }
                if (floatTimer <= 0) {
                    // When the lower position is free the 1 px sink stays. When it is blocked, the
                    // step is undone and the player stands.
                    playerY++;
                    if (isFree()) {
                        playerY--;
                        playerY++;
                    } else {
                        playerY--;
                        playerState = 0;
                    }
                }
                break;
            }
            default: {
            }

        }

        // throwing frame
        if (throwFlag) {
            // throwFlag is set by a throw and shows frame 3 for exactly one update.
            frameIndex = 3;
            throwFlag = false;
        }
        // Recomputed after every step, so the next frame's checkDamage and collectFruits test the
        // current pose.
        updatePlayerBounds();
    }

    // player hit box in level coordinates
    void updatePlayerBounds() {

        // With cameraX 0, playerX 16, playerY 106 and frame 0, the box spans x 19 to 34 and y 79
        // to 103.
        playerLeft = cameraX + playerX + 3;
        if ((frameIndex == 4) || (frameIndex == 5)) {
            playerRight = playerLeft + 13;
        } else {
            playerRight = playerLeft + 15;
        }
        if (frameIndex != 2) {
            playerTop = cameraY + playerY - 30 + 3;
        } else {
            playerTop = cameraY + playerY - 17;
        }
        playerBottom = playerTop + 30 - 6;
    }

    // the player blinks while invulnerable
    void drawPlayer(Graphics g) {
        // While invulnTimer runs, the player is drawn only on even frames, so it blinks; in levels
        // 4 and 8, once the boss is beaten, odd frames draw too. Player coordinates are screen
        // coordinates, so no camera translate is needed.
        if (invulnTimer != 0) {
            if (frameCount % 2 == 0) {
                if (facing == RIGHT) {
                    g.drawImage(playerImages[frameIndex], playerX, playerY, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    directGraphics = DirectUtils.getDirectGraphics(g);
                    directGraphics.drawImage(playerImages[frameIndex], playerX, playerY, Graphics.BOTTOM | Graphics.LEFT, 8192);
                }
            } else if (level == 4 || level == 8) {
                if (bossDefeated) {
                    if (facing == RIGHT) {
                        g.drawImage(playerImages[frameIndex], playerX, playerY, Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        directGraphics = DirectUtils.getDirectGraphics(g);
                        directGraphics.drawImage(playerImages[frameIndex], playerX, playerY, Graphics.BOTTOM | Graphics.LEFT, 8192);
                    }
                }
            }
        } else {
            if (facing == RIGHT) {
                g.drawImage(playerImages[frameIndex], playerX, playerY, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                directGraphics = DirectUtils.getDirectGraphics(g);
                directGraphics.drawImage(playerImages[frameIndex], playerX, playerY, Graphics.BOTTOM | Graphics.LEFT, 8192);
            }
        }
        // frameIndex is changed after drawing, so the float frame 4 shows from the next paint.
        if (level == 3 || level == 7) {
            if (playerState == 8) {
                frameIndex = 4;
            }
        }
    }

    void setFacing(int direction) {
        facing = direction;
    }

    // moves the player, scrolling the view past x = 32; returns the pixels moved
    int movePlayerX(int steps) {
        // Moves one pixel at a time and undoes a step that isFree rejects, except in knockback
        // (state 5), which passes through. Left moves change only playerX and need playerX above
        // 0. Right moves carry the player to screen x 32, then scroll the camera instead. Once the
        // camera is at the map's end, the player moves the full amount with no probes.
        int x = playerX;
        int pixelsMoved = 0;
        if (steps != 0) {
            if (facing == LEFT) {
                if (playerX > 0 || playerState == 5) {
                    for (byte i = 0; i < steps; i++) {
                        playerX--;
                        pixelsMoved++;
                        if (!isFree() && playerState != 5) {
                            pixelsMoved--;
                            playerX++;
                            break;
                        }
                    }
                }
                // cameraShift collects half the pixels moved, with integer division, so a 3 px move
                // adds 1 and a 1 px move adds nothing. run() uses it to scroll the backdrop.
                cameraShift -= pixelsMoved / 2;
            } else {
                if (cameraX < levelWidth * tileSize - screenPad) {
                    for (byte i = 0; i < steps; i++) {
                        // From playerX 31, a 3 px move goes to 32 and then scrolls the camera 2
                        // px.
                        if (++playerX <= 2 * tileSize) {
                            pixelsMoved++;
                            if (!isFree() && playerState != 5) {
                                pixelsMoved--;
                                playerX--;
                                break;
                            }
                        } else {
                            playerX--;
                            scrollRight(1);

                            pixelsMoved++;
                            if (!isFree() && playerState != 5) {
                                scrollLeft(1);

                                pixelsMoved--;
                                break;
                            }
                        }
                    }
                } else {
                    playerX += steps;
                    pixelsMoved = steps;
                }
                cameraShift += pixelsMoved / 2;
            }
        }
        // In the 128 px boss maps the camera cannot move, so the player is stopped at canvasWidth
        // - 19, and cameraShift is set from the capped distance.
        if (level == 4 || level == 8) {
            if (!levelClear) {
                if (playerX + 16 > canvasWidth - 3) {
                    playerX = canvasWidth - 16 - 3;
                    cameraShift = (playerX - x) / 2;
                }
            }
        }
        return pixelsMoved;
    }

    // collects fruits touching the player and refills the time bar
    boolean collectFruits() {
        boolean fruitHit = false;

        // The box rows are scanned from (top + 2) / 16, e.g. a box from 79 to 103 scans rows (79 +
        // 2) / 16 = 5 to 103 / 16 = 6.
        int top = ((playerTop + 2) / tileSize);
        int bottom = (playerBottom / tileSize);
        int left = (playerLeft / tileSize);
        int right = (playerRight / tileSize);
        if (top < 0) {
            top = 0;
        }
        if (bottom >= 7) {
            bottom = 7;
        }
        if (right > levelWidth - 1) {
            right = levelWidth - 1;
        }
        if (right < 0) {
            right = 0;
        }
        if (left < 0) {
            left = 0;
        }
        // fruitIds holds the last six props, the fruits that loadLevelImages appends; level 1 has
        // 12 props, so ids 6 to 11. Levels 4 and 8 have empty ranges and are skipped before
        // indexing. In the bonus stage every prop counts as a fruit.
        if (level != 4 && level != 8) {
            for (int r = top; r <= bottom; r++) {
                for (int c = left; c <= right; c++) {
                    // The break leaves only the column loop, so one call takes at most one fruit
                    // per row.
                    if ((collisionMap[c][r] >= fruitIds[level - 1][0] && collisionMap[c][r] <= fruitIds[level - 1][1]) || (bonusStage && collisionMap[c][r] != -1)) {
                        collisionMap[c][r] = -1;
                        fruitHit = true;
                        health += 5;
                        if (health > maxHealth) {
                            health = maxHealth;
                        }
                        break;
                    }
                }
            }
        }
        return fruitHit;
    }

    // false when the player overlaps solid ground
    boolean isFree() {
        // Every probe goes through applyTileEffect, which can cost time, start the knockback state
        // 5, or push playerY down 2 px on tiles 1 and 2 in levels 2, 4 and 6. Adding or removing
        // calls to isFree therefore changes play. Callers move first, call it, and undo the move
        // when it returns false.
        int r, c, top, bottom, left, right;
        // The probe box covers level x + 7 to + 14, and rows from about 10 px above the feet to 5
        // px below (2 px below in levels 3 and 7). In level 2, playerY 106 at level x 600 probes
        // row 6 only and columns 37 to 38.
        boolean free = true;
        if (!bonusStage) {
            top = ((playerY - 16 + 6) / tileSize);
            if (level == 1 || level == 5) {
                top = ((playerY - 19) / tileSize);
            }
            if (crouchJump) {
                top = ((playerY - 19 + 6 + 6) / tileSize);
            }
            if (level == 3 || level == 7) {
                bottom = ((playerY + 2) / tileSize);
            } else {
                bottom = ((playerY + 5) / tileSize);
            }
            left = (((playerX + cameraX) + 7) / tileSize);
            right = (((playerX + cameraX) + 14) / tileSize);
            if (top < 0) {
                top = 0;
            }
            if (bottom > 7) {
                bottom = 7;
            }
            if (right > levelSizes[level - 1][0] - 1) {
                right = levelSizes[level - 1][0] - 1;
            }
            if (left < 0) {
                left = 0;
            }
            if (right < 0) {
                right = 0;
            }
            for (r = top; r <= bottom; r++) {
                for (c = left; c <= right; c++) {
                    // Only the column loop breaks on a solid cell, so later rows are still probed
                    // and applyTileEffect still runs for them.
                    if (applyTileEffect(collisionMap[c][r])) {
                        free = false;
                        break;
                    }
                }
            }
        } else {
            // in the bonus stage the player stands on the surf boards
            for (byte i = 0; i < surfboards.length; i++) {
                // A board at level x 240 with its bottom at 116 holds a player whose level x is
                // 225 to 249 and whose y is exactly 103.
                if (playerX + cameraX < surfboards[i][0] + 10 && playerX + cameraX + 16 > surfboards[i][0] && playerY - 3 == surfboards[i][1] - 16) {
                    // Standing on a board keeps it moving and makes the board before it sink.
                    surfboards[i][2] = 0;

                    if (i - 1 >= 0) {
                        surfboards[i - 1][2] = 1;
                    }
                    free = false;
                    break;
                }
            }
        }
        return free;
    }

    // tells whether a tile is solid and applies hazard damage
    boolean applyTileEffect(int tile) {
        // Tells whether a collision cell is solid for the level's set of tiles: levels 1, 5 and 8
        // use cells 0 to 3, levels 3 and 7 use 2 to 5 and 7, and levels 2, 4 and 6 use 0 to 2 and
        // 6 to 8.
        boolean standing = false;
        switch (level) {
            case 1:
            case 5:
            case 8:
                if (tile == 0 || tile == 1 || tile == 2 || tile == 3) {
                    standing = true;
                    if (playerState != 5) {
                        if (tile == 3) {
                            // Tile 3 in levels 1, 5 and 8 hurts only when invulnTimer is 0. During
                            // the grace period it is not solid, so the player passes through it.
                            if (invulnTimer == 0) {
                                playerState = 5;
                                health -= 10;
                                if (health < 0) {
                                    health = 0;
                                }
                                // Lowering knockbackPhase from 3 to 2 is what state 5 in
                                // updatePlayer tests to start the arc. The playerState != 5 guard
                                // keeps later probes from charging again.
                                knockbackPhase--;
                            } else {
                                standing = false;
                            }
                        }
                    }
                }
                break;
            case 3:
            case 7:
                // In levels 3 and 7, cells 2 and 3 hurt whatever invulnTimer holds.
                if (tile == 4 || tile == 5 || tile == 7 || tile == 3 || tile == 2) {
                    standing = true;
                    if (playerState != 5) {
                        if (tile == 3 || tile == 2) {
                            playerState = 5;
                            health -= 10;
                            if (health < 0) {
                                health = 0;
                            }
                            knockbackPhase--;
                        }
                    }
                }
                break;
            case 2:
            case 4:
            case 6:
                if (tile == 0 || tile == 1 || tile == 2 || tile == 6 || tile == 7 || tile == 8) {
                    standing = true;
                }
                // This runs for every probed cell, so each isFree call over tiles 1 or 2 moves
                // the player 2 px lower.
                if(tile == 2 || tile == 1) playerY += 2;
                break;
            default:
                break;
        }
        return standing;
    }

    // true when the player touches a tile of type 4
    boolean touchesHazard() {
        // Uses a wider box than isFree (level x + 4 to + 16, y - 21 to y + 6) and looks only for
        // collision cell 4.
        int r, c, top, bottom, left, right;
        boolean hitPit = false;
        top = ((playerY - 21) / tileSize);
        bottom = ((playerY + 6) / tileSize);
        left = (((playerX + cameraX) + 4) / tileSize);
        right = (((playerX + cameraX) + 16) / tileSize);
        if (top < 0) {
            top = 0;
        }
        if (bottom > 7) {
            bottom = 7;
        }
        if (right > levelSizes[level - 1][0] - 1) {
            right = levelSizes[level - 1][0] - 1;
        }
        if (left < 0) {
            left = 0;
        }
        if (right < 0) {
            right = 0;
        }
        if (bottom > 7 || top < 0) {
            return hitPit;
        }
        for (r = top; r <= bottom; r++) {
            for (c = left; c <= right; c++) {
                if (collisionMap[c][r] == 4) {
                    hitPit = true;
                    break;
                }
            }
        }
        return hitPit;
    }

    // rising part of a jump, then falling until the player lands
    void applyGravity(int moveAmount) {
        // Rise: each frame climbs 2^riseExponent - riseOffset px, one pixel at a time; from 5 and 4
        // that is 28, 13, 6, 3, 2, so 52 px over five frames. A ceiling ends the rise by zeroing
        // riseExponent. Fall: 2^fallExponent - fallOffset px, from 1 and 0 that is 2, 3, 6, 13, 28, 59,
        // until a pixel is blocked.
        int i;
        if (riseExponent > 0) {
            for (i = 0; i < (1 << riseExponent) - riseOffset; i++) {
                playerY--;
                if (!isFree()) {
                    riseExponent = 0;
                    playerY++;
                    break;
                }
            }
            // Each rise frame of a forward jump retries the pixels movePlayerX could not take,
            // e.g. forwardJumpSpeed 4 with 1 px moved retries 3 px higher up.
            if (playerState == 3) {
                movePlayerX(moveAmount);
            }
            riseExponent--;
            riseOffset--;
        } else {
            for (i = 0; i < (1 << fallExponent) - fallOffset; i++) {
                playerY++;
                if (!isFree()) {
                    // A crouch jump lands in the crouch state and clears crouchJump, and any other
                    // jump lands standing.
                    if (crouchJump) {
                        crouchJump = false;
                        playerState = 4;
                    } else {
                        playerState = 0;
                    }
                    // In the bonus stage the blocked pixel is the exact height isFree matches on
                    // a board, so y is not stepped back.
                    if (!bonusStage) {
                        playerY--;
                    }
                    break;
                }
            }
            if (playerState == 2 || playerState == 3) {
                fallExponent++;
                fallOffset++;
            }
        }
        // Landing restores all four counters, so the next jump again rises 52 px.
        if (playerState == 0 || playerState == 4) {
            fallExponent = 1;
            fallOffset = 0;
            riseExponent = 5;
            riseOffset = 4;
        }
    }

    public synchronized void hideNotify() {
        hidden = true;
        savedState = state;
        state = STATE_PAUSED;
    }

    public synchronized void showNotify() {
        hidden = false;
        // A state the game thread set since hideNotify is kept.
        if (state == STATE_PAUSED) {
            state = savedState;
        }
    }
}
