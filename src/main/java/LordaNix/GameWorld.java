/*
 * Runs a vertically scrolling downhill game in which Santa steers in five directions, collects
 * pickups and powerups, and avoids a penguin, a yeti, a grinch with its projectile, and tile
 * obstacles. start loads the sprite sheets, fills the whole level arrays at random and copies the
 * first window into the tile maps; render must then be called once per frame and dispatches on
 * gameState through the intro, play, bonus and game-over screens. During play each frame runs the
 * update methods, adds scrollSpeed to scrollY and subtracts it from every object's top counter,
 * hiding objects whose counter drops below zero. Once scrollY passes a screen height, scrollMaps
 * copies the next stretch of level into the window and every object shifts back by one screen. The
 * input methods change shared static state that the next render reads, and writeState and
 * readState move that state in one fixed field order.
 */
package LordaNix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameWorld {

    /**
     * Sheet of score popups; drawEffects clips a small window and offsets this image so that only
     * one cell shows.
     */
    private static Image pointsImage;
    /**
     * Sheet of text popups, cut by drawEffects into 17-pixel rows; its width also positions those
     * popups in applyPowerup and the press methods.
     */
    private static Image textImage;

    /**
     * render dispatches on these codes. STATE_INTRO, STATE_GAMEOVER and STATE_LEVELUP each last a
     * single frame that loads an image and moves on to STATE_INTRO_SCROLL, STATE_STATS and
     * STATE_BONUSGIVE in turn.
     */
    private static final int STATE_INTRO = 0;
    private static final int STATE_INTRO_SCROLL = 1;
    private static final int STATE_GAME = 2;
    private static final int STATE_GAMEOVER = 7;
    private static final int STATE_STATS = 8;
    private static final int STATE_LEVELUP = 9;
    private static final int STATE_BONUSGIVE = 10;
    private static int gameState;

    /**
     * Tiled over the whole screen by the intro and bonus screens; loaded when each of them starts
     * and dropped by advance when it ends.
     */
    private static Image overlayImage;
    /**
     * Top of the first intro line; starts at the bottom of the screen and drops 2 pixels each
     * frame.
     */
    private static int overlayY;

    private static Sprite penguin;
    private static int penguinWidth = 24, penguinHeight = 24;
    private static int PENGUIN_LEFT = 0;
    private static int PENGUIN_RIGHT = 1;
    private static int PENGUIN_CENTER = 2;
    /**
     * Index into penguinFrames and selector of the horizontal step: 4 pixels right, 4 left, or
     * none for PENGUIN_CENTER, which is set after the penguin hits Santa.
     */
    private static int penguinDir;
    /**
     * Countdown shared in form by every moving object: set at spawn from the object's starting
     * height, lowered by scrollSpeed on each scrolling frame, and once below zero the object is
     * hidden and the counter set to 0. yetiTop, grinchTop, eskimoTop, powerupTop and pickupTop
     * follow the same rule.
     */
    private static int penguinTop;
    /**
     * One frame sequence per PENGUIN_ constant, handed to setSequence whenever penguinDir changes.
     */
    private static int[][] penguinFrames = {
	{
	    0,
	    1,
	    2
	},
	{
	    4,
	    5,
	    6
	},
	{
	    3
	} };

    private static Sprite yeti;
    private int yetiWidth = 48, yetiHeight = 48;
    private static int YETI_LEFT = 0;
    private static int YETI_RIGHT = 1;
    private static int YETI_UP = 2;
    private static int YETI_DOWN = 3;
    /**
     * Index into yetiFrames. YETI_LEFT and YETI_RIGHT walk 6 pixels every third frame; YETI_UP and
     * YETI_DOWN are set when the yeti hits Santa and stop its walk.
     */
    private static int yetiDir;
    private static int yetiTop;
    /**
     * One frame sequence per YETI_ constant; the two stopped directions hold a single frame each.
     */
    private static int[][] yetiFrames = {
	{
	    0,
	    1,
	    2,
	    3
	},
	{
	    6,
	    7,
	    8,
	    9
	},
	{
	    5
	},
	{
	    10
	}
    };

    private static Sprite grinch;
    private int grinchWidth = 32, grinchHeight = 48;
    /**
     * Grinch behaviour codes, also the row index into grinchFrames. IDLE can lead to THROW and RUN
     * to HIDE; neither THROW nor HIDE ever changes grinchState again.
     */
    private static final int GRINCH_IDLE = 0;
    private static final int GRINCH_THROW = 1;
    private static final int GRINCH_RUN = 2;
    private static final int GRINCH_HIDE = 3;
    private static int grinchState;
    private static int grinchTop;
    /**
     * True while the projectile is in flight; it freezes the grinch animation on the frame that
     * released it.
     */
    private static boolean projectileFlying;
    private static int[][] grinchFrames = {
	{
	    0,
	    1
	},
	{
	    2,
	    3,
	    4,
	    2
	},
	{
	    5,
	    6
	},
	{
	    7,
	    8,
	    9,
	    7
	}
    };

    /**
     * A single projectile sprite, shared by the leftward throw and the rightward throw.
     */
    private static Sprite projectile;
    private int projectileWidth = 24, projectileHeight = 16;

    private static Sprite eskimo;
    private int eskimoWidth = 16, eskimoHeight = 40;
    /**
     * Chooses spawn side and sequence: 0 spawns at the left edge with eskimoFrames[0], 1 at the
     * right edge with eskimoFrames[1].
     */
    private int eskimoFrameIndex;
    private static int eskimoTop;
    private static int[][] eskimoFrames = {
	{
	    3,
	    4,
	    5
	},
	{
	    0,
	    1,
	    2
	} };

    /**
     * Four popup slots used as a ring. addEffect fills the slot after the last one used, whether
     * or not it is still showing, and drawEffects moves each active slot up until it expires.
     */
    private static int[] effectTypes;
    private static boolean[] effectActive;
    private static int[] effectX;
    private static int[] effectY;
    private int[] effectTimer;
    private static int effectIndex;

    /**
     * Window maps drawn by layerManager. groundMap and snowMap are rowCount by tileColumns and
     * filled from groundData and snowData; sceneMap has three rows but only the first two are ever
     * written, from sceneData.
     */
    private static TileMap sceneMap;
    private static TileMap groundMap;
    private static TileMap snowMap;
    /**
     * Counts the bonus screens left through advance; it is saved and restored with the rest of the
     * state.
     */
    private static int restartCount;
    private static Image gameOverImage;
    private GameScreens host;
    /**
     * Graphics of the current render call, kept so the drawing helpers need no parameter; it is
     * only meaningful while render runs.
     */
    private static Graphics graphics;
    /**
     * Draw list of every layer and sprite. start adds them in a fixed order and later insert and
     * remove calls move pickups, the powerup and the yeti to set indexes, so changing the order in
     * start changes which sprite covers which.
     */
    private static DrawableList layerManager;
    /**
     * Incremented once per render call; every "each nth frame" timing and the choice of trail
     * sprite come from it.
     */
    private static int frameCount;

    private static Image panelImage;
    private static Image scoreImage;
    /**
     * Lives shown in the HUD. updateSanta takes one per death and ends the game once it drops
     * below zero; the life powerup raises it to at most 9.
     */
    private static int livesLeft;
    /**
     * Pickups taken since the last bonus screen, shown in the HUD and reset by advance.
     */
    private static int collected;
    /**
     * Total score. writeState stores it as a 16-bit short, so a saved game keeps it unchanged only
     * up to 32767.
     */
    public static int score;
    private int startLives = 5;
    /**
     * scoreX is the left edge of the six score digits in the HUD.
     */
    private int scoreX = 48, buttonHeight = 42, bannerHeight = 42;

    /**
     * rowCount, set in start to screenWidth / tileSize + 1, is the first index of the level arrays
     * and window maps and grows with x; tileColumns, twice the screen height in tiles, is the
     * second index and the window length along the scroll. A 240 by 320 screen gives rowCount 16
     * and tileColumns 40.
     */
    private int rowCount, tileColumns, tileSize = 16;

    private static Image pickupsImage;
    /**
     * Three pickup sprites sharing pickupsImage, cut into 4 columns by 5 rows for 20 frames;
     * pickupType picks the frame pair of each.
     */
    private static Sprite[] pickups;
    private boolean[] pickupActive;
    private int[] pickupType;
    private int[] pickupTop;
    private static int PICKUP_COUNT = 3;
    /**
     * One pair of frames per pickup type 0 to 9. Each pair is an even frame followed by an odd
     * one, which updatePickups relies on when it toggles by parity.
     */
    private static int[][] pickupFrames = {
	{
	    0,
	    1
	},
	{
	    2,
	    3
	},
	{
	    4,
	    5
	},
	{
	    6,
	    7
	},
	{
	    8,
	    9
	},
	{
	    10,
	    11
	},
	{
	    12,
	    13
	},
	{
	    14,
	    15
	},
	{
	    16,
	    17
	},
	{
	    18,
	    19
	} };
    /**
     * Pickups spawned since the last bonus screen; a spawn that lands on ground takes its count
     * back.
     */
    private int activePickups;

    private static Image powerupsImage;
    private static Sprite powerup;
    private static int powerupWidth = 24, powerupHeight = 32;
    /**
     * 0 to 4: picks the powerupFrames pair and the reward in applyPowerup.
     */
    private static int powerupType;
    private static int powerupTop;
    /**
     * True while a powerup is in play; there is only one powerup sprite, so no new one spawns
     * until this clears.
     */
    private static boolean powerupActive;
    /**
     * One even-odd frame pair per powerup type, toggled the same way as the pickup pairs.
     */
    private static int[][] powerupFrames = {
	{
	    0,
	    1
	},
	{
	    2,
	    3
	},
	{
	    4,
	    5
	},
	{
	    6,
	    7
	},
	{
	    8,
	    9
	} };
    /**
     * Set by powerup type 1 and used up by the next releasePress, which then starts ANIM_READY
     * instead of ANIM_IDLE.
     */
    private static boolean bombReady;

    /**
     * Whole-level tile arrays indexed [row][level column], mapWidth columns long; scrollMaps
     * copies a window of them into the tile maps and writeState saves part of them.
     */
    private static int[][] groundData;
    private static int[][] sceneData;
    private static int[][] snowData;
    private static int mapWidth;
    /**
     * First level column the next scrollMaps call will copy.
     */
    private int scrollColumn;
    private int savedScrollColumn;
    /**
     * Seeded from the clock in start, so each game gets a different level and spawn pattern.
     */
    private static Random rng;

    private static Sprite santa;
    private static int santaWidth = 64, santaHeight = 80;
    /**
     * Pixels the view moves per frame while playing; increaseSpeed and decreaseSpeed keep it
     * between baseScrollSpeed and baseScrollSpeed + 3, that is 4 to 7.
     */
    private static int scrollSpeed;
    private static int baseScrollSpeed = 4;

    // Steering directions of Santa, from hard left to hard right
    private static final int LANE_FAR_LEFT = 0;
    private static final int LANE_LEFT = 1;
    private static final int LANE_CENTER = 2;
    private static final int LANE_RIGHT = 3;
    private static final int LANE_FAR_RIGHT = 4;
    /**
     * Current steering direction, 0 to 4, kept in range by moveLaneLeft and moveLaneRight. It
     * picks Santa's x step of -4, -2, 0, 2 or 4 pixels and the blinkPattern row.
     */
    private static int santaLane;
    private static int blinkIndex;

    /**
     * Two frames per steering direction, alternated every second frame while no animation plays.
     */
    private static int[][] blinkPattern = {
	{
	    4,
	    9
	},
	{
	    3,
	    8
	},
	{
	    2,
	    7
	},
	{
	    1,
	    6
	},
	{
	    0,
	    5
	} };

    /**
     * ANIM_NONE while Santa simply steers; otherwise the running animation, which for the first
     * six codes is also the row of animFrames. ANIM_DEAD has no row and only counts deathTimer.
     */
    private static int santaAnim;

    private static final int ANIM_NONE = 999;
    private static final int ANIM_IDLE = 0;
    private static final int ANIM_HIT = 1;
    private static final int ANIM_READY = 2;
    private static final int ANIM_JUMP_RIGHT = 3;
    private static final int ANIM_JUMP_LEFT = 4;
    private static final int ANIM_FALL = 5;
    private static final int ANIM_DEAD = 6;

    /**
     * Counts animation ticks spent in ANIM_DEAD; passing 30, that is after 62 frames, costs a
     * life.
     */
    private static int deathTimer;
    /**
     * Position within the current animFrames row; set to 0 when an animation starts or ends.
     */
    private static int animFrame;

    /**
     * Frame sequences indexed by ANIM_IDLE to ANIM_FALL. HIT ends by switching to ANIM_DEAD, READY
     * hands over to IDLE, and the jumps and the fall return to IDLE with a score bonus.
     */
    private static int[][] animFrames = {
	{
	    14,
	    15
	},
	{
	    10,
	    11,
	    12,
	    13
	},
	{
	    14,
	    15,
	    15,
	    15,
	    15,
	    15
	},
	{
	    16,
	    17,
	    18,
	    19,
	    20,
	    19,
	    18,
	    17,
	    16
	},
	{
	    21,
	    22,
	    23,
	    24,
	    23,
	    22,
	    21
	},
	{
	    25,
	    26,
	    27,
	    26,
	    25
	} };

    /**
     * While true Santa blinks and the hit checks are skipped; updateSanta clears it after 41
     * frames.
     */
    private static boolean invulnerable;
    private static int invulnerableTicks;
    /**
     * Six trail sprites; each frame moves the one at frameCount % 6 to just behind Santa, so
     * together they mark his last six positions.
     */
    private static Sprite[] trails;

    /**
     * View offset within the window maps; render adds scrollSpeed on each scrolling frame and sets
     * it back to 0 after a refill.
     */
    int scrollY = 0;

    private String[] introLines;

    private final int maxLives;

    SoundManager soundPlayer;

    /**
     * Time the game-over image first showed; STATS ends the game 3 seconds after it.
     */
    private long overStartTime;
    /**
     * Time of the last survival point. It starts at 0, so the first scrolling frame scores at
     * once.
     */
    private static long lastScoreTime;

    /**
     * Six per-kind pickup counters for the bonus screen. updateSanta counts types 0 and 1 in slots
     * 0 and 1 and types 6 to 9 in slots 2 to 5; types 2 to 5 add to no counter.
     */
    private static int[] bonusCounts;
    /**
     * bonusTimer paces the bonus screen row by row; bonusIndex is how many rows are shown, from 0
     * to 6.
     */
    private static int bonusTimer;
    private static int bonusIndex;
    private static String bonusText;

    /**
     * Level-end countdown: updateSanta copies tickCount into startTick when Santa reaches the end
     * tiles. tickCount grows by scrollSpeed each scrolling frame, so the wait is measured in
     * scrolled pixels, not frames.
     */
    private boolean timerStarted;
    private boolean finalPending;
    private int startTick;
    private int tickCount;

    public GameWorld() {
	maxLives = 5;
    }

    /**
     * Builds the whole game and must run before render, the input methods or readState. The screen
     * size read here fixes the level and window sizes that writeState and readState later depend
     * on.
     */
    public void start(GameScreens host) {
	try {
	    bonusCounts = new int[6];
	    // With a 320-pixel-high screen tileColumns is 40 and mapWidth is 70 * 20 = 1400 level
	    // columns, seventy screens of level.
	    tileColumns = GameCanvas.screenHeight / tileSize * 2;
	    mapWidth = 70 * (tileColumns / 2);
	    // The extra one covers a partly visible cell when the width is not a multiple of the tile
	    // size.
	    rowCount = GameCanvas.screenWidth / tileSize + 1;
	    groundData = new int[rowCount][mapWidth];
	    snowData = new int[rowCount][mapWidth];
	    sceneData = new int[2][mapWidth];
	    scrollColumn = 0;
	    this.host = host;

	    scrollSpeed = baseScrollSpeed;
	    score = 0;

	    layerManager = new DrawableList();

	    rng = new Random(System.currentTimeMillis());
	    santaLane = LANE_CENTER;
	    blinkIndex = 0;
	    animFrame = 0;
	    santaAnim = ANIM_NONE;
	    frameCount = 0;
	    gameState = STATE_INTRO;
	    restartCount = 0;
	    powerupActive = false;
	    bombReady = false;
	    activePickups = 0;
	    // Starting invulnerable gives the blinking grace period from the first frame of play.
	    invulnerable = true;
	    invulnerableTicks = 0;
	    pointsImage = Image.createImage("/LordaNix/gfx/points.png");
	    textImage = Image.createImage("/LordaNix/gfx/texts.png");
	    Image santaImage = Image.createImage("/LordaNix/gfx/santa.png");
	    santa = new Sprite(santaImage, santaWidth, santaHeight);
	    // Santa starts centred across the screen at a height of an eighth of the screen width;
	    // render restores this height after each map refill.
	    santa.setPosition(GameCanvas.screenWidth / 2 - santaWidth / 2,
		GameCanvas.screenWidth / 8);
	    santa.setFrame(2);
	    // Only a small box low in the middle of the sprite can collide; for 64 by 80 it sits at x
	    // 21, y 50 and is 21 by 20.
	    santa.setCollisionRect(santaWidth / 3,
		santaHeight / 2 + santaHeight / 8,
		santaWidth / 3, santaHeight / 4);
	    effectTypes = new int[4];
	    effectActive = new boolean[4];
	    effectX = new int[4];
	    effectY = new int[4];
	    effectTimer = new int[4];
	    effectIndex = 0;

	    // Start height of every popup, half a Santa below his start height; drawEffects puts
	    // expired slots back here.
	    for (int i = 0; i < effectY.length; i++) {
		effectY[i] = GameCanvas.screenWidth / 8 + santa.getHeight() / 2;
	    }

	    Image penguinImage = Image.createImage("/LordaNix/gfx/penguin.png");
	    penguin = new Sprite(penguinImage, penguinWidth, penguinHeight);
	    penguin.setCollisionRect(penguinWidth / 4, penguinHeight / 4,
		penguinWidth / 2, penguinHeight / 2);
	    penguin.setVisible(false);

	    Image yetiImage = Image.createImage("/LordaNix/gfx/yeti.png");
	    yeti = new Sprite(yetiImage, yetiWidth, yetiHeight);
	    yeti.setCollisionRect(yetiWidth / 4, yetiHeight / 4,
		yetiWidth / 2, yetiHeight / 2);
	    yeti.setVisible(false);

	    Image grinchImage = Image.createImage("/LordaNix/gfx/grinch.png");
	    grinch = new Sprite(grinchImage, grinchWidth, grinchHeight);
	    // Box inset by a sixth of the size: for 32 by 48 it starts at 5, 8 and is 32 - 20 = 12
	    // wide and 48 - 32 = 16 tall.
	    grinch.setCollisionRect(grinchWidth / 6, grinchHeight / 6,
		grinchWidth - 4 * (grinchWidth / 6),
		grinchHeight - 4 * (grinchHeight / 6));
	    grinch.setVisible(false);

	    Image projectileImage = Image.createImage("/LordaNix/gfx/projectiles.png");
	    projectile = new Sprite(projectileImage, projectileWidth, projectileHeight);
	    projectile.setFrame(1);
	    // Only a 5 by 5 box at the projectile's top-left corner can hit.
	    projectile.setCollisionRect(0, 0, 5, 5);
	    projectile.setVisible(false);

	    Image eskimoImage = Image.createImage("/LordaNix/gfx/eskimo.png");
	    eskimo = new Sprite(eskimoImage, eskimoWidth, eskimoHeight);
	    eskimo.setVisible(false);

	    pickups = new Sprite[PICKUP_COUNT];
	    pickupType = new int[PICKUP_COUNT];
	    pickupActive = new boolean[PICKUP_COUNT];
	    pickupTop = new int[PICKUP_COUNT];
	    pickupsImage = Image.createImage("/LordaNix/gfx/pickups_snow.png");

	    // pickupsImage holds 4 columns by 5 rows of frames, which the bonus screen also cuts by
	    // hand.
	    for (int i = 0; i < PICKUP_COUNT; i++) {
		pickups[i] = new Sprite(pickupsImage, pickupsImage.getWidth() / 4,
		    pickupsImage.getHeight() / 5);
	    }

	    powerupsImage = Image.createImage("/LordaNix/gfx/powerups.png");
	    powerup = new Sprite(powerupsImage, powerupWidth, powerupHeight);
	    powerup.setVisible(false);
	    powerupTop = 0;

	    Image tileImage = Image.createImage("/LordaNix/gfx/tile_sheet.png");
	    // The three tile maps share one tile sheet and the 16-pixel tile size.
	    sceneMap = new TileMap(3, tileColumns, tileImage, tileSize, tileSize);
	    groundMap = new TileMap(rowCount, tileColumns, tileImage, tileSize, tileSize);
	    snowMap = new TileMap(rowCount, tileColumns, tileImage, tileSize, tileSize);

	    // generateLevel must fill the level arrays before scrollMaps copies the first window;
	    // scrollMaps also moves scrollColumn on for the first refill.
	    generateLevel();
	    scrollMaps();
	    // Resets lives to 3, the pickup count and the score, and loads the HUD images.
	    loadPanelImages();
	    // The add order here fixes the starting index of each entry in layerManager.
	    layerManager.add(groundMap);
	    layerManager.add(santa);
	    layerManager.add(eskimo);
	    layerManager.add(projectile);
	    layerManager.add(grinch);
	    layerManager.add(sceneMap);
	    layerManager.add(penguin);
	    layerManager.add(yeti);
	    layerManager.add(powerup);
	    layerManager.add(snowMap);

	    Image trailsImage = Image.createImage("/LordaNix/gfx/trails.png");
	    trails = new Sprite[6];

	    // All six trail sprites start at Santa's starting point and spread out as updateSanta
	    // moves them.
	    for (int i = 0; i < trails.length; i++) {
		trails[i] = new Sprite(trailsImage, 8, 8);
		trails[i].setPosition(santa.getX() + santa.getWidth() / 2,
		    santa.getY() + 3);
		layerManager.add(trails[i]);
	    }

	    // Background layer filled with a 2x2 repeating tile pattern
	    TileMap bgMap = new TileMap(rowCount, tileColumns, tileImage, tileSize, tileSize);
	    int[][] backgroundBlock = TileTables.getFirstTable();
	    // The pattern takes backgroundBlock[c % 2][r % 2], so the table needs at least 2 by 2
	    // entries.
	    for (int c = 0; c < tileColumns; c++) {
		for (int r = 0; r < rowCount; r++) {
		    bgMap.setTile(r, c, backgroundBlock[c % 2][r % 2]);
		}
	    }

	    // The background is added after every other layer.
	    layerManager.add(bgMap);
	    soundPlayer = new SoundManager();
	} catch (Exception ex) {
	    System.out.println("Error on initialize SnowGame : " + ex);
	}
    }

    private void loadPanelImages() {
	try {
	    livesLeft = 3;
	    collected = 0;
	    score = 0;
	    panelImage = Image.createImage("/LordaNix/gfx/panel_boxes2.png");
	    scoreImage = Image.createImage("/LordaNix/gfx/score_numbers.png");
	} catch (IOException ex) {
	    System.out.println(ex);
	}
    }

    private void drawIntroScreen() {
	// Tiles are placed while their corner is at or inside the edge, so partial tiles cover the
	// right and bottom.
	for (int gx = 0; gx <= GameCanvas.screenWidth; gx += overlayImage.getWidth()) {
	    for (int gy = 0; gy <= GameCanvas.screenHeight; gy += overlayImage.getHeight()) {
		graphics.drawImage(overlayImage, gx, gy, Graphics.TOP | Graphics.LEFT);
	    }
	}

	// Lines are spaced a quarter of the font height apart.
	int spacing = graphics.getFont().getHeight() / 4;

	// overlayY starts at the screen height, so on a 320-pixel screen nine 16-pixel lines with
	// 4-pixel spacing need 320 + 9 * 20 = 500 pixels, ending the intro after 250 frames.
	overlayY -= 2;

	// Play starts once the text has moved up by its whole height, line height plus spacing per
	// line. The text moves 2 pixels a frame, so it may pass that height by one.
	if (overlayY <= -introLines.length * (spacing + graphics.getFont().getHeight())) {
	    gameState = STATE_GAME;
	}

	// Each line is centred from its own string width.
	for (int i = 0; i < introLines.length; i++) {
	    graphics.drawString(introLines[i], (GameCanvas.screenWidth -
		graphics.getFont().stringWidth(introLines[i])) / 2,
		overlayY + i * (spacing + graphics.getFont().getHeight()),
		Graphics.TOP | Graphics.LEFT);
	}
    }

    private void drawHud() {
	// Restores the full clip first, since drawNumber and drawEffects leave a narrow one behind.
	graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	// The panel hangs from the bottom edge.
	graphics.drawImage(panelImage, 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
	// One twelfth of scoreImage is one digit cell: the pickup count goes near the left edge, the
	// lives two cells from the right, and the score, zero-padded to six digits, at scoreX.
	drawNumber(collected, 0, scoreImage.getWidth() / 12 - 4,
	    GameCanvas.screenHeight - scoreImage.getHeight() - 5);
	drawNumber(livesLeft, 0, GameCanvas.screenWidth -
	    2 * scoreImage.getWidth() / 12 + 7,
	    GameCanvas.screenHeight - scoreImage.getHeight() - 5);
	drawNumber(score, 6, scoreX, GameCanvas.screenHeight -
	    scoreImage.getHeight() - 4);
    }

    /**
     * Copies tileColumns level columns from scrollColumn into the window maps, then moves
     * scrollColumn on by only tileColumns / 2 + 1, about one screen, so successive windows
     * overlap. With tileColumns 40 the first call copies columns 0 to 39 and the next starts at
     * 21.
     */
    private void scrollMaps() {
	int col = 0;
	// If the window would reach mapWidth the level restarts at column 0; with mapWidth 1400 a
	// start of 1360 already restarts, since 1360 + 40 is not below 1400.
	if (scrollColumn + tileColumns >= mapWidth) {
	    scrollColumn = 0;
	}

	for (int sc = scrollColumn; sc < scrollColumn + tileColumns; sc++) {
	    for (int i = 0; i < rowCount; i++) {
		groundMap.setTile(i, col, groundData[i][sc]);
		snowMap.setTile(i, col, snowData[i][sc]);
	    }
	    col++;
	}

	col = 0;
	for (int sc = scrollColumn; sc < scrollColumn + tileColumns; sc++) {
	    for (int i = 0; i < sceneData.length; i++) {
		sceneMap.setTile(i, col, sceneData[i][sc]);
	    }
	    col++;
	}

	scrollColumn = scrollColumn + tileColumns / 2 + 1;
    }

    /**
     * Fills the whole level in two passes. The first walks every third column and at random places
     * three-column pieces from TileTables.randomGroupA in ground row 0, ground rows 1 and 2, and
     * both scene rows; the second places larger tables spaced by their own width plus two, with
     * the level-end table at the start of each segment.
     */
    private void generateLevel() {
	int[][] spawnPools = null;

	// The bound mapWidth - 5 keeps the widest offset used, i + 4, inside the arrays.
	for (int i = 0; i < mapWidth - 5; i += 3) {

	    // Math.abs of the remainder gives 0 or 1 here, so this piece appears about half the time;
	    // the mod-3 test below gives about a third.
	    if (Math.abs(rng.nextInt() % 2) == 1) {
		spawnPools = TileTables.randomGroupA();
		groundData[0][i] = spawnPools[0][1];
		groundData[0][i + 1] = spawnPools[1][1];
		groundData[0][i + 2] = spawnPools[2][1];
	    }

	    if (Math.abs(rng.nextInt() % 3) == 1) {
		spawnPools = TileTables.randomGroupA();
		groundData[1][i + 1] = spawnPools[0][0];
		groundData[1][i + 2] = spawnPools[1][0];
		groundData[1][i + 3] = spawnPools[2][0];
		groundData[2][i + 1] = spawnPools[0][1];
		groundData[2][i + 2] = spawnPools[1][1];
		groundData[2][i + 3] = spawnPools[2][1];
	    }

	    if (Math.abs(rng.nextInt() % 2) == 1) {
		spawnPools = TileTables.randomGroupA();
		sceneData[0][i + 2] = spawnPools[0][0];
		sceneData[0][i + 3] = spawnPools[1][0];
		sceneData[0][i + 4] = spawnPools[2][0];
		sceneData[1][i + 2] = spawnPools[0][1];
		sceneData[1][i + 3] = spawnPools[1][1];
		sceneData[1][i + 4] = spawnPools[2][1];
	    }
	}

	// Starts half a screen into the level. The step runs after the body, so it uses the width of
	// the table just placed plus 2, keeping tables apart along the level.
	for (int i = GameCanvas.screenHeight / 2 / tileSize; i < mapWidth - 20; i += spawnPools.length, i += 2) {

	    int[][] targetData = groundData;
	    int rows;

	    // lx is i rounded down to a segment of five half-windows; with tileColumns 40 a segment is
	    // 100 columns, so i = 103 gives lx = 100.
	    int lx = i / (tileColumns / 2 * 5) * (tileColumns / 2 * 5);

	    // Around every segment boundary the level end table is placed
	    if ((i > lx - 5) && (i < lx + 5)) {
		// lx never exceeds i, so this case covers i from a segment start to four columns past it,
		// such as 100 to 104.
		spawnPools = TileTables.getLevelEndTable();
		rows = 3;
		// Adds seven more columns of gap after the end table, on top of the loop step.
		i += 7;
	    } else {

		// Columns divisible by 4 get a table from randomTableB written into snowData; the rest get
		// randomTableC in groundData.
		if (i % 4 == 0) {
		    spawnPools = TileTables.randomTableB();
		    targetData = snowData;
		} else {
		    spawnPools = TileTables.randomTableC();
		}

		// Offset in the first index: 3 plus a random 0 to rowCount - 5, so 3 to 14 when rowCount
		// is 16. Tables whose entries are 6 or more long go 2 further.
		rows = 3 + Math.abs(rng.nextInt()) % (rowCount - 4);

		if (spawnPools[0].length >= 6) {
		    rows += 2;
		}
	    }

	    // The table's first index runs along the level and its second across from the offset;
	    // cells that would fall past rowCount or mapWidth are dropped.
	    for (int r = 0; r < spawnPools.length; r++) {
		for (int j = 0; j < spawnPools[r].length; j++) {
		    if ((rows + j < rowCount) && (i + r < mapWidth)) {
			targetData[rows + j][i + r] = spawnPools[r][j];
		    }
		}
	    }
	}
    }

    /**
     * Spawns the eskimo about once in 150 frames just below the view at the left or right edge,
     * and only if it overlaps no tile layer; otherwise it waits for another chance. A visible
     * eskimo is hidden when eskimoTop runs out and animates every sixth frame.
     */
    private void updateEskimo() {

	if ((Math.abs(rng.nextInt() % 150) == 1) && !eskimo.isVisible()) {
	    eskimoFrameIndex = Math.abs(rng.nextInt() % 2);

	    if (eskimoFrameIndex == 0) {
		eskimo.setPosition(eskimo.getWidth() / 2, scrollY +
		    GameCanvas.screenHeight);
	    } else {
		eskimo.setPosition(GameCanvas.screenWidth - eskimo.getWidth(), scrollY +
		    GameCanvas.screenHeight);
	    }

	    eskimo.setSequence(eskimoFrames[eskimoFrameIndex]);

	    if (!eskimo.collidesWith(groundMap, true) &&
		!eskimo.collidesWith(sceneMap, true)
		&& !eskimo.collidesWith(snowMap, true)) {
		eskimo.setVisible(true);
		eskimoTop = eskimo.getHeight() + scrollY +
		    GameCanvas.screenHeight;
	    }

	    // The spawn frame neither expires nor animates the eskimo.
	    return;
	}

	if (eskimo.isVisible()) {

	    if (eskimoTop < 0) {
		eskimo.setVisible(false);
		eskimoTop = 0;
	    }

	    if ((frameCount % 6) == 0) {
		eskimo.nextFrame();
	    }
	}
    }

    /**
     * For each active slot, clips a window at its position and shifts the sheet so the chosen cell
     * lands in it: types 0 to 2 use 27-pixel cells in the first row of pointsImage, 3 to 8 lower
     * 14-pixel rows, and 9 to 14 successive 17-pixel rows of textImage.
     */
    private void drawEffects() {
	for (int i = 0; i < effectTypes.length; i++) {

	    if (effectActive[i]) {
		switch (effectTypes[i]) {
		case 0:
		    graphics.setClip(effectX[i], effectY[i], 27, 14);
		    graphics.drawImage(pointsImage, effectX[i], effectY[i], Graphics.TOP | Graphics.LEFT);
		    break;

		case 1:
		    graphics.setClip(effectX[i], effectY[i], 27, 14);
		    graphics.drawImage(pointsImage, effectX[i] - 27, effectY[i], Graphics.TOP | Graphics.LEFT);
		    break;

		case 2:
		    graphics.setClip(effectX[i], effectY[i], 27, 14);
		    graphics.drawImage(pointsImage, effectX[i] - 54, effectY[i], Graphics.TOP | Graphics.LEFT);
		    break;

		case 3:
		    graphics.setClip(effectX[i], effectY[i], 36, 14);
		    graphics.drawImage(pointsImage, effectX[i], effectY[i] - 14, Graphics.TOP | Graphics.LEFT);
		    break;

		case 4:
		    graphics.setClip(effectX[i], effectY[i], 36, 14);
		    graphics.drawImage(pointsImage, effectX[i] - 36, effectY[i] - 14,
			Graphics.TOP | Graphics.LEFT);
		    break;

		case 5:
		    graphics.setClip(effectX[i], effectY[i], 36, 14);
		    graphics.drawImage(pointsImage, effectX[i], effectY[i] - 28, Graphics.TOP | Graphics.LEFT);
		    break;

		case 6:
		    graphics.setClip(effectX[i], effectY[i], 39, 14);
		    graphics.drawImage(pointsImage, effectX[i] - 36, effectY[i] - 28,
			Graphics.TOP | Graphics.LEFT);
		    break;

		case 7:
		    graphics.setClip(effectX[i], effectY[i], 37, 14);
		    graphics.drawImage(pointsImage, effectX[i], effectY[i] - 42, Graphics.TOP | Graphics.LEFT);
		    break;

		case 8:
		    graphics.setClip(effectX[i], effectY[i], 43, 14);
		    graphics.drawImage(pointsImage, effectX[i] - 37, effectY[i] - 42,
			Graphics.TOP | Graphics.LEFT);
		    break;

		case 9:
		    graphics.setClip(effectX[i], effectY[i], 138, 17);
		    graphics.drawImage(textImage, effectX[i], effectY[i] - 0, Graphics.TOP | Graphics.LEFT);
		    break;

		case 10:
		    graphics.setClip(effectX[i], effectY[i], 138, 17);
		    graphics.drawImage(textImage, effectX[i], effectY[i] - 17, Graphics.TOP | Graphics.LEFT);
		    break;

		case 11:
		    graphics.setClip(effectX[i], effectY[i], 138, 17);
		    graphics.drawImage(textImage, effectX[i], effectY[i] - 34, Graphics.TOP | Graphics.LEFT);
		    break;

		case 12:
		    graphics.setClip(effectX[i], effectY[i], 138, 17);
		    graphics.drawImage(textImage, effectX[i], effectY[i] - 51, Graphics.TOP | Graphics.LEFT);
		    break;

		case 13:
		    graphics.setClip(effectX[i], effectY[i], 138, 17);
		    graphics.drawImage(textImage, effectX[i], effectY[i] - 68, Graphics.TOP | Graphics.LEFT);
		    break;

		case 14:
		    graphics.setClip(effectX[i], effectY[i], 138, 17);
		    graphics.drawImage(textImage, effectX[i], effectY[i] - 85, Graphics.TOP | Graphics.LEFT);
		    break;

		default:
		    break;
		}

		// Each popup rises 5 pixels a frame and frees its slot after 12 frames, 60 pixels above
		// where it started.
		effectY[i] -= 5;
		effectTimer[i]++;

		if (effectTimer[i] == 12) {
		    effectY[i] = GameCanvas.screenWidth / 8 + santa.getHeight() / 2;
		    effectTimer[i] = 0;
		    effectActive[i] = false;
		}
	    }
	}

	// Restores the full clip for the HUD drawn next.
	graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Writes the next ring slot and wraps after four, so a fifth popup replaces the first even if
     * it is still showing. The height is not set here; the slot keeps the start height drawEffects
     * gave it.
     */
    private void addEffect(int type, int x) {
	effectTypes[effectIndex] = type;
	effectX[effectIndex] = x;
	effectActive[effectIndex] = true;
	effectIndex++;

	if (effectIndex == effectTypes.length) {
	    effectIndex = 0;
	}
    }

    /**
     * Called once per frame; it updates and draws in the same call. graphics and frameCount are
     * set first because every helper reads them.
     */
    public void render(Graphics g) {
	graphics = g;
	frameCount++;

	switch (gameState) {
	// This frame only sets up: it sets font and white colour on the graphics, places the text at
	// the screen bottom and loads the overlay; drawing starts next frame.
	case STATE_INTRO:
	    introLines = new String[] { "Oh no! Disaster has struck", "Christmas! Santa was",
		"testing his new super", "sled and one of the", "present bags fell. With",
		"your help and that of", "his snowboard, Santa", "must get as many", "presents as he can." };
	    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
		Font.SIZE_MEDIUM));
	    graphics.setColor(255, 255, 255);

	    gameState = STATE_INTRO_SCROLL;
	    overlayY = GameCanvas.screenHeight;

	    try {
		overlayImage = Image.createImage("/LordaNix/gfx/overlay.png");
	    } catch (IOException ex) {
		ex.printStackTrace();
	    }

	    break;

	case STATE_INTRO_SCROLL:
	    // The level is painted behind the text but not updated, so nothing moves until play
	    // starts.
	    layerManager.setBounds(0, scrollY, GameCanvas.screenWidth,
		GameCanvas.screenHeight);
	    layerManager.paint(graphics, 0, 0);
	    drawIntroScreen();

	    break;

	case STATE_GAME:
	    // All updates run before painting, so each frame shows the positions this frame produced.
	    updateSanta();
	    updatePickups();
	    updatePowerups();
	    updateEskimo();
	    updateEnemies();
	    layerManager.setBounds(0, scrollY, GameCanvas.screenWidth,
		GameCanvas.screenHeight);

	    // During the crash and death nothing scrolls and every top counter holds, so the scene
	    // stands still.
	    if ((santaAnim != ANIM_HIT) && (santaAnim != ANIM_DEAD)) {
		scrollY += scrollSpeed;
		tickCount += scrollSpeed;
		penguinTop -= scrollSpeed;
		yetiTop -= scrollSpeed;
		grinchTop -= scrollSpeed;
		eskimoTop -= scrollSpeed;
		powerupTop -= scrollSpeed;

		for (int i = 0; i < pickupTop.length; i++) {
		    pickupTop[i] -= scrollSpeed;
		}

		// One point for every second survived
		if (System.currentTimeMillis() - lastScoreTime > 1000L) {
		    score++;
		    lastScoreTime = System.currentTimeMillis();
		}
	    }

	    // Lets other threads run between updating and painting.
	    Thread.yield();
	    layerManager.paint(graphics, 0, 0);
	    Thread.yield();
	    drawEffects();
	    drawHud();

	    // After more than a screen of scrolling: refill the window, put Santa back at his start
	    // height, and move every object still lower than a screen height up by one screen,
	    // recomputing its top counter from the new position so it keeps its place in the new
	    // window.
	    if (scrollY > GameCanvas.screenHeight) {
		scrollMaps();
		santa.setPosition(santa.getX(), GameCanvas.screenWidth / 8);

		if (yeti.getY() > GameCanvas.screenHeight) {
		    yeti.setPosition(yeti.getX(),
			yeti.getY() - GameCanvas.screenHeight);
		    yetiTop = yeti.getY() + yeti.getHeight();
		}

		if (penguin.getY() > GameCanvas.screenHeight) {
		    penguin.setPosition(penguin.getX(),
			penguin.getY() - GameCanvas.screenHeight);
		    penguinTop = penguin.getY() + penguin.getHeight();
		}

		if (grinch.getY() > GameCanvas.screenHeight) {
		    grinch.setPosition(grinch.getX(),
			grinch.getY() - GameCanvas.screenHeight);
		    grinchTop = grinch.getY() + grinch.getHeight();
		}

		for (int i = 0; i < pickups.length; i++) {
		    if (pickupActive[i]) {
			if (pickups[i].getY() > GameCanvas.screenHeight) {
			    pickups[i].setPosition(pickups[i].getX(),
				pickups[i].getY() - GameCanvas.screenHeight);
			    pickupTop[i] = pickups[i].getY() +
				pickups[i].getHeight();
			}
		    }
		}

		if (powerup.getY() > GameCanvas.screenHeight) {
		    powerup.setPosition(powerup.getX(),
			powerup.getY() - GameCanvas.screenHeight);
		    powerupTop = powerup.getY() + powerup.getHeight();
		}

		if (eskimo.getY() > GameCanvas.screenHeight) {
		    eskimo.setPosition(eskimo.getX(),
			eskimo.getY() - GameCanvas.screenHeight);
		    eskimoTop = eskimo.getY() + eskimo.getHeight();
		}

		scrollY = 0;
	    }
	    break;

	// One setup frame: loads the image and starts the 3-second clock.
	case STATE_GAMEOVER:
	    try {
		gameOverImage = Image.createImage("/LordaNix/gfx/game_over.png");
	    } catch (IOException ex) {
		ex.printStackTrace();
	    }

	    gameState = STATE_STATS;
	    overStartTime = System.currentTimeMillis();

	    break;

	// The game-over image stays until 3 seconds pass or advance is called; either way host.endGame
	// runs.
	case STATE_STATS:
	    graphics.drawImage(gameOverImage, 0, 0, Graphics.TOP | Graphics.LEFT);

	    if (System.currentTimeMillis() - overStartTime > 3000L) {
		host.endGame();
	    }

	    break;

	// One setup frame before the bonus screen.
	case STATE_LEVELUP:
	    bonusText = "B O N U S";
	    gameState = STATE_BONUSGIVE;

	    try {
		overlayImage = Image.createImage("/LordaNix/gfx/overlay.png");
	    } catch (IOException ex) {
		ex.printStackTrace();
	    }

	    break;

	case STATE_BONUSGIVE:
	    drawBonusScreen();
	    break;

	default:
	    break;
	}
    }

    /**
     * Draws value from the 12-cell strip in scoreImage, one cell per digit, with the digit value
     * selecting the cell. With padWidth 0 there is no padding; otherwise the number is
     * left-padded with zeros, so 123 with padWidth 6 draws 000123.
     */
    private void drawNumber(int value, int padWidth, int x, int y) {
	String num = String.valueOf(value);

	int len = num.length();
	int digitCount = len;
	int index = 0;

	// digits holds one cell index per drawn position; padWidth must be 0 or at least the number of
	// digits for them to fit.
	int[] digits = new int[len];

	// Pad with leading zeros up to the requested width
	if (padWidth != 0) {
	    digits = new int[padWidth];
	    digitCount = padWidth;

	    // Leading zeros fill the first padWidth - len positions, and index then places the real
	    // digits after them.
	    for (int i = 0; i < padWidth - len; i++) {
		digits[i] = 0;
		index++;
	    }
	}

	for (int i = 0; i < len; i++) {
	    digits[index++] = Character.digit(num.charAt(i), 10);
	}

	for (int i = 0; i < digitCount; i++) {
	    // Clips to the cell at position i and draws the strip shifted left by the cell width times
	    // the digit, so only that digit shows; digit 7 with 10-pixel cells draws the strip 70
	    // pixels left of the cell.
	    graphics.setClip(x + i * (scoreImage.getWidth() / 12), y,
		scoreImage.getWidth() / 12, scoreImage.getHeight());
	    graphics.drawImage(scoreImage,
		x + i * (scoreImage.getWidth() / 12) - digits[i] *
		scoreImage.getWidth() / 12, y, Graphics.TOP | Graphics.LEFT);
	}
    }

    /**
     * Reveals one pickup category per row. Every call counts bonusTimer, and once it passes 10,
     * about every eleventh frame, the next row's points are added to score and bonusIndex moves
     * on; advance adds 20 to jump ahead. At 6 the index stays put and nothing more is added until
     * advance leaves the screen.
     */
    private void drawBonusScreen() {
	for (int gx = 0; gx <= GameCanvas.screenWidth; gx += overlayImage.getWidth()) {
	    for (int gy = 0; gy <= GameCanvas.screenHeight; gy += overlayImage.getHeight()) {
		graphics.drawImage(overlayImage, gx, gy, Graphics.TOP | Graphics.LEFT);
	    }
	}

	// Rows start a ninth of the width in and a tenth of the height down, 29 pixels apart.
	int mar = GameCanvas.screenWidth / 9, my = GameCanvas.screenHeight / 10;

	bonusTimer++;

	if (bonusTimer > 10) {

	    // Points per pickup: categories 0 and 3 give 5, 2 and 4 give 10, 1 and 5 give 15, so four
	    // of category 1 add 60.
	    if ((bonusIndex == 0) || (bonusIndex == 3)) {
		score += bonusCounts[bonusIndex] * 5;
	    } else if ((bonusIndex == 2) || (bonusIndex == 4)) {
		score += bonusCounts[bonusIndex] * 10;
	    } else if ((bonusIndex == 1) || (bonusIndex == 5)) {
		score += bonusCounts[bonusIndex] * 15;
	    }

	    bonusIndex++;

	    if (bonusIndex == 7) {
		bonusIndex = 6;
	    }

	    bonusTimer = 0;
	}

	for (int i = 0; i < bonusIndex; i++) {
	    graphics.setClip(mar, my + i * 29 - 5, pickupsImage.getWidth() / 4,
		pickupsImage.getHeight() / 5);

	    // Sheet row for the icon: bonus rows 0 and 1 use sheet row 0, rows 2 and 3 sheet row 3,
	    // rows 4 and 5 sheet row 4; odd rows shift by half the sheet width to reach column 2.
	    int index = i <= 1 ? 0 : (i / 2) + 2;

	    graphics.drawImage(pickupsImage,
		mar - ((i % 2) * pickupsImage.getWidth() / 2), my + i * 29 - 5 -
		index * (pickupsImage.getHeight() / 5), Graphics.TOP | Graphics.LEFT);
	    // Cell 10 of the digit strip is drawn between icon and count and cell 11 before the
	    // points, each placed 3 pixels off the cell boundary.
	    graphics.setClip(mar + 25, my + i * 29, scoreImage.getWidth() / 12,
		scoreImage.getHeight());
	    graphics.drawImage(scoreImage, mar + 25 - 10 *
		(scoreImage.getWidth() / 12) - 3, my + i * 29, Graphics.TOP | Graphics.LEFT);
	    // Count padded to two digits here, points to three below.
	    drawNumber(bonusCounts[i], 2, mar + 45, my + i * 29);
	    graphics.setClip(mar + 77, my + i * 29, scoreImage.getWidth() / 12,
		scoreImage.getHeight());
	    graphics.drawImage(scoreImage, mar + 77 - 11 *
		(scoreImage.getWidth() / 12) - 3, my + i * 29, Graphics.TOP | Graphics.LEFT);

	    // Same multipliers as the award above; both must change together or the shown points stop
	    // matching the score.
	    int calc = 0;

	    if ((i == 0) || (i == 3)) {
		calc += bonusCounts[i] * 5;
	    } else if ((i == 2) || (i == 4)) {
		calc += bonusCounts[i] * 10;
	    } else if ((i == 1) || (i == 5)) {
		calc += bonusCounts[i] * 15;
	    }

	    drawNumber(calc, 3, mar + 95, my + i * 29);
	}

	// HUD drawn last so the growing score shows.
	drawHud();
    }

    /**
     * Moves or spawns the penguin, the yeti and the grinch in turn; each works on its own fields
     * and the tile maps, and the grinch spawn also tests the pickups.
     */
    private void updateEnemies() {

	if (penguin.isVisible()) {

	    // The penguin moves 4 pixels and animates every third frame.
	    if (frameCount % 3 == 0) {

		penguin.nextFrame();

		int stepX = 0;

		if (penguinDir == PENGUIN_RIGHT) {
		    stepX = 4;
		} else if (penguinDir == PENGUIN_LEFT) {
		    stepX = -4;
		} else if (penguinDir == PENGUIN_CENTER) {
		    stepX = 0;
		}

		penguin.translate(stepX, 0);

		// Hidden once its top counter is used up.
		if (penguinTop < 0) {
		    penguin.setVisible(false);
		    penguinTop = 0;
		}

		// On touching snow or ground the step is undone and the direction flips; PENGUIN_CENTER
		// neither moves nor flips.
		if (penguin.collidesWith(snowMap, true) || penguin.collidesWith(groundMap, true)) {
		    penguin.translate(-stepX, 0);

		    if (penguinDir == PENGUIN_LEFT) {
			penguinDir = PENGUIN_RIGHT;
		    } else if (penguinDir == PENGUIN_RIGHT) {
			penguinDir = PENGUIN_LEFT;
		    }

		    penguin.setSequence(penguinFrames[penguinDir]);
		}
	    }

	} else if (Math.abs(rng.nextInt()) % 50 == 0) {

	    // Reached about once in 50 frames while hidden: a random side, at a height a third of a
	    // screen below a point tied to scrollY. A spawn over ground is dropped and tried again on
	    // a later frame.
	    if (Math.abs(rng.nextInt() % 2) == 0) {
		penguinDir = PENGUIN_LEFT;
		penguin.setPosition(GameCanvas.screenWidth, scrollY +
		    scrollY % GameCanvas.screenHeight +
		    GameCanvas.screenHeight / 3);
	    } else {
		penguinDir = PENGUIN_RIGHT;
		penguin.setPosition(0, scrollY +
		    scrollY % GameCanvas.screenHeight +
		    GameCanvas.screenHeight / 3);
	    }

	    if (penguin.collidesWith(groundMap, true)) {
		return;
	    }

	    penguin.setSequence(penguinFrames[penguinDir]);
	    penguin.setVisible(true);
	    // The counter is lowered by scrollSpeed to cover the scroll of the current frame.
	    penguinTop = penguin.getHeight() +
		scrollY % GameCanvas.screenHeight + GameCanvas.screenHeight / 3 -
		scrollSpeed;
	}

	if (yeti.isVisible()) {

	    // Same scheme as the penguin, but 6 pixels every third frame.
	    if (frameCount % 3 == 0) {

		yeti.nextFrame();

		int stepX = 0;

		if (yetiDir == YETI_RIGHT) {
		    stepX = 6;
		} else if (yetiDir == YETI_LEFT) {
		    stepX = -6;
		} else if (yetiDir == YETI_UP || yetiDir == YETI_DOWN) {
		    stepX = 0;
		}

		yeti.translate(stepX, 0);

		if (yetiTop < 0) {
		    yeti.setVisible(false);
		    yetiTop = 0;
		}

		if (yeti.collidesWith(snowMap, true) || yeti.collidesWith(groundMap, true)) {

		    yeti.translate(-stepX, 0);

		    if (yetiDir != YETI_UP && yetiDir != YETI_DOWN) {

			if (yetiDir == YETI_LEFT) {
			    yetiDir = YETI_RIGHT;
			    yeti.setSequence(yetiFrames[yetiDir]);
			} else if (yetiDir == YETI_RIGHT) {
			    yetiDir = YETI_LEFT;
			    yeti.setSequence(yetiFrames[yetiDir]);
			}
		    }
		}

		// Draw the yeti behind or in front of the ground depending on the tile at its feet
		if (yeti.collidesWith(groundMap, true)) {
		    // Finds the tile under the yeti's feet: ro from its bottom, x from its centre, both
		    // clamped into the map.
		    int ro = (yeti.getY() + yeti.getHeight()) / tileSize;

		    if (ro >= tileColumns) {
			ro = tileColumns - 1;
		    }

		    int x = (yeti.getX() + yeti.getWidth() / 2) / tileSize;

		    if (x >= rowCount) {
			x = rowCount - 1;
		    } else if (x < 0) {
			x = 0;
		    }

		    // An empty tile sends the yeti to index 1 of layerManager, any other tile to index 10.
		    if (groundMap.getTile(x, ro) == 0) {
			layerManager.insert(yeti, 1);
		    } else {
			layerManager.insert(yeti, 10);
		    }
		}
	    }

	} else {
	    // Unlike the penguin, a hidden yeti is placed again on the next frame, always at the right
	    // edge walking left and with no ground check.
	    yeti.setPosition(GameCanvas.screenWidth, scrollY +
		scrollY % GameCanvas.screenHeight +
		GameCanvas.screenHeight / 3);
	    yetiDir = YETI_LEFT;

	    yeti.setSequence(yetiFrames[yetiDir]);
	    yeti.setVisible(true);
	    yetiTop = yeti.getHeight() +
		scrollY % GameCanvas.screenHeight + GameCanvas.screenHeight / 3 - scrollSpeed;
	}

	// The grinch state machine steps once per frame; the projectile only flies in THROW and HIDE.
	if (grinch.isVisible()) {

	    switch (grinchState) {
	    case GRINCH_IDLE:

		grinch.nextFrame();

		// From idle, about one frame in ten starts the throw from its first frame.
		if (Math.abs(rng.nextInt()) % 10 == 0) {
		    grinchState = GRINCH_THROW;

		    grinch.setSequence(grinchFrames[grinchState]);
		    grinch.setFrame(0);

		    projectileFlying = false;
		}

		break;

	    case GRINCH_THROW:

		// projectileFlying holds the throw on its last frame while the projectile flies 6 pixels
		// a frame. Once it passes the left edge, the throw restarts from the grinch.
		if (!projectileFlying) {
		    grinch.nextFrame();
		}

		// The last throw frame releases the projectile or moves it 6 pixels left, at a third of
		// the grinch's height.
		if (grinch.getFrame() == grinchFrames[GRINCH_THROW].length - 1) {
		    projectileFlying = true;
		    projectile.setVisible(true);
		    projectile.setPosition(projectile.getX() - 6, grinch.getY() +
			grinchHeight / 3);

		    if (projectile.getX() < 0) {
			projectileFlying = false;
			grinch.setFrame(0);
			projectile.setVisible(true);
			projectile.setPosition(grinch.getX(),
			    grinch.getY() + grinchHeight / 3);
		    }
		}

		break;

	    case GRINCH_RUN:

		grinch.nextFrame();

		// While running, about one frame in fifteen switches to the hide state.
		if (Math.abs(rng.nextInt()) % 15 == 0) {
		    grinchState = GRINCH_HIDE;

		    grinch.setSequence(grinchFrames[grinchState]);
		    grinch.setFrame(0);

		    projectileFlying = false;
		}

		break;

	    // Mirror of the throw: the projectile moves 6 pixels right and restarts from the grinch
	    // once past the right edge.
	    case GRINCH_HIDE:

		if (!projectileFlying) {
		    grinch.nextFrame();
		}

		if (grinch.getFrame() == grinchFrames[GRINCH_HIDE].length - 1) {
		    projectileFlying = true;
		    projectile.setVisible(true);
		    projectile.setPosition(projectile.getX() + 6, grinch.getY() +
			grinchHeight / 3);

		    if (projectile.getX() > GameCanvas.screenWidth) {
			projectileFlying = false;
			grinch.setFrame(0);
			projectile.setVisible(true);
			projectile.setPosition(grinch.getX() +
			    grinchWidth / 3, grinch.getY());
		    }
		}

		break;

	    default:
		break;
	    }

	    // Scrolling off hides the projectile along with the grinch.
	    if (grinchTop < 0) {
		grinch.setVisible(false);
		projectile.setVisible(false);
		grinchTop = 0;
	    }

	} else if (Math.abs(rng.nextInt()) % 300 == 0) {

	    // About once in 300 frames while hidden: a third of spawns run from the left edge, the
	    // rest stand near the right edge, with the projectile starting beside the grinch.
	    if (Math.abs(rng.nextInt() % 3) == 0) {
		grinchState = GRINCH_RUN;

		grinch.setPosition(0, scrollY + GameCanvas.screenHeight);
		projectile.setPosition(grinch.getX() + grinchWidth / 3,
		    grinch.getY());
	    } else {
		grinchState = GRINCH_IDLE;

		grinch.setPosition(GameCanvas.screenWidth - grinchWidth / 2 -
		    grinchWidth / 3, scrollY + GameCanvas.screenHeight);
		projectile.setPosition(grinch.getX(), grinch.getY()
		    + grinchHeight / 3);
	    }

	    // The spawn is dropped if the grinch would overlap ground or any pickup sprite.
	    if (!grinch.collidesWith(groundMap, true)) {

		for (int i = 0; i < pickups.length; i++) {
		    if (grinch.collidesWith(pickups[i], true)) {
			return;
		    }
		}

		grinch.setSequence(grinchFrames[grinchState]);
		grinch.setVisible(true);
		projectile.setVisible(false);
		grinchTop = grinch.getHeight() + scrollY +
		    GameCanvas.screenHeight;
	    }
	}
    }

    /**
     * Clears the powerup and grants its reward: type 0 one more life up to 9, 1 a bomb for the
     * next releasePress, 2 and 3 500 and 250 points, 4 three more pickups counted. Each also
     * queues a popup near the powerup.
     */
    private void applyPowerup() {
	powerupActive = false;
	powerup.setVisible(false);
	switch (powerupType) {
	case 0:
	    if (livesLeft < 9) {
		livesLeft++;
	    }
	    addEffect(9, powerup.getX() - textImage.getWidth() / 3);
	    break;

	case 1:
	    bombReady = true;
	    addEffect(11, powerup.getX() - textImage.getWidth() / 3);
	    break;

	case 2:
	    score += 500;
	    addEffect(7, powerup.getX() - powerup.getWidth() / 2);
	    break;

	case 3:
	    score += 250;
	    addEffect(6, powerup.getX() - powerup.getWidth() / 2);
	    break;

	case 4:
	    collected += 3;
	    addEffect(10, powerup.getX() - textImage.getWidth() / 2);
	    break;

	default:
	    break;
	}
    }

    private void updatePowerups() {

	// Expiry runs first, so a powerup that scrolled off frees the slot in the same frame.
	if (powerupTop < 0) {
	    powerup.setVisible(false);
	    powerupActive = false;
	    powerupTop = 0;
	}

	// About one frame in 80 while none is active. x is tileSize * 3 plus a random remainder, so on
	// a 240-pixel screen with a 24-pixel powerup it lies from 48 to 227.
	if ((Math.abs(rng.nextInt() % 80) == 1) && !powerupActive) {
	    int x = tileSize * 3 +
		Math.abs(rng.nextInt() % (GameCanvas.screenWidth -
		tileSize * 3 - powerup.getWidth() / 2));
	    powerup.setPosition(x, scrollY + GameCanvas.screenHeight);
	    powerupActive = true;
	    powerup.setVisible(true);
	    powerupTop = powerup.getHeight() + scrollY + GameCanvas.screenHeight;
	    powerupType = Math.abs(rng.nextInt() % 5);

	    // A landing on ground is undone at once; the next chance comes on a later frame.
	    if (powerup.collidesWith(groundMap, true)) {
		powerupActive = false;
		powerup.setVisible(false);
	    }

	} else if (powerupActive) {

	    // Every second frame the sprite swaps within its pair: an odd frame goes to the pair's
	    // first entry, anything else to its second.
	    if ((frameCount % 2) == 0) {

		if (powerup.getFrame() % 2 == 1) {
		    powerup.setFrame(powerupFrames[powerupType][0]);
		} else {
		    powerup.setFrame(powerupFrames[powerupType][1]);
		}
	    }
	}
    }

    /**
     * Expires pickups that scrolled off, spawns at most one per frame into the first free slot
     * about one frame in 20, and otherwise animates the active ones.
     */
    private void updatePickups() {

	for (int i = 0; i < pickups.length; i++) {
	    if (pickupActive[i] && pickupTop[i] < 0) {
		layerManager.remove(pickups[i]);
		pickupActive[i] = false;
	    }
	}

	if (Math.abs(rng.nextInt() % 20) == 1) {

	    for (int i = 0; i < pickups.length; i++) {

		if (!pickupActive[i]) {
		    // Same placement rule as the powerup, from 48 pixels in.
		    int x = tileSize * 3 +
			Math.abs(rng.nextInt() % (GameCanvas.screenWidth -
			tileSize * 3 - pickups[i].getWidth() / 2));
		    pickups[i].setPosition(x, scrollY + GameCanvas.screenHeight);
		    pickupTop[i] = scrollY + GameCanvas.screenHeight +
			pickups[i].getHeight();
		    // New pickups go in at index 0 of layerManager.
		    layerManager.insert(pickups[i], 0);
		    pickupActive[i] = true;
		    pickups[i].setVisible(true);
		    pickupType[i] = Math.abs(rng.nextInt() % 10);
		    activePickups++;

		    if (pickups[i].collidesWith(groundMap, true)) {
			pickupActive[i] = false;
			layerManager.remove(pickups[i]);
			activePickups--;
		    }

		    // A spawn frame skips the animation step.
		    return;
		}
	    }
	}

	// Toggles each active pair every second frame, as for the powerup.
	if (frameCount % 2 == 0) {

	    for (int i = 0; i < pickups.length; i++) {

		if (pickupActive[i]) {

		    if (pickups[i].getFrame() % 2 == 1) {
			pickups[i].setFrame(pickupFrames[pickupType[i]][0]);
		    } else {
			pickups[i].setFrame(pickupFrames[pickupType[i]][1]);
		    }
		}
	    }
	}
    }

    /**
     * Runs every play frame: animation on even frames, then steering, blinking, trail, pickup and
     * powerup collection, level-end detection, and last the hit checks that start a crash.
     */
    private void updateSanta() {

	// Animations advance only on even frames, so each entry of animFrames shows for two frames.
	if ((frameCount % 2) == 0) {
	    int jumpBonus = 0;
	    boolean trick = false;

	    switch (santaAnim) {
	    case ANIM_IDLE:
		santa.setFrame(animFrames[santaAnim][animFrame]);

		if (animFrame < (animFrames[santaAnim].length - 1)) {
		    animFrame++;
		} else {
		    animFrame = 0;
		    santaAnim = ANIM_NONE;
		}
		break;

	    // The crash sound plays on each of the four crash ticks; at the end Santa moves to
	    // ANIM_DEAD.
	    case ANIM_HIT:
		soundPlayer.playSound(SoundManager.SFX_CRASH);
		santa.setFrame(animFrames[santaAnim][animFrame]);

		if (animFrame < (animFrames[santaAnim].length - 1)) {
		    animFrame++;
		} else {
		    santaAnim = ANIM_DEAD;
		}
		break;

	    // READY, started by snow or a bomb, lasts six ticks or twelve frames; only in that window
	    // do pressLeft, pressRight and pressDown start a trick, else it passes into IDLE.
	    case ANIM_READY:
		santa.setFrame(animFrames[santaAnim][animFrame]);

		if (animFrame < (animFrames[santaAnim].length - 1)) {
		    animFrame++;
		} else {
		    animFrame = 0;
		    santaAnim = ANIM_IDLE;
		}
		break;

	    case ANIM_JUMP_LEFT:
	    case ANIM_JUMP_RIGHT:
		jumpBonus = 2;
		trick = true;
		break;

	    case ANIM_FALL:
		trick = true;
		break;

	    // After 31 ticks Santa loses a life and becomes invulnerable, then either steers again or
	    // the game ends if lives fell below zero.
	    case ANIM_DEAD:
		deathTimer++;

		if (deathTimer > 30) {
		    invulnerable = true;
		    deathTimer = 0;
		    animFrame = 0;
		    livesLeft--;

		    if (livesLeft < 0) {
			gameState = STATE_GAMEOVER;
		    } else {
			santaAnim = ANIM_NONE;
		    }
		}
		break;

	    // Plain steering alternates the two frames of the current direction.
	    case ANIM_NONE:
		santa.setFrame(blinkPattern[santaLane][blinkIndex]);

		if (blinkIndex < (blinkPattern[santaLane].length - 1)) {
		    blinkIndex++;
		} else {
		    blinkIndex = 0;
		}
		break;

	    default:
		break;
	    }

	    // Jumps and falls award points once their animation ends
	    if (trick) {
		santa.setFrame(animFrames[santaAnim][animFrame]);

		if (animFrame < (animFrames[santaAnim].length - 1)) {
		    animFrame++;
		} else {
		    animFrame = 0;
		    santaAnim = ANIM_IDLE;
		    // Trick score is 25 + 25 * (2 - host.difficulty) + 10 * jumpBonus; with difficulty 0 a
		    // jump gives 25 + 50 + 20 = 95 and a fall 75.
		    score = score + 25 + 25 * (2 - host.difficulty) + jumpBonus * 10;
		}
	    }
	}

	// A centre within 10 pixels of an edge turns Santa one direction step away from it each frame
	// until he heads back; from LANE_FAR_RIGHT it takes three frames to reach LANE_LEFT.
	if ((santa.getX() + (santa.getWidth() / 2)) > (GameCanvas.screenWidth - 10)) {
	    moveLaneLeft();
	}

	if ((santa.getX() + (santa.getWidth() / 2)) < 10) {
	    moveLaneRight();
	}

	// Santa's y rises by the same scrollSpeed as scrollY, so he keeps his place on screen; while
	// crashed he does not move.
	if ((santaAnim != ANIM_HIT) && (santaAnim != ANIM_DEAD)) {

	    switch (santaLane) {
	    case LANE_FAR_LEFT:
		santa.setPosition(santa.getX() - 4, santa.getY() + scrollSpeed);
		break;

	    case LANE_LEFT:
		santa.setPosition(santa.getX() - 2, santa.getY() + scrollSpeed);
		break;

	    case LANE_CENTER:
		santa.setPosition(santa.getX(), santa.getY() + scrollSpeed);
		break;

	    case LANE_RIGHT:
		santa.setPosition(santa.getX() + 2, santa.getY() + scrollSpeed);
		break;

	    case LANE_FAR_RIGHT:
		santa.setPosition(santa.getX() + 4, santa.getY() + scrollSpeed);
		break;

	    default:
		break;
	    }
	}

	if (invulnerable) {

	    // Hidden on even frames, shown on odd ones.
	    if (((frameCount % 4) == 0) || ((frameCount % 4) == 2)) {
		santa.setVisible(false);
	    } else {
		santa.setVisible(true);
	    }

	    invulnerableTicks++;

	    if (invulnerableTicks > 40) {
		invulnerable = false;
		santa.setVisible(true);
		invulnerableTicks = 0;
	    }
	}

	// rng.nextInt() % 15 lies in -14 to 14, so for a 64-pixel Santa the trail lands 10 to 38
	// pixels right of his left edge.
	trails[frameCount % 6].setPosition(santa.getX() +
	    ((santa.getWidth() / 3) - (rng.nextInt() % 15) + 3),
	    santa.getY() + (santa.getHeight() / 2) - 4);

	for (int i = 0; i < pickups.length; i++) {

	    // A taken pickup gives 25 + 25 * (2 - host.difficulty) points, one more collected and one
	    // in its bonus counter, with popup type 2 - host.difficulty.
	    if (pickupActive[i] && santa.collidesWith(pickups[i], true)) {
		addEffect(2 - host.difficulty, pickups[i].getX());
		pickupActive[i] = false;
		layerManager.remove(pickups[i]);
		collected++;
		score = score + 25 + 25 * (2 - host.difficulty);
		soundPlayer.playSound(SoundManager.SFX_ITEM);

		if ((pickupType[i] == 0) || (pickupType[i] == 1)) {
		    bonusCounts[pickupType[i]]++;
		} else if (pickupType[i] > 5) {
		    bonusCounts[pickupType[i] - 4]++;
		}
	    }
	}

	if (powerupActive && santa.collidesWith(powerup, true)) {
	    applyPowerup();
	    soundPlayer.playSound(SoundManager.SFX_ITEM);
	}

	// If blinking has hidden Santa he is shown for the level-end check that follows; finalPending
	// then hides him again and restores invulnerability before the hit checks.
	if (!santa.isVisible()) {
	    santa.setVisible(true);
	    finalPending = true;
	    invulnerable = false;
	}

	// Reaching the level end tiles starts the countdown to the bonus screen
	if (santa.collidesWith(groundMap, true)) {
	    int tile = TileTables.getLevelEndTable()[0][0];

	    // Looks for the first cell of the level-end table 4 to 6 tiles past scrollY across all but
	    // the first two first-index cells. The break leaves only the inner loop, and startTick is
	    // set only once.
	    for (int j = (scrollY / tileSize) + 4; j < (scrollY / tileSize) + 7; j++) {

		for (int k = 2; k < rowCount; k++) {

		    if (groundMap.getTile(k, j) == tile) {

			if (!timerStarted) {
			    startTick = tickCount;
			    timerStarted = true;
			}

			break;
		    }
		}
	    }
	}

	if (finalPending) {
	    santa.setVisible(false);
	    finalPending = false;
	    invulnerable = true;
	}

	// After 30 more pixels of scrolling the bonus screen starts, with Santa invulnerable.
	if (timerStarted && (tickCount - startTick > 30)) {
	    invulnerable = true;
	    gameState = STATE_LEVELUP;
	    timerStarted = false;
	}

	// Only reached in ANIM_NONE, since every other defined animation is excluded.
	if ((santaAnim != ANIM_DEAD) && (santaAnim != ANIM_HIT) &&
	    (santaAnim != ANIM_IDLE) && (santaAnim != ANIM_READY) &&
	    (santaAnim != ANIM_JUMP_RIGHT) && (santaAnim != ANIM_JUMP_LEFT) &&
	    (santaAnim != ANIM_FALL)) {

	    // Touching snow starts ANIM_READY, the trick window.
	    if (santa.collidesWith(snowMap, true)) {
		santaAnim = ANIM_READY;
	    }

	    if (!invulnerable) {

		// Ground no longer crashes Santa once the level-end countdown runs.
		if (!timerStarted && santa.collidesWith(groundMap, true)) {
		    santaAnim = ANIM_HIT;
		}

		if (santa.collidesWith(sceneMap, true)) {
		    santaAnim = ANIM_HIT;
		}

		// A penguin or yeti that hits Santa stops walking.
		if (penguin.isVisible() && santa.collidesWith(penguin, true)) {
		    santaAnim = ANIM_HIT;
		    penguinDir = PENGUIN_CENTER;
		    penguin.setSequence(penguinFrames[penguinDir]);
		}

		if (yeti.isVisible() && santa.collidesWith(yeti, true)) {
		    santaAnim = ANIM_HIT;
		    if (yetiDir == YETI_LEFT) {
			yetiDir = YETI_UP;
		    } else {
			yetiDir = YETI_DOWN;
		    }

		    yeti.setSequence(yetiFrames[yetiDir]);
		}

		if (grinch.isVisible()) {
		    if (santa.collidesWith(grinch, true)) {
			santaAnim = ANIM_HIT;
		    } else if (santa.collidesWith(projectile, true)) {
			// The projectile disappears when it hits Santa.
			santaAnim = ANIM_HIT;
			projectile.setVisible(false);
		    }
		}
	    }
	}
    }

    /**
     * One direction step left, stopping at LANE_FAR_LEFT.
     */
    public void moveLaneLeft() {
	if (santaLane != LANE_FAR_LEFT) {
	    santaLane--;
	}
    }

    public void moveLaneRight() {
	if (santaLane != LANE_FAR_RIGHT) {
	    santaLane++;
	}
    }

    /**
     * Only while playing, keeping the speed between 4 and 7 pixels per frame.
     */
    public void increaseSpeed() {
	if (gameState == STATE_GAME && scrollSpeed < baseScrollSpeed + 3) {
	    scrollSpeed++;
	}
    }

    public void decreaseSpeed() {
	if (gameState == STATE_GAME && scrollSpeed > baseScrollSpeed) {
	    scrollSpeed--;
	}
    }

    /**
     * Releasing starts IDLE, during whose two ticks the hit checks are skipped; with a bomb ready
     * it starts READY instead and uses the bomb up. Crash, death and tricks are not interrupted.
     */
    public void releasePress() {

	if ((santaAnim != ANIM_DEAD) && (santaAnim != ANIM_HIT) &&
	    (santaAnim != ANIM_READY) && (santaAnim != ANIM_JUMP_RIGHT) &&
	    (santaAnim != ANIM_JUMP_LEFT) && (santaAnim != ANIM_FALL)) {

	    if (bombReady) {
		santaAnim = ANIM_READY;
		bombReady = false;
	    } else {
		santaAnim = ANIM_IDLE;
	    }
	}
    }

    /**
     * Only acts inside the READY window; starts the jump from its first frame with a popup and
     * sound.
     */
    public void pressLeft() {
	if (santaAnim == ANIM_READY) {
	    addEffect(13, santa.getX() - textImage.getWidth() / 4);
	    santaAnim = ANIM_JUMP_LEFT;
	    animFrame = 0;
	    soundPlayer.playSound(SoundManager.SFX_SNOW);
	}
    }

    public void pressRight() {
	if (santaAnim == ANIM_READY) {
	    addEffect(14, santa.getX() - textImage.getWidth() / 4);
	    santaAnim = ANIM_JUMP_RIGHT;
	    animFrame = 0;
	    soundPlayer.playSound(SoundManager.SFX_SNOW);
	}
    }

    public void pressDown() {
	if (santaAnim == ANIM_READY) {
	    addEffect(12, santa.getX() - textImage.getWidth() / 4);
	    santaAnim = ANIM_FALL;
	    animFrame = 0;
	    soundPlayer.playSound(SoundManager.SFX_SNOW);
	}
    }

    /**
     * Confirm input for the current screen: skips the intro, ends the game from the stats screen,
     * or speeds up the bonus screen and leaves it once all six rows show.
     */
    public void advance() {

	switch (gameState) {
	case STATE_INTRO:
	case STATE_INTRO_SCROLL:
	    gameState = STATE_GAME;
	    introLines = null;
	    overlayImage = null;
	    System.gc();
	    break;

	case STATE_STATS:
	    host.endGame();
	    break;

	case STATE_LEVELUP:
	case STATE_BONUSGIVE:
	    bonusTimer += 20;

	    // Leaving the bonus screen clears the bonus and pickup counters but keeps score, lives and
	    // level position.
	    if (bonusIndex == 6) {
		bonusIndex = 0;
		bonusTimer = 0;
		bonusText = null;
		activePickups = 0;
		collected = 0;
		restartCount++;
		gameState = STATE_GAME;
		overlayImage = null;

		for (int i = 0; i < bonusCounts.length; i++) {
		    bonusCounts[i] = 0;
		}

		System.gc();
	    }
	    break;

	default:
	    break;
	}
    }

    /**
     * Only asks the runtime to collect garbage.
     */
    public void collect() {
	System.gc();
    }

    /**
     * Reads exactly the sequence writeState writes and must follow start, which creates the
     * sprites and arrays; the screen must be the same size, since the map loops use tileColumns
     * and rowCount from start. Shorts come back sign-extended, so only values from -32768 to 32767
     * return unchanged.
     */
    public void readState(DataInputStream input) {
	try {
	    scrollY = input.readShort();
	    gameState = input.readShort();
	    restartCount = input.readShort();
	    bombReady = input.readBoolean();
	    invulnerable = input.readBoolean();
	    finalPending = input.readBoolean();
	    invulnerableTicks = input.readShort();
	    mapWidth = input.readShort();
	    scrollColumn = input.readShort();
	    savedScrollColumn = input.readShort();
	    frameCount = input.readShort();
	    activePickups = input.readShort();
	    livesLeft = input.readShort();
	    collected = input.readShort();
	    score = input.readShort();
	    deathTimer = input.readShort();
	    timerStarted = input.readBoolean();
	    startTick = input.readInt();
	    tickCount = input.readInt();
	    santa.setPosition(input.readShort(), input.readShort());
	    scrollSpeed = input.readShort();
	    santaLane = input.readShort();
	    blinkIndex = input.readShort();
	    animFrame = input.readShort();
	    santaAnim = input.readShort();

	    for (int i = 0; i < pickups.length; i++) {
		pickupActive[i] = input.readBoolean();
		pickups[i].setVisible(pickupActive[i]);
		pickupType[i] = input.readShort();
		pickupTop[i] = input.readShort();

		pickups[i].setPosition(input.readShort(),
		    input.readShort());
		// Reinserts each pickup at index i, and the powerup below at index 0.
		layerManager.insert(pickups[i], i);
	    }

	    penguin.setPosition(input.readShort(),
		input.readShort());
	    penguinDir = input.readShort();
	    // Saved direction and state codes index the frame tables directly, so they must be in
	    // range.
	    penguin.setSequence(penguinFrames[penguinDir]);
	    penguin.setVisible(input.readBoolean());
	    penguinTop = input.readShort();

	    yeti.setPosition(input.readShort(),
		input.readShort());
	    yetiDir = input.readShort();
	    yeti.setSequence(yetiFrames[yetiDir]);
	    yeti.setVisible(input.readBoolean());
	    yetiTop = input.readShort();

	    grinch.setPosition(input.readShort(),
		input.readShort());
	    grinchState = input.readShort();
	    projectileFlying = input.readBoolean();
	    grinch.setSequence(grinchFrames[grinchState]);
	    grinch.setVisible(input.readBoolean());
	    grinchTop = input.readShort();

	    eskimo.setPosition(input.readShort(),
		input.readShort());
	    eskimoFrameIndex = input.readShort();
	    eskimo.setSequence(eskimoFrames[eskimoFrameIndex]);
	    eskimo.setVisible(input.readBoolean());
	    eskimoTop = input.readShort();

	    powerup.setPosition(input.readShort(),
		input.readShort());
	    powerupType = input.readShort();
	    powerupActive = input.readBoolean();
	    powerup.setVisible(powerupActive);
	    powerupTop = input.readShort();
	    layerManager.insert(powerup, 0);

	    for (int i = 0; i < tileColumns; i++) {
		for (int j = 0; j < rowCount; j++) {
		    groundMap.setTile(j, i, input.readShort());
		    snowMap.setTile(j, i, input.readShort());
		}
	    }

	    for (int i = 0; i < tileColumns; i++) {
		for (int j = 0; j < 2; j++) {
		    sceneMap.setTile(j, i, input.readShort());
		}
	    }

	    // Number of level columns past the window that were saved. Level columns from scrollColumn
	    // for tileColumns + chunk are restored; all others keep what this session's generateLevel
	    // produced.
	    int chunk = input.readShort();

	    for (int co = scrollColumn; co < scrollColumn + tileColumns + chunk && co < mapWidth; co++) {
		for (int ro = 0; ro < rowCount; ro++) {
		    groundData[ro][co] = input.readShort();
		    snowData[ro][co] = input.readShort();
		}
	    }

	    for (int co = scrollColumn; co < scrollColumn + tileColumns && co < mapWidth; co++) {
		for (int ro = 0; ro < 2; ro++) {
		    sceneData[ro][co] = input.readShort();
		}
	    }
	} catch (IOException ex) {
	    ex.printStackTrace();
	}
    }

    /**
     * Writes in the order readState reads: counters, Santa, pickups, each enemy, the powerup, the
     * window maps column by column with ground and snow interleaved, then part of the level
     * arrays.
     */
    public void writeState(DataOutputStream output) {
	try {
	    output.writeShort(scrollY);
	    output.writeShort(gameState);
	    output.writeShort(restartCount);
	    output.writeBoolean(bombReady);
	    output.writeBoolean(invulnerable);
	    output.writeBoolean(finalPending);
	    output.writeShort(invulnerableTicks);
	    output.writeShort(mapWidth);
	    output.writeShort(scrollColumn);
	    output.writeShort(savedScrollColumn);
	    output.writeShort(frameCount);
	    output.writeShort(activePickups);
	    output.writeShort(livesLeft);
	    output.writeShort(collected);
	    output.writeShort(score);
	    output.writeShort(deathTimer);
	    output.writeBoolean(timerStarted);
	    output.writeInt(startTick);
	    output.writeInt(tickCount);
	    output.writeShort(santa.getX());
	    output.writeShort(santa.getY());
	    output.writeShort(scrollSpeed);
	    output.writeShort(santaLane);
	    output.writeShort(blinkIndex);
	    output.writeShort(animFrame);
	    output.writeShort(santaAnim);

	    for (int i = 0; i < pickups.length; i++) {
		output.writeBoolean(pickupActive[i]);
		output.writeShort(pickupType[i]);
		output.writeShort(pickupTop[i]);
		output.writeShort(pickups[i].getX());
		output.writeShort(pickups[i].getY());
	    }

	    output.writeShort(penguin.getX());
	    output.writeShort(penguin.getY());
	    output.writeShort(penguinDir);
	    output.writeBoolean(penguin.isVisible());
	    output.writeShort(penguinTop);

	    output.writeShort(yeti.getX());
	    output.writeShort(yeti.getY());
	    output.writeShort(yetiDir);
	    output.writeBoolean(yeti.isVisible());
	    output.writeShort(yetiTop);

	    output.writeShort(grinch.getX());
	    output.writeShort(grinch.getY());
	    output.writeShort(grinchState);
	    output.writeBoolean(projectileFlying);
	    output.writeBoolean(grinch.isVisible());
	    output.writeShort(grinchTop);

	    output.writeShort(eskimo.getX());
	    output.writeShort(eskimo.getY());
	    output.writeShort(eskimoFrameIndex);
	    output.writeBoolean(eskimo.isVisible());
	    output.writeShort(eskimoTop);

	    output.writeShort(powerup.getX());
	    output.writeShort(powerup.getY());
	    output.writeShort(powerupType);
	    output.writeBoolean(powerupActive);
	    output.writeShort(powerupTop);

	    for (int i = 0; i < tileColumns; i++) {
		for (int j = 0; j < rowCount; j++) {
		    output.writeShort(groundMap.getTile(j, i));
		    output.writeShort(snowMap.getTile(j, i));
		}
	    }

	    for (int i = 0; i < tileColumns; i++) {
		for (int j = 0; j < 2; j++) {
		    output.writeShort(sceneMap.getTile(j, i));
		}
	    }

	    // Number of map columns beyond the visible area that are saved too
	    int chunk = 0;
	    // chunk ends up the number of columns this loop visits: 30, or fewer near the end of the
	    // level.
	    for (int co = scrollColumn + tileColumns; co < scrollColumn + tileColumns + 30 && co < mapWidth; co++) {
		for (int ro = 0; ro < rowCount; ro++) {
		    if (groundData[ro][co] != 0 && snowData[ro][co] != 0) {
			if (ro == rowCount) {
			    co = scrollColumn + tileColumns + 30;
			}
		    } else {
			ro = rowCount;
		    }
		}
		chunk++;
	    }

	    output.writeShort(chunk);

	    // The same columns readState restores; scene rows are saved only for the window.
	    for (int co = scrollColumn; co < scrollColumn + tileColumns + chunk && co < mapWidth; co++) {
		for (int ro = 0; ro < rowCount; ro++) {
		    output.writeShort(groundData[ro][co]);
		    output.writeShort(snowData[ro][co]);
		}
	    }

	    for (int co = scrollColumn; co < scrollColumn + tileColumns && co < mapWidth; co++) {
		for (int ro = 0; ro < 2; ro++) {
		    output.writeShort(sceneData[ro][co]);
		}
	    }
	} catch (IOException ex) {
	    ex.printStackTrace();
	}
    }
}
