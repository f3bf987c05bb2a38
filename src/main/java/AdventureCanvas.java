/*
 * Runs a side-scrolling platform game on a MIDP canvas. One background thread steps a byte-coded
 * phase machine about every 90 ms: intro 0, resource load 10, menus 20, stage loading 30, play 40,
 * game over 50, paused 111. paint draws whichever phase is current, and the key and command
 * callbacks just set fields that the loop consumes in handleInput. During play the hero lives in
 * screen coordinates against a camera offset and is tested against a per-stage object grid read
 * from resource files. Enemies are driven from per-stage int tables whose rows are shared by
 * reference with five live sprite slots. paint also animates tiles, swaps in the surfing bonus map
 * and advances to the next stage, so the loop's repaint and serviceRepaints calls are part of the
 * game logic.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The main game canvas: handles input, intro, menus, and all gameplay.
// It drives the frame loop, draws the current state to the screen, and
// processes button presses according to the current game state.
public final class AdventureCanvas extends Canvas implements Runnable, CommandListener
{
	String statusText;
	int[][] spareGrid;
	/**
	 * Frame counter passed to drawIntro; paint increments it after each intro draw, so intro
	 * timing is counted in paints.
	 */
	int introFrame = 0;
	/**
	 * One-based page of the wrapped help text now shown; the up and down handlers keep it between
	 * 1 and pageCount.
	 */
	int menuSelection = 1;
	/**
	 * Number of help pages, recomputed on every help paint by the measuring overload of
	 * drawWrappedText before the drawing overload uses it for the scroll arrows.
	 */
	int pageCount;
	/**
	 * Incremented once per visible scroll arrow per paint; arrows are drawn only on even values,
	 * so they flash.
	 */
	int arrowBlink;
	/**
	 * Lines for the help page and the pause-menu help overlay; each entry starts a new line, and
	 * long entries are wrapped to the screen width by drawWrappedText.
	 */
	String[] helpText =
	{
		"\u6e38\u620f\u63cf\u8ff0\uff1a",
		"\u5192\u9669\u5c9b\u56de\u6765\u5566\uff01\u7ae5\u5e74\u7684\u7ecf\u5178\u4e4b\u4f5c\u4ee5\u5168\u65b0\u7684\u59ff\u6001\u56de\u5230\u4f60\u7684\u624b\u673a\u4e0a\uff01\u9ad8\u6865\u540d\u4eba\u5c06\u7ecf\u5386\u4e00\u6b21\u5b8c\u5168\u4e0d\u540c\u4ee5\u5f80\u7684\u201c\u5947\u5e7b\u4e4b\u65c5\u201d\uff1a\u7528\u9999\u8549\u4f5c\u6b66\u5668\uff0c\u4ece\u8352\u5c9b\u5230\u96ea\u6d1e\uff0c\u4ece\u5730\u4e0a\u5230\u6c34\u4e0b\uff0c\u751a\u81f3\u8fd8\u6709\u9690\u85cf\u7684\u51b2\u6d6a\u4efb\u52a1\uff0c\u9664\u4e86\u6c34\u6bcd\uff0c\u70ed\u5e26\u9c7c\uff0c\u8783\u87f9\u8fd8\u8981\u9762\u5bf9\u51f6\u72e0\u800c\u53c8\u53ef\u7231\u7684\u5927\u602a\u7269\uff0c\u753b\u9762\u91c7\u7528\u6e05\u65b0\u6d41\u884c\u7684\u7eb8\u7247\u52a8\u753b\u98ce\u683c\uff0c\u7edd\u5bf9\u8ba9\u4f60\u8033\u76ee\u4e00\u65b0\uff0c\u4e5f\u5b9a\u4f1a\u8ba9\u65b0\u8001\u73a9\u5bb6\u90fd\u56de\u5473\u65e0\u7a77\uff01",
		"5              \u653b\u51fb",
		"6/\u53f3\u7bad\u5934    \u524d\u8fdb",
		"4/\u5de6\u7bad\u5934    \u540e\u9000",
		"2/\u4e0a\u7bad\u5934    \u7ad6\u76f4\u4e0a\u8df3",
		"8/\u4e0b\u7bad\u5934    \u4e0b\u8e72",
		"3/\u524d\u8fdb+\u8df3  \u659c\u8df3"
	};
	/**
	 * Owner whose quitApp is called when run ends.
	 */
	GameMIDlet midlet;
	public Image[] cachedImages;
	private Image bgImage;
	private Thread gameThread;
	/**
	 * Current phase: 0 intro, 10 HUD load, 20 menus (page chosen by menuPage), 30 stage loading
	 * screen, 40 play, 50 game over, 60 repaint only, 111 paused while hidden. Both run and paint
	 * switch on it.
	 */
	private byte gameState;
	/**
	 * Phase that showNotify puts back after a pause caused by hiding.
	 */
	private byte savedState;
	/**
	 * True between hideNotify and showNotify; read inside the synchronized block at the end of
	 * each loop pass.
	 */
	private boolean hidden;
	/**
	 * Sub-page while gameState is 20: 0 main menu, 1 info page, 2 help text, 5 pause menu.
	 */
	int menuPage;
	public int status = 0;
	/**
	 * The run loop's exit condition; set by the quit menu item or by pressing '0' after a paint
	 * error.
	 */
	private boolean exitRequested = false;
	/**
	 * True from keyPressed until keyReleased, so handleInput runs every frame while a key stays
	 * down; this gives continuous walking.
	 */
	private boolean keyHeld;
	/**
	 * Last key pressed, or a keySelect or keyBack value written by commandAction. It is not
	 * cleared on release; keyHeld going false is what stops it repeating.
	 */
	private int keyCode;
	/**
	 * Fixed logical screen size; all layout uses these constants, not getWidth or getHeight,
	 * except the stage-end clear.
	 */
	private final int screenWidth = 176;
	private final int screenHeight = 180;
	private final int halfHeight;
	/**
	 * Tile size in pixels; map column = world x / 16 and row = world y / 16.
	 */
	private final byte tileWidth = 16;
	private final byte tileHeight = 16;
	private int delayTimer;
	/**
	 * Set by every key press and command, and cleared after handleInput at the end of each frame;
	 * throwing checks it, so one press gives one throw.
	 */
	private boolean inputPending;
	/**
	 * Edge flag for menu moves, jumps and pausing. It is set on press and cleared by the handler
	 * that consumes it, so holding the key does not repeat those actions.
	 */
	private boolean actionPressed;
	/**
	 * Set to 20 when down is released and counted down each frame; an up or '3' press while it is
	 * above 0 makes a charged jump.
	 */
	private byte jumpHoldTimer;
	/**
	 * Charged-jump flag: selects the tucked frame 2 and the faster diagonal speed 6, and makes the
	 * hero land crouched (state 4). Crawling sideways while crouched also sets it.
	 */
	private boolean jumpCharged;
	/**
	 * Highlighted main-menu item 0-3: 0 starts a game, 1 opens page 2, 2 opens page 1, 3 quits.
	 * paint shows the matching menu image.
	 */
	private int mainMenuIndex;
	private int pendingCount;
	private final byte modeNone;
	private final byte valueTen;
	private final byte valueTwenty;
	private final byte valueThirty;
	private final byte valueForty;
	private final byte valueFifty;
	private final byte valueSixty;
	/**
	 * Phase used while the canvas is hidden. Neither run nor handleInput has a case for it, so the
	 * loop just sleeps until showNotify restores savedState.
	 */
	private static final byte pausedState = 111;
	private final byte tileEmpty;
	private final byte tileSolid;
	private final byte tileSpike;
	private final byte tileExit;
	private final byte tileAir;
	private final byte tileGround;
	private final byte tileWater;
	/**
	 * Highlighted pause item: 0 resume, 1 help overlay, 2 quit confirmation; wraps over 0-2.
	 */
	private byte pauseMenuIndex;
	private boolean helpOpen;
	private final byte heroDirRight;
	private final byte heroSpeedTwo;
	private final byte heroSpeedOne;
	private final byte heroSpeedThree;
	private final int firstLevel;
	private final int noLevel;
	/**
	 * Set to 4 when left or right is released and decremented each frame. An up press while it is
	 * above 1 becomes a diagonal jump (state 3), so up within about three frames of letting go of
	 * a direction jumps forward.
	 */
	int runTimer;
	/**
	 * Slot the next throw tries. It advances on every throw press, even when that slot is still
	 * busy and nothing is thrown.
	 */
	private int bulletIndex;
	/**
	 * Current stage 1-8; the per-stage tables are indexed with level - 1.
	 */
	private int level;
	/**
	 * Set by checkLevelEnd; takes control away from the player and makes the hero walk off to the
	 * right.
	 */
	private boolean levelComplete;
	/**
	 * True while the surfing bonus map replaces the level map; collision, movement and drawing
	 * code branch on it.
	 */
	private boolean bonusMode;
	/**
	 * Set by the straight jump at the door spot on stages 1 and 2, and cleared when the hero
	 * stands back down inside the door span; while set, the door image is drawn.
	 */
	private boolean doorOpen;
	/**
	 * Blocks a second bonus entry once the bonus map has been left; cleared by resetLevel and
	 * reloadLevel.
	 */
	private boolean returningFromBonus;
	/**
	 * Stays true from the door jump through the whole bonus; with doorOpen false and
	 * returningFromBonus false it makes drawPlay perform the map swap.
	 */
	private boolean bonusRequested;
	/**
	 * Hero x to restore after the bonus, 6 px left of where he entered.
	 */
	private int returnHeroX;
	private int spareCounter;
	/**
	 * Level camera, map width, map layers and image sets saved while the bonus map is in use, and
	 * put back when the hero leaves it.
	 */
	private int savedMapWidth;
	private int savedCameraX;
	private int[][] savedMapTiles;
	private int[][] savedMapObjects;
	private Image[] savedTileImages;
	private Image[] savedObjectImages;
	/**
	 * Surf boards of the bonus map, each {world x, bottom y, falling flag}.
	 */
	private int[][] bonusPlatforms;
	private Image surfImage;
	private Image bonusBackground;
	/**
	 * Frame counter used instead of tick for animation while in the bonus map.
	 */
	private int bonusTick;
	private Image[] bonusFrames;
	/**
	 * Set once the hero has walked past the map end after completing a stage; the next paint tears
	 * the stage down and moves on.
	 */
	private boolean stageEnding;
	/**
	 * Backdrop images for stages 1, 5 and 8: index 3 is the full background, 0 a fixed piece at
	 * (80, 16), 1 and 2 the two drifting clouds.
	 */
	private Image[] missionFrames;
	/**
	 * Screen x of the two clouds; they drift left by half of the camera's forward scroll.
	 */
	private int cloud1X;
	private int cloud2X;
	/**
	 * Per-stage enemy and pickup table. Each row is {type id, world x, bottom y, width, height,
	 * behaviour kind, direction, spawn state, animation flag, alive, phase counter, spawn
	 * counter}; direction 0 moves left and 8192 right. Live rows are the same arrays held in
	 * sprites, so anything changed while active stays in the table.
	 */
	private int[][] spriteDefs;
	/**
	 * Five live slots that hold references to spriteDefs rows. On stages 4 and 8 the boss is in
	 * slot 0, and some code reads or frees slots 1 and 2 directly.
	 */
	private int[][] sprites;
	/**
	 * Random 0-29 drawn each frame by the boss routines to pick their next action.
	 */
	private int randomRoll;
	/**
	 * Boss action: 0 idle, 1 special attack, 2 jump in place, 3 jump toward the hero, 4 hop away,
	 * 5 short step (stage 8). Each action's progress is counted in the boss's sprite[10].
	 */
	private byte bossState;
	private final byte stateIdle;
	private final byte stateRun;
	private final byte stateJump;
	private final byte stateFall;
	private final byte stateHurt;
	private final byte jumpStep;
	/**
	 * Set when boss health reaches 0; makes drawHero draw the hero every frame during
	 * invincibility on boss stages.
	 */
	private boolean bossDying;
	/**
	 * Raised at the end of the stage-4 boss's state-1 cycle; updateSprites consumes it to spawn
	 * the row that follows the boss in spriteDefs.
	 */
	private boolean spawnPending;
	/**
	 * Raised near the end of the stage-8 boss's state-1 hops; updateSprites consumes it to spawn
	 * the type 83 row.
	 */
	private boolean dropPending;
	private final byte maxLives;
	/**
	 * Boss hit points; also the pixel width of the visible part of the boss bar, 20 px at full for
	 * stage 4 and 25 px for stage 8.
	 */
	private byte level4BossHealth;
	private byte level8BossHealth;
	/**
	 * Left-facing images, one per entry of the stage's enemyTypes list and in the same order;
	 * drawSprite finds a sprite's image by locating its type id in that list.
	 */
	private Image[] enemyFrames;
	private Image bossBarImage;
	/**
	 * Play frame counter, reset per stage; drives the time limit, animations and enemy step rates.
	 */
	private int tick;
	private int menuTick;
	/**
	 * Advances every second menu frame; drives the main-menu flashing and mark drift.
	 */
	private int menuBlink;
	/**
	 * Number of paints the final all-clear text stays up after stage 8.
	 */
	private int endScreenTimer;
	/**
	 * Frames the game-over screen stays before the main menu returns.
	 */
	private byte transitionTimer;
	private Image rock1Image;
	private Image rock2Image;
	private Image rock3Image;
	private Image waterBg1Image;
	private Image waterBg2Image;
	Random random;
	/**
	 * Image pairs alternated into objectImages[4], tileImages[9] and tileImages[11] on stages 1, 5
	 * and 8.
	 */
	Image[][] tileAnimSources;
	/**
	 * Three thrown-projectile slots. Each row is {image base, screen x, screen y, hit left, hit
	 * right, hit top, hit bottom, active, animation frame, facing, rise exponent, fall exponent};
	 * hit-box x values are world coordinates and y values screen coordinates.
	 */
	int[][] bullets;
	/**
	 * Set by touching a type 16 sprite and cleared on each stage load; new throws then use image
	 * base 4 and the larger hit box.
	 */
	private boolean powered;
	/**
	 * Eight projectile frames: 0-3 normal, 4-7 powered.
	 */
	Image[] bulletImages;
	Image coverImage;
	Image startMenuImage;
	Image helpMenuImage;
	Image aboutMenuImage;
	Image quitMenuImage;
	Image confirmImage;
	Image confirm1Image;
	Image returnImage;
	Image timeBarImage;
	private final byte timeMax;
	// Game countdown timer.
	byte timeLeft;
	private final byte spareThree;
	/**
	 * Lives left in the current stage. At 0, loadStage treats the stage as fresh, sets 3 and does
	 * a full load; 1 or 2 means a respawn that keeps the loaded images.
	 */
	private int lives;
	/**
	 * Stage titles shown on the loading screen, indexed by level - 1.
	 */
	String[] levelNames;
	/**
	 * Respawn setup per stage: {hero state, frame, facing, screen x, world y}.
	 */
	private byte[][] checkpointData;
	/**
	 * Per stage: {map columns, map rows, tile image count, object image count}. Stages 4 and 8 are
	 * 11 columns, 11 × 16 = 176 px, exactly one screen, so their camera never scrolls.
	 */
	private byte[][] levelHeaders;
	/**
	 * Sprite type ids used per stage; loadEnemyImages loads /enemies/<id>.png for each, in this
	 * order.
	 */
	private byte[][] enemyTypes;
	/**
	 * Inclusive range of object indices that count as pickups per stage. Stages 4 and 8 have none,
	 * and collectItem returns before reading them.
	 */
	private byte[][] itemTileRanges;
	private boolean quitConfirmOpen;
	private boolean quitConfirmYes;
	/**
	 * Set once a main-menu frame has been drawn; main-menu keys are ignored before that.
	 */
	private boolean menuReady;
	/**
	 * True once loadStage has run for the current loading screen; reset by resetLevel so the next
	 * loading screen loads again.
	 */
	private boolean stageStarted;
	/**
	 * Set by drawLoading when the bar is full; the loop then enters play.
	 */
	private boolean loadDone;
	/**
	 * Loading-bar step, advanced once per loading frame; each step fills 20 px.
	 */
	private byte loadProgress;
	/**
	 * Pseudo key codes that commandAction writes into keyCode for the OK and back commands, so
	 * handleInput treats soft-key commands like keys.
	 */
	private int keySelect;
	private int keyBack;
	/**
	 * Device key codes for the game actions, read in the constructor with getKeyCode.
	 */
	private int keyFire;
	private int keyLeft;
	private int keyRight;
	private int keyUp;
	private int keyDown;
	private Command okCommand;
	private Command backCommand;
	private Command pauseCommand;
	/**
	 * Right-facing images drawn when a sprite's direction is 8192. The 23a-c images are extra
	 * frames for type 23 at directions 90, 180 and 270, and the 17 and 18 images are used at
	 * direction 180.
	 */
	Image enemy10Image;
	Image enemy11Image;
	Image enemy12Image;
	Image enemy13Image;
	Image enemy30Image;
	Image enemy40Image;
	Image enemy41Image;
	Image enemy42Image;
	Image enemy80Image;
	Image enemy81Image;
	Image enemy82Image;
	Image enemy23aImage;
	Image enemy23bImage;
	Image enemy23cImage;
	Image enemy17Image;
	Image enemy18Image;
	/**
	 * One horizontal strip holding every hero frame, 30 px tall; frames 0-8 face right and 9-17
	 * face left.
	 */
	Image playerSheet;
	/**
	 * Left edge of each of the 18 frames in playerSheet; a frame's width is the next offset minus
	 * its own.
	 */
	short[] frameOffsets;
	// Length of the combined player sprite strip.
	final short totalStripWidth;
	/**
	 * Images for the background tile layer and the object layer; map cells hold indices into these
	 * arrays.
	 */
	Image[] tileImages;
	Image[] objectImages;
	/**
	 * Tile layer, [column][row], -1 for empty; it is drawn but no collision test reads it.
	 */
	int[][] mapTiles;
	/**
	 * Object layer, [column][row], -1 for empty. Collision, pickup and hazard tests read this
	 * layer.
	 */
	static int[][] mapObjects;
	/**
	 * Map size in tiles; must be set before loadMap, which sizes both layers from it.
	 */
	int mapWidth;
	int mapHeight;
	/**
	 * World position of the screen's top-left corner. cameraX only grows during play and is
	 * clamped to mapWidth × 16 - 176; cameraY is fixed per stage and negative, so world row 0 is
	 * drawn 40 or 56 px down the screen.
	 */
	static int cameraX;
	static int cameraY;
	/**
	 * Scratch values of drawTiles, zeroed by resetCamera.
	 */
	int tileOffsetX;
	int tileOffsetY;
	int drawX;
	int drawY;
	int tileColStart;
	int tileRowStart;
	int tileCol;
	int tileRow;
	/**
	 * Screen rows left free of tiles at the bottom: 16 on stages 2, 3, 4, 6 and 7, otherwise 0.
	 */
	byte bottomMargin;
	/**
	 * Horizontal movement of this frame halved, positive when going forward; consumed to move the
	 * clouds.
	 */
	int cameraShift;
	private boolean tilesDirty;
	/**
	 * Hero's left edge in screen x and his feet in screen y; the world position is heroX + cameraX
	 * and heroY + cameraY.
	 */
	int heroX;
	int heroY;
	final int heroBoxHeight;
	/**
	 * Hero hit box in world coordinates, refreshed by updateHeroBounds.
	 */
	int heroLeft;
	int heroRight;
	int heroTop;
	int heroBottom;
	/**
	 * Hero x recorded during the knockback arc; the slide that follows places him 5 px from it.
	 */
	int knockbackX;
	Image[] spareFrames;
	/**
	 * Frame 0-8 in the strip; drawing adds 9 when facing left.
	 */
	int heroFrame;
	/**
	 * 0 stand, 1 walk step, 2 straight jump, 3 diagonal jump, 4 crouch, 5 knocked back, 6 fall, 7
	 * dying, 8 floating in water.
	 */
	int heroState;
	/**
	 * 0 right, 1 left.
	 */
	int heroFacing;
	final int typeZero;
	final int typeOne;
	final int typeTwo;
	final int typeThree;
	final int typeFour;
	final int typeFive;
	final int typeSix;
	final int typeSeven;
	final int typeEight;
	byte diagonalJumpSpeed;
	/**
	 * A fall moves (1 << fallExponent) - fallOffset px per frame, and both step up together: 2, 3,
	 * 6, 13, 28, 59 px.
	 */
	byte fallExponent;
	byte fallOffset;
	/**
	 * A jump rises (1 << riseExponent) - riseOffset px per frame from the reset values 5 and 4:
	 * 28, 13, 6, 3, 2 px.
	 */
	byte riseExponent;
	byte riseOffset;
	/**
	 * Upward pixels per knockback frame, lowered by 2 each frame: 6, 4, 2, 0, -2 and so on.
	 */
	byte knockbackRise;
	/**
	 * 3 while no knockback is running. handleTile decrements it on a hit, which starts the arc in
	 * state 5, and it keeps counting down until the landing.
	 */
	byte knockbackPhase;
	/**
	 * Frames of the slide after a knockback, counted from 4 down to -4.
	 */
	byte knockbackSlide;
	/**
	 * Frames left before a floating hero starts sinking; each swim stroke sets 50.
	 */
	byte floatTimer;
	final byte attackLimit;
	/**
	 * Frames of invulnerability. restoreCheckpoint sets 30, but loadStage zeroes it on a fresh
	 * stage, so respawns get the protection. Sprite contact and the spikes of stages 1, 5 and 8
	 * are ignored while it is not 0.
	 */
	byte invincibleTimer;
	/**
	 * Bounce strength of the stage-4 boss projectile; set to 3 on each spawn and lowered by one on
	 * each bounce.
	 */
	byte arrowSpeed;
	/**
	 * Set by a throw press; the next updateHeroState shows throw frame 3 for one frame and clears
	 * it.
	 */
	boolean throwFlag;
	/**
	 * The intro's two images, released once the intro ends.
	 */
	Image monternetImage;
	Image sloganImage;

	/**
	 * Fills the per-stage tables and tuning values and reads the device key codes. No image is
	 * loaded here; images come later from the run loop and paint.
	 */
	public AdventureCanvas(GameMIDlet midlet)
	{
		halfHeight = 90;
		delayTimer = 0;
		inputPending = false;
		actionPressed = false;
		modeNone = 0;
		valueTen = 10;
		valueTwenty = 20;
		valueThirty = 30;
		valueForty = 40;
		valueFifty = 50;
		valueSixty = 60;
		tileEmpty = 0;
		tileSolid = 1;
		tileSpike = 2;
		tileExit = 5;
		tileAir = 0;
		tileGround = 1;
		tileWater = 2;
		heroDirRight = 0;
		heroSpeedTwo = 2;
		heroSpeedOne = 1;
		heroSpeedThree = 3;
		firstLevel = 1;
		noLevel = 0;
		level = 1;
		sprites = new int[5][];
		stateIdle = 0;
		stateRun = 1;
		stateJump = 2;
		stateFall = 3;
		stateHurt = 4;
		jumpStep = 5;
		maxLives = 5;
		level4BossHealth = 20;
		level8BossHealth = 25;
		endScreenTimer = 20;
		transitionTimer = 10;
		random = new Random();
		// Three projectile rows, all inactive (index 7 is 0).
		bullets = new int[][] {
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0} };
		powered = false;
		timeMax = 26;
		timeLeft = 26;
		spareThree = 3;
		levelNames = new String[] { "\u7b2c\u4e00\u5173 \u8352\u5c9b", "\u7b2c\u4e8c\u5173 \u51b0\u7a9f", "\u7b2c\u4e09\u5173 \u6d77\u5e95", "\u7b2c\u56db\u5173 \u96ea\u4eba", "\u7b2c\u4e94\u5173 \u592a\u9633\u5c9b", "\u7b2c\u516d\u5173 \u6c34\u6676\u6d1e", "\u7b2c\u4e03\u5173 \u73ca\u745a\u6d77", "\u7b2c\u516b\u5173 \u8717\u725b" };
		// Every stage except 3 and 7 respawns in state 6, falling from world y 50 onto the ground.
		// Stages 3 and 7 start floating (state 8) with frame 4.
		checkpointData = new byte[][] { { 6, 0, 0, 16, 50 }, { 6, 0, 0, 16, 50 }, { 8, 4, 0, 16, 50 }, { 6, 0, 0, 16, 50 }, { 6, 0, 0, 16, 50 }, { 6, 0, 0, 16, 50 }, { 8, 4, 0, 1, 50 }, { 6, 0, 0, 16, 50 } };
		levelHeaders = new byte[][] { { 64, 8, 15, 12 }, { 64, 8, 2, 15 }, { 64, 8, 4, 14 }, { 11, 8, 2, 15 }, { 80, 8, 15, 12 }, { 80, 8, 2, 15 }, { 64, 8, 4, 14 }, { 11, 8, 15, 12 } };
		enemyTypes = new byte[][] { { 10, 11, 12, 13, 14, 15, 16 }, { 20, 21, 22, 23, 24, 25, 16 }, { 30, 31, 32, 33, 34, 16 }, { 40, 41, 42, 43 }, { 10, 11, 12, 13, 14, 15, 16, 17, 18 }, { 20, 21, 22, 23, 24, 25, 16 }, { 30, 31, 32, 33, 34, 16 }, { 80, 81, 82, 12, 13, 83 } };
		// Stage 1, for example, collects objects 6 to 11 inclusive.
		itemTileRanges = new byte[][] { { 6, 11 }, { 9, 14 }, { 8, 13 }, new byte[0], { 6, 11 }, { 9, 14 }, { 8, 13 }, new byte[0] };
		keySelect = 7771;
		keyBack = 8881;
		keyFire = 9991;
		// Example: frame 3 starts at x 60 and the next at 86, so it is 26 px wide.
		frameOffsets = new short[] { 0, 21, 42, 60, 86, 104, 122, 153, 174, 203, 224, 244, 262, 289, 307, 325, 356, 377 };
		// Needed for the last frame, which has no next offset: 406 - 377 = 29 px wide.
		totalStripWidth = 406;
		mapWidth = 0;
		mapHeight = 0;
		tileOffsetX = 0;
		tileOffsetY = 0;
		drawX = 0;
		drawY = 0;
		tileColStart = 0;
		tileRowStart = 0;
		tileCol = 0;
		tileRow = 0;
		bottomMargin = 0;
		// Placeholder hero position; restoreCheckpoint sets the real start when a stage loads.
		heroX = 16;
		heroY = 112;
		heroBoxHeight = 30;
		typeZero = 0;
		typeOne = 1;
		typeTwo = 2;
		typeThree = 3;
		typeFour = 4;
		typeFive = 5;
		typeSix = 6;
		typeSeven = 7;
		typeEight = 8;
		fallExponent = 1;
		fallOffset = 0;
		riseExponent = 5;
		riseOffset = 4;
		knockbackRise = 6;
		knockbackPhase = 3;
		knockbackSlide = 4;
		floatTimer = 50;
		attackLimit = 30;
		invincibleTimer = 30;
		arrowSpeed = 3;
		monternetImage = null;
		sloganImage = null;
		this.midlet = midlet;
		keyFire = this.getKeyCode(FIRE);
		keyLeft = this.getKeyCode(LEFT);
		keyRight = this.getKeyCode(RIGHT);
		keyUp = this.getKeyCode(UP);
		keyDown = this.getKeyCode(DOWN);
		// Which soft key shows each command is up to the device.
		okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
		// pauseCommand also has type OK; the code swaps it with okCommand whenever play is entered
		// or left.
		backCommand = new Command("\u8fd4\u56de", Command.BACK, 1);
		pauseCommand = new Command("\u6682\u505c", Command.OK, 1);
		this.setCommandListener(this);
	}

	private final void loadHud()
	{
		loadHudImages();
	}

	/**
	 * Prepares the current stage. It resets the timer, jump physics and camera, then does either a
	 * full load (lives 3: header, tile and object images, enemy images, animation sources) or a
	 * respawn (lives 1 or 2: the loaded images are reused). The map file and the checkpoint are
	 * read in both cases. Order matters: loadLevelHeader must set mapWidth and size tileImages
	 * before loadMission fills them and before loadMap, whose object offset uses
	 * tileImages.length.
	 */
	private void loadStage()
	{
		int i;
		tick = 0;
		timeLeft = 26;
		levelComplete = false;
		// 0 means a fresh stage or game; it becomes 3 so the lives == 3 tests below choose the
		// full load.
		if (lives == 0)
		{
			lives = 3;
		}
		resetJumpState();
		// The camera must be set before restoreCheckpoint, which converts the checkpoint's world y
		// with cameraY.
		resetCamera();
		if (lives == 3)
		{
			loadLevelHeader(levelHeaders[level - 1]);
		}
		if (lives == 3)
		{
			loadMission(level);
		}
		loadMap("map" + level + "n");
		// Rereading the map restores every pickup the file places; restoreCheckpoint then puts the
		// hero back at the stage start.
		restoreCheckpoint(checkpointData[level - 1]);
		if (lives == 3)
		{
			// A fresh stage starts without protection, undoing the 30 that restoreCheckpoint has
			// just set; a respawn keeps it.
			invincibleTimer = 0;
		}
		// Every thrown projectile is deactivated.
		for (i = 0; i < bullets.length; i++)
		{
			bullets[i][7] = 0;
		}

		powered = false;
		if (lives == 3)
		{
			loadEnemyImages(enemyTypes[level - 1]);
		}
		switch (level)
		{
		case 1:
		case 5:
		case 8:
			if (lives == 3)
			{
				// drawPlay alternates these pairs into the live image slots. It needs at least 13
				// tile images and 6 object images, which the headers for stages 1, 5 and 8
				// provide.
				tileAnimSources = new Image[3][2];
				tileAnimSources[0][0] = objectImages[4];
				tileAnimSources[0][1] = objectImages[5];
				tileAnimSources[1][0] = tileImages[9];
				tileAnimSources[1][1] = tileImages[10];
				tileAnimSources[2][0] = tileImages[11];
				tileAnimSources[2][1] = tileImages[12];
			}
			if (lives == 3)
			{
				// Load failures are swallowed, leaving later entries of missionFrames null.
				missionFrames = new Image[4];
				byte b = 0;
				try
				{
					for (; b < missionFrames.length; b++)
					{
						missionFrames[b] = Image.createImage("/mission1/" + b + ".png");
					}
				}
				catch (Exception exception)
				{
				}
			}
			// Cloud start positions in screen x.
			cloud1X = 48;
			cloud2X = 10;
			if (level == 1)
			{
				// Rows follow the layout described at spriteDefs. The first, type 14 at world x
				// 336 with bottom y 42 and size 16 × 14, has behaviour kind 2 and spawn counter
				// -1, so it activates as soon as it comes into view.
				spriteDefs = new int[][] {
				{ 14, 336, 42, 16, 14, 2, 0, 0, 0, 0, 4, -1 },
				{ 10, 448, 106, 19, 15, 0, 0, 0, 0, 0, 4, -1 },
				{ 10, 544, 106, 19, 15, 0, 0, 0, 0, 0, 4, -1 },
				{ 12, 608, 106, 15, 12, 1, 0, 0, 0, 0, 4, -1 },
				{ 16, 640, 42, 14, 15, -1, 0, 0, -1, 0, 1, -1 },
				{ 14, 656, 26, 16, 14, 2, 0, 0, 0, 0, 4, -1 },
				{ 10, 672, 106, 19, 15, 0, 0, 0, 0, 0, 4, -1 },
				{ 12, 688, 58, 15, 12, 1, 0, 0, 0, 0, 4, -1 },
				{ 10, 720, 106, 19, 15, 0, 0, 0, 0, 0, 4, -1 },
				{ 12, 896, 106, 15, 12, 1, 0, 0, 0, 0, 4, -1 },
				{ 10, 912, 106, 19, 15, 0, 0, 0, 0, 0, 4, -1 } };
			}
			else
			{
				if (level == 5)
				{
					spriteDefs = new int[][] {
				{ 10, 160, 106, 19, 15, 0, 0, 0, 0, 0, 4, -1 },
				{ 10, 496, 106, 19, 15, 0, 0, 0, 0, 0, 4, -1 },
				{ 10, 656, 106, 19, 15, 0, 0, 0, 0, 0, 4, -1 },
				{ 10, 800, 106, 19, 15, 0, 0, 0, 0, 0, 4, -1 },
				{ 10, 1168, 106, 19, 15, 0, 0, 0, 0, 0, 4, -1 },
				{ 12, 80, 106, 15, 12, 1, 0, 0, 0, 0, 4, -1 },
				{ 12, 384, 106, 15, 12, 1, 0, 0, 0, 0, 4, -1 },
				{ 14, 736, 42, 16, 14, 2, 0, 0, 0, 0, 4, -1 },
				{ 14, 608, 42, 16, 14, 2, 0, 0, 0, 0, 4, -1 },
				{ 14, 320, 74, 16, 14, 2, 0, 0, 0, 0, 4, -1 },
				{ 17, 224, 74, 16, 16, 9, 0, 0, 0, 0, 4, -1 },
				{ 17, 496, 74, 16, 16, 9, 0, 0, 0, 0, 4, -1 },
				{ 17, 1088, 74, 16, 16, 9, 0, 0, 0, 0, 4, -1 },
				{ 17, 1200, 74, 16, 16, 9, 0, 0, 0, 0, 4, -1 } };
				}
				else
				if (level == 8)
				{
					// Boss stages keep their table across respawns, since reloadLevel leaves it,
					// so the boss keeps its position; it is rebuilt only after resetLevel has
					// cleared it.
					if (spriteDefs == null)
					{
						spriteDefs = new int[][] {
					{ 81, 144, 106, 27, 24, 12, 0, 0, -1, 15, 3, -1 },
					{ 83, 80, 94, 15, 14, 13, 0, -1, -1, 0, -1, 0 },
					{ 12, 0, 0, 16, 12, 14, 0, -1, -1, 0, -1, 0 } };
					}
					if (bossBarImage == null)
					{
						bossBarImage = loadImage("/bossbar.png");
					}
				}
			}
			break;

		case 2:
			if (rock2Image == null)
			{
				rock2Image = loadImage("/mission2/rock2.png");
			}
			if (rock3Image == null)
			{
				rock3Image = loadImage("/mission2/rock3.png");
			}
			// Each type 22 row is followed by a type 25 row with spawn state -1, which
			// updateSprites spawns every 40 frames at the type 22's x. Type 24 rows have spawn
			// counter 0, so they drop in every 30 frames while in view instead of once.
			spriteDefs = new int[][] {
			{ 16, 64, 106, 14, 15, -1, 0, 0, -1, 0, 1, -1 },
			{ 24, 114, 16, 9, 16, 3, 0, 0, -1, 0, 0, 0 },
			{ 24, 386, 16, 9, 16, 3, 0, 0, -1, 0, 0, 0 },
			{ 24, 498, 16, 9, 16, 3, 0, 0, -1, 0, 0, 0 },
			{ 24, 626, 16, 9, 16, 3, 0, 0, -1, 0, 0, 0 },
			{ 24, 754, 16, 9, 16, 3, 0, 0, -1, 0, 0, 0 },
			{ 24, 738, 16, 9, 16, 3, 0, 0, -1, 0, 0, 0 },
			{ 24, 850, 16, 9, 16, 3, 0, 0, -1, 0, 0, 0 },
			{ 22, 128, 106, 16, 22, -1, 0, 0, -1, 0, 4, -1 },
			{ 25, 128, 88, 5, 5, 5, 0, -1, -1, 0, 4, 0 },
			{ 22, 320, 106, 16, 22, -1, 0, 0, -1, 0, 4, -1 },
			{ 25, 320, 88, 5, 5, 5, 0, -1, -1, 0, 4, 0 },
			{ 22, 416, 106, 16, 22, -1, 0, 0, -1, 0, 4, -1 },
			{ 25, 416, 88, 5, 5, 5, 0, -1, -1, 0, 4, 0 },
			{ 20, 240, 74, 16, 16, 2, 0, 0, 0, 0, 4, -1 },
			{ 20, 832, 42, 16, 16, 2, 0, 0, 0, 0, 4, -1 },
			{ 20, 944, 74, 16, 16, 2, 0, 0, 0, 0, 4, -1 },
			{ 23, 400, 106, 16, 16, 4, 0, 0, 0, -1, 4, -1 },
			{ 23, 960, 106, 16, 16, 4, 0, 0, 0, -1, 4, -1 } };
			break;

		case 3:
			if (waterBg2Image == null)
			{
				waterBg2Image = loadImage("/mission3/waterBg2.png");
			}
			// Swimming enemies, mostly kind 7, plus kinds 8 and 6.
			spriteDefs = new int[][] {
			{ 30, 112, 42, 16, 16, 7, 0, 0, -1, 0, 1, -1 },
			{ 30, 96, 122, 16, 16, 7, 0, 0, -1, 0, 1, -1 },
			{ 30, 176, 74, 16, 16, 7, 0, 0, -1, 0, 1, -1 },
			{ 30, 240, 16, 16, 16, 7, 0, 0, -1, 0, 1, -1 },
			{ 30, 320, 42, 16, 16, 7, 0, 0, -1, 0, 1, -1 },
			{ 30, 336, 58, 16, 16, 7, 0, 0, -1, 0, 1, -1 },
			{ 30, 368, 122, 16, 16, 7, 0, 0, -1, 0, 1, -1 },
			{ 30, 416, 58, 16, 16, 7, 0, 0, -1, 0, 1, -1 },
			{ 30, 480, 16, 16, 16, 7, 0, 0, -1, 0, 1, -1 },
			{ 30, 560, 74, 16, 16, 7, 0, 0, -1, 0, 1, -1 },
			{ 30, 608, 42, 16, 16, 7, 0, 0, -1, 0, 1, -1 },
			{ 30, 720, 58, 16, 16, 7, 0, 0, -1, 0, 1, -1 },
			{ 30, 752, 26, 16, 16, 7, 0, 0, -1, 0, 1, -1 },
			{ 30, 784, 74, 16, 16, 7, 0, 0, -1, 0, 1, -1 },
			{ 30, 704, 122, 16, 16, 7, 0, 0, -1, 0, 1, -1 },
			{ 30, 880, 58, 16, 16, 7, 0, 0, -1, 0, 1, -1 },
			{ 30, 944, 42, 16, 16, 7, 0, 0, -1, 0, 1, -1 },
			{ 33, 208, 106, 27, 15, 8, 0, 0, 0, 0, 4, -1 },
			{ 33, 496, 106, 27, 15, 8, 0, 0, 0, 0, 4, -1 },
			{ 33, 592, 106, 27, 15, 8, 0, 0, 0, 0, 4, -1 },
			{ 33, 960, 106, 27, 15, 8, 0, 0, 0, 0, 4, -1 },
			{ 31, 256, 90, 16, 15, 6, 0, 0, 0, 0, 4, -1 },
			{ 31, 368, 90, 16, 15, 6, 0, 0, 0, 0, 4, -1 },
			{ 31, 640, 74, 16, 15, 6, 0, 0, 0, 0, 4, -1 },
			{ 31, 816, 74, 16, 15, 6, 0, 0, 0, 0, 4, -1 } };
			// The hero starts these stages floating (state 8). With floatTimer at 0 he begins
			// sinking at once.
			floatTimer = 0;
			break;

		case 4:
			if (rock2Image == null)
			{
				rock2Image = loadImage("/mission2/rock2.png");
			}
			if (rock3Image == null)
			{
				rock3Image = loadImage("/mission2/rock3.png");
			}
			if (spriteDefs == null)
			{
				// Row 0 is the boss (kind 10, 20 × 28). Row 1 is its projectile, spawned from the
				// boss when spawnPending is set.
				spriteDefs = new int[][] {
				{ 40, 144, 106, 20, 28, 10, 0, 0, -1, 15, 5, -1 },
				{ 43, 128, 86, 7, 7, 11, 0, -1, -1, 0, -1, 0 } };
			}
			if (bossBarImage == null)
			{
				bossBarImage = loadImage("/bossbar.png");
			}
			break;

		case 6:
			if (rock2Image == null)
			{
				rock2Image = loadImage("/mission2/rock2.png");
			}
			if (rock3Image == null)
			{
				rock3Image = loadImage("/mission2/rock3.png");
			}
			// Same row scheme as stage 2 with more type 22/25 pairs.
			spriteDefs = new int[][] {
			{ 16, 48, 106, 14, 15, -1, 0, 0, -1, 0, 1, -1 },
			{ 24, 178, 16, 9, 16, 3, 0, 0, -1, 0, 0, 0 },
			{ 24, 258, 16, 9, 16, 3, 0, 0, -1, 0, 0, 0 },
			{ 24, 386, 16, 9, 16, 3, 0, 0, -1, 0, 0, 0 },
			{ 24, 690, 16, 9, 16, 3, 0, 0, -1, 0, 0, 0 },
			{ 24, 946, 16, 9, 16, 3, 0, 0, -1, 0, 0, 0 },
			{ 24, 1090, 16, 9, 16, 3, 0, 0, -1, 0, 0, 0 },
			{ 22, 112, 106, 16, 22, -1, 0, 0, -1, 0, 4, -1 },
			{ 25, 112, 88, 5, 5, 5, 0, -1, -1, 0, 4, 0 },
			{ 22, 560, 106, 16, 22, -1, 0, 0, -1, 0, 4, -1 },
			{ 25, 560, 88, 5, 5, 5, 0, -1, -1, 0, 4, 0 },
			{ 22, 656, 106, 16, 22, -1, 0, 0, -1, 0, 4, -1 },
			{ 25, 656, 88, 5, 5, 5, 0, -1, -1, 0, 4, 0 },
			{ 22, 992, 106, 16, 22, -1, 0, 0, -1, 0, 4, -1 },
			{ 25, 992, 88, 5, 5, 5, 0, -1, -1, 0, 4, 0 },
			{ 22, 1040, 106, 16, 22, -1, 0, 0, -1, 0, 4, -1 },
			{ 25, 1040, 88, 5, 5, 5, 0, -1, -1, 0, 4, 0 },
			{ 22, 1168, 106, 16, 22, -1, 0, 0, -1, 0, 4, -1 },
			{ 25, 1168, 88, 5, 5, 5, 0, -1, -1, 0, 4, 0 },
			{ 20, 208, 74, 16, 16, 2, 0, 0, 0, 0, 4, -1 },
			{ 20, 400, 58, 16, 16, 2, 0, 0, 0, 0, 4, -1 },
			{ 20, 912, 26, 16, 16, 2, 0, 0, 0, 0, 4, -1 },
			{ 20, 1104, 74, 16, 16, 2, 0, 0, 0, 0, 4, -1 },
			{ 23, 272, 106, 16, 16, 4, 0, 0, 0, -1, 1, -1 },
			{ 23, 848, 106, 16, 16, 4, 0, 0, 0, -1, 1, -1 }, };
			break;

		case 7:
			if (waterBg2Image == null)
			{
				waterBg2Image = loadImage("/mission3/waterBg2.png");
			}
			// Rows whose direction is 8192 start moving right.
			spriteDefs = new int[][] {
			{ 30, 112, 26, 16, 16, 7, 8192, 0, -1, 0, 1, -1 },
			{ 30, 112, 74, 16, 16, 7, 0, 0, -1, 0, 1, -1 },
			{ 30, 160, 90, 16, 16, 7, 0, 0, -1, 0, 1, -1 },
			{ 30, 208, 58, 16, 16, 7, 0, 0, -1, 0, 1, -1 },
			{ 30, 240, 106, 16, 16, 7, 0, 0, -1, 0, 1, -1 },
			{ 30, 448, 58, 16, 16, 7, 0, 0, -1, 0, 1, -1 },
			{ 30, 512, 26, 16, 16, 7, 8192, 0, -1, 0, 1, -1 },
			{ 30, 528, 74, 16, 16, 7, 8192, 0, -1, 0, 1, -1 },
			{ 30, 592, 106, 16, 16, 7, 0, 0, -1, 0, 1, -1 },
			{ 30, 608, 42, 16, 16, 7, 0, 0, -1, 0, 1, -1 },
			{ 30, 656, 42, 16, 16, 7, 0, 0, -1, 0, 1, -1 },
			{ 30, 688, 106, 16, 16, 7, 0, 0, -1, 0, 1, -1 },
			{ 30, 784, 58, 16, 16, 7, 0, 0, -1, 0, 1, -1 },
			{ 30, 832, 90, 16, 16, 7, 0, 0, -1, 0, 1, -1 },
			{ 30, 912, 58, 16, 16, 7, 0, 0, -1, 0, 1, -1 },
			{ 30, 960, 90, 16, 16, 7, 0, 0, -1, 0, 1, -1 },
			{ 31, 160, 106, 16, 15, 6, 0, 0, 0, 0, 4, -1 },
			{ 31, 272, 90, 16, 15, 6, 0, 0, 0, 0, 4, -1 },
			{ 31, 640, 74, 16, 15, 6, 0, 0, 0, 0, 4, -1 },
			{ 31, 864, 74, 16, 15, 6, 0, 0, 0, 0, 4, -1 },
			{ 33, 352, 106, 27, 15, 8, 0, 0, 0, 0, 4, -1 },
			{ 33, 416, 106, 27, 15, 8, 0, 0, 0, 0, 4, -1 },
			{ 33, 752, 106, 27, 15, 8, 0, 0, 0, 0, 4, -1 } };
			floatTimer = 0;
			break;

		default:
			break;
		}
	}

	/**
	 * Starts the game loop in run on a new thread.
	 */
	public final void startThread()
	{
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Releases cached references and asks for garbage collection. The loop in run exits through
	 * exitRequested, which is not set here.
	 */
	public final void stopThread()
	{
		cachedImages = null;
		gameThread = null;
		System.gc();
	}

	/**
	 * Draws the current phase. It also changes state: it advances introFrame, and through drawPlay
	 * it animates tiles, swaps in the bonus map and advances the stage. An exception is caught at
	 * the end.
	 */
	protected final void paint(Graphics g)
	{
		try
		{
			switch (gameState)
			{
			case 0:
				drawIntro(g, introFrame);
				introFrame++;
				break;

			case 20:
				switch (menuPage)
				{
				case 0:
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					// Anchor 20 is Graphics.TOP | Graphics.LEFT.
					g.drawImage(coverImage, 0, 0, 20);
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
					g.setColor(196, 38, 190);
					// Two small marks on each side of the menu label move apart and back as
					// menuBlink % 5 cycles 0-4.
					for (byte b = 0; b < 4; b++)
					{
						g.drawRect(56 + b - menuBlink % 5, 170 - b, 1, 1 + 2 * b);
						g.drawRect(120 - b + menuBlink % 5, 170 - b, 1, 1 + 2 * b);
					}
					// The confirm prompt alternates between two images every menuBlink step.
					if (menuBlink % 2 == 0)
						g.drawImage(confirmImage, 2, 178, Graphics.LEFT | Graphics.BOTTOM);
					else
						g.drawImage(confirm1Image, 2, 178, Graphics.LEFT | Graphics.BOTTOM);
					// Each menu index has its own label image, centred at x 88.
					if (mainMenuIndex == 0)
					{
						g.drawImage(startMenuImage, 88, 176, Graphics.BOTTOM | Graphics.HCENTER);
					} else
					if (mainMenuIndex == 2)
					{
						g.drawImage(aboutMenuImage, 88, 176, Graphics.BOTTOM | Graphics.HCENTER);
					} else
					if (mainMenuIndex == 1)
					{
						g.drawImage(helpMenuImage, 88, 176, Graphics.BOTTOM | Graphics.HCENTER);
					} else
					if (mainMenuIndex == 3)
						g.drawImage(quitMenuImage, 88, 176, Graphics.BOTTOM | Graphics.HCENTER);
					break;

				case 1:
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.setColor(0xffffff);
					g.drawString("\u53d1\u884c\u5546\u7f51\u7ad9\uff1a", 6, 42, 20);
					g.drawString("\u5ba2\u670d\u7535\u8bdd\u4e0eEmail\uff1a", 6, 82, 20);
					g.setColor(0xffff00);
					g.drawString("\u793a\u4f8b\u516c\u53f8\u4ee3\u7406\u53d1\u884c", 4, 18, 20);
					g.drawString("http://www.publisher.example", 4, 58, 20);
					g.drawString("000-00000000", 4, 100, 20);
					g.drawString("support@publisher.example", 4, 119, 20);
					g.drawImage(returnImage, 2, 178, Graphics.BOTTOM | Graphics.LEFT);
					break;

				case 2:
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.setColor(0xffffff);
					// The first call only measures the text to set pageCount; the second draws the
					// page chosen by menuSelection plus the scroll arrows.
					drawWrappedText(helpText, 3, 3, screenWidth - 3, screenHeight - 6, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
					drawWrappedText(helpText, 3, 3, screenWidth - 3, screenHeight - 6, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), g);
					g.drawImage(returnImage, 2, 178, Graphics.BOTTOM | Graphics.LEFT);
					break;

				case 5:
					// drawPlay runs first, so the pause box appears over the frozen play scene.
					if (!helpOpen && !quitConfirmOpen)
					{
						drawPlay(g);
						Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
						g.setFont(font);
						g.setColor(0xffffff);
						// The box is sized from the width of one character of the small font: four
						// characters plus 8 px wide, centred on x 88, with a white 1 px border
						// around the coloured fill.
						g.fillRect(88 - 2 * font.stringWidth("\u56DE") - 5, 22, 4 * font.stringWidth("\u56DE") + 8, 3 * font.stringWidth("\u56DE") + 28);
						g.setColor(0x2FC099);
						g.fillRect(88 - 2 * font.stringWidth("\u56DE") - 4, 23, 4 * font.stringWidth("\u56DE") + 6, 3 * font.stringWidth("\u56DE") + 26);
						// The selected option is drawn in orange and the others in white, at y 27,
						// 49 and 71.
						if (pauseMenuIndex == 0)
						{
							g.setColor(0xFF8A00);
							g.drawString("\u56DE\u5230\u6E38\u620F", 88, 27, Graphics.TOP | Graphics.HCENTER);
							g.setColor(0xffffff);
							g.drawString("\u5E2E\u52A9", 88, 49, Graphics.TOP | Graphics.HCENTER);
							g.drawString("\u4E3B\u83DC\u5355", 88, 71, Graphics.TOP | Graphics.HCENTER);
						} else
						if (pauseMenuIndex == 1)
						{
							g.setColor(0xffffff);
							g.drawString("\u56DE\u5230\u6E38\u620F", 88, 27, Graphics.TOP | Graphics.HCENTER);
							g.setColor(0xFF8A00);
							g.drawString("\u5E2E\u52A9", 88, 49, Graphics.TOP | Graphics.HCENTER);
							g.setColor(0xffffff);
							g.drawString("\u4E3B\u83DC\u5355", 88, 71, Graphics.TOP | Graphics.HCENTER);
						} else
						if (pauseMenuIndex == 2)
						{
							g.setColor(0xffffff);
							g.drawString("\u56DE\u5230\u6E38\u620F", 88, 27, Graphics.TOP | Graphics.HCENTER);
							g.setColor(0xffffff);
							g.drawString("\u5E2E\u52A9", 88, 49, Graphics.TOP | Graphics.HCENTER);
							g.setColor(0xFF8A00);
							g.drawString("\u4E3B\u83DC\u5355", 88, 71, Graphics.TOP | Graphics.HCENTER);
						}
					}
					else
					if (helpOpen)
					{
						g.setColor(0);
						g.fillRect(0, 0, screenWidth, screenHeight);
						g.setColor(0xFFFFFF);
						drawWrappedText(helpText, 3, 3, screenWidth - 3, screenHeight - 6, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
						drawWrappedText(helpText, 3, 3, screenWidth - 3, screenHeight - 6, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), g);
						g.drawImage(returnImage, 2, 178, Graphics.BOTTOM | Graphics.LEFT);
					}
					else
					if (quitConfirmOpen)
					{
						// The confirm dialog also draws over the play scene; quitConfirmYes picks
						// which of the two labels is orange.
						drawPlay(g);
						if (quitConfirmYes)
						{
							g.setColor(0xFF8A00);
							g.drawString("\u786e\u5b9a", 58, 60, Graphics.TOP | Graphics.HCENTER);
							g.setColor(0xffffff);
							g.drawString("\u53D6\u6D88", 117, 60, Graphics.TOP | Graphics.HCENTER);
						} else
						{
							g.setColor(0xffffff);
							g.drawString("\u786e\u5b9a", 58, 60, Graphics.TOP | Graphics.HCENTER);
							g.setColor(0xFF8A00);
							g.drawString("\u53D6\u6D88", 117, 60, Graphics.TOP | Graphics.HCENTER);
						}
					}
					break;

				default:
					break;
				}
				break;

			case 30:
				g.setColor(0x55E3);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(0xFFFFFF);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				// Stage title over the loading bar, which drawLoading draws and whose progress run
				// advances.
				g.drawString(levelNames[level - 1], 88, 50, Graphics.HCENTER | Graphics.TOP);
				drawLoading(g);
				break;

			case 40:
				drawPlay(g);
				break;

			case 50:
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				g.setColor(0xffffff);
				g.drawString("\u6e38\u620f\u7ed3\u675f", 88, 88, Graphics.BOTTOM | Graphics.HCENTER);
				break;

			default:
				break;
			}
		}
		catch (Exception ex)
		{
			// The clip is reset because the exception may have left a narrowed clip from sprite or
			// frame drawing.
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			ex.printStackTrace();
			// Keys are delivered on this same thread, so paint returns until '0' has been pressed.
			if (keyCode != KEY_NUM0)
			{
				return;
			}
			exitRequested = true;
		}
	}

	/**
	 * Draws one play frame: per-stage backdrop, tiles, sprites, boss bar, hero, projectiles and
	 * HUD. When stageEnding is set it instead clears the screen and moves to the next stage. When
	 * the bonus door has been passed it swaps the level map for the bonus map. Both of these
	 * happen here, inside paint.
	 */
	void drawPlay(Graphics g)
	{
		if (!stageEnding)
		{
			if (!bonusMode)
			{
				switch (level)
				{
				case 1:
				case 5:
				case 8:
					// Background first, then the fixed piece and the two clouds, all in screen
					// space.
					g.drawImage(missionFrames[3], 0, 0, 20);
					g.drawImage(missionFrames[0], 80, 16, Graphics.TOP | Graphics.LEFT);
					g.drawImage(missionFrames[1], cloud1X, 32, Graphics.TOP | Graphics.LEFT);
					g.drawImage(missionFrames[2], cloud2X, 32, Graphics.TOP | Graphics.LEFT);
					// Animation frames are copied into the image arrays themselves, so drawTiles
					// needs no animation logic. objectImages[4] alternates every tick. The tiles
					// change only when tick % 3 == 0, and since tick % 2 at ticks 0, 3, 6, 9 is 0,
					// 1, 0, 1, they alternate every three ticks.
					objectImages[4] = pickAnimFrame(tileAnimSources[0]);
					if (tick % 3 == 0)
					{
						tileImages[9] = pickAnimFrame(tileAnimSources[1]);
						tileImages[11] = pickAnimFrame(tileAnimSources[2]);
					}
					drawTiles(g);
					break;

				case 2:
				case 4:
				case 6:
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					drawTiles(g);
					// Rock strips go after the tiles, bottom-anchored at screen y -cameraY and 15
					// and 31 px higher, so they sit above world row 0. The -cameraX % 16 shift
					// moves them in step with the tile grid.
					g.drawImage(rock3Image, -cameraX % 16, -cameraY, Graphics.LEFT | Graphics.BOTTOM);
					g.drawImage(rock2Image, -cameraX % 16, -cameraY - 15, Graphics.LEFT | Graphics.BOTTOM);
					g.drawImage(rock2Image, -cameraX % 16, -cameraY - 31, Graphics.LEFT | Graphics.BOTTOM);
					break;

				case 3:
				case 7:
					drawTiles(g);
					// Bottom-anchored at -cameraY, so the water image sits above world row 0.
					g.drawImage(waterBg2Image, 0, -cameraY, Graphics.LEFT | Graphics.BOTTOM);
					break;

				default:
					break;
				}
				// Sprites go over the tiles and under the hero and projectiles.
				for (int i = 0; i < sprites.length; i++)
					if (sprites[i] != null)
						drawSprite(g, sprites[i]);

				if (level == 4)
				{
					// The clip width equals the remaining health, so the bar shrinks by 1 px per
					// hit: health 12 shows 12 px of it.
					g.setClip(149, 3, level4BossHealth, 3);
					g.drawImage(bossBarImage, 149, 3, 20);
					g.setClip(0, 0, screenWidth, screenHeight);
				} else
				if (level == 8)
				{
					g.setClip(149, 3, level8BossHealth, 3);
					g.drawImage(bossBarImage, 149, 3, 20);
					g.setClip(0, 0, screenWidth, screenHeight);
				}
				drawHero(g);
				for (int j = 0; j < bullets.length; j++)
					if (bullets[j][7] == 1)
						drawBullet(g, bullets[j]);

				// Time bar: the used part is painted white from the right end at x 32 backwards.
				// With timeLeft 20, a 6 px strip from x 26 to 32 is white.
				g.drawImage(timeBarImage, 3, 6, 20);
				g.setColor(0xffffff);
				g.fillRect(32 - (26 - timeLeft), 8, 26 - timeLeft, 2);
				g.setColor(0xff4237);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				// Remaining lives for this stage.
				g.drawString("x" + lives, 44, 3, Graphics.TOP | Graphics.LEFT);
				if (levelComplete)
				{
					g.setColor(65535);
					g.drawString("\u8fc7\u5173!", 88, 45, Graphics.TOP | Graphics.HCENTER);
				}
				// The door lies at a fixed world position on stages 1 and 2, so the camera offset
				// is applied by translating and undone right after.
				if (doorOpen)
				{
					g.translate(-cameraX, -cameraY);
					if (level == 1)
						g.drawImage(enemyFrames[enemyFrames.length - 1], 607, 107, Graphics.LEFT | Graphics.BOTTOM);
					else
					if (level == 2)
						g.drawImage(enemyFrames[enemyFrames.length - 1], 528, 107, Graphics.LEFT | Graphics.BOTTOM);
					g.translate(cameraX, cameraY);
				} else
				if (bonusRequested && !returningFromBonus)
				{
					// Swap the level map out for the surfing bonus map.
					heroState = 6;
					// Everything needed to come back is saved first: camera x, both map layers,
					// both image sets, the map width and a return position.
					savedCameraX = cameraX;
					savedTileImages = tileImages;
					savedMapTiles = mapTiles;
					savedMapObjects = mapObjects;
					savedObjectImages = objectImages;
					returnHeroX = heroX - 6;
					savedMapWidth = mapWidth;
					cameraX = 0;
					// tileImages is replaced before loadMap because loadMap subtracts
					// tileImages.length, here 2, from every object value.
					tileImages = new Image[2];
					objectImages = new Image[6];
					tileImages[0] = loadImage("/mission1/1/90.png");
					bonusFrames = new Image[2];
					bonusFrames[0] = loadImage("/mission1/1/90.png");
					bonusFrames[1] = loadImage("/mission1/1/91.png");
					if (bonusBackground == null)
						bonusBackground = loadImage("/mission1/3.png");
					// The bonus objects are the six shared images /0.png to /5.png.
					for (byte b = 0; b < objectImages.length; b++)
						objectImages[b] = loadImage("/" + b + ".png");

					surfImage = loadImage("/surf.png");
					// mapWidth must be set before loadMap sizes the arrays; 48 columns is 768 px.
					mapWidth = 48;
					loadMap("map9n");
					heroState = 6;
					heroFrame = 0;
					heroFacing = 0;
					// The hero starts near the top-left in state 6 and falls onto the first board.
					heroX = 2;
					heroY = 20;
					updateHeroBounds();
					// Boards are {world x, bottom y, falling flag}; all five start still, with the
					// first under the hero.
					bonusPlatforms = new int[][] {
						{ 0, 116, 0 }, { 240, 116, 0 }, { 336, 116, 0 }, { 528, 116, 0 }, { 672, 116, 0 }
					};
					bonusMode = true;
				}
			} else
			{
				// Bonus frame: background, animated water tile, hero, projectiles, HUD, then the
				// boards.
				g.drawImage(bonusBackground, 0, 0, 20);
				if (bonusTick % 3 == 0)
					tileImages[0] = pickAnimFrame(bonusFrames);
				drawTiles(g);
				// The hero is drawn through the camera translation with the camera added back, so
				// he lands at his screen position.
				g.translate(-cameraX, -cameraY);
				if (heroFacing == 0)
					drawCharacterFrame(g, heroFrame, heroX + cameraX, heroY + cameraY);
				else
					drawCharacterFrame(g, heroFrame + 9, heroX + cameraX, heroY + cameraY);
				g.translate(cameraX, cameraY);
				for (int k = 0; k < bullets.length; k++)
					if (bullets[k][7] == 1)
						drawBullet(g, bullets[k]);

				g.drawImage(timeBarImage, 3, 3, 20);
				g.setColor(0xffffff);
				g.fillRect(32 - (26 - timeLeft), 5, 26 - timeLeft, 2);
				g.setColor(0);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				g.drawString("x" + lives, 44, 3, Graphics.TOP | Graphics.LEFT);
				for (byte b1 = 0; b1 < bonusPlatforms.length; b1++)
				{
					g.translate(-cameraX, -cameraY);
					// Each board is clipped to a 16 × 16 box at world y 100. Once a falling
					// board's bottom passes 116 it slides out of the clip and disappears from
					// view.
					g.setClip(bonusPlatforms[b1][0], 100, 16, 16);
					g.drawImage(surfImage, bonusPlatforms[b1][0], bonusPlatforms[b1][1], Graphics.LEFT | Graphics.BOTTOM);
					g.translate(cameraX, cameraY);
					g.setClip(0, 0, screenWidth, screenHeight);
				}
			}
		} else
		{
			// Stage finished. Order matters: resetLevel frees resources according to the finished
			// stage's number, so level is incremented only after it.
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			resetLevel();
			level++;
			// Stages 1-7 lead to the next loading screen. After stage 8 the final text stays for
			// endScreenTimer paints, then the main menu returns at stage 1.
			if (level <= 8)
			{
				gameState = 30;
				stageEnding = false;
			} else
			if (endScreenTimer > 0)
			{
				g.setColor(65535);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				g.drawString("\u901a\u5173\uff0c\u6e38\u620f\u7ed3\u675f", 88, 45, Graphics.TOP | Graphics.HCENTER);
				endScreenTimer--;
			} else
			{
				endScreenTimer = 20;
				stageEnding = false;
				gameState = 20;
				menuPage = 0;
				level = 1;
				addCommand(okCommand);
				removeCommand(pauseCommand);
			}
		}
	}

	/**
	 * Game loop. Each pass handles the phase in gameState, repaints synchronously where needed,
	 * applies buffered input, ticks the timers and sleeps so a pass takes at least 90 ms. When
	 * exitRequested is set the loop ends and the MIDlet quits.
	 */
	public final void run()
	{
		try
		{
			long duration = 0L;
			while (!exitRequested)
			{
				long frameStart = System.currentTimeMillis();
				System.out.println("game_state = " + gameState);
				switch (gameState)
				{
				case 0:
					// serviceRepaints blocks until paint has run, so each pass draws exactly one
					// intro frame and introFrame advances in step with the loop.
					repaint();
					serviceRepaints();
					break;

				case 10:
					// Loads the HUD, projectile and hero images, then shows the menu after one
					// second.
					loadHud();
					gameState = 20;
					Thread.sleep(1000L);
					addCommand(okCommand);
					break;

				case 20:
					if (menuPage == 0)
					{
						// menuBlink advances every second frame.
						menuTick++;
						if (menuTick % 2 == 0)
							menuBlink++;
						// Menu images are loaded here lazily because starting a game nulls them;
						// they reload whenever the main menu is shown again.
						if (coverImage == null)
							coverImage = loadImage("/cover.png");
						if (startMenuImage == null)
							startMenuImage = loadImage("/startMenu.png");
						if (helpMenuImage == null)
							helpMenuImage = loadImage("/helpMenu.png");
						if (aboutMenuImage == null)
							aboutMenuImage = loadImage("/aboutMenu.png");
						if (quitMenuImage == null)
							quitMenuImage = loadImage("/quitMenu.png");
						if (confirmImage == null)
							confirmImage = loadImage("/confirm.png");
						if (confirm1Image == null)
							confirm1Image = loadImage("/confirm1.png");
						if (returnImage == null)
							returnImage = loadImage("/return.png");
					}
					repaint();
					serviceRepaints();
					// Main-menu input is accepted only after at least one menu frame has been
					// painted.
					if (menuPage == 0)
						menuReady = true;
					break;

				case 30:
					repaint();
					serviceRepaints();
					// loadStage runs during the first loading frame, after the stage title has
					// been painted, so the title shows while it works.
					if (!stageStarted)
					{
						loadStage();
						stageStarted = true;
					}
					// The bar then advances one step per frame. drawLoading reports it full at
					// step 5 (20 × 5 ≥ 88), and the next pass enters play.
					if (stageStarted)
						loadProgress++;
					if (loadDone)
						gameState = 40;
					addCommand(pauseCommand);
					break;

				case 40:
					if (!bonusMode)
					{
						// Play frame order: end check, door, timers, hazards, sprite spawn and
						// cleanup, projectile hits, gravity probe, fall-out death, pickups, hero
						// and projectile movement, enemy movement and culling, clouds.
						checkLevelEnd();
						if (!levelComplete)
						{
							// The open door closes once the hero stands on the ground (world y
							// 106) overlapping its 16 px span, and drawPlay then starts the bonus.
							if (doorOpen && heroState == 0 && heroY == 106 - cameraY)
							{
								if (level == 1)
								{
									if (heroX + cameraX < 623 && heroX + cameraX + 20 > 607)
										doorOpen = false;
								} else
								if (level == 2 && heroX + cameraX < 544 && heroX + cameraX + 20 > 528)
									doorOpen = false;
							}
							if (invincibleTimer != 0)
								invincibleTimer--;
							tick++;
							// Boss stages have no time limit. Elsewhere one unit is lost every 30
							// frames, at least 2.7 s at 90 ms a frame, so a full bar of 26 lasts
							// at least 70 s without pickups.
							if (level != 4 && level != 8 && tick % 30 == 0)
							{
								timeLeft--;
								if (timeLeft < 0)
									timeLeft = 0;
							}
							// A dying hero ignores further hazards.
							if (heroState != 7)
								checkHazards();
							removeDeadSprites();
							// Dead slots are freed before new rows are activated, so a row parked
							// last frame can take a slot again.
							updateSprites(spriteDefs);
							for (int i = 0; i < sprites.length; i++)
							{
								// Projectile hit test. Projectile boxes use screen y, so the
								// sprite's world y is converted with - cameraY; hitTestAny also
								// deactivates the projectile that hit.
								if (sprites[i] == null || sprites[i][9] != 1 || !hitTestAny(bullets, sprites[i][1] + sprites[i][3], sprites[i][1], sprites[i][2] - cameraY, sprites[i][2] - cameraY - sprites[i][4]))
									continue;
								switch (sprites[i][0])
								{
								// Types 12, 13 and 83 get phase 4, so updateHurt knocks them up 8,
								// 4 and 2 px and then drops them.
								case 12:
								case 13:
								case 83:
									sprites[i][10] = 4;
									sprites[i][9] = 0;
									break;

								// Type 23 dies only when the projectile in slot 0 has image base
								// 4, the powered base.
								case 23:
									if (bullets[0][0] == 4)
										sprites[i][9] = 0;
									break;

								// These types are not hurt by projectiles.
								case 24:
								case 25:
								case 43:
									break;

								// A stage-4 boss part: one hit point per projectile. At 0 the boss
								// is knocked away; otherwise an idle, unprotected boss starts a
								// dodge.
								case 40:
								case 41:
								case 42:
									level4BossHealth--;
									if (level4BossHealth == 0)
									{
										sprites[i][9] = 0;
										bossDying = true;
									} else
									if (bossState == 0 && invincibleTimer == 0)
									{
										// At the arena edges (x 0 or 156) a hop away has no room,
										// so the boss jumps in place instead.
										if (sprites[0][1] == 156 || sprites[0][1] == 0)
											bossState = 2;
										else
											bossState = 4;
									}
									break;

								case 80:
								case 81:
								case 82:
									level8BossHealth--;
									if (level8BossHealth == 0)
									{
										sprites[i][9] = 0;
										bossDying = true;
									} else
									if (bossState == 0)
									{
										if (invincibleTimer == 0)
										{
											if (sprites[0][1] == 156 || sprites[0][1] == 0)
											{
												bossState = 3;
												break;
											}
											// Off the edges the stage-8 boss reacts at random: 0
											// hops away, 2 jumps at the hero, 1 keeps idling.
											int roll = randomInt(3);
											if (roll == 0)
											{
												bossState = 4;
												break;
											}
											if (roll == 2)
												bossState = 3;
										} else
										if (sprites[0][1] == 156 || sprites[0][1] == 0)
											bossState = 3;
										else
											bossState = 4;
									}
									break;

								// Any other type is knocked out by a single hit.
								default:
									sprites[i][9] = 0;
									break;
								}
							}
							if (heroState == 0 || heroState == 1 || heroState == 4)
							{
								// Probe one pixel below the hero to see whether he is standing on anything.
								heroY++;
								if (checkFloor())
									heroState = 6;
								heroY--;
							}
							// Fallen off the map: feet 30 px below the screen bottom, heroY ≥ 210.
							if (heroY - 30 >= screenHeight)
							{
								lives--;
								if (lives == 0)
								{
									gameState = 50;
									// resetLevel clears the boss only while level is still 4 or 8.
									resetLevel();
									level = 1;
									addCommand(okCommand);
									removeCommand(pauseCommand);
								} else
								{
									// With lives left the stage restarts at its checkpoint;
									// reloadLevel also pauses for one second.
									reloadLevel();
								}
							}
							if (heroState != 7)
								collectItem();
							if (gameState != 50)
							{
								// Hero physics run after the hazard and pickup checks and before
								// the projectiles and enemies move.
								updateHeroState();
								for (byte b = 0; b < bullets.length; b++)
								{
									// Projectiles are culled before they move, so one that reached
									// a wall last frame disappears now.
									if (bullets[b][7] == 1 && isOffscreen(bullets[b]))
										bullets[b][7] = 0;
									if (bullets[b][7] == 1)
										updateFalling(bullets[b]);
								}

								if (sprites != null)
									for (int j = 0; j < sprites.length; j++)
										if (sprites[j] != null)
										{
											updateSpriteByType(sprites[j]);
											// Outside boss stages, a sprite that leaves the view
											// to the left, below or above is parked. Table rows go
											// back to spawn state 0, so they are freed next frame
											// and can reactivate when seen again; spawned rows
											// (state -1) are freed at once. On boss stages any
											// sprite leaving the view on any side is freed.
											if (level != 4 && level != 8)
											{
												if (sprites[j][1] + sprites[j][3] < cameraX || sprites[j][2] - sprites[j][4] > cameraY + screenHeight || sprites[j][2] < cameraY)
													if (sprites[j][7] != -1)
														sprites[j][7] = 0;
													else
														sprites[j] = null;
											} else
											if (sprites[j] != null && (sprites[j][1] + sprites[j][3] < cameraX || sprites[j][1] > cameraX + screenWidth || sprites[j][2] - sprites[j][4] > cameraY + screenHeight || sprites[j][2] < cameraY))
												sprites[j] = null;
										}

								if (level == 1 || level == 5 || level == 8)
								{
									// Clouds move at half the ground's speed because cameraShift
									// holds half the scroll. A cloud past x -32 waits for a
									// 1-in-50 roll each frame before reappearing at the right
									// edge.
									cloud1X -= cameraShift;
									cloud2X -= cameraShift;
									cameraShift = 0;
									if (cloud1X < -32 && randomInt(50) == 3)
										cloud1X = screenWidth;
									if (cloud2X < -32 && randomInt(50) == 33)
										cloud2X = screenWidth;
								}
							}
						} else
						if (heroX + cameraX < mapWidth * 16)
						{
							// Stage complete: the hero is walked right with no player control
							// until his world x reaches mapWidth × 16, which sets stageEnding.
							if (heroState == 0)
							{
								heroFacing = 0;
								heroState = 1;
								updateHeroState();
							} else
							if (heroState == 8)
							{
								// A floating hero sinks at once so he can walk off.
								floatTimer = 0;
								updateHeroState();
							} else
							{
								updateHeroState();
							}
							for (byte b1 = 0; b1 < bullets.length; b1++)
							{
								if (bullets[b1][7] == 1 && isOffscreen(bullets[b1]))
									bullets[b1][7] = 0;
								if (bullets[b1][7] == 1)
									updateFalling(bullets[b1]);
							}

							// Except on stage 3, enemies keep moving during the walk-off.
							if (level != 3)
							{
								for (int k = 0; k < sprites.length; k++)
									if (sprites[k] != null)
										updateSpriteByType(sprites[k]);
							}
						} else
						{
							stageEnding = true;
						}
						repaint();
						serviceRepaints();
						// Holds the screen for one second in the frame in which paint swaps in the
						// bonus map.
						if (bonusRequested && !doorOpen && !returningFromBonus)
							Thread.sleep(1000L);
						break;
					}
					// Leaving the screen on any side ends the bonus; heroY past 180 means he fell
					// off a board.
					if (heroY > screenHeight || heroX >= screenWidth || heroX < 0)
					{
						// Leave the bonus map and restore the saved level.
						bonusMode = false;
						returningFromBonus = true;
						cameraX = savedCameraX;
						tileImages = savedTileImages;
						mapTiles = savedMapTiles;
						mapObjects = savedMapObjects;
						objectImages = savedObjectImages;
						mapWidth = savedMapWidth;
						// loadMap rereads the stage file into fresh arrays, which replace the
						// restored layers; this needs mapWidth and tileImages restored first.
						loadMap("map" + level + "n");
						heroState = 6;
						heroFrame = 0;
						heroFacing = 0;
						heroX = returnHeroX;
						// The hero comes back falling from world y 20 at the saved x.
						heroY = 20 - cameraY;
						updateHeroBounds();
						surfImage = null;
						bonusBackground = null;
						bonusFrames = null;
						bonusPlatforms = null;
						System.gc();
					}
					if (bonusMode)
					{
						bonusTick++;
						collectItem();
						if ((heroState == 0 || heroState == 1 || heroState == 4) && checkFloor())
							heroState = 6;
						// The view scrolls 3 px a frame while the first board is beyond x 32 and
						// the map end has not been reached. Otherwise the hero himself moves 3 px,
						// which in time carries him off the right edge and ends the bonus.
						if (bonusPlatforms[0][0] > 32 && cameraX != mapWidth * 16 - screenWidth)
							scrollCamera(3);
						else
							heroX += 3;
						updateHeroState();
						// Only the first board that is not falling moves forward 3 px a frame,
						// because the loop breaks after it. A board that reaches the next one, or
						// the map end for the last board, starts falling 3 px a frame. Standing on
						// a board (see checkFloor) stops it falling and drops the one behind.
						for (byte b2 = 0; b2 < bonusPlatforms.length; b2++)
						{
							if (bonusPlatforms[b2][2] == 0)
							{
								if (b2 + 1 < bonusPlatforms.length)
								{
									if (bonusPlatforms[b2][0] + 16 >= bonusPlatforms[b2 + 1][0])
										bonusPlatforms[b2][2] = 1;
								} else
								if (bonusPlatforms[b2][0] + 16 >= mapWidth * 16)
									bonusPlatforms[b2][2] = 1;
							}
							if (bonusPlatforms[b2][2] == 1)
								bonusPlatforms[b2][1] += 3;
							if (bonusPlatforms[b2][2] == 0)
							{
								bonusPlatforms[b2][0] += 3;
								break;
							}
						}

						for (byte b3 = 0; b3 < bullets.length; b3++)
						{
							// In the bonus, projectiles are dropped once they leave the screen to
							// the right or bottom.
							if (bullets[b3][7] == 1 && (bullets[b3][1] > screenWidth || bullets[b3][2] > screenHeight))
								bullets[b3][7] = 0;
							if (bullets[b3][7] == 1)
								updateFalling(bullets[b3]);
						}

						repaint();
						serviceRepaints();
					}
					break;

				case 50:
					repaint();
					serviceRepaints();
					// Map data is dropped and the camera reset on each game-over frame. After
					// transitionTimer goes below 0, 11 frames, the main menu returns.
					clearMapData();
					resetCamera();
					transitionTimer--;
					if (transitionTimer < 0)
					{
						gameState = 20;
						menuPage = 0;
						transitionTimer = 10;
					}
					break;

				case 60:
					repaint();
					serviceRepaints();
					break;

				default:
					break;
				}

				// handleInput runs once per frame while a key is down, and also once after a press
				// or command even if the key was already released.
				if (keyHeld || inputPending)
					handleInput();
				inputPending = false;
				if (delayTimer > 0)
					delayTimer--;
				// Both press-window timers count down and stop at 0.
				jumpHoldTimer--;
				runTimer--;
				if (runTimer < 0)
					runTimer = 0;
				if (jumpHoldTimer < 0)
					jumpHoldTimer = 0;
				// A pass that took 30 ms sleeps 60 ms more. A pass longer than 90 ms does not
				// sleep, so the game slows down rather than skipping frames.
				duration = System.currentTimeMillis() - frameStart;
				if (duration < 90L)
					Thread.sleep(90L - duration);
				// A phase this frame set while hidden waits for showNotify.
				synchronized (this)
				{
					if (hidden && gameState != pausedState)
					{
						savedState = gameState;
						gameState = pausedState;
					}
				}
			}
		}
		catch (Exception e)
		{
			// After an uncaught error the loop spins until keyPressed, on the event thread,
			// reports key '0', and then the MIDlet quits.
			e.printStackTrace();
			repaint();
			serviceRepaints();
			while (keyCode != KEY_NUM0)
				;
		}
		this.midlet.quitApp();
	}

	/**
	 * Records the press for the next handleInput; nothing reacts to the key here.
	 */
	protected final void keyPressed(int keyCode)
	{
		keyHeld = true;
		inputPending = true;
		this.keyCode = keyCode;
		actionPressed = true;
	}

	/**
	 * Releasing a direction opens the diagonal-jump window and releasing down opens the
	 * charged-jump window. keyHeld goes false, so handleInput stops repeating the last key.
	 */
	protected final void keyReleased(int key)
	{
		keyHeld = false;
		if (key == KEY_NUM6 || key == keyRight || key == KEY_NUM4 || key == keyLeft)
			runTimer = 4;
		if (key == KEY_NUM8 || key == keyDown)
			jumpHoldTimer = 20;
	}

	/**
	 * Turns soft-key commands into the pseudo key codes keySelect and keyBack, but only the
	 * command that fits the current screen; any other command leaves keyCode unchanged.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		inputPending = true;
		switch (gameState)
		{
		case 20:
			switch (menuPage)
			{
			case 0:
				if (command == okCommand)
				{
					inputPending = true;
					actionPressed = true;
					keyCode = keySelect;
				}
				break;

			case 1:
			case 2:
				if (command == backCommand)
				{
					inputPending = true;
					actionPressed = true;
					keyCode = keyBack;
				}
				break;

			case 5:
				if (!helpOpen && !quitConfirmOpen)
				{
					if (command == okCommand)
					{
						inputPending = true;
						actionPressed = true;
						keyCode = keySelect;
					}
				} else
				if (helpOpen)
				{
					if (command == backCommand)
					{
						inputPending = true;
						actionPressed = true;
						keyCode = keyBack;
					}
				} else
				if (quitConfirmOpen && command == okCommand)
				{
					inputPending = true;
					actionPressed = true;
					keyCode = keySelect;
				}
				break;

			default:
				break;
			}
			break;

		// During play the pause command becomes keySelect, which handleInput turns into the pause
		// menu; it is ignored once the stage is complete.
		case 40:
			if (!levelComplete && command == pauseCommand)
			{
				inputPending = true;
				actionPressed = true;
				keyCode = keySelect;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Applies the buffered key or command to the current phase. Menu moves happen once per press
	 * because actionPressed is cleared at the end of the menu branch, while play movement repeats
	 * every frame the key is held.
	 */
	final void handleInput()
	{
		switch (gameState)
		{
		case 20:
			if (actionPressed)
			{
				switch (menuPage)
				{
				case 0:
					// Input is ignored until the menu has been painted once.
					if (!menuReady)
						break;
					// '2', '4' and keyLeft step back, and '8', '6' and keyRight step forward, wrapping
					// over indices 0-3.
					if (keyCode == KEY_NUM2 || keyCode == KEY_NUM4 || keyCode == keyLeft)
					{
						if (mainMenuIndex == 0)
							mainMenuIndex = 3;
						else
							mainMenuIndex--;
					} else
					if (keyCode == KEY_NUM8 || keyCode == KEY_NUM6 || keyCode == keyRight)
					{
						if (mainMenuIndex == 3)
							mainMenuIndex = 0;
						else
							mainMenuIndex++;
					} else
					if (keyCode == keySelect || keyCode == KEY_NUM5)
					{
						// okCommand is removed for every choice. Starting frees the menu images,
						// and the help and info pages add backCommand.
						removeCommand(okCommand);
						switch (mainMenuIndex)
						{
						case 0:
							// gameState 30 with stageStarted false makes the next loop pass call
							// loadStage.
							gameState = 30;
							coverImage = null;
							startMenuImage = null;
							helpMenuImage = null;
							aboutMenuImage = null;
							quitMenuImage = null;
							confirmImage = null;
							confirm1Image = null;
							break;

						case 1:
							menuPage = 2;
							addCommand(backCommand);
							break;

						case 2:
							menuPage = 1;
							addCommand(backCommand);
							break;

						case 3:
							exitRequested = true;
							break;

						default:
							break;
						}
					}
					break;

				case 1:
					if (keyCode == keyBack || keyCode == KEY_NUM5)
					{
						menuPage = 0;
						addCommand(okCommand);
						removeCommand(backCommand);
					}
					break;

				case 2:
					if (keyCode == keyBack || keyCode == KEY_NUM5)
					{
						menuPage = 0;
						addCommand(okCommand);
						removeCommand(backCommand);
						menuSelection = 1;
					} else
					if (keyCode == KEY_NUM8 || keyCode == keyDown)
					{
						// Page moves are clamped to 1..pageCount and do not wrap.
						if (++menuSelection > pageCount)
							menuSelection = pageCount;
					} else
					if ((keyCode == KEY_NUM2 || keyCode == keyUp) && --menuSelection < 1)
						menuSelection = 1;
					break;

				case 5:
					if (!helpOpen && !quitConfirmOpen)
					{
						if (keyCode == KEY_NUM2 || keyCode == keyUp || keyCode == keyLeft)
						{
							if (pauseMenuIndex == 0)
								pauseMenuIndex = 2;
							else
								pauseMenuIndex--;
						} else
						if (keyCode == KEY_NUM8 || keyCode == keyDown || keyCode == keyRight)
						{
							if (pauseMenuIndex == 2)
								pauseMenuIndex = 0;
							else
								pauseMenuIndex++;
						} else
						if ((keyCode == keySelect || keyCode == KEY_NUM5) && actionPressed)
						{
							switch (pauseMenuIndex)
							{
							case 0:
								// Resuming swaps okCommand back to pauseCommand.
								gameState = 40;
								removeCommand(okCommand);
								addCommand(pauseCommand);
								break;

							case 1:
								helpOpen = true;
								removeCommand(okCommand);
								addCommand(backCommand);
								break;

							case 2:
								// Opening the confirmation leaves quitConfirmYes as it was; it is
								// false unless set by an earlier choice.
								quitConfirmOpen = true;
								break;

							default:
								break;
							}
							actionPressed = false;
						}
					} else
					if (helpOpen)
					{
						if (keyCode == keyBack || keyCode == KEY_NUM5)
						{
							if (actionPressed)
							{
								helpOpen = false;
								actionPressed = false;
								menuSelection = 1;
								removeCommand(backCommand);
								addCommand(okCommand);
							}
						} else
						if (keyCode == KEY_NUM8 || keyCode == keyDown)
						{
							if (++menuSelection > pageCount)
								menuSelection = pageCount;
						} else
						if ((keyCode == KEY_NUM2 || keyCode == keyUp) && --menuSelection < 1)
							menuSelection = 1;
					} else
					if (quitConfirmOpen)
					{
						// '4'/keyLeft selects the confirm label on the left, '6'/keyRight the cancel
						// label on the right.
						if (keyCode == keyLeft || keyCode == KEY_NUM4)
							quitConfirmYes = true;
						else
						if (keyCode == keyRight || keyCode == KEY_NUM6)
						{
							quitConfirmYes = false;
						} else
						if (keyCode == keySelect || keyCode == KEY_NUM5)
						{
							// Confirming throws the stage away. resetLevel frees its resources by
							// checking the current level, so it runs before level is set to 1;
							// gameState is already 20, so the main menu shows.
							if (quitConfirmYes)
							{
								pauseMenuIndex = 0;
								quitConfirmOpen = false;
								quitConfirmYes = false;
								resetLevel();
								level = 1;
								menuPage = 0;
							} else
							{
								quitConfirmOpen = false;
								quitConfirmYes = false;
							}
						}
					}
					break;

				default:
					break;
				}
				actionPressed = false;
			}
			break;

		case 40:
			if (!levelComplete)
			{
				// From standing, right only sets the walk state, and updateHeroState takes the 3
				// px step (moveHero(3)) each frame. While crouched it crawls 1 px and arms a
				// charged jump; while floating it swims 2 px.
				if (keyCode == KEY_NUM6 || keyCode == keyRight)
				{
					if (heroState != 7)
					{
						if (heroState == 0)
						{
							setHeroFacing(0);
							heroState = 1;
						} else
						if (heroState == 4)
						{
							setHeroFacing(0);
							jumpCharged = true;
							moveHero(1);
						} else
						if (heroState == 8)
						{
							setHeroFacing(0);
							moveHero(2);
						}
					}
				} else
				if (keyCode == KEY_NUM4 || keyCode == keyLeft)
				{
					if (heroState != 7)
					{
						if (heroState == 0)
						{
							setHeroFacing(1);
							heroState = 1;
						} else
						if (heroState == 4)
						{
							setHeroFacing(1);
							jumpCharged = true;
							moveHero(1);
						} else
						if (heroState == 8)
						{
							setHeroFacing(1);
							moveHero(2);
						}
					}
				} else
				if (keyCode == KEY_NUM2 || keyCode == keyUp)
				{
					// No jumping while dying or crouched, nor in mid-air (state 6) on land stages.
					if (heroState != 7 && heroState != 4)
					{
						// Land stages jump; stages 3 and 7 swim, handled below.
						if (level != 3 && level != 7)
						{
							if (heroState != 6 && actionPressed)
							{
								if (jumpHoldTimer > 0)
									jumpCharged = true;
								if (jumpCharged)
								{
									// A direction released within the runTimer window gives a
									// diagonal jump, at 6 px a frame if charged; otherwise the
									// jump goes straight up.
									if (runTimer > 1)
									{
										heroState = 3;
										diagonalJumpSpeed = 6;
									} else
									{
										heroState = 2;
										// Stage 1's bonus door: a straight jump from the ground
										// (world y 106) at world x 601-610 opens it. Stage 2 uses
										// x 516-535.
										if (level == 1)
										{
											if (heroX + cameraX >= 601 && heroX + cameraX <= 610 && heroY == 106 - cameraY && !returningFromBonus)
											{
												bonusRequested = true;
												doorOpen = true;
											}
										} else
										if (level == 2 && heroX + cameraX >= 516 && heroX + cameraX <= 535 && heroY == 106 - cameraY && !returningFromBonus)
										{
											doorOpen = true;
											bonusRequested = true;
										}
									}
								} else
								if (runTimer > 1)
								{
									heroState = 3;
									diagonalJumpSpeed = 4;
								} else
								{
									heroState = 2;
									if (level == 1)
									{
										if (heroX + cameraX >= 601 && heroX + cameraX <= 610 && heroY == 106 - cameraY && !returningFromBonus)
										{
											doorOpen = true;
											bonusRequested = true;
										}
									} else
									if (level == 2 && heroX + cameraX >= 516 && heroX + cameraX <= 535 && heroY == 106 - cameraY && !returningFromBonus)
									{
										doorOpen = true;
										bonusRequested = true;
									}
								}
								// Clearing the flag means holding up does not jump again on
								// landing.
								actionPressed = false;
							}
						} else
						{
							// Swimming stages: each press paddles the hero upwards.
							heroState = 8;
							if (tick % 3 == 0)
								heroFrame = 5;
							if (heroY - 30 - 2 >= -cameraY)
								heroY -= 2;
							floatTimer = 50;
						}
					}
				} else
				if (keyCode == KEY_NUM3)
				{
					// '3' is a diagonal jump without the door check. diagonalJumpSpeed 6 when charged,
					// otherwise 4, is the pixels moved sideways per jump frame.
					if (level != 3 && level != 7 && heroState != 7 && heroState != 4 && heroState != 6)
					{
						if (jumpHoldTimer > 0)
							jumpCharged = true;
						if (jumpCharged)
							diagonalJumpSpeed = 6;
						else
							diagonalJumpSpeed = 4;
						heroState = 3;
					}
				} else
				if (keyCode == KEY_NUM8 || keyCode == keyDown)
				{
					if (heroState != 7)
					{
						// Down makes a floating hero sink at once, or makes a standing hero
						// crouch.
						if (heroState == 8)
						{
							floatTimer = 0;
						} else
						if (heroState == 0)
							heroState = 4;
					}
				} else
				if (keyCode == keySelect && actionPressed)
				{
					// Pause: gameState 20 with menuPage 5 shows the pause menu over the play
					// scene.
					gameState = 20;
					menuPage = 5;
					actionPressed = false;
					removeCommand(pauseCommand);
					addCommand(okCommand);
				} else
				if ((keyCode == 8 || keyCode == KEY_NUM5 || keyCode == keyFire) && inputPending && heroState != 7)
				{
					// The throw frame is shown even when the targeted slot is still flying.
					throwFlag = true;
					if (bullets[bulletIndex][7] == 0)
					{
						// The projectile starts from the hero's current position and facing.
						initSprite(bullets[bulletIndex]);
						bullets[bulletIndex][7] = 1;
					}
					bulletIndex++;
					if (bulletIndex >= bullets.length)
						bulletIndex = 0;
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Loads the HUD timer bar, the hero strip and the eight projectile frames. The first failure
	 * stops the list, leaving later images null, and the stack trace is printed.
	 */
	private void loadHudImages()
	{
		try
		{
			timeBarImage = Image.createImage("/timebar.png");
			playerSheet = loadImage("/players.png");
			String names[] = {
				"banana0", "banana01", "banana02", "banana03", "banana1", "banana11", "banana12", "banana13"
			};
			bulletImages = new Image[names.length];
			for (byte b = 0; b < bulletImages.length; b++)
				bulletImages[b] = Image.createImage("/bullet/" + names[b] + ".png");
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Returns null instead of throwing when a resource is missing, so callers go on with a null
	 * image.
	 */
	private Image loadImage(String s)
	{
		try
		{
			return Image.createImage(s);
		}
		catch (Exception exception)
		{
			System.out.println("Image " + s + exception);
		}
		return null;
	}

	/**
	 * Marks the row alive and stores it in the first free of the five slots; when all five are
	 * full, nothing is stored.
	 */
	void registerSprite(int sprite[])
	{
		sprite[9] = 1;
		if (sprites[0] == null)
			sprites[0] = sprite;
		else
		if (sprites[1] == null)
			sprites[1] = sprite;
		else
		if (sprites[2] == null)
			sprites[2] = sprite;
		else
		if (sprites[3] == null)
			sprites[3] = sprite;
		else
		if (sprites[4] == null)
			sprites[4] = sprite;
	}

	/**
	 * Activates rows of the table. Rows in spawn state 0 are checked against the view: those with
	 * spawn counter -1 activate once they overlap it, and type 24 rows re-drop every 30 frames.
	 * Rows in spawn state -1 are children spawned from the row before them, keyed on that row's
	 * current type id, which changes with its animation.
	 */
	void updateSprites(int defs[][])
	{
		if (defs != null)
		{
			for (int i = 0; i < defs.length; i++)
				switch (defs[i][7])
				{
				case -1:
					// A child row needs a live row right before it; a -1 row placed first would
					// have no parent to read.
					if (defs[i - 1][9] == 1)
						switch (defs[i - 1][0])
						{
						case 22:
							// The child's own spawn counter counts frames; every 40th it is
							// re-sent from the parent's x with its stored y.
							defs[i][11]++;
							if (defs[i][11] % 40 == 0)
							{
								defs[i][1] = defs[i - 1][1];
								registerSprite(defs[i]);
							}
							break;

						// The stage-4 boss shows type id 42 during its state-1 cycle, so its
						// projectile can spawn only while that frame is up and spawnPending is
						// set.
						case 42:
							if (spawnPending)
							{
								if (defs[i - 1][6] == 0)
								{
									defs[i][6] = 0;
									// Spawned 10 px outside the boss on the side it faces, 18 px
									// above its bottom, with a downward start (phase -1) and full
									// bounce strength.
									defs[i][1] = defs[i - 1][1] - 10;
								} else
								if (defs[i - 1][6] == 8192)
								{
									defs[i][6] = 8192;
									defs[i][1] = defs[i - 1][1] + defs[i - 1][3] + 10;
								}
								defs[i][2] = defs[i - 1][2] - 18;
								defs[i][10] = -1;
								arrowSpeed = 3;
								registerSprite(defs[i]);
								spawnPending = false;
							}
							break;

						// Same placement for the stage-8 boss, which shows type 82 at the end of
						// its state-1 hops.
						case 82:
							if (dropPending)
							{
								if (defs[i - 1][6] == 0)
								{
									defs[i][6] = 0;
									defs[i][1] = defs[i - 1][1] - 10;
								} else
								if (defs[i - 1][6] == 8192)
								{
									defs[i][6] = 8192;
									defs[i][1] = defs[i - 1][1] + defs[i - 1][3] + 10;
								}
								defs[i][2] = defs[i - 1][2] - 18;
								defs[i][10] = -1;
								arrowSpeed = 3;
								registerSprite(defs[i]);
								dropPending = false;
							}
							break;

						case 83:
							// The type 12 row after the 83 row is placed from the boss two rows
							// up, into slot 2, and only while the boss idles and slot 2 is empty.
							if (bossState == 0 && sprites[2] == null)
							{
								if (defs[i - 2][6] == 0)
								{
									defs[i][6] = 0;
									defs[i][1] = defs[i - 2][1] - 10;
								} else
								if (defs[i - 2][6] == 8192)
								{
									defs[i][6] = 8192;
									defs[i][1] = defs[i - 2][1] + defs[i - 2][3] + 10;
								}
								defs[i][2] = defs[i - 2][2] - 18;
								defs[i][10] = -1;
								defs[i][9] = 1;
								sprites[2] = defs[i];
							}
							break;

						default:
							break;
						}
					break;

				case 0:
					// The row's box must overlap the view: x within the screen width and its
					// top-to-bottom span within the view's height.
					if (cameraX + screenWidth >= defs[i][1] && cameraX <= defs[i][1] + defs[i][3] && cameraY <= defs[i][2] && cameraY + screenHeight >= defs[i][2] - defs[i][4])
						if (defs[i][11] == -1)
						{
							// Spawn state 1 stops the view test from registering the row again
							// while it is live.
							defs[i][7] = 1;
							registerSprite(defs[i]);
						} else
						{
							switch (defs[i][0])
							{
							// Counts frames while in view; every 30th drops the row in again from
							// world y 16.
							case 24:
								defs[i][11]++;
								if (defs[i][11] % 30 == 0)
								{
									defs[i][2] = 16;
									defs[i][7] = 1;
									registerSprite(defs[i]);
								}
								break;

							default:
								break;
							}
						}
					break;

				default:
					break;
				}
		}
	}

	/**
	 * Frees slots whose row is in spawn state 0, the value used to park a sprite.
	 */
	void removeDeadSprites()
	{
		for (int i = 0; i < sprites.length; i++)
			if (sprites[i] != null && sprites[i][7] == 0)
				sprites[i] = null;
	}

	/**
	 * Dispatches on behaviour kind, sprite[5]. Any sprite marked hit (sprite[9] == 0) takes the
	 * knock-away path instead, whatever its kind.
	 */
	void updateSpriteByType(int sprite[])
	{
		switch (sprite[5])
		{
		case -1:
			if (sprite[9] == 0)
				updateHurt(sprite);
			else
				idleSprite(sprite);
			break;

		case 0:
			if (sprite[9] == 0)
				updateHurt(sprite);
			else
				updateWalker(sprite);
			break;

		case 1:
			if (sprite[9] == 0)
				updateHurt(sprite);
			else
				updatePatroller(sprite);
			break;

		case 2:
			if (sprite[9] == 0)
				updateHurt(sprite);
			else
				updateFloater(sprite);
			break;

		case 3:
			if (sprite[9] == 0)
				updateHurt(sprite);
			else
				updateBounce(sprite);
			break;

		case 4:
			if (sprite[9] == 0)
				updateHurt(sprite);
			else
				updateRising(sprite);
			break;

		case 5:
			if (sprite[9] == 0)
				updateHurt(sprite);
			else
				updateSlide(sprite);
			break;

		case 6:
			if (sprite[9] == 0)
				updateHurt(sprite);
			else
				updateDrop(sprite);
			break;

		case 7:
			if (sprite[9] == 0)
				updateHurt(sprite);
			else
				updateCrawler(sprite);
			break;

		case 8:
			if (sprite[9] == 0)
				updateHurt(sprite);
			else
				updateChaser(sprite);
			break;

		case 9:
			if (sprite[9] == 0)
				updateHurt(sprite);
			else
				updateBob(sprite);
			break;

		case 10:
			if (sprite[9] == 0)
				updateHurt(sprite);
			else
				updateBoss(sprite);
			break;

		case 11:
			if (sprite[9] == 0)
				updateHurt(sprite);
			else
				updateArrow(sprite);
			break;

		case 12:
			if (sprite[9] == 0)
				updateHurt(sprite);
			else
				updateGuard(sprite);
			break;

		case 13:
			if (sprite[9] == 0)
				updateHurt(sprite);
			else
				updateSpring(sprite);
			break;

		case 14:
			if (sprite[9] == 0)
				updateHurt(sprite);
			else
				updateFlyer(sprite);
			break;

		default:
			break;
		}
	}

	void idleSprite(int sprite[])
	{
	}

	/**
	 * Kind 0: moves one pixel every other frame, turning at drops and blockers.
	 */
	void updateWalker(int sprite[])
	{
		// Animation works by bumping the type id to the next id, whose image is the next entry of
		// enemyFrames. Odd ticks add 1 and set the flag; the following even tick subtracts it
		// again, and the flag stops a row that starts at 0 from being decremented before its first
		// bump.
		if (tick % 2 == 0)
		{
			if (sprite[8] == 1)
				sprite[0]--;
			if (sprite[6] == 0)
			{
				// Both probes lie one pixel past the leading side, 6 px and 3 px below the bottom
				// edge. -1 at the lower probe means a drop; object 3 or 4 at the upper probe is a
				// blocker. Either one reverses the direction.
				int below = tileAt(sprite[1] - 1, sprite[2] + 6);
				int ahead = tileAt(sprite[1] - 1, (sprite[2] + 6) - 3);
				if (below != -1 && ahead != 4 && ahead != 3)
					sprite[1]--;
				else
					sprite[6] = 8192;
			} else
			{
				int below = tileAt(sprite[1] + sprite[3] + 1, sprite[2] + 6);
				int ahead = tileAt(sprite[1] + sprite[3] + 1, (sprite[2] + 6) - 3);
				if (below != -1 && ahead != 4 && ahead != 3)
					sprite[1]++;
				else
					sprite[6] = 0;
			}
		} else
		{
			sprite[0]++;
			sprite[8] = 1;
		}
	}

	/**
	 * Kind 1: the same walk as kind 0 at one step per six frames.
	 */
	void updatePatroller(int sprite[])
	{
		if (tick % 6 == 0)
		{
			if (sprite[8] == 1)
				sprite[0]--;
			if (sprite[6] == 0)
			{
				int below = tileAt(sprite[1] - 1, sprite[2] + 6);
				int ahead = tileAt(sprite[1] - 1, (sprite[2] + 6) - 3);
				if (below != -1 && ahead != 4 && ahead != 3)
					sprite[1]--;
				else
					sprite[6] = 8192;
			} else
			{
				int below = tileAt(sprite[1] + sprite[3] + 1, sprite[2] + 6);
				int ahead = tileAt(sprite[1] + sprite[3] + 1, (sprite[2] + 6) - 3);
				if (below != -1 && ahead != 4 && ahead != 3)
					sprite[1]++;
				else
					sprite[6] = 0;
			}
		} else
		if (tick % 6 == 1)
		{
			sprite[0]++;
			sprite[8] = 1;
		}
	}

	/**
	 * Kind 2: flies left 3 px a frame. Each frame it has a 1-in-8 chance to rise 5 px, else a
	 * 1-in-5 chance to sink 5 px, and its image alternates every four ticks.
	 */
	void updateFloater(int sprite[])
	{
		sprite[1] -= 3;
		if (randomInt(8) == 5)
		{
			sprite[2] -= 5;
			if (sprite[2] > 100)
				sprite[2] = 100;
		} else
		if (randomInt(5) == 2)
			sprite[2] += 5;
		if (tick % 4 == 0)
		{
			if (sprite[8] == 1)
				sprite[0]--;
		} else
		if (tick % 4 == 1)
		{
			sprite[0]++;
			sprite[8] = 1;
		}
	}

	/**
	 * Kind 3: falls with doubling speed, 2, 4, 8 px and so on, one pixel at a time. When
	 * isSolidBelow turns false it steps back, resets its phase and parks itself (spawn state 0),
	 * so a type 24 row drops again 30 frames later.
	 */
	void updateBounce(int sprite[])
	{
		sprite[10]++;
		for (short step = 0; step < 1 << sprite[10]; step++)
		{
			sprite[2]++;
			if (!isSolidBelow(sprite))
			{
				sprite[2]--;
				sprite[10] = 0;
				sprite[7] = 0;
				break;
			}
		}
	}

	/**
	 * Kind 4: cycles its direction through 0, 90, 180 and 270, which drawSprite shows as different
	 * images for type 23. It moves 5 px left but never below x 176, and falls faster each frame
	 * while the tile under its middle is empty.
	 */
	void updateRising(int sprite[])
	{
		if ((sprite[6] += 90) > 270)
			sprite[6] = 0;
		sprite[1] -= 5;
		if (sprite[1] < screenWidth)
			sprite[1] = screenWidth;
		if (tileAt(sprite[1] + sprite[3] / 2, sprite[2] + 1) == -1)
		{
			sprite[2] += sprite[10] * 2;
			sprite[10]++;
		}
	}

	/**
	 * Kind 5: slides left by its phase value each frame, 4 px for type 25.
	 */
	void updateSlide(int sprite[])
	{
		sprite[1] -= sprite[10];
	}

	/**
	 * Kind 6: while its top edge is below world y 0, it bumps its frame on tick 0 of every 50 and
	 * rises 5, 4, 3, 2, 1, 1 px over ticks 10-15, 16 px in all.
	 */
	void updateDrop(int sprite[])
	{
		if (sprite[2] - cameraY - sprite[4] > -cameraY)
		{
			if (tick % 50 == 0)
			{
				sprite[0]++;
				sprite[8] = 1;
			} else
			if (tick % 50 == 10)
			{
				if (sprite[8] == 1)
					sprite[0]--;
				sprite[2] -= 5;
			} else
			if (tick % 50 == 11)
				sprite[2] -= 4;
			else
			if (tick % 50 == 12)
				sprite[2] -= 3;
			else
			if (tick % 50 == 13)
				sprite[2] -= 2;
			else
			if (tick % 50 == 14)
				sprite[2]--;
			else
			if (tick % 50 == 15)
				sprite[2]--;
		}
	}

	/**
	 * Kind 7: moves one pixel every other frame and turns at objects 4, 5 and 7. At the left map
	 * edge it keeps moving left without a tile check.
	 */
	void updateCrawler(int sprite[])
	{
		if (tick % 2 == 0)
			if (sprite[6] == 0)
			{
				if (sprite[1] - 1 > 0)
				{
					int tile = tileAt(sprite[1] - 1, sprite[2]);
					if (tile != 4 && tile != 5 && tile != 7)
						sprite[1]--;
					else
						sprite[6] = 8192;
				} else
				{
					sprite[1]--;
				}
			} else
			{
				int tile = tileAt(sprite[1] + sprite[3] + 1, sprite[2]);
				if (tile != 4 && tile != 5 && tile != 7)
					sprite[1]++;
				else
					sprite[6] = 0;
			}
	}

	/**
	 * Kind 8: walks like kind 0 but turns at objects 2 and 3. On tick 2 of every 3 it also bumps
	 * its frame and moves one extra pixel, so it covers 2 px per 3 frames.
	 */
	void updateChaser(int sprite[])
	{
		if (tick % 3 == 0)
		{
			if (sprite[8] == 1)
				sprite[0]--;
			if (sprite[6] == 0)
			{
				int below = tileAt(sprite[1] - 1, sprite[2] + 6);
				int ahead = tileAt(sprite[1] - 1, (sprite[2] + 6) - 3);
				if (below != -1 && ahead != 3 && ahead != 2)
					sprite[1]--;
				else
					sprite[6] = 8192;
			} else
			{
				int below = tileAt(sprite[1] + sprite[3] + 1, sprite[2] + 6);
				int ahead = tileAt(sprite[1] + sprite[3] + 1, (sprite[2] + 6) - 3);
				if (below != -1 && ahead != 3 && ahead != 2)
					sprite[1]++;
				else
					sprite[6] = 0;
			}
		} else
		if (tick % 3 == 2)
		{
			sprite[0]++;
			if (sprite[6] == 0)
				sprite[1]--;
			else
			if (sprite[6] == 8192)
				sprite[1]++;
			sprite[8] = 1;
		}
	}

	/**
	 * Kind 9: during ticks 0-7 of every 35 it flickers its frame and moves 1 px a frame between
	 * bottom y 74 and 95. Direction 0 moves down and 180 up, and drawSprite uses the other image
	 * at 180.
	 */
	void updateBob(int sprite[])
	{
		if (tick % 35 == 0)
		{
			sprite[0]++;
			sprite[8] = 1;
		} else
		if (tick % 35 == 1)
		{
			if (sprite[8] == 1)
				sprite[0]--;
		} else
		if (tick % 35 == 2)
		{
			if (sprite[8] == 1)
				sprite[0]++;
		} else
		if (tick % 35 == 3)
		{
			if (sprite[8] == 1)
				sprite[0]--;
		} else
		if (tick % 35 == 4)
		{
			if (sprite[8] == 1)
				sprite[0]++;
		} else
		if (tick % 35 == 5)
		{
			if (sprite[8] == 1)
				sprite[0]--;
		} else
		if (tick % 35 == 6)
		{
			if (sprite[8] == 1)
				sprite[0]++;
		} else
		if (tick % 35 == 7 && sprite[8] == 1)
			sprite[0]--;
		if (tick % 35 >= 0 && tick % 35 < 8)
			if (sprite[6] == 0)
			{
				sprite[2]++;
				if (sprite[2] > 95)
				{
					sprite[2]--;
					sprite[6] = 180;
				}
			} else
			if (sprite[6] == 180)
			{
				sprite[2]--;
				if (sprite[2] < 74)
				{
					sprite[2]++;
					sprite[6] = 0;
				}
			}
	}

	/**
	 * Kind 10, the stage-4 boss: faces the hero while idle, dodges hits, and now and then runs an
	 * attack cycle that ends in spawnPending. Each action counts sprite[10] down from 5 and resets
	 * it to 5 when done.
	 */
	void updateBoss(int sprite[])
	{
		// Redrawn every frame: about a 1-in-10 chance per idle frame (roll below 3) of starting
		// the attack cycle when slot 1 is empty.
		randomRoll = randomInt(30);
		if (bossState == 0)
		{
			if (heroX > sprite[1])
				sprite[6] = 8192;
			else
				sprite[6] = 0;
			sprite[0] = 40;
			if (hitTestAny(bullets, sprite[1] + sprite[3], sprite[1], sprite[2], sprite[2] - sprite[4]))
			{
				if (invincibleTimer == 0)
					if (sprite[1] != 156 && sprite[1] != 0)
						bossState = 4;
					else
						bossState = 2;
			} else
			if (randomRoll < 3 && sprites[1] == null)
				bossState = 1;
		}
		if (bossState == 2)
		{
			if (sprite[10] == 5)
				sprite[0] = 41;
			else
			if (sprite[10] < 5 && sprite[10] > -1)
				sprite[0] = 42;
			else
				sprite[0] = 40;
			// Jump arc: y moves by -sprite[10] × 4 as the phase goes from 5 to -5, that is up 20,
			// 16, 12, 8, 4, 0 and down 4 ... 20, which sums to 0, so the boss lands at the height
			// it left. A jump in place chains into a jump at the hero.
			if (sprite[10] > -6)
			{
				sprite[2] -= sprite[10] * 4;
				sprite[10]--;
			} else
			{
				sprite[10] = 5;
				bossState = 3;
			}
		}
		// Same arc while moving 10 px a frame toward the side it faces, clamped to x 0-156.
		if (bossState == 3)
		{
			if (sprite[10] == 5)
				sprite[0] = 41;
			else
			if (sprite[10] < 5 && sprite[10] > -1)
				sprite[0] = 42;
			else
				sprite[0] = 40;
			if (sprite[10] > -6)
			{
				if (sprite[6] == 0)
				{
					sprite[1] -= 10;
					if (sprite[1] < 0)
						sprite[1] = 0;
				} else
				if (sprite[6] == 8192)
				{
					sprite[1] += 10;
					if (sprite[1] > 156)
						sprite[1] = 156;
				}
				sprite[2] -= sprite[10] * 4;
				sprite[10]--;
			} else
			{
				sprite[10] = 5;
				bossState = 0;
			}
		}
		// Same arc while moving 3 px a frame away from the side it faces.
		if (bossState == 4)
		{
			if (sprite[10] == 5)
				sprite[0] = 41;
			else
			if (sprite[10] < 5 && sprite[10] > -1)
				sprite[0] = 42;
			else
				sprite[0] = 40;
			if (sprite[10] > -6)
			{
				if (sprite[6] == 0)
				{
					sprite[1] += 3;
					if (sprite[1] > 156)
						sprite[1] = 156;
				} else
				if (sprite[6] == 8192)
				{
					sprite[1] -= 3;
					if (sprite[1] < 0)
						sprite[1] = 0;
				}
				sprite[2] -= sprite[10] * 4;
				sprite[10]--;
			} else
			{
				sprite[10] = 5;
				bossState = 0;
			}
		}
		// Attack cycle: frames 41, 42 × 4, 41, 42 × 3, 41, 42 × 3 as the phase runs from 5 down to
		// -8. At -9 it sets spawnPending and returns to idle.
		if (bossState == 1)
			if (sprite[10] == 5)
			{
				sprite[0] = 41;
				sprite[10]--;
			} else
			if (sprite[10] < 5 && sprite[10] > -1)
			{
				sprite[0] = 42;
				sprite[10]--;
			} else
			if (sprite[10] == -1)
			{
				sprite[0] = 41;
				sprite[10]--;
			} else
			if (sprite[10] < -1 && sprite[10] > -5)
			{
				sprite[0] = 42;
				sprite[10]--;
			} else
			if (sprite[10] == -5)
			{
				sprite[0] = 41;
				sprite[10]--;
			} else
			if (sprite[10] < -5 && sprite[10] > -9)
			{
				sprite[0] = 42;
				sprite[10]--;
			} else
			{
				spawnPending = true;
				bossState = 0;
				sprite[10] = 5;
			}
	}

	/**
	 * Kind 11, the stage-4 boss's projectile: flies 4 px a frame sideways and bounces with
	 * shrinking height.
	 */
	void updateArrow(int sprite[])
	{
		if (sprite[6] == 0)
			sprite[1] -= 4;
		else
		if (sprite[6] == 8192)
			sprite[1] += 4;
		// Spawned with phase -1, it first falls 3, 6, 9 px (arrowSpeed × -phase). At -4 the phase
		// jumps to 3 and arrowSpeed drops by one, so the next bounce rises 6, 4, 2 px and each
		// later bounce is lower, down to arrowSpeed 0.
		if (sprite[10] < 0)
		{
			if (sprite[10] > -4)
			{
				sprite[2] -= arrowSpeed * sprite[10];
				sprite[10]--;
			} else
			{
				sprite[10] = 3;
				arrowSpeed--;
				if (arrowSpeed < 0)
					arrowSpeed = 0;
			}
		} else
		{
			sprite[2] -= sprite[10] * arrowSpeed;
			sprite[10]--;
		}
	}

	/**
	 * Kind 12, the stage-8 boss: faces the hero every frame. While idle and not hit it picks by
	 * roll: 15 jumps at the hero, below 8 with slot 1 empty hops twice and drops a spring, above
	 * 20 takes a short step.
	 */
	void updateGuard(int sprite[])
	{
		if (heroX > sprite[1])
			sprite[6] = 8192;
		else
			sprite[6] = 0;
		randomRoll = randomInt(30);
		// Arcs use 6 px per phase step from 3 to -3: up 18, 12, 6, 0, down 6, 12, 18, so each jump
		// ends at its starting height.
		if (bossState == 0)
		{
			sprite[0] = 81;
			if (!hitTestAny(bullets, sprite[1] + sprite[3], sprite[1], sprite[2], sprite[2] - sprite[4]))
				if (randomRoll == 15)
					bossState = 3;
				else
				if (randomRoll < 8 && sprites[1] == null)
					bossState = 1;
				else
				if (randomRoll > 20)
					bossState = 5;
		}
		if (bossState == 2)
		{
			sprite[0] = 81;
			if (sprite[10] > -4)
			{
				sprite[2] -= sprite[10] * 6;
				sprite[10]--;
			} else
			{
				sprite[10] = 3;
				bossState = 0;
			}
		}
		if (bossState == 3)
		{
			sprite[0] = 80;
			if (sprite[10] > -4)
			{
				if (sprite[6] == 0)
				{
					sprite[1] -= 7;
					if (sprite[1] < 0)
						sprite[1] = 0;
				} else
				if (sprite[6] == 8192)
				{
					sprite[1] += 7;
					if (sprite[1] > 156)
						sprite[1] = 156;
				}
				sprite[2] -= sprite[10] * 6;
				sprite[10]--;
			} else
			{
				sprite[10] = 3;
				bossState = 0;
			}
		}
		if (bossState == 4)
		{
			sprite[0] = 80;
			if (sprite[10] > -4)
			{
				if (sprite[6] == 0)
				{
					sprite[1] += 3;
					if (sprite[1] > 156)
						sprite[1] = 156;
				} else
				if (sprite[6] == 8192)
				{
					sprite[1] -= 3;
					if (sprite[1] < 0)
						sprite[1] = 0;
				}
				sprite[2] -= sprite[10] * 6;
				sprite[10]--;
			} else
			{
				sprite[10] = 3;
				bossState = 0;
			}
		}
		// Double hop: up 9, 4, 1, 0, down 1, 4, 9, up 9, 4, 1, 0, down 1, 4, 9, each 14 px up and
		// down. At phase -11 it shows frame 82 and sets dropPending, and one frame later it
		// returns to idle.
		if (bossState == 1)
			if (sprite[10] >= 0)
			{
				sprite[2] -= sprite[10] * sprite[10];
				sprite[10]--;
			} else
			if (sprite[10] >= -3)
			{
				sprite[2] += sprite[10] * sprite[10];
				sprite[10]--;
			} else
			if (sprite[10] >= -7)
			{
				sprite[2] -= (sprite[10] + 7) * (sprite[10] + 7);
				sprite[10]--;
			} else
			if (sprite[10] >= -10)
			{
				sprite[2] += (-sprite[10] - 7) * (-sprite[10] - 7);
				sprite[10]--;
			} else
			if (sprite[10] == -11)
			{
				dropPending = true;
				sprite[0] = 82;
				sprite[10]--;
			} else
			{
				bossState = 0;
				sprite[10] = 3;
			}
		// Short step: one pixel toward the hero at phase 3 (kept inside 0 to 176 minus its width),
		// a pause until 0, frame 81 for two frames, then idle.
		if (bossState == 5)
			if (sprite[10] == 3)
			{
				sprite[0] = 80;
				if (sprite[6] == 0)
				{
					sprite[1]--;
					if (sprite[1] < 0)
						sprite[1] = 0;
				} else
				if (sprite[6] == 8192)
				{
					sprite[1]++;
					if (sprite[1] > screenWidth - sprite[3])
						sprite[1] = screenWidth - sprite[3];
				}
				sprite[10]--;
			} else
			if (sprite[10] >= 0)
				sprite[10]--;
			else
			if (sprite[10] > -3)
			{
				sprite[0] = 81;
				sprite[10]--;
			} else
			{
				sprite[10] = 3;
				bossState = 0;
			}
	}

	/**
	 * Kind 13, type 83: flies 8 px a frame sideways while falling 2, 3, 5, 9 px over phases -1 to
	 * -4. It then resets its phase and frees slot 1.
	 */
	void updateSpring(int sprite[])
	{
		if (sprite[6] == 0)
			sprite[1] -= 8;
		else
		if (sprite[6] == 8192)
			sprite[1] += 8;
		if (sprite[10] == -1)
		{
			sprite[2] += 2;
			sprite[10]--;
		} else
		if (sprite[10] == -2)
		{
			sprite[2] += 3;
			sprite[10]--;
		} else
		if (sprite[10] == -3)
		{
			sprite[2] += 5;
			sprite[10]--;
		} else
		if (sprite[10] == -4)
		{
			sprite[2] += 9;
			sprite[10]--;
		} else
		{
			sprite[10] = -1;
			sprites[1] = null;
		}
	}

	/**
	 * Kind 14, type 12 on stage 8: always faces the hero.
	 */
	void updateFlyer(int sprite[])
	{
		if (heroX > sprite[1])
			sprite[6] = 8192;
		else
			sprite[6] = 0;
		// First four frames after spawning (phase -1 to -4): falls 2, 3, 5, 8 px while drifting 3
		// px toward the hero.
		if (sprite[10] < 0 && sprite[10] >= -4)
		{
			if (sprite[10] == -1)
				sprite[2] += 2;
			else
			if (sprite[10] == -2)
				sprite[2] += 3;
			else
			if (sprite[10] == -3)
				sprite[2] += 5;
			else
			if (sprite[10] == -4)
				sprite[2] += 8;
			if (sprite[6] == 0)
				sprite[1] -= 3;
			else
			if (sprite[6] == 8192)
				sprite[1] += 3;
			sprite[10]--;
		} else
		{
			// Java's % keeps the sign, so phase -5 gives -1 and -7 gives -3. Every four frames it
			// steps 3 px and alternates between images 12 and 13.
			if (sprite[10] % 4 == -1)
			{
				sprite[0] = 12;
				if (sprite[6] == 0)
					sprite[1] -= 3;
				else
				if (sprite[6] == 8192)
					sprite[1] += 3;
			} else
			if (sprite[10] % 4 == -3)
				sprite[0] = 13;
			sprite[10]--;
		}
	}

	/**
	 * Used by kind 3. Returns true for every object other than 0 and 8, empty cells (-1) included,
	 * so the sprite keeps falling through empty space and stops on objects 0 or 8.
	 */
	boolean isSolidBelow(int sprite[])
	{
		int col = sprite[1] / tileHeight;
		int row = (sprite[2] + 6) / tileHeight;
		// Returns false within 6 px plus bottomMargin of the screen bottom, which also stops the
		// fall.
		if (sprite[2] - cameraY >= screenHeight - 6 - bottomMargin)
			return false;
		if (mapObjects[col][row] != 0 && mapObjects[col][row] != 8)
			return true;
		return false;
	}

	/**
	 * Knock-away arc for a hit sprite: 2 px right per frame, up 2^phase while the phase is
	 * positive, then down 1, 2, 4, 8 px. From phase 4 that is up 8, 4, 2, then down 1, 2, 4 and so
	 * on, until the view cull removes it.
	 */
	void updateHurt(int sprite[])
	{
		sprite[10]--;
		sprite[1] += 2;
		if (sprite[10] > 0)
			sprite[2] -= 1 << sprite[10];
		else
			sprite[2] += 1 << -sprite[10];
	}

	/**
	 * Maps nextInt into 0..i-1; a negative remainder is shifted up by i, so -3 % 5 becomes 2.
	 */
	int randomInt(int i)
	{
		int j = random.nextInt() % i;
		if (j < 0)
			j += i;
		return j;
	}

	/**
	 * Draws a sprite in world space by translating with the camera; the anchor is left and bottom,
	 * so sprite[2] is its bottom edge.
	 */
	void drawSprite(Graphics g, int sprite[])
	{
		g.translate(-cameraX, -cameraY);
		byte frame = 0;
		// The image index is the position of the type id in the stage's enemyTypes list; an id not
		// in the list falls back to index 0.
		for (byte b = 0; b < enemyTypes[level - 1].length; b++)
		{
			if (enemyTypes[level - 1][b] == sprite[0])
			{
				frame = b;
				break;
			}
		}
		// Direction 0 uses the left-facing image and 8192 a right-facing one where it exists. The
		// values 90, 180 and 270 pick the extra images of types 23, 17 and 18.
		if (sprite[6] == 0)
			g.drawImage(enemyFrames[frame], sprite[1], sprite[2], Graphics.LEFT | Graphics.BOTTOM);
		else
		if (sprite[6] == 8192)
			switch (sprite[0])
			{
			case 10:
				g.drawImage(enemy10Image, sprite[1], sprite[2], Graphics.LEFT | Graphics.BOTTOM);
				break;

			case 11:
				g.drawImage(enemy11Image, sprite[1], sprite[2], Graphics.LEFT | Graphics.BOTTOM);
				break;

			case 12:
				g.drawImage(enemy12Image, sprite[1], sprite[2], Graphics.LEFT | Graphics.BOTTOM);
				break;

			case 13:
				g.drawImage(enemy13Image, sprite[1], sprite[2], Graphics.LEFT | Graphics.BOTTOM);
				break;

			case 30:
				g.drawImage(enemy30Image, sprite[1], sprite[2], Graphics.LEFT | Graphics.BOTTOM);
				break;

			case 40:
				g.drawImage(enemy40Image, sprite[1], sprite[2], Graphics.LEFT | Graphics.BOTTOM);
				break;

			case 41:
				g.drawImage(enemy41Image, sprite[1], sprite[2], Graphics.LEFT | Graphics.BOTTOM);
				break;

			case 42:
				g.drawImage(enemy42Image, sprite[1], sprite[2], Graphics.LEFT | Graphics.BOTTOM);
				break;

			case 80:
				g.drawImage(enemy80Image, sprite[1], sprite[2], Graphics.LEFT | Graphics.BOTTOM);
				break;

			case 81:
				g.drawImage(enemy81Image, sprite[1], sprite[2], Graphics.LEFT | Graphics.BOTTOM);
				break;

			case 82:
				g.drawImage(enemy82Image, sprite[1], sprite[2], Graphics.LEFT | Graphics.BOTTOM);
				break;

			default:
				g.drawImage(enemyFrames[frame], sprite[1], sprite[2], Graphics.LEFT | Graphics.BOTTOM);
				break;
			}
		else
		if (sprite[6] == 90)
		{
			if (sprite[0] == 23)
				g.drawImage(enemy23aImage, sprite[1], sprite[2], Graphics.LEFT | Graphics.BOTTOM);
		} else
		if (sprite[6] == 180)
		{
			if (sprite[0] == 23)
				g.drawImage(enemy23bImage, sprite[1], sprite[2], Graphics.LEFT | Graphics.BOTTOM);
			if (sprite[0] == 17)
				g.drawImage(enemy17Image, sprite[1], sprite[2], Graphics.LEFT | Graphics.BOTTOM);
			if (sprite[0] == 18)
				g.drawImage(enemy18Image, sprite[1], sprite[2], Graphics.LEFT | Graphics.BOTTOM);
		} else
		if (sprite[6] == 270 && sprite[0] == 23)
			g.drawImage(enemy23cImage, sprite[1], sprite[2], Graphics.LEFT | Graphics.BOTTOM);
		g.translate(cameraX, cameraY);
	}

	/**
	 * Tests each active row of the list against a box and deactivates the first that overlaps, so
	 * one hit consumes one projectile.
	 */
	boolean hitTestAny(int list[][], int i, int j, int k, int l)
	{
		boolean hit = false;
		for (int n = 0; n < list.length; n++)
			if (list[n][7] == 1)
			{
				hit = hitTest(list[n], i, j, k, l);
				if (hit)
				{
					list[n][7] = 0;
					return hit;
				}
			}

		return hit;
	}

	/**
	 * The arguments are the other box's right, left, bottom and top edges. It overlaps when its
	 * right ≥ box left, its left ≤ box right, its bottom ≥ box top and its top ≤ box bottom, edges
	 * touching included.
	 */
	boolean hitTest(int box[], int i, int j, int k, int l)
	{
		if (i >= box[3] && j <= box[4] && k >= box[5] && l <= box[6])
			return true;
		return false;
	}

	/**
	 * Same rule as hitTest with the first box given as left, right, top and bottom, and the second
	 * as right, left, bottom and top.
	 */
	boolean overlaps(int i, int j, int k, int l, int i1, int j1, int k1, int l1)
	{
		if (i1 >= i && j1 <= j && k1 >= k && l1 <= l)
			return true;
		return false;
	}

	/**
	 * Alternates through the frames with tick, or with bonusTick in the bonus map; with two frames
	 * it swaps every call.
	 */
	Image pickAnimFrame(Image frames[])
	{
		int i = 0;
		if (!bonusMode)
			i = tick % frames.length;
		else
			i = bonusTick % frames.length;
		return frames[i];
	}

	/**
	 * Decides whether the stage is won. Scrolling stages end near the right map edge; boss stages
	 * end when the boss is dead, its slots are empty and the hero is standing.
	 */
	void checkLevelEnd()
	{
		switch (level)
		{
		case 1:
		case 2:
		case 5:
		case 6:
			// With 64 columns the finish is at world x (64 - 4) × 16 = 960; stages 3 and 7 use 2
			// columns from the end, 992.
			if (cameraX + heroX >= (mapWidth - 4) * tileWidth)
				levelComplete = true;
			break;

		case 3:
		case 7:
			if (cameraX + heroX >= (mapWidth - 2) * tileWidth)
				levelComplete = true;
			break;

		case 4:
			if (level4BossHealth == 0 && sprites[0] == null && sprites[1] == null && heroState == 0)
				levelComplete = true;

		case 8:
			if (level8BossHealth == 0 && sprites[0] == null && sprites[1] == null && sprites[2] == null && heroState == 0)
				levelComplete = true;
			break;

		default:
			break;
		}
	}

	/**
	 * Hero damage from time running out and from live sprites, plus object 4 on stages 1 and 5.
	 * Sprites are ignored while invincibleTimer is not 0.
	 */
	void checkHazards()
	{
		if (timeLeft == 0)
		{
			heroState = 7;
			resetJumpState();
		} else
		if (invincibleTimer == 0)
		{
			for (int i = 0; i < sprites.length; i++)
			{
				if (sprites[i] == null || sprites[i][9] != 1 || !overlaps(heroLeft, heroRight, heroTop, heroBottom, sprites[i][1] + sprites[i][3], sprites[i][1], sprites[i][2], sprites[i][2] - sprites[i][4]))
					continue;
				switch (sprites[i][0])
				{
				// Type 16 is a pickup: it powers up the projectiles and disappears instead of
				// hurting.
				case 16:
					powered = true;
					sprites[i][7] = 0;
					// Moving it far above the world keeps the view test in updateSprites from ever
					// reactivating it.
					sprites[i][2] = -11111;
					continue;

				// These kill the hero and are removed.
				case 24:
				case 25:
					heroState = 7;
					resetJumpState();
					sprites[i][7] = 0;
					continue;

				// Type 83 frees slot 1 and then reaches the death state set below, like every type
				// not ended with continue.
				case 83:
					heroState = 8;
					resetJumpState();
					sprites[1] = null;
					break;

				default:
					break;
				}
				heroState = 7;
				resetJumpState();
			}

			// On stages 1 and 5, touching object 4 kills the hero.
			if ((level == 1 || level == 5) && heroState != 7 && hasLadderAbove())
			{
				heroState = 7;
				resetJumpState();
			}
		}
	}

	/**
	 * Frame sprite[8] from 1 to 4 selects image base + 0..3; the 0 set by a fresh throw draws
	 * nothing.
	 */
	void drawBullet(Graphics g, int bullet[])
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		switch (bullet[8])
		{
		case 1:
			g.drawImage(bulletImages[bullet[0]], bullet[1], bullet[2], Graphics.VCENTER | Graphics.HCENTER);
			break;

		case 2:
			g.drawImage(bulletImages[bullet[0] + 1], bullet[1], bullet[2], Graphics.VCENTER | Graphics.HCENTER);
			break;

		case 3:
			g.drawImage(bulletImages[bullet[0] + 2], bullet[1], bullet[2], Graphics.VCENTER | Graphics.HCENTER);
			break;

		case 4:
			g.drawImage(bulletImages[bullet[0] + 3], bullet[1], bullet[2], Graphics.VCENTER | Graphics.HCENTER);
			break;

		default:
			break;
		}
	}

	/**
	 * Starts a projectile at the hero: 20 px right of his left edge when facing right, at his left
	 * edge when facing left, and 20 px above his feet. The rise exponent is 2 and the fall
	 * exponent 0.
	 */
	void initSprite(int bullet[])
	{
		if (powered)
			bullet[0] = 4;
		else
			bullet[0] = 0;
		bullet[8] = 0;
		bullet[10] = 2;
		bullet[11] = 0;
		bullet[9] = heroFacing;
		if (bullet[9] == 0)
		{
			bullet[1] = heroX + 20;
			bullet[2] = heroY - 20;
		} else
		{
			bullet[1] = heroX;
			bullet[2] = heroY - 20;
		}
		if (bullet[0] == 0)
		{
			// Hit box 16 × 16 around the centre, or 24 × 24 when powered (3 × 16 / 4 = 12 px
			// half-size); x is world, y screen.
			bullet[3] = cameraX + bullet[1] - tileWidth / 2;
			bullet[4] = cameraX + bullet[1] + tileWidth / 2;
			bullet[5] = bullet[2] - tileWidth / 2;
			bullet[6] = bullet[2] + tileWidth / 2;
		} else
		{
			bullet[3] = cameraX + bullet[1] - (3 * tileWidth) / 4;
			bullet[4] = cameraX + bullet[1] + (3 * tileWidth) / 4;
			bullet[5] = bullet[2] - (3 * tileWidth) / 4;
			bullet[6] = bullet[2] + (3 * tileWidth) / 4;
		}
	}

	/**
	 * Decides whether a projectile should vanish. Right-flying ones stop on stage-specific solid
	 * objects under them or at screen y 180, left-flying ones at x 0 or less, and in the bonus any
	 * that fall below the screen.
	 */
	boolean isOffscreen(int bullet[])
	{
		if (!bonusMode)
		{
			if (bullet[9] == 0)
			{
				// Probes the object 7 px below the projectile's centre in world coordinates.
				int tile = tileAt(cameraX + bullet[1], (bullet[2] + 7) - -cameraY);
				switch (level)
				{
				case 2:
				case 6:
					if (tile <= 8 && tile != -1)
						return true;
					if (bullet[2] == 180)
						return true;
					return false;

				case 3:
				case 7:
					if (tile != 2 && tile != 3 && tile != 4 && tile != 5 && tile != 7)
					{
						if (bullet[2] == 180)
							return true;
						return false;
					}
					return true;

				default:
					if (tile != -1 && tile <= 5)
						return true;
					if (bullet[2] == 180)
						return true;
					return false;
				}
			}
			if (bullet[1] <= 0)
				return true;
			return false;
		}
		if (bullet[2] - cameraY >= screenHeight)
			return true;
		return false;
	}

	/**
	 * Moves a projectile one frame: 7 px sideways, up 4, 2, 1 px, then down 1, 2, 4, 8 px and so
	 * on, while cycling its four frames.
	 */
	void updateFalling(int bullet[])
	{
		bullet[8]++;
		if (bullet[8] > 4)
			bullet[8] = 1;
		if (bullet[9] == 0)
			bullet[1] += 7;
		else
			bullet[1] -= 7;
		if (bullet[10] >= 0)
		{
			bullet[2] -= 1 << bullet[10];
			bullet[10]--;
		} else
		{
			if (!bonusMode)
			{
				// Outside the bonus it lands on screen y 157 and is deactivated the frame after it
				// gets there.
				if (bullet[2] > 157)
					bullet[2] = 157;
				else
				if (bullet[2] == 157)
					bullet[7] = 0;
				else
				if (bullet[2] < 157)
				{
					bullet[2] += 1 << bullet[11];
					if (bullet[2] > 157)
						bullet[2] = 157;
				}
			} else
			{
				// In the bonus there is no floor; isOffscreen drops it once it falls below the
				// screen.
				bullet[2] += 1 << bullet[11];
			}
			bullet[11]++;
		}
		if (bullet[0] == 0)
		{
			bullet[3] = cameraX + bullet[1] - tileWidth / 2;
			bullet[4] = cameraX + bullet[1] + tileWidth / 2;
			bullet[5] = bullet[2] - tileWidth / 2;
			bullet[6] = bullet[2] + tileWidth / 2;
		} else
		{
			bullet[3] = cameraX + bullet[1] - (3 * tileWidth) / 4;
			bullet[4] = cameraX + bullet[1] + (3 * tileWidth) / 4;
			bullet[5] = bullet[2] - (3 * tileWidth) / 4;
			bullet[6] = bullet[2] + (3 * tileWidth) / 4;
		}
	}

	/**
	 * Returns the object at a world pixel. The column is the one containing pixel x - 1 (x 96
	 * gives column 5, x 97 column 6), clamped to 0..mapWidth - 1; the row is y / 16 clamped to
	 * 0..7.
	 */
	int tileAt(int i, int j)
	{
		int k = 0;
		int l = 0;
		k = i / tileWidth;
		if (i % tileWidth != 0)
			k++;
		l = j / tileHeight;
		if (l > 7)
			l = 7;
		else
		if (l < 0)
			l = 0;
		if (k > mapWidth)
			k = mapWidth;
		else
		if (k < 1)
			k = 1;
		return mapObjects[k - 1][l];
	}

	/**
	 * Loads the left-facing image of each type in order, then the right-facing and extra images
	 * for the stage group, keeping any already loaded.
	 */
	void loadEnemyImages(byte types[])
	{
		enemyFrames = new Image[types.length];
		for (int i = 0; i < types.length; i++)
			enemyFrames[i] = loadImage("/enemies/" + types[i] + ".png");

		switch (level)
		{
		case 1:
		case 5:
			if (enemy10Image == null)
				enemy10Image = loadImage("/enemies/10R.png");
			if (enemy11Image == null)
				enemy11Image = loadImage("/enemies/11R.png");
			if (enemy12Image == null)
				enemy12Image = loadImage("/enemies/12R.png");
			if (enemy13Image == null)
				enemy13Image = loadImage("/enemies/13R.png");
			if (enemy17Image == null)
				enemy17Image = loadImage("/enemies/17R.png");
			if (enemy18Image == null)
				enemy18Image = loadImage("/enemies/18R.png");
			break;

		case 2:
		case 6:
			if (enemy23aImage == null)
				enemy23aImage = loadImage("/enemies/23R1.png");
			if (enemy23bImage == null)
				enemy23bImage = loadImage("/enemies/23R2.png");
			if (enemy23cImage == null)
				enemy23cImage = loadImage("/enemies/23R3.png");
			break;

		case 3:
		case 7:
			if (enemy30Image == null)
				enemy30Image = loadImage("/enemies/30R.png");
			break;

		case 4:
			if (enemy40Image == null)
				enemy40Image = loadImage("/enemies/40R.png");
			if (enemy41Image == null)
				enemy41Image = loadImage("/enemies/41R.png");
			if (enemy42Image == null)
				enemy42Image = loadImage("/enemies/42R.png");
			break;

		case 8:
			if (enemy80Image == null)
				enemy80Image = loadImage("/enemies/80R.png");
			if (enemy81Image == null)
				enemy81Image = loadImage("/enemies/81R.png");
			if (enemy82Image == null)
				enemy82Image = loadImage("/enemies/82R.png");
			break;

		default:
			break;
		}
	}

	/**
	 * Tears the current stage down: lives to 0 so the next loadStage does a full load, bonus
	 * flags, maps, sprite table and slots, enemy images, and the stage group's backdrop images.
	 * Boss state and both boss healths are reset only while level is 4 or 8, so callers must run
	 * it before changing level.
	 */
	void resetLevel()
	{
		lives = 0;
		bonusRequested = false;
		returningFromBonus = false;
		tileAnimSources = null;
		clearMapData();
		spriteDefs = null;
		sprites[0] = null;
		sprites[1] = null;
		sprites[2] = null;
		sprites[3] = null;
		sprites[4] = null;
		enemyFrames = null;
		if (level == 1 || level == 5 || level == 8)
			missionFrames = null;
		else
		if (level == 2 || level == 4 || level == 6)
		{
			rock1Image = null;
			rock2Image = null;
			rock3Image = null;
		} else
		{
			waterBg1Image = null;
			waterBg2Image = null;
		}
		if (level == 4 || level == 8)
		{
			bossState = 0;
			bossDying = false;
			bossBarImage = null;
			level4BossHealth = 20;
			level8BossHealth = 25;
		}
		stageStarted = false;
		loadDone = false;
		loadProgress = 0;
		System.gc();
	}

	/**
	 * Restarts the stage after a death. The map and, outside boss stages, the sprites are cleared;
	 * boss stages keep the boss row and its health. It pauses one second, then calls loadStage,
	 * which with lives 1 or 2 reuses the loaded images.
	 */
	void reloadLevel()
	{
		mapTiles = null;
		mapObjects = null;
		resetJumpState();
		bonusRequested = false;
		returningFromBonus = false;
		if (level != 4 && level != 8)
		{
			sprites[0] = null;
			sprites[1] = null;
			sprites[2] = null;
			sprites[3] = null;
			sprites[4] = null;
			spriteDefs = null;
		}
		System.gc();
		try
		{
			Thread.sleep(1000L);
		}
		catch (Exception exception)
		{
		}
		loadStage();
	}

	/**
	 * Applies one levelHeaders row: map size, and empty image arrays for loadMission to fill.
	 */
	void loadLevelHeader(byte header[])
	{
		mapWidth = header[0];
		mapHeight = header[1];
		tileImages = new Image[header[2]];
		objectImages = new Image[header[3]];
	}

	/**
	 * Puts the camera at the stage start; stages 2, 3, 4, 6 and 7 show world row 0 at screen y 40
	 * and keep 16 px free at the bottom, the rest at 56 with no margin.
	 */
	void resetCamera()
	{
		cameraX = 0;
		if (level == 2 || level == 3 || level == 4 || level == 6 || level == 7)
		{
			cameraY = -40;
			bottomMargin = 16;
		} else
		{
			cameraY = -56;
			bottomMargin = 0;
		}
		tileOffsetX = 0;
		tileOffsetY = 0;
		drawX = 0;
		drawY = 0;
		tileColStart = 0;
		tileRowStart = 0;
		tileCol = 0;
		tileRow = 0;
	}

	/**
	 * Drops both map layers and both image sets; drawTiles, checkFloor and the other map readers
	 * need loadMission and loadMap to run again first.
	 */
	void clearMapData()
	{
		mapTiles = null;
		mapObjects = null;
		tileImages = null;
		objectImages = null;
		System.gc();
	}

	/**
	 * Draws both layers for the visible area, objects over tiles.
	 */
	void drawTiles(Graphics g)
	{
		// Example: cameraX 37 starts at column 2, drawn from x -5.
		tileOffsetX = -(cameraX % tileWidth);
		tileOffsetY = -cameraY;
		tileColStart = cameraX / tileWidth;
		tileRowStart = 0;
		drawY = tileOffsetY;
		tileRow = tileRowStart;
		// Rows run from screen y -cameraY until the bottom margin: 56 to 168 or 40 to 152, exactly
		// rows 0-7 in both setups. Columns give 11 tiles, or 12 when the offset is not 0, which
		// stays inside the map because scrollCamera caps cameraX at mapWidth × 16 - 176.
		while (drawY < screenHeight - bottomMargin)
		{
			drawX = tileOffsetX;
			tileCol = tileColStart;
			while (drawX < screenWidth)
			{
				if (mapTiles[tileCol][tileRow] != -1)
				{
					// Stages 2, 4 and 6 skip tile 0 except in the bonus map.
					if (level != 2 && level != 4 && level != 6)
					{
						g.drawImage(tileImages[mapTiles[tileCol][tileRow]], drawX, drawY, 20);
					} else
					if (mapTiles[tileCol][tileRow] == 0)
					{
						if (bonusMode)
							g.drawImage(tileImages[mapTiles[tileCol][tileRow]], drawX, drawY, 20);
					} else
					{
						g.drawImage(tileImages[mapTiles[tileCol][tileRow]], drawX, drawY, 20);
					}
				}
				if (mapObjects[tileCol][tileRow] != -1)
					g.drawImage(objectImages[mapObjects[tileCol][tileRow]], drawX, drawY, 20);
				tileCol++;
				drawX += tileWidth;
			}
			tileRow++;
			drawY += tileHeight;
		}
		tilesDirty = false;
	}

	/**
	 * Reads a map resource into fresh arrays sized mapWidth × mapHeight, with every cell -1 first.
	 * A read error is printed and leaves whatever was filled so far.
	 */
	void loadMap(String file)
	{
		InputStream inputstream = null;
		try
		{
			int entry[] = new int[3];
			inputstream = getClass().getResourceAsStream("/" + file);
			DataInputStream datainputstream = new DataInputStream(inputstream);
			mapTiles = null;
			mapTiles = new int[mapWidth][mapHeight];
			mapObjects = null;
			mapObjects = new int[mapWidth][mapHeight];
			for (int i = 0; i < mapWidth; i++)
			{
				for (int j = 0; j < mapHeight; j++)
				{
					mapTiles[i][j] = -1;
					mapObjects[i][j] = -1;
				}
			}

			// Each layer is a list of (tile, column, row) shorts terminated by -1.
			entry[0] = datainputstream.readShort();
			while (entry[0] != -1)
			{
				entry[1] = datainputstream.readShort();
				entry[2] = datainputstream.readShort();
				mapTiles[entry[1]][entry[2]] = entry[0];
				entry[0] = datainputstream.readShort();
			}
			entry[0] = datainputstream.readShort();
			while (entry[0] != -1)
			{
				entry[1] = datainputstream.readShort();
				entry[2] = datainputstream.readShort();
				// Object values are stored offset by the tile image count plus 26: with 15 tile
				// images, a stored 41 becomes object 0.
				mapObjects[entry[1]][entry[2]] = entry[0] - tileImages.length - 26;
				entry[0] = datainputstream.readShort();
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		finally
		{
			try
			{
				if (inputstream != null)
					inputstream.close();
			}
			catch (Exception exception)
			{
			}
		}
	}

	/**
	 * Loads tile and object images for a stage. Stages 4-8 reuse mission 1-3 art: 4 and 6 use 2, 5
	 * and 8 use 1, 7 uses 3.
	 */
	void loadMission(int i)
	{
		if (i == 4)
			i = 2;
		else
		if (i == 5)
			i = 1;
		else
		if (i == 6)
			i = 2;
		else
		if (i == 7)
			i = 3;
		else
		if (i == 8)
			i = 1;
		byte shared = 0;
		if (i != 2)
		{
			for (byte b = 0; b < tileImages.length; b++)
				tileImages[b] = loadImage("/mission" + i + "/1/" + b + ".png");
		} else
		{
			// Mission 2 has no tile 0 image; drawTiles never draws tile 0 on stages 2, 4 and 6
			// outside the bonus, and the bonus loads its own.
			tileImages[0] = null;
			tileImages[1] = loadImage("/mission2/1/1.png");
		}
		for (byte b = 0; b < objectImages.length - 6; b++)
			objectImages[b] = loadImage("/mission" + i + "/9/" + b + ".png");

		// The last six object images are shared across all missions.
		for (int k = objectImages.length - 6; k < objectImages.length; k++)
		{
			// With 12 object slots, slots 6-11 get /0.png to /5.png.
			objectImages[k] = loadImage("/" + shared + ".png");
			shared++;
		}

		// Some mission objects are rebuilt as 16 × 32 images with a rock or water strip 15 px
		// down; composeImage gives them a black background.
		if (i == 2)
		{
			rock1Image = loadImage("/mission2/rock1.png");
			objectImages[0] = composeImage(objectImages[0], rock1Image, 0, 15);
			objectImages[6] = composeImage(objectImages[6], rock1Image, -1, 15);
			objectImages[7] = composeImage(objectImages[7], rock1Image, 1, 15);
		} else
		if (i == 3)
		{
			waterBg1Image = loadImage("/mission3/waterBg1.png");
			objectImages[4] = composeImage(objectImages[4], waterBg1Image, -1, 15);
			objectImages[5] = composeImage(objectImages[5], waterBg1Image, 0, 15);
			objectImages[7] = composeImage(objectImages[7], waterBg1Image, 1, 15);
			// Tile 0 is stacked on itself 16 px lower to make a 32 px tall image.
			tileImages[0] = composeImage(tileImages[0], tileImages[0], 0, 16);
		}
		System.gc();
	}

	/**
	 * Moves the camera left, never below 0; moveHero uses it to undo a blocked scroll.
	 */
	public void scrollCameraBack(int i)
	{
		cameraX -= i;
		if (cameraX < 0)
			cameraX = 0;
	}

	/**
	 * Moves the camera right, capped so the view never passes the map end: with 64 columns the
	 * largest cameraX is 1024 - 176 = 848.
	 */
	public void scrollCamera(int i)
	{
		cameraX += i;
		if (cameraX + screenWidth > mapWidth * tileWidth)
			cameraX = mapWidth * tileWidth - screenWidth;
	}

	/**
	 * Resets jump, fall and knockback counters to their start values: no diagonal speed, fall 2 px
	 * first, rise 28 px first, knockback not running.
	 */
	void resetJumpState()
	{
		diagonalJumpSpeed = modeNone;
		fallExponent = 1;
		fallOffset = 0;
		riseExponent = 5;
		knockbackRise = 6;
		riseOffset = 4;
		knockbackPhase = 3;
		knockbackSlide = 4;
	}

	/**
	 * Places the hero from a checkpoint row, converting its world y to screen y with cameraY, and
	 * gives 30 frames of protection.
	 */
	void restoreCheckpoint(byte checkpoint[])
	{
		heroState = checkpoint[0];
		heroFrame = checkpoint[1];
		heroFacing = checkpoint[2];
		heroX = checkpoint[3];
		heroY = checkpoint[4] - cameraY;
		updateHeroBounds();
		invincibleTimer = 30;
	}

	/**
	 * Advances the hero one frame according to heroState, then applies the throw frame and
	 * refreshes the hit box.
	 */
	void updateHeroState()
	{
		switch (heroState)
		{
		case 0:
			heroFrame = 0;
			break;

		case 1:
			// The walk alternates frames 0 and 1 each step.
			heroFrame++;
			if (heroFrame > 1)
				heroFrame = 0;
			if (!bonusMode)
				moveHero(3);
			else
			if (heroFacing == 0)
				heroX += 2;
			else
				heroX -= 2;
			// moveHero can hit a hazard tile and switch to state 5 through handleTile. Otherwise
			// the walk lasts one frame and returns to standing, so walking continues only while
			// handleInput sets state 1 each frame.
			if (heroState != jumpStep)
				heroState = 0;
			break;

		case 2:
			if (jumpCharged)
				heroFrame = 2;
			jumpHero(0);
			break;

		case 3:
			heroFrame = 1;
			if (jumpCharged)
				heroFrame = 2;
			// Whatever part of the sideways move was blocked is passed to jumpHero, which retries
			// it while rising, so a diagonal jump can clear a ledge.
			int moved = moveHero(diagonalJumpSpeed);
			jumpHero(diagonalJumpSpeed - moved);
			break;

		case 4:
			// Crouch ends when checkFloor finds the hero's box free.
			heroFrame = 2;
			jumpCharged = false;
			if (!bonusMode)
			{
				if (checkFloor())
					heroState = 0;
			} else
			{
				heroState = 0;
			}
			break;

		case 5:
			// Knockback arc, started by handleTile lowering knockbackPhase. The hero is pushed 4
			// px a frame in his facing direction, ignoring walls, and rises 6, 4, 2, 0 px, then
			// sinks 2, 4 px. From world y 106 he reaches 100 on the sixth frame, which is past 96
			// with the phase at -4, so he lands.
			if (knockbackPhase != 3)
			{
				knockbackPhase--;
				heroFrame = 7;
				moveHero(4);
				heroY -= knockbackRise;
				// On the swimming stages the landing also nudges him 2 px forward, scrolling once
				// he is past x 32.
				if (heroY > 96 - cameraY && knockbackPhase < -1)
				{
					heroY = 96 - cameraY;
					if (level == 3 || level == 7)
						if (heroFacing == 0)
						{
							if (heroX + 2 > 32)
								scrollCamera(2);
							else
								heroX += 2;
						} else
						if (heroFacing == 1)
							heroX -= 2;
					knockbackPhase = 3;
				}
				knockbackRise -= 2;
				knockbackX = heroX;
			} else
			{
				// Slide: eight frames at knockbackX ± 5 on the ground line (world y 106), then
				// back to standing.
				if (knockbackSlide > -4)
				{
					if (heroFacing == 0)
						heroX = knockbackX + 5;
					else
						heroX = knockbackX - 5;
					heroY = 106 - cameraY;
					heroFrame = 8;
					knockbackSlide--;
					break;
				}
				resetJumpState();
				heroState = 0;
			}
			break;

		case 6:
			heroFrame = 0;
			int i = 0;
			// Falls 2^fallExponent - fallOffset px a frame: 2, 3, 6, 13, 28... It stops on the
			// first pixel where checkFloor finds something solid.
			while (i < (1 << fallExponent) - fallOffset)
			{
				heroY++;
				if (checkFloor())
				{
					i++;
					continue;
				}
				if (!bonusMode)
					heroY--;
				heroState = 0;
				fallExponent = 1;
				fallOffset = 0;
				break;
			}
			// Still falling: the next frame falls faster.
			if (heroState == 6)
			{
				fallExponent++;
				fallOffset++;
			}
			break;

		case 7:
			if (riseExponent != 6)
			{
				// The death leap rises 28, 13, 6, 3, 2 px. Then riseExponent becomes 6 and the hero
				// falls with the same acceleration as state 6 until off screen.
				heroY -= (1 << riseExponent) - riseOffset;
				riseExponent--;
				riseOffset--;
				if (riseExponent == 0)
				{
					riseExponent = 6;
					riseOffset = 5;
				}
			} else
			{
				// After the rise, a dying hero falls with the state 6 acceleration until run sees
				// him off screen.
				heroY += (1 << fallExponent) - fallOffset;
				fallExponent++;
				fallOffset++;
			}
			heroFrame = 6;
			break;

		// Floating: the stroke frame shows while time remains; once floatTimer runs out he sinks 1
		// px a frame until blocked, then stands.
		case 8:
			floatTimer--;
			if (floatTimer > 0 && tick % 3 == 0)
				heroFrame = 5;
			if (floatTimer <= 0)
			{
				heroY++;
				// checkFloor true means the pixel below is free, so he keeps the lower position
				// (the -- and ++ net +1) and stays floating.
				if (checkFloor())
				{
					heroY--;
					heroY++;
					break;
				}
				heroY--;
				heroState = 0;
			}
			break;

		default:
			break;
		}
		// A throw overrides this frame's pose with frame 3.
		if (throwFlag)
		{
			heroFrame = 3;
			throwFlag = false;
		}
		updateHeroBounds();
	}

	/**
	 * Builds the hero's world hit box. Example: heroX 16, cameraX 0, world y 106 gives left 19,
	 * right 34, top 79, bottom 103; crouched (frame 2) the top drops to 89 and the bottom to 113.
	 */
	void updateHeroBounds()
	{
		heroLeft = cameraX + heroX + 3;
		// Frames 4 and 5 are 2 px narrower.
		if (heroFrame != 4 && heroFrame != 5)
			heroRight = heroLeft + 15;
		else
			heroRight = heroLeft + 13;
		if (heroFrame != 2)
			heroTop = (cameraY + heroY) - 30 + 3;
		else
			heroTop = (cameraY + heroY) - 17;
		heroBottom = heroTop + 30 - 6;
	}

	/**
	 * Draws the hero strip frame at his screen position; while invincible it blinks by drawing
	 * only on even ticks, except while a boss is dying.
	 */
	void drawHero(Graphics g)
	{
		if (invincibleTimer != 0)
		{
			// Blink while invincible.
			if (tick % 2 == 0)
			{
				if (heroFacing == 0)
					drawCharacterFrame(g, heroFrame, heroX, heroY);
				else
					drawCharacterFrame(g, heroFrame + 9, heroX, heroY);
			} else
			if ((level == 4 || level == 8) && bossDying)
				if (heroFacing == 0)
					drawCharacterFrame(g, heroFrame, heroX, heroY);
				else
					drawCharacterFrame(g, heroFrame + 9, heroX, heroY);
		} else
		if (heroFacing == 0)
			drawCharacterFrame(g, heroFrame, heroX, heroY);
		else
			drawCharacterFrame(g, heroFrame + 9, heroX, heroY);
		// Sets the idle float pose for the next frame on swimming stages, so it shows unless a
		// stroke sets frame 5.
		if ((level == 3 || level == 7) && heroState == 8)
			heroFrame = 4;
	}

	/**
	 * Sets facing only; movement reads it later.
	 */
	void setHeroFacing(int i)
	{
		heroFacing = i;
	}

	/**
	 * Moves the hero up to i px in his facing direction one pixel at a time, stopping at the first
	 * blocked pixel unless he is in knockback (state 5). Returns the pixels actually moved,
	 * counting camera scroll.
	 */
	int moveHero(int i)
	{
		int startX = heroX;
		int moved = 0;
		if (i != 0)
		{
			if (heroFacing == 1)
			{
				// Left moves stop at screen x 0; the camera never scrolls back.
				if (heroX > 0 || heroState == jumpStep)
				{
					for (byte b = 0; b < i; b++)
					{
						heroX--;
						moved++;
						if (!checkFloor() && heroState != jumpStep)
						{
							moved--;
							heroX++;
							break;
						}
					}
				}
				// Negative shift when moving left; halving truncates, so a 1 px move adds nothing.
				cameraShift -= moved / 2;
			} else
			{
				// Forward movement: the hero walks until x 32 and after that the camera scrolls
				// instead, keeping him at x 32.
				if (cameraX < mapWidth * tileWidth - screenWidth)
				{
					for (byte b = 0; b < i; b++)
					{
						heroX++;
						if (heroX <= 32)
						{
							moved++;
							if (!checkFloor() && heroState != jumpStep)
							{
								moved--;
								heroX--;
								break;
							}
						} else
						{
							// Past the left margin the camera scrolls instead of the hero.
							heroX--;
							// A blocked pixel undoes the scroll, not the hero's x.
							scrollCamera(1);
							moved++;
							if (!checkFloor() && heroState != jumpStep)
							{
								scrollCameraBack(1);
								moved--;
								break;
							}
						}
					}
				} else
				{
					// At the map end the camera is fixed and the hero moves freely with no
					// collision check, so he can walk off the right edge.
					heroX += i;
					moved = i;
				}
				cameraShift += moved / 2;
			}
		}
		// Boss arenas stop the hero at x 157 until the stage is complete.
		if ((level == 4 || level == 8) && !levelComplete && heroX + tileWidth > 173)
		{
			heroX = 157;
			cameraShift = (heroX - startX) / 2;
		}
		return moved;
	}

	/**
	 * Removes pickup objects under the hero's box and adds 5 time units each, capped at 26. It
	 * returns whether anything was taken.
	 */
	boolean collectItem()
	{
		boolean collected = false;
		// Example: box left 19, right 34, top 79, bottom 103 checks rows 5-6 and columns 1-2.
		int i = (heroTop + 2) / tileHeight;
		int j = heroBottom / tileHeight;
		int k = heroLeft / tileWidth;
		int l = heroRight / tileWidth;
		if (i < 0)
			i = 0;
		if (j >= 7)
			j = 7;
		if (l > mapWidth - 1)
			l = mapWidth - 1;
		if (l < 0)
			l = 0;
		if (k < 0)
			k = 0;
		// Boss stages have no pickups, and returning here also avoids reading their empty
		// itemTileRanges rows.
		if (level == 4 || level == 8)
			return collected;
		for (int row = i; row <= j; row++)
		{
			for (int col = k; col <= l; col++)
			{
				// In range, an object is always taken; in the bonus, any non-empty object is
				// taken. The break ends only the current row, so each row yields at most one.
				if ((mapObjects[col][row] < itemTileRanges[level - 1][0] || mapObjects[col][row] > itemTileRanges[level - 1][1]) && (!bonusMode || mapObjects[col][row] == -1))
					continue;
				mapObjects[col][row] = -1;
				collected = true;
				timeLeft += 5;
				if (timeLeft > 26)
					timeLeft = 26;
				break;
			}
		}
		return collected;
	}

	/**
	 * Returns true when none of the objects under the hero's box is solid for the stage; callers
	 * move him one pixel and treat true as free space. Tests go through handleTile, so touching a
	 * hazard here also hurts him.
	 */
	boolean checkFloor()
	{
		boolean free = true;
		if (!bonusMode)
		{
			int i;
			// Example on stage 1 with cameraY -56 and the hero at world y 106: rows (106 - 19) /
			// 16 = 5 to (106 + 5) / 16 = 6. One pixel lower, the bottom probe reaches row 7.
			if (level != 1 && level != 5)
			{
				if (level == 3 || level == 7)
					if (heroY - 28 >= screenHeight - bottomMargin)
						i = ((heroY - 16 + 6) - -cameraY - 16) / tileWidth;
					else
						i = ((heroY - 16 + 6) - -cameraY) / tileWidth;
				else
					i = ((heroY - 16 + 6) - -cameraY) / tileWidth;
			} else
			{
				i = ((heroY - 19) - -cameraY) / tileWidth;
			}
			// A charged hero uses a lower top row, matching his shorter crouched box.
			if (jumpCharged)
				i = ((heroY - 19 + 6 + 6) - -cameraY) / tileWidth;
			int j;
			if (level == 3 || level == 7)
				if (heroY - 28 >= screenHeight - bottomMargin)
					j = ((heroY + 2) - -cameraY - 16) / tileWidth;
				else
					j = ((heroY + 2) - -cameraY) / tileWidth;
			else
				j = ((heroY + 5) - -cameraY) / tileWidth;
			// Columns cover x + 7 to x + 14 of the hero, narrower than his hit box; at heroX 16
			// with cameraX 0 that is column 1 alone.
			int k = (heroX + cameraX + 7) / tileWidth;
			int l = (heroX + cameraX + 14) / tileWidth;
			if (i < 0)
				i = 0;
			if (i > 7)
				i = 7;
			if (j > 7)
				j = 7;
			if (l > levelHeaders[level - 1][0] - 1)
				l = levelHeaders[level - 1][0] - 1;
			if (k < 0)
				k = 0;
			if (l < 0)
				l = 0;
			for (int row = i; row <= j; row++)
			{
				for (int col = k; col <= l; col++)
					if (handleTile(mapObjects[col][row]))
					{
						free = false;
						break;
					}
			}
			return free;
		}
		// In the bonus the only floor is a board: his feet must be exactly at the board's top and
		// he must overlap its x span. Standing on a board stops it falling and drops the board
		// before it.
		for (byte b = 0; b < bonusPlatforms.length; b++)
			if (heroX + cameraX < bonusPlatforms[b][0] + 10 && heroX + cameraX + 16 > bonusPlatforms[b][0] && heroY - 3 - -cameraY == bonusPlatforms[b][1] - 16)
			{
				bonusPlatforms[b][2] = 0;
				if (b - 1 >= 0)
					bonusPlatforms[b - 1][2] = 1;
				free = false;
				break;
			}

		return free;
	}

	/**
	 * Says whether an object blocks the hero on this stage, and applies tile effects as it tests.
	 */
	boolean handleTile(int i)
	{
		boolean solid = false;
		switch (level)
		{
		case 1:
		case 5:
		case 8:
			if (i == 0 || i == 1 || i == 2 || i == 3)
				solid = true;
			// Object 3 on stages 1, 5 and 8 is a spike: it starts knockback and costs 10 time
			// units, or while invincible it stops blocking.
			if (heroState != jumpStep && i == 3)
			{
				if (invincibleTimer == 0)
				{
					heroState = jumpStep;
					timeLeft -= 10;
					if (timeLeft < 0)
						timeLeft = 0;
					knockbackPhase--;
				} else
				{
					solid = false;
				}
			}
			break;

		case 2:
		case 4:
		case 6:
			if (i == 0 || i == 1 || i == 2 || i == 6 || i == 7 || i == 8)
				solid = true;
			// On stages 2, 4 and 6 objects 1 and 2 also push the hero 2 px down each time they are
			// tested.
			if (i == 2 || i == 1)
				heroY += 2;
			break;

		case 3:
		case 7:
			if (i == 4 || i == 5 || i == 7 || i == 3 || i == 2)
				solid = true;
			// On swimming stages objects 2 and 3 hurt even during invincibility.
			if (heroState != jumpStep && (i == 3 || i == 2))
			{
				heroState = jumpStep;
				timeLeft -= 10;
				if (timeLeft < 0)
					timeLeft = 0;
				knockbackPhase--;
			}
			break;

		default:
			break;
		}
		return solid;
	}

	/**
	 * Looks for object 4 anywhere in a box from 21 px above the hero's feet to 6 px below, and
	 * from x + 4 to x + 16.
	 */
	boolean hasLadderAbove()
	{
		boolean found = false;
		int i = ((heroY - 21) - -cameraY) / tileHeight;
		int j = ((heroY + 6) - -cameraY) / tileHeight;
		int k = (heroX + cameraX + 4) / tileWidth;
		int l = (heroX + cameraX + 16) / tileWidth;
		if (i < 0)
			i = 0;
		if (j > 7)
			j = 7;
		if (l > levelHeaders[level - 1][0] - 1)
			l = levelHeaders[level - 1][0] - 1;
		if (k < 0)
			k = 0;
		if (l < 0)
			l = 0;
		if (j > 7 || i < 0)
			return found;
		for (int row = i; row <= j; row++)
		{
			for (int col = k; col <= l; col++)
				if (mapObjects[col][row] == 4)
				{
					found = true;
					break;
				}
		}
		return found;
	}

	/**
	 * One frame of a jump. The rise moves up 28, 13, 6, 3, 2 px, stopping early at a ceiling; the
	 * fall then accelerates until checkFloor finds ground. The argument is the sideways distance
	 * still owed by a diagonal jump.
	 */
	void jumpHero(int i)
	{
		if (riseExponent > 0)
		{
			// Rising part of the jump.
			for (int j = 0; j < (1 << riseExponent) - riseOffset; j++)
			{
				heroY--;
				if (!checkFloor())
				{
					riseExponent = 0;
					heroY++;
					break;
				}
			}

			// The owed pixels are retried here, after the rise has lifted the hero.
			if (heroState == 3)
				moveHero(i);
			riseExponent--;
			riseOffset--;
		} else
		{
			int k = 0;
			while (k < (1 << fallExponent) - fallOffset)
			{
				heroY++;
				if (checkFloor())
				{
					k++;
					continue;
				}
				// Landing from a charged jump ends crouched; otherwise he stands.
				if (jumpCharged)
				{
					jumpCharged = false;
					heroState = 4;
				} else
				{
					heroState = 0;
				}
				if (!bonusMode)
					heroY--;
				break;
			}
			if (heroState == 2 || heroState == 3)
			{
				fallExponent++;
				fallOffset++;
			}
		}
		// After landing, all jump counters return to their start values for the next jump.
		if (heroState == 0 || heroState == 4)
		{
			fallExponent = 1;
			fallOffset = 0;
			riseExponent = 5;
			riseOffset = 4;
		}
	}

	/**
	 * Saves the phase and pauses; synchronized with the loop's end-of-frame check so the two
	 * cannot interleave.
	 */
	public synchronized void hideNotify()
	{
		hidden = true;
		savedState = gameState;
		gameState = pausedState;
	}

	/**
	 * Un-pauses; synchronized with the same end-of-frame check as hideNotify.
	 */
	public synchronized void showNotify()
	{
		hidden = false;
		// A phase the game thread set since hideNotify is kept.
		if (gameState == pausedState)
			gameState = savedState;
	}

	/**
	 * Builds a new 16 × 32 image: black background, base at the top-left, overlay at (x, y).
	 */
	Image composeImage(Image base, Image overlay, int x, int y)
	{
		Image image = Image.createImage(16, 32);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 16, 32);
		g.drawImage(base, 0, 0, 20);
		g.drawImage(overlay, x, y, 20);
		return image;
	}

	/**
	 * Loading bar: the coloured fill covers the 88 px box and white then covers the unfilled part.
	 * At step 2 the white starts at x 84 and 40 px show coloured; at step 5, 20 × 5 = 100 ≥ 88, so
	 * loading is reported done.
	 */
	void drawLoading(Graphics g)
	{
		g.setColor(15591238);
		g.fillRect(44, 150, 88, 18);
		g.setColor(16777215);
		if (20 * loadProgress < 88)
			g.fillRect(44 + 20 * loadProgress, 150, 88 - 20 * loadProgress, 18);
		else
			loadDone = true;
		g.setColor(14568826);
		g.drawString("\u8f7d\u5165\u4e2d...", 88, 150, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Draws one frame of the hero strip with its bottom at y. The clip is set to that frame's
	 * width and 30 px height, and the strip is shifted left by the frame's offset.
	 */
	void drawCharacterFrame(Graphics g, int frame, int x, int y)
	{
		// Example: frame 3 clips 86 - 60 = 26 px and draws the strip at x - 60.
		if (frame != frameOffsets.length - 1)
			g.setClip(x, y - 30, frameOffsets[frame + 1] - frameOffsets[frame], 30);
		else
			g.setClip(x, y - 30, totalStripWidth - frameOffsets[frame], 30);
		g.drawImage(playerSheet, x - frameOffsets[frame], y, Graphics.BOTTOM | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws the menuSelection page of the wrapped text, with down and up arrows at the bottom
	 * centre while more pages exist below or above.
	 */
	void drawWrappedText(String s[], int i, int j, int k, int l, Font font, Graphics g)
	{
		// If the font were 13 px high, a line would take 14 px and the help area (174 - 3 = 171
		// px) would hold 12 lines per page.
		int region = font.getHeight() + 1;
		int linesPerPage = (l - j) / region;
		int x = i;
		int y = j;
		int edgeLines = 1;
		if (menuSelection < pageCount)
		{
			if (arrowBlink % 2 == 0)
			{
				g.drawLine(86, 176, 90, 176);
				g.drawLine(87, 177, 89, 177);
				g.drawLine(88, 178, 88, 178);
			}
			arrowBlink++;
		}
		if (menuSelection > 1)
		{
			if (arrowBlink % 2 == 0)
			{
				g.drawLine(86, 174, 90, 174);
				g.drawLine(87, 173, 89, 173);
				g.drawLine(88, 172, 88, 172);
			}
			arrowBlink++;
		}
		// Scrolls by whole pages: page n moves the text up by (n - 1) × linesPerPage × line height
		// and clips to one page window, which restores the clip and translation afterwards.
		g.translate(0, -region * linesPerPage * (menuSelection - 1));
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(i, j + region * linesPerPage * (menuSelection - 1), k - i, region * linesPerPage);
		for (byte b = 0; b < s.length; b++)
		{
			for (short c = 0; c < s[b].length(); c++)
			{
				// A character that would reach the right edge moves to the next line before it is
				// drawn.
				if (x + font.charWidth(s[b].charAt(c)) >= k)
				{
					x = i;
					y += region;
					edgeLines++;
				}
				x = drawChar(s[b].charAt(c), x, y, font, g);
			}
			x = i;
			y += region;
			edgeLines++;
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		g.translate(0, region * linesPerPage * (menuSelection - 1));
	}

	/**
	 * Measures the text with the same wrapping as the drawing overload and stores the page count.
	 */
	void drawWrappedText(String as[], int i, int j, int k, int l, Font font)
	{
		int region = font.getHeight() + 1;
		int linesPerPage = (l - j) / region;
		int x = i;
		int y = j;
		int lineCount = 0;
		for (byte b = 0; b < as.length; b++)
		{
			for (short c = 0; c < as[b].length(); c++)
			{
				x += font.charWidth(as[b].charAt(c));
				if (x >= k)
				{
					x = i;
					y += region;
					lineCount++;
				}
			}
			x = i;
			y += region;
			lineCount++;
		}
		// Page count rounds up: 25 lines at 12 per page gives 3 pages.
		if (lineCount % linesPerPage != 0)
			pageCount = lineCount / linesPerPage + 1;
		else
			pageCount = lineCount / linesPerPage;
	}

	int drawChar(char ch, int x, int y, Font font, Graphics g)
	{
		// Anchor 0 is interpreted as TOP | LEFT by MIDP.
		g.drawChar(ch, x, y, modeNone);
		x += font.charWidth(ch);
		return x;
	}

	/**
	 * Draws intro frame i: a white screen, then the two intro images and their timed swap, then
	 * hands over to the HUD load.
	 */
	void drawIntro(Graphics g, int i)
	{
		if (i < 21)
		{
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
		if (i == 0)
		{
			monternetImage = loadImage("/monternet.png");
			sloganImage = loadImage("/slogan.png");
			// (screenWidth - width) >> 1 centres the image because '-' binds tighter than '>>'.
			// Width 100 gives x 38.
			g.setClip(screenWidth - sloganImage.getWidth() >> 1, 107, i * 10, 20);
			g.drawImage(sloganImage, screenWidth - sloganImage.getWidth() >> 1, 87, Graphics.TOP | Graphics.LEFT);
		} else
		if (i < 12)
		{
			// Frames 1-11 reveal the second image by widening the clip 10 px per frame, from 10 to
			// 110 px.
			g.setClip(screenWidth - sloganImage.getWidth() >> 1, 107, i * 10, 20);
			g.drawImage(sloganImage, screenWidth - sloganImage.getWidth() >> 1, 107, Graphics.TOP | Graphics.LEFT);
		} else
		if (i < 20)
		{
			// Frames 12-19 show both images in full.
			g.drawImage(monternetImage, screenWidth - sloganImage.getWidth() >> 1, 24, Graphics.TOP | Graphics.LEFT);
			g.drawImage(sloganImage, screenWidth - sloganImage.getWidth() >> 1, 107, Graphics.TOP | Graphics.LEFT);
		} else
		if (i == 20)
		{
			// Frame 20 releases the second image and loads the next logo, which frame 21 draws
			// centred.
			sloganImage = null;
			monternetImage = loadImage("/sinalogo.png");
		} else
		if (i < 22)
			g.drawImage(monternetImage, 88, 90, Graphics.HCENTER | Graphics.VCENTER);
		else
		{
			// From frame 22 on, the loop switches to the HUD-loading phase.
			gameState = 10;
			monternetImage = null;
		}
	}
}
