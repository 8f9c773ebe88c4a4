/*
 * Runs the game's screen flow as a state machine that advances once per frame through render.
 * render stores the frame's Graphics, lets the current state draw itself and read input, and then
 * expires key releases. Key events go into a 128-slot table that every screen polls: menus act on
 * releases and play acts on held keys. Every screen change goes through setState, which runs the
 * old state's exit hook and then the new state's enter hook. Enter hooks load images and reset the
 * shared cursor, and exit hooks drop those images to free memory. Options, save data and the pause
 * overlay go through saveManager, scores go through HighScores, and gameplay goes through
 * gameWorld.
 */
package LordaNix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreens {

    // State constants
    public final int STATE_SPLASH = 0;
    /**
     * These values are the case labels that setState and render dispatch on. The reserved numbers
     * 2, 4, 6, 7, 12 and 15 have no cases, so a state set to one of them has no hooks and render
     * draws nothing for it.
     */
    public final int STATE_MAIN_MENU = 1;
    public final int STATE_RESERVED_2 = 2;
    public final int STATE_OPTIONS = 3;
    public final int STATE_RESERVED_4 = 4;
    public final int STATE_GAME = 5;
    public final int STATE_RESERVED_6 = 6;
    public final int STATE_RESERVED_7 = 7;
    public final int STATE_GAME_OVER = 8;
    public final int STATE_HIGH_SCORES = 9;
    public final int STATE_HELP = 10;
    public final int STATE_CREDITS = 11;
    public final int STATE_RESERVED_12 = 12;
    public final int STATE_NAME_ENTRY = 13;
    public final int STATE_LOAD_MENU = 14;
    public final int STATE_RESERVED_15 = 15;
    /**
     * start puts currentState here before the first setState, so previousState receives this value
     * on the very first entry.
     */
    public final int STATE_NONE = -1;

    // Anchor constants
    final int ANCHOR_LEFT_TOP = 0;
    final int ANCHOR_H_CENTER = 1;
    final int ANCHOR_V_CENTER = 2;
    final int ANCHOR_CENTER = 3;

    // Key codes
    static final int KEY_SELECT = 120;  // toggles pause in game and leaves option and help screens
    static final int KEY_BACK = 8;

    // Pseudo key code meaning "any key"
    final int KEY_ANY = 999;

    // Key state buffer: 1 = pressed, -1 = released, 0 = idle
    private int[] keyStates;
    /**
     * The table is indexed directly by code, holding Canvas game actions such as UP and FIRE
     * alongside key codes such as KEY_NUM5, so both kinds share one set of slots.
     */
    private int[] spareKeyStates;

    /**
     * render reads this every frame to choose the screen, and in the shown code only start and
     * setState write it.
     */
    public int currentState;
    /**
     * render replaces this on every call, and renderGame swaps it for the pause menu's back buffer
     * when a pause begins. All the drawing helpers use this field rather than taking a Graphics
     * parameter.
     */
    public Graphics graphics;
    public GameCanvas canvas;

    Random random;
    Font font;
    Image preImage;
    /**
     * Loaded by loadMenuImages and enterSplash and set to null by releaseMenuImages and by the
     * move to splash stage 1. drawQuarter and drawMenuFrame need it to be non-null.
     */
    Image tileSheet;
    Image splashImage;
    GameWorld gameWorld;
    HighScores highScores;
    /**
     * Created in start. It handles stored options, save data and the pause overlay, and its record
     * name is set to LordaNix both there and whenever a pause begins.
     */
    public PauseMenu saveManager;
    SoundManager soundPlayer;

    /**
     * setState records the outgoing state here just before it enters the new one.
     */
    int previousState;
    /**
     * Shared by several screens. It is the highlighted row in the options, main and load menus,
     * and the first visible line on the help screen, and the enter hooks of those screens reset it
     * to 0.
     */
    int menuCursor;
    /**
     * Copied from GameWorld.score when game over is entered. renderGameOver and enterNameEntry
     * then compare it against the stored table.
     */
    int score;
    /**
     * editRow is the high-score slot being named. editColumn 0..7 is a letter cell, 8 is the Clear
     * button and 9 is the End button.
     */
    int editRow;
    int editColumn;
    /**
     * Index of the GameStrings.CREDITS page currently shown. It advances every 1500 ms and wraps
     * to 0.
     */
    int creditLine;
    /**
     * 0 while the logo and preImage show, and 1 once splash.png is up and a key release is
     * awaited.
     */
    int splashStage;

    /**
     * Set by the load menu just before entering the game state. startGame reads it once and clears
     * it.
     */
    boolean loadSavedGame;
    public boolean paused;
    /**
     * Outside code can set this to toggle pause on the next game frame, with the same effect as
     * releasing KEY_SELECT. renderGame clears it after use.
     */
    public boolean pauseRequested;
    /**
     * switching is true while setState is running hooks. entered is true from the first state
     * entry in a frame until render clears it, so at most one state is entered per frame.
     */
    boolean switching;
    boolean entered;
    boolean firstFrame;
    /**
     * Ranges 0..2 and indexes optionLabels directly: 0 shows <EASY> and 2 shows <HARD>.
     */
    public int difficulty;

    /**
     * 0 or 1. renderOptions shows optionLabels[3 + soundSetting], so 0 gives <OFF> and 1 gives
     * <ON>.
     */
    public static int soundSetting;

    /**
     * Time base in milliseconds for the 2000 ms splash wait and the 1500 ms credit page cycle. The
     * enter hooks of those screens reset it.
     */
    long stateTimer;

    // String constants
    public final String appTitle = "LordaNix";

    /**
     * Entries 0..2 are difficulty names and 3..4 are sound states. The empty entries after them
     * are not indexed anywhere in this class.
     */
    final String[] optionLabels = {
        "<EASY>", "<MEDIUM>", "<HARD>", "<OFF>", "<ON>", "", "", "", ""
    };

    final String newGameLabel = "New Game";
    final String loadGameLabel = "Load Game";
    final String backLabel = "Back";
    final String levelLabel = "Level    ";
    final String soundLabel = "Sound    ";
    final String pressAnyKeyLabel = "Press Any Key";

    // Resource paths
    final String maxiesPath    = "/LordaNix/gfx/maxies.png";
    final String maxPrePath    = "/LordaNix/gfx/maxpre.png";
    final String scrollGfxPath = "/LordaNix/gfx/scrollgfx.png";
    final String creditsPath   = "/LordaNix/gfx/creditscreen.png";
    final String menuPath      = "/LordaNix/gfx/menu.png";
    final String titlePath     = "/LordaNix/gfx/title.png";
    final String splashPath    = "/LordaNix/gfx/splash.png";
    final String selectIconPath = "/LordaNix/gfx/selecticon.png";

    /**
     * Filled by enterHelp with one entry per line-feed-terminated line of Help.txt, and set to
     * null by exitHelp.
     */
    String[] helpLines;
    final int MAX_HELP_LINES = 10;
    final int MAX_TEXT_LINES = 10;
    final int START_INDEX = 0;
    final int PAGE_HEIGHT = 33;

    static final int KEY_UP       = 2;
    static final int KEY_UP_ALT   = 2;
    static final int KEY_NONE     = 0;
    static final int KEY_LEFT     = 4;
    static final int KEY_NEXT     = 1;
    static final int KEY_PREV     = 1;
    static final int KEY_NONE_ALT = 0;
    static final int KEY_FIRE     = 8;

    // High scores
    String[] highScoreNames = new String[5];
    /**
     * A five-slot working copy of the score table that name entry edits. It runs from highest to
     * lowest score, which is the order enterNameEntry's search assumes.
     */
    int[] highScoreValues = new int[5];

    // Menu images
    Image menuImage;
    Image titleImage;
    Image selectIcon;
    /**
     * scroll graphic used for the help scrollbar. renderHelp shows its first third as the top cap,
     * its second third as the bottom cap and its last third as the thumb.
     */
    Image scrollImage;
    Image creditImage;

    /**
     * The constructor only allocates the key table. start must run before the first render,
     * because it creates saveManager and the font and enters the splash. The fixed seed 0 makes
     * random produce the same sequence on every run.
     */
    public GameScreens(GameCanvas canvas) {
        random = new Random(0L);
        keyStates = new int[128];
        this.canvas = canvas;
    }

    // -----------------------------------------------------------------------
    // Menu image management
    // -----------------------------------------------------------------------

    public void loadMenuImages() {
        // Any failure is swallowed, so the image that failed and those after it in this block keep
        // their previous values, which is null after a release.
        try {
            tileSheet = Image.createImage(maxiesPath);
            menuImage = Image.createImage(menuPath);
            titleImage = Image.createImage(titlePath);
            selectIcon = Image.createImage(selectIconPath);
        } catch (Exception e) {
        }
    }

    /**
     * Drops the four shared menu images and asks for a collection, so their memory can be
     * reclaimed before the next screen loads its own images. Every menu exit hook calls this, and
     * the matching enter hooks reload the images.
     */
    public void releaseMenuImages() {
        tileSheet = null;
        menuImage = null;
        titleImage = null;
        selectIcon = null;
        System.gc();
    }

    // -----------------------------------------------------------------------
    // Drawing helpers
    // -----------------------------------------------------------------------

    // Draws one quarter of the 2x2 tile sheet at (x, y)
    public void drawQuarter(int quarter, int x, int y) {
        // The clip box stays at (x, y) while the sheet shifts up and left, so quarter picks the one
        // shown: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right. With a 64x64 sheet and
        // quarter 3 at (100, 1), the clip is (100, 1, 32, 32) and the sheet is drawn at (68, -31),
        // showing the bottom-right quarter.
        int tileW = tileSheet.getWidth() / 2;
        int tileH = tileSheet.getHeight() / 2;
        graphics.setClip(x, y, tileW, tileH);
        if (quarter == 1 || quarter == 3) {
            x -= tileW;
        }
        if (quarter == 2 || quarter == 3) {
            y -= tileH;
        }
        graphics.drawImage(tileSheet, x, y, Graphics.LEFT | Graphics.TOP);
        // The clip is reset to the full screen so that later drawing is not confined to the tile.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Paints the backdrop shared by all menu screens: a white fill, one strip of menu.png chosen
     * by state at the top, the title image below it, a bottom bar and a corner quarter of the tile
     * sheet.
     */
    public void drawMenuFrame() {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int titleSection = 0;
        int cornerQuarter = 0;
        // States not listed keep strip 0 and tile quarter 0. cornerQuarter is passed to
        // drawQuarter, so it picks the corner quarter of the tile sheet.
        switch (currentState) {
            case STATE_MAIN_MENU:
                titleSection = 2;
                cornerQuarter = 3;
                break;
            case STATE_OPTIONS:
                titleSection = 4;
                cornerQuarter = 1;
                break;
            case STATE_HIGH_SCORES:
                titleSection = 3;
                cornerQuarter = 2;
                break;
            case STATE_HELP:
                titleSection = 1;
                cornerQuarter = 1;
                break;
            case STATE_CREDITS:
                titleSection = 6;
                cornerQuarter = 2;
                break;
            case STATE_NAME_ENTRY:
                titleSection = 5;
                cornerQuarter = 2;
                break;
            case STATE_LOAD_MENU:
                titleSection = 2;
                cornerQuarter = 3;
                break;
        }
        // menu.png is treated as eight equal strips stacked vertically. The image is shifted up by
        // titleSection strips so the clip shows only that strip. For example, a 256-high image
        // gives a sectionH of 32, and options (strip 4) is drawn at y = 2 - 128.
        int sectionH = menuImage.getHeight() / 8;
        // Top bar
        graphics.setClip(2, 2, menuImage.getWidth(), sectionH);
        graphics.drawImage(menuImage, 2, 2 - (titleSection * sectionH), Graphics.LEFT | Graphics.TOP);
        // Title
        int ty = (2 + sectionH) - 4;
        graphics.setClip(4, ty, menuImage.getWidth(), sectionH);
        graphics.drawImage(titleImage, 4, ty, Graphics.LEFT | Graphics.TOP);
        // Bottom bar
        graphics.setClip(GameCanvas.screenWidth / 2 - menuImage.getWidth() / 2, GameCanvas.screenHeight - 33 - 2,
                menuImage.getWidth(), 33);
        // The clip is 33 pixels high and ends 2 pixels above the screen bottom, while the image
        // top sits at screenHeight - sectionH. The bar therefore always comes from the top of
        // menu.png. With a sectionH of 32, image rows 0..29 are visible.
        graphics.drawImage(menuImage, (GameCanvas.screenWidth / 2) - menuImage.getWidth() / 2,
                GameCanvas.screenHeight - sectionH, Graphics.LEFT | Graphics.TOP);
        // Corner decoration
        int cornerX = (GameCanvas.screenWidth - (tileSheet.getWidth() / 2)) - 1;
        drawQuarter(cornerQuarter, cornerX, 1);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    // -----------------------------------------------------------------------
    // Key input
    // -----------------------------------------------------------------------

    public void clearKeys() {
        // Most enter hooks call this so that a key still held or just released on the previous
        // screen does not act on the new one.
        for (int i = 0; i < 128; i++) {
            keyStates[i] = 0;
        }
    }

    public void setKeyPressed(int keyCode) {
        // keyCode must be in 0..127, or the array access throws ArrayIndexOutOfBoundsException.
        keyStates[keyCode] = 1;
    }

    public void setKeyReleased(int keyCode) {
        // A release overwrites the press, so isKeyPressed turns false at once and isKeyReleased
        // stays true until the end of the current render.
        keyStates[keyCode] = -1;
    }

    /**
     * Pressed means held: the slot stays 1 from setKeyPressed until setKeyReleased, so play sees a
     * held key on every frame.
     */
    public boolean isKeyPressed(int keyCode) {
        // KEY_ANY is true if any slot in 0..127 holds a press.
        if (keyCode == KEY_ANY) {
            for (int i = 0; i < 128; i++) {
                if (isKeyPressed(i)) {
                    return true;
                }
            }
            return false;
        }
        return keyStates[keyCode] == 1;
    }

    /**
     * A release is visible for one render pass only, because render ends with clearReleasedKeys.
     * That makes each tap in a menu count once. KEY_ANY scans all 128 slots in the same way as
     * isKeyPressed.
     */
    public boolean isKeyReleased(int keyCode) {
        if (keyCode == KEY_ANY) {
            for (int i = 0; i < 128; i++) {
                if (isKeyReleased(i)) {
                    return true;
                }
            }
            return false;
        }
        return keyStates[keyCode] == -1;
    }

    /**
     * Returns released slots to idle but leaves held keys alone. The return value is always 1, and
     * render ignores it.
     */
    int clearReleasedKeys() {
        for (int i = 0; i < 128; i++) {
            if (keyStates[i] == -1) {
                keyStates[i] = 0;
            }
        }
        return 1;
    }

    // -----------------------------------------------------------------------
    // State machine
    // -----------------------------------------------------------------------

    public void start() {
        // STATE_NONE makes the first setState skip the exit step, since no state is active yet.
        currentState = STATE_NONE;
        switching = false;
        entered = false;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        saveManager = new PauseMenu(this);
        // The record name is set before loadOptions runs, and both happen before the first screen
        // is entered.
        saveManager.setRecordName("LordaNix");
        saveManager.loadOptions();
        goToSplash();
    }

    public void goToSplash() {
        setState(STATE_SPLASH);
    }

    /**
     * Runs the exit hook of the current state, then the enter hook of the new one. The exit step
     * is skipped on the first call, while currentState is still STATE_NONE. It is also skipped
     * while switching is set, so a setState made from inside a hook does not run exit hooks again.
     */
    public void setState(int state) {
        if (currentState != STATE_NONE && !switching) {
            switching = true;
            switch (currentState) {
                case STATE_SPLASH:
                    exitSplash();
                    break;
                case STATE_MAIN_MENU:
                    exitMainMenu();
                    break;
                case STATE_OPTIONS:
                    exitOptions();
                    break;
                case STATE_GAME:
                    stopGame();
                    break;
                case STATE_GAME_OVER:
                    exitGameOver();
                    break;
                case STATE_HIGH_SCORES:
                    exitHighScores();
                    break;
                case STATE_HELP:
                    exitHelp();
                    break;
                case STATE_CREDITS:
                    exitCredits();
                    break;
                case STATE_NAME_ENTRY:
                    exitNameEntry();
                    break;
                case STATE_LOAD_MENU:
                    exitLoadMenu();
                    break;
            }
        }
        // render clears entered at the start of each frame. After one state has been entered, any
        // further setState in the same frame skips this whole step.
        if (!entered) {
            previousState = currentState;
            currentState = state;
            firstFrame = false;
            entered = true;
            switch (state) {
                case STATE_SPLASH:
                    enterSplash();
                    break;
                case STATE_MAIN_MENU:
                    enterMainMenu();
                    break;
                case STATE_OPTIONS:
                    enterOptions();
                    break;
                case STATE_GAME:
                    startGame();
                    break;
                case STATE_GAME_OVER:
                    enterGameOver();
                    break;
                case STATE_HIGH_SCORES:
                    enterHighScores();
                    break;
                case STATE_HELP:
                    enterHelp();
                    break;
                case STATE_CREDITS:
                    enterCredits();
                    break;
                case STATE_NAME_ENTRY:
                    enterNameEntry();
                    break;
                case STATE_LOAD_MENU:
                    enterLoadMenu();
                    break;
            }
            // switching is cleared only after an enter step has run, so the next transition's exit
            // hook can run again.
            switching = false;
        }
    }

    /**
     * Called with each frame's Graphics. It draws the current state and handles its input, which
     * may call setState partway through, and then expires key releases. It always returns true.
     */
    public boolean render(Graphics g) {
        graphics = g;
        // Clearing entered here allows one state entry during this frame.
        entered = false;
        switch (currentState) {
            case STATE_SPLASH:
                drawSplash();
                break;
            case STATE_MAIN_MENU:
                renderMainMenu();
                break;
            case STATE_OPTIONS:
                renderOptions();
                break;
            case STATE_GAME:
                renderGame();
                break;
            case STATE_GAME_OVER:
                renderGameOver();
                break;
            case STATE_HIGH_SCORES:
                renderHighScores();
                break;
            case STATE_HELP:
                renderHelp();
                break;
            case STATE_CREDITS:
                renderCredits();
                break;
            case STATE_NAME_ENTRY:
                renderNameEntry();
                break;
            case STATE_LOAD_MENU:
                renderLoadMenu();
                break;
        }
        // Releases are expired only after the state code has run, so each release is seen by
        // exactly one screen update.
        clearReleasedKeys();
        return true;
    }

    // -----------------------------------------------------------------------
    // Splash screen
    // -----------------------------------------------------------------------

    public void enterSplash() {
        // Stage 0 needs preImage and tileSheet. An IOException is printed and leaves them unset,
        // and the timer then starts the 2000 ms wait before stage 1.
        clearKeys();
        splashStage = 0;
        try {
            preImage = Image.createImage(maxPrePath);
            tileSheet = Image.createImage(maxiesPath);
        } catch (IOException e) {
            System.out.println("exception: " + e);
        }
        stateTimer = System.currentTimeMillis();
        // The sound player lives only through the splash. Stage 1 starts the carol on it, and
        // exitSplash stops it and drops the reference.
        soundPlayer = new SoundManager();
    }

    public void drawSplash() {
        graphics.setColor(191, 174, 217);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (splashStage == 0) {
            // Centres quarter 0 horizontally one eighth of the way down. For example, a 240-wide
            // screen and a 64-wide sheet give a 32-wide quarter at x = 120 - 16 = 104.
            drawQuarter(0, (GameCanvas.screenWidth / 2) - ((tileSheet.getWidth() / 2) / 2),
                    GameCanvas.screenHeight / 8);
            graphics.drawImage(preImage, (GameCanvas.screenWidth - preImage.getWidth()) / 2,
                    (GameCanvas.screenHeight - (GameCanvas.screenHeight / 4)) - preImage.getHeight(),
                    Graphics.LEFT | Graphics.TOP);
        }
        if (splashStage == 1) {
            graphics.drawImage(splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            // The menus use the same font.
            Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            graphics.setFont(font);
            graphics.setColor(0, 0, 0);
            int textX = (GameCanvas.screenWidth / 2) - (font.stringWidth("Press Any Key") / 2);
            int textY = (GameCanvas.screenHeight - (GameCanvas.screenHeight / 4)) - font.getHeight();
            // Four black copies offset diagonally by one pixel form an outline around the coloured
            // copy drawn last.
            graphics.drawString("Press Any Key", textX - 1, textY - 1, Graphics.LEFT | Graphics.TOP);
            graphics.drawString("Press Any Key", textX - 1, textY + 1, Graphics.LEFT | Graphics.TOP);
            graphics.drawString("Press Any Key", textX + 1, textY - 1, Graphics.LEFT | Graphics.TOP);
            graphics.drawString("Press Any Key", textX + 1, textY + 1, Graphics.LEFT | Graphics.TOP);
            // All three channels take the same value, the clock in milliseconds mod 255, so the
            // text is a grey that changes from frame to frame and wraps from near white back to
            // black.
            graphics.setColor((int) (System.currentTimeMillis() % 255L),
                    (int) (System.currentTimeMillis() % 255L),
                    (int) (System.currentTimeMillis() % 255L));
            graphics.drawString("Press Any Key", textX, textY, Graphics.LEFT | Graphics.TOP);
        }
        // In stage 1, any release goes to the main menu. Otherwise, since && binds tighter than
        // ||, the block below runs when stage 0 has lasted over 2000 ms or when any key is
        // released. A release during stage 0 therefore skips the wait.
        if (splashStage == 1 && isKeyReleased(KEY_ANY)) {
            setState(STATE_MAIN_MENU);
        } else if (splashStage != 1 && System.currentTimeMillis() - stateTimer > 2000L || isKeyReleased(KEY_ANY)) {
            try {
                // The stage 0 images are dropped and a collection is requested before splash.png
                // loads, so both sets are not held at once.
                preImage = null;
                tileSheet = null;
                System.gc();
                splashImage = Image.createImage(splashPath);
                soundPlayer.playSound(SoundManager.SFX_CAROL);
            } catch (IOException e) {
                System.out.println("exception:" + e);
            }
            // The stage advances even if splash.png failed to load.
            splashStage = 1;
        }
    }

    public void exitSplash() {
        soundPlayer.stopSound(SoundManager.SFX_CAROL);
        soundPlayer = null;
        splashImage = null;
    }

    // -----------------------------------------------------------------------
    // Options screen
    // -----------------------------------------------------------------------

    public void enterOptions() {
        clearKeys();
        loadMenuImages();
        menuCursor = 0;
    }

    public void renderOptions() {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        graphics.setFont(font);
        drawMenuFrame();
        // The content area runs from below the top strip and title down to the bottom strip. The
        // three rows are centred in it, with a gap of one twentieth of its height. For example, a
        // 320-high screen, 32-high strips, a 40-high title and a 16-high font give contentTop 74,
        // height 214, gap 10 and first row at 74 + (214 - 78) / 2 = 142.
        int contentTop = (2 + (menuImage.getHeight() / 8)) + titleImage.getHeight();
        int availableHeight = ((GameCanvas.screenHeight - (menuImage.getHeight() / 8)) - contentTop);
        int gap = availableHeight / 20;
        // The left edge is fixed by the width of the first difficulty label, so cycling the labels
        // does not shift the column.
        int itemX = (GameCanvas.screenWidth / 2) - (font.stringWidth("Level    " + optionLabels[0]) / 2);
        int itemsTop = contentTop + ((availableHeight - (3 * (font.getHeight() + gap))) / 2);
        // The select icon sits to the left of the highlighted row and is raised by a quarter of
        // its own height.
        graphics.drawImage(selectIcon, itemX - selectIcon.getWidth(),
                (itemsTop + (menuCursor * (font.getHeight() + gap))) - (selectIcon.getHeight() / 4),
                Graphics.LEFT | Graphics.TOP);
        graphics.setColor(0, 0, 0);
        graphics.drawString("Level    " + optionLabels[difficulty], itemX,
                itemsTop + (0 * (font.getHeight() + gap)), Graphics.LEFT | Graphics.TOP);
        graphics.drawString("Sound    " + optionLabels[3 + soundSetting], itemX,
                itemsTop + (1 * (font.getHeight() + gap)), Graphics.LEFT | Graphics.TOP);
        graphics.drawString("Back", itemX,
                itemsTop + (2 * (font.getHeight() + gap)), Graphics.LEFT | Graphics.TOP);

        // The cursor wraps over the three rows: down from 2 goes to 0, and up from 0 goes to 2.
        if (isKeyReleased(Canvas.DOWN) || isKeyReleased(Canvas.KEY_NUM8)) {
            menuCursor++;
            if (menuCursor > 2) menuCursor = 0;
        }
        if (isKeyReleased(Canvas.UP) || isKeyReleased(Canvas.KEY_NUM2)) {
            menuCursor--;
            if (menuCursor < 0) menuCursor = 2;
        }
        // On row 0, fire cycles difficulty 0, 1, 2 and back to 0. On row 1 it flips sound between
        // 0 and 1. On row 2 it returns to the main menu.
        if (isKeyReleased(Canvas.KEY_NUM5) || isKeyReleased(Canvas.FIRE)) {
            if (menuCursor == 0) {
                difficulty++;
                if (difficulty > 2) difficulty = 0;
            }
            if (menuCursor == 1) {
                soundSetting = (soundSetting == 1) ? 0 : 1;
            }
            if (menuCursor == 2) {
                setState(STATE_MAIN_MENU);
            }
        }
        // KEY_SELECT leaves from any row without changing a setting. The change is still saved
        // through exitOptions.
        if (isKeyReleased(KEY_SELECT)) {
            setState(STATE_MAIN_MENU);
        }
    }

    public void exitOptions() {
        // Every way out of the options screen passes through here, so changes are saved whether
        // Back or KEY_SELECT was used.
        saveManager.saveOptions();
        releaseMenuImages();
    }

    // -----------------------------------------------------------------------
    // Main menu
    // -----------------------------------------------------------------------

    public void enterMainMenu() {
        clearKeys();
        loadMenuImages();
        menuCursor = 0;
    }

    public void renderMainMenu() {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        graphics.setFont(font);
        drawMenuFrame();
        graphics.setColor(0, 0, 0);
        int contentTop = (2 + (menuImage.getHeight() / 8)) + titleImage.getHeight();
        int contentBottom = (GameCanvas.screenHeight - (menuImage.getHeight() / 8)) - font.getHeight();
        int availableHeight = contentBottom - contentTop;
        // Centring counts rows of plain font height, while the rows are drawn font height plus 3
        // apart.
        int totalItemHeight = GameStrings.MAIN_MENU_ITEMS.length * font.getHeight();
        int firstTop = contentTop + ((availableHeight - totalItemHeight) / 2);
        // The left edge is the screen centre minus the full width of the first item's text, so
        // that item ends at the centre line.
        int itemX = (GameCanvas.screenWidth / 2) - font.stringWidth(GameStrings.MAIN_MENU_ITEMS[0]);
        graphics.drawImage(selectIcon, (itemX - selectIcon.getWidth()) - 2,
                (firstTop + (menuCursor * (font.getHeight() + 3))) - 3, Graphics.LEFT | Graphics.TOP);
        for (int i = 0; i < GameStrings.MAIN_MENU_ITEMS.length; i++) {
            graphics.drawString(GameStrings.MAIN_MENU_ITEMS[i], itemX,
                    firstTop + (i * (font.getHeight() + 3)), Graphics.LEFT | Graphics.TOP);
        }
        if (isKeyReleased(Canvas.DOWN) || isKeyReleased(Canvas.KEY_NUM8)) {
            menuCursor++;
            // Both directions wrap around the length of GameStrings.MAIN_MENU_ITEMS.
            if (menuCursor >= GameStrings.MAIN_MENU_ITEMS.length) menuCursor = 0;
        }
        if (isKeyReleased(Canvas.UP) || isKeyReleased(Canvas.KEY_NUM2)) {
            menuCursor--;
            if (menuCursor < 0) menuCursor = GameStrings.MAIN_MENU_ITEMS.length - 1;
        }
        if (isKeyReleased(Canvas.KEY_NUM5) || isKeyReleased(Canvas.FIRE)) {
            // Cursor positions follow the order of GameStrings.MAIN_MENU_ITEMS. Position 0 opens
            // the load menu, 5 asks the MIDlet to destroy itself, and positions above 5 do
            // nothing.
            switch (menuCursor) {
                case 0:
                    setState(STATE_LOAD_MENU);
                    break;
                case 1:
                    setState(STATE_OPTIONS);
                    break;
                case 2:
                    setState(STATE_HELP);
                    break;
                case 3:
                    setState(STATE_HIGH_SCORES);
                    break;
                case 4:
                    setState(STATE_CREDITS);
                    break;
                case 5:
                    canvas.midlet.destroyApp(false);
                    break;
            }
        }
    }

    public void exitMainMenu() {
        releaseMenuImages();
    }

    // -----------------------------------------------------------------------
    // Load menu
    // -----------------------------------------------------------------------

    public void enterLoadMenu() {
        clearKeys();
        loadMenuImages();
        menuCursor = 0;
    }

    public void renderLoadMenu() {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        graphics.setFont(font);
        drawMenuFrame();
        graphics.setColor(0, 0, 0);
        int contentTop = (2 + (menuImage.getHeight() / 8)) + titleImage.getHeight();
        int availableHeight = ((GameCanvas.screenHeight - (menuImage.getHeight() / 8)) - contentTop);
        int gap = availableHeight / 20;
        // The column is placed by centring the New Game label's width, so the three labels share
        // one left edge.
        int itemX = (GameCanvas.screenWidth / 2) - (font.stringWidth(newGameLabel) / 2);
        int itemsTop = contentTop + ((availableHeight - (3 * (font.getHeight() + gap))) / 2);
        graphics.drawImage(selectIcon, itemX - selectIcon.getWidth(),
                (itemsTop + (menuCursor * (font.getHeight() + gap))) - (selectIcon.getHeight() / 4),
                Graphics.LEFT | Graphics.TOP);
        graphics.drawString(newGameLabel, itemX, itemsTop + (0 * (font.getHeight() + gap)),
                Graphics.LEFT | Graphics.TOP);
        // Load Game is drawn in light grey when there is no save data, and black is restored
        // before Back is drawn.
        if (!saveManager.hasSaveData()) {
            graphics.setColor(200, 200, 200);
        }
        graphics.drawString(loadGameLabel, itemX, itemsTop + (1 * (font.getHeight() + gap)),
                Graphics.LEFT | Graphics.TOP);
        graphics.setColor(0, 0, 0);
        graphics.drawString(backLabel, itemX, itemsTop + (2 * (font.getHeight() + gap)),
                Graphics.LEFT | Graphics.TOP);
        if (isKeyReleased(Canvas.DOWN) || isKeyReleased(Canvas.KEY_NUM8)) {
            menuCursor++;
            // Without save data the cursor skips row 1. Down from 0 passes 1 and lands on 2, and
            // up from 2 passes 1 and lands on 0.
            if (!saveManager.hasSaveData() && menuCursor == 1) menuCursor = 2;
            if (menuCursor > 2) menuCursor = 0;
        }
        if (isKeyReleased(Canvas.UP) || isKeyReleased(Canvas.KEY_NUM2)) {
            menuCursor--;
            if (!saveManager.hasSaveData() && menuCursor == 1) menuCursor = 0;
            if (menuCursor < 0) menuCursor = 2;
        }
        if (isKeyReleased(Canvas.KEY_NUM5) || isKeyReleased(Canvas.FIRE)) {
            switch (menuCursor) {
                case 0:
                    // The flag tells startGame whether to call loadGame once the new world exists.
                    // Row 1 is reachable only when save data exists.
                    loadSavedGame = false;
                    setState(STATE_GAME);
                    break;
                case 1:
                    loadSavedGame = true;
                    setState(STATE_GAME);
                    break;
                case 2:
                    setState(STATE_MAIN_MENU);
                    break;
            }
        }
    }

    public void exitLoadMenu() {
        releaseMenuImages();
    }

    // -----------------------------------------------------------------------
    // Help menu
    // -----------------------------------------------------------------------

    public void enterHelp() {
        clearKeys();
        loadMenuImages();
        menuCursor = 0;
        try {
            scrollImage = Image.createImage(scrollGfxPath);
        } catch (Exception e) {
        }
        String completeLine = "";
        String currentLine = "";
        try {
            // Help.txt is read twice, one byte at a time. The first pass counts line feeds to size
            // helpLines, and the second collects the characters between them.
            InputStream is = getClass().getResourceAsStream("/LordaNix/gfx/Help.txt");
            byte[] buffer = new byte[1];
            int lineCount = 0;
            while (is.read(buffer) != -1) {
                if (buffer[0] == '\n') {
                    // Text after the last line feed is neither counted nor stored.
                    lineCount++;
                }
            }
            is.close();
            is = null;
            helpLines = new String[lineCount];
            is = getClass().getResourceAsStream("/LordaNix/gfx/Help.txt");
            int index = 0;
            while (is.read(buffer) != -1) {
                String chunk = new String(buffer);
                if (!chunk.endsWith(String.valueOf('\n'))) {
                    currentLine = currentLine.concat(chunk);
                } else {
                    // drop the character before the line feed
                    completeLine = currentLine.substring(0, currentLine.length() - 1);
                    helpLines[index++] = completeLine;
                    currentLine = "";
                }
            }
            is.close();
            is = null;
            currentLine = null;
            completeLine = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void renderHelp() {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        graphics.setFont(font);
        drawMenuFrame();
        graphics.setColor(0, 0, 0);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int contentTop = (2 + (menuImage.getHeight() / 8)) + titleImage.getHeight();
        int contentBottom = (GameCanvas.screenHeight - (menuImage.getHeight() / 8)) - (font.getHeight() - 1);
        int contentHeight = contentBottom - contentTop;
        // Each line is budgeted font height plus 1 pixel, with 2 pixels of margin. For example, a
        // 200-pixel area and a 14-pixel font give 198 / 15 = 13 visible lines.
        int visibleLines = (contentHeight - 2) / (font.getHeight() + 1);
        // endLine is clamped so that the last page draws only the lines that exist.
        int endLine = menuCursor + visibleLines;
        if (endLine >= helpLines.length) {
            endLine = helpLines.length;
        }
        for (int i = menuCursor; i < endLine; i++) {
            graphics.drawString(helpLines[i], 5,
                    (1 + contentTop) + ((i - menuCursor) * font.getHeight()),
                    Graphics.LEFT | Graphics.TOP);
        }
        int scrollThird = scrollImage.getHeight() / 3;
        int scrollbarX = (GameCanvas.screenWidth - 4) - scrollImage.getWidth();
        // The first third of the scroll image is the top cap, drawn at the top of the area.
        graphics.setClip(scrollbarX, contentTop + 2, scrollImage.getWidth(), scrollThird);
        graphics.drawImage(scrollImage, scrollbarX, contentTop + 2,
                Graphics.LEFT | Graphics.TOP);
        graphics.setClip(scrollbarX, contentBottom - 2, scrollImage.getWidth(), scrollThird);
        // The image is shifted up one third, so the clip at the bottom of the area shows its
        // second third as the bottom cap.
        graphics.drawImage(scrollImage, scrollbarX, (contentBottom - 2) - scrollThird,
                Graphics.LEFT | Graphics.TOP);
        int trackY = (contentTop + 1) + scrollThird;
        int trackRange = (contentHeight - 2) - (scrollThird * 2);
        // The scale factor of 1000 keeps the fraction in integer arithmetic, giving offset =
        // menuCursor * trackRange / (lines - visible). For example, a trackRange of 120 with 40
        // lines and 13 visible gives scaledTrack 4444, and cursor 13 gives offset 57.
        int scaledTrack = (trackRange * 1000) / (helpLines.length - visibleLines);
        int offset = (menuCursor * scaledTrack) / 1000;
        graphics.setClip(scrollbarX, trackY + offset, scrollImage.getWidth(), scrollThird);
        // The image is shifted up two thirds, so the clip shows its last third as the thumb, moved
        // down by offset.
        graphics.drawImage(scrollImage, scrollbarX,
                (contentTop + scrollThird) + offset - (scrollThird * 2),
                Graphics.LEFT | Graphics.TOP);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Down pages forward a full screen, clamped so the last page is full. Up pages back,
        // clamped at 0.
        if (isKeyReleased(Canvas.DOWN) || isKeyReleased(Canvas.KEY_NUM8)) {
            menuCursor += visibleLines;
            if (menuCursor > helpLines.length - visibleLines) {
                menuCursor = helpLines.length - visibleLines;
            }
        } else if (isKeyReleased(Canvas.UP) || isKeyReleased(Canvas.KEY_NUM2)) {
            menuCursor -= visibleLines;
            if (menuCursor < 0) menuCursor = 0;
        } else if (isKeyReleased(KEY_ANY)) {
            setState(STATE_MAIN_MENU);
        }
        if (isKeyReleased(KEY_SELECT)) {
            setState(STATE_MAIN_MENU);
        }
    }

    public void exitHelp() {
        scrollImage = null;
        helpLines = null;
        releaseMenuImages();
    }

    // -----------------------------------------------------------------------
    // High scores
    // -----------------------------------------------------------------------

    public void enterHighScores() {
        loadMenuImages();
        // A fresh HighScores is loaded on each entry, so the table shows whatever submit stored
        // last.
        highScores = new HighScores();
        highScores.loadAll();
    }

    public void renderHighScores() {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        graphics.setFont(font);
        drawMenuFrame();
        int contentTop = (2 + (menuImage.getHeight() / 8)) + titleImage.getHeight();
        int contentBottom = (GameCanvas.screenHeight - (menuImage.getHeight() / 8)) - font.getHeight();
        int availableHeight = contentBottom - contentTop;
        // The five rows are spaced by font height plus one fortieth of the area, and are centred
        // in it.
        int gap = availableHeight / 40;
        int listHeight = gap + font.getHeight();
        int listTop = contentTop + ((availableHeight - (5 * listHeight)) / 2);
        graphics.setColor(0, 0, 0);
        for (int i = 0; i < 5; i++) {
            // Scores end one twelfth in from the right edge, while names start one twelfth in from
            // the left.
            graphics.drawString(highScores.names[i], GameCanvas.screenWidth / 12,
                    listTop + (i * (gap + font.getHeight())), Graphics.LEFT | Graphics.TOP);
            graphics.drawString(Integer.toString(highScores.scores[i]),
                    GameCanvas.screenWidth - (GameCanvas.screenWidth / 12),
                    listTop + (i * (gap + font.getHeight())), Graphics.RIGHT | Graphics.TOP);
        }
        graphics.drawString(pressAnyKeyLabel,
                (GameCanvas.screenWidth / 2) - (font.stringWidth("Press Any Key") / 2),
                (GameCanvas.screenHeight - (menuImage.getHeight() / 8)) - font.getHeight(),
                Graphics.LEFT | Graphics.TOP);
        // Any released key returns to the main menu.
        if (isKeyReleased(KEY_ANY)) {
            setState(STATE_MAIN_MENU);
        }
    }

    public void exitHighScores() {
        releaseMenuImages();
    }

    // -----------------------------------------------------------------------
    // Name entry
    // -----------------------------------------------------------------------

    public void enterNameEntry() {
        clearKeys();
        loadMenuImages();
        try {
            HighScores highScores = new HighScores();
            highScores.loadAll();
            // The stored table is copied into the working arrays. A failure is swallowed and
            // leaves the arrays as they were.
            for (int i = 0; i < highScores.scores.length; i++) {
                highScoreNames[i] = highScores.names[i];
                highScoreValues[i] = highScores.scores[i];
            }
        } catch (Exception e) {
        }
        // Finds the first slot whose score is strictly lower, so an equal score stays above the
        // new one. For example, with 500, 400, 300, 200, 100 and a score of 300, the slot is 3.
        int slot = 0;
        while (slot < 5 && score <= highScoreValues[slot]) {
            slot++;
        }
        if (slot != 5) {
            // Shifts the entries below the slot down by one, which drops the old fifth entry.
            for (int j = 4; j > slot; j--) {
                highScoreNames[j] = highScoreNames[j - 1];
                highScoreValues[j] = highScoreValues[j - 1];
            }
            editRow = slot;
            editColumn = 0;
            // Eight spaces give one cell per letter, and the name is then edited in place.
            highScoreNames[slot] = "        ";
            highScoreValues[slot] = score;
        } else {
            setState(STATE_MAIN_MENU);
        }
    }

    public void renderNameEntry() {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        graphics.setFont(font);
        drawMenuFrame();
        graphics.setColor(0, 0, 0);
        graphics.drawString("You Have A High Score", 10,
                ((GameCanvas.screenHeight / 2) - (font.getHeight() * 2)) - 5,
                Graphics.LEFT | Graphics.TOP);
        graphics.drawString("Enter Your Name", 10,
                (GameCanvas.screenHeight / 2) - (font.getHeight() * 1),
                Graphics.LEFT | Graphics.TOP);
        // Clear and End are drawn as a single string. The box for Clear (column 8) starts 3 pixels
        // left of the string, and the box for End (column 9) starts 2 pixels left of that word.
        // Each box is 4 pixels wider and taller than its word.
        int confirmWidth = font.stringWidth("Clear   End");
        graphics.drawString("Clear   End", (GameCanvas.screenWidth - 5 - 32) - confirmWidth,
                ((GameCanvas.screenHeight / 2) + (font.getHeight() * 3)),
                Graphics.LEFT | Graphics.TOP);
        if (editColumn == 8) {
            graphics.drawRect((GameCanvas.screenWidth - 8 - 32) - confirmWidth,
                    (((GameCanvas.screenHeight / 2) + (font.getHeight() * 3)) - 2),
                    font.stringWidth("Clear") + 4,
                    font.getHeight() + 4);
        } else if (editColumn == 9) {
            graphics.drawRect(((GameCanvas.screenWidth - 7 - 32) - confirmWidth) + font.stringWidth("Clear   "),
                    (((GameCanvas.screenHeight / 2) + (font.getHeight() * 3)) - 2),
                    font.stringWidth("End") + 4,
                    font.getHeight() + 4);
        }
        // Each of the eight cells is as wide as 'W', with the width of 'I' as spacing, and the row
        // of eight steps is centred. For example, widths of 10 and 4 give a step of 14 and a row
        // starting 56 pixels left of centre.
        int charW = font.charWidth('W');
        int charI = font.charWidth('I');
        int blockStep = charW + charI;
        for (int i = 0; i < 8; i++) {
            int blockX = ((GameCanvas.screenWidth / 2) - (blockStep * 4)) + (i * blockStep);
            // Two one-pixel lines make a two-pixel underline below each cell.
            graphics.drawLine(blockX, ((GameCanvas.screenHeight / 2) + (font.getHeight() * 2)) + 3,
                    blockX + charW, ((GameCanvas.screenHeight / 2) + (font.getHeight() * 2)) + 3);
            graphics.drawLine(blockX, ((GameCanvas.screenHeight / 2) + (font.getHeight() * 2)) + 4,
                    blockX + charW, ((GameCanvas.screenHeight / 2) + (font.getHeight() * 2)) + 4);
        }
        for (int i = 0; i < highScoreNames[editRow].length(); i++) {
            // Each letter is centred over its cell by half the difference from the width of 'W'.
            // An 'I' 4 wide in a 10-wide cell is shifted right by 3.
            int charX = (((GameCanvas.screenWidth / 2) - (blockStep * 4)) + (i * blockStep))
                    - (font.charWidth(highScoreNames[editRow].charAt(i)) - charW) / 2;
            graphics.drawString(String.valueOf(highScoreNames[editRow].charAt(i)), charX,
                    (GameCanvas.screenHeight / 2) + font.getHeight(),
                    Graphics.LEFT | Graphics.TOP);
            // Marks the edited cell with an upward triangle above the letter and a downward one
            // below it. The markers only appear on columns 0..7, never on Clear or End.
            if (i == editColumn) {
                int leftX = ((GameCanvas.screenWidth / 2) - (blockStep * 4)) + (i * blockStep);
                int midX = leftX + charW / 2;
                int rightX = leftX + charW;
                graphics.drawLine(leftX, ((GameCanvas.screenHeight / 2) + 5) + 9,
                        midX, ((GameCanvas.screenHeight / 2) - 2) + 9);
                graphics.drawLine(midX, ((GameCanvas.screenHeight / 2) - 2) + 9,
                        rightX, ((GameCanvas.screenHeight / 2) + 5) + 9);
                graphics.drawLine(leftX, ((GameCanvas.screenHeight / 2) + 5) + 9,
                        rightX, ((GameCanvas.screenHeight / 2) + 5) + 9);
                graphics.drawLine(leftX, (GameCanvas.screenHeight / 2) + (font.getHeight() * 2) + 6,
                        midX, ((GameCanvas.screenHeight / 2) + (font.getHeight() * 2)) + 13);
                graphics.drawLine(midX, ((GameCanvas.screenHeight / 2) + (font.getHeight() * 2)) + 13,
                        rightX, (GameCanvas.screenHeight / 2) + (font.getHeight() * 2) + 6);
                graphics.drawLine(leftX, (GameCanvas.screenHeight / 2) + (font.getHeight() * 2) + 6,
                        rightX, (GameCanvas.screenHeight / 2) + (font.getHeight() * 2) + 6);
            }
        }
        // Up steps the letter forward. A space becomes '!' and then 'A', so a blank cell starts at
        // A, and anything past Z wraps to A.
        if ((isKeyReleased(Canvas.UP) || isKeyReleased(Canvas.KEY_NUM2)) && editColumn < 8) {
            char[] nameChars = highScoreNames[editRow].toCharArray();
            nameChars[editColumn]++;
            if (nameChars[editColumn] == '!') {
                nameChars[editColumn] = 'A';
            }
            if (nameChars[editColumn] > 'Z') {
                nameChars[editColumn] = 'A';
            }
            highScoreNames[editRow] = String.valueOf(nameChars);
        }
        // Down steps the letter back. A space or an A drops below 'A' and becomes Z.
        if ((isKeyReleased(Canvas.DOWN) || isKeyReleased(Canvas.KEY_NUM8)) && editColumn < 8) {
            char[] nameChars = highScoreNames[editRow].toCharArray();
            nameChars[editColumn]--;
            if (nameChars[editColumn] < 'A') {
                nameChars[editColumn] = 'Z';
            }
            highScoreNames[editRow] = String.valueOf(nameChars);
        }
        // editColumn wraps over 0..9, so moving right from End returns to the first letter.
        if (isKeyReleased(Canvas.RIGHT) || isKeyReleased(Canvas.KEY_NUM6)) {
            editColumn++;
            if (editColumn > 9) {
                editColumn = 0;
            }
        }
        if (isKeyReleased(Canvas.LEFT) || isKeyReleased(Canvas.KEY_NUM4)) {
            editColumn--;
            if (editColumn < 0) {
                editColumn = 9;
            }
        }
        // On Clear, fire blanks the rightmost non-space character, checking indexes 7 down to 1.
        if (isKeyReleased(Canvas.FIRE) || isKeyReleased(Canvas.KEY_NUM5)) {
            if (editColumn == 8) {
                char[] nameChars = highScoreNames[editRow].toCharArray();
                for (int clearIndex = nameChars.length - 1; clearIndex > 0; clearIndex--) {
                    if (nameChars[clearIndex] != ' ') {
                        nameChars[clearIndex] = ' ';
                        break;
                    }
                }
                highScoreNames[editRow] = String.valueOf(nameChars);
            } else if (editColumn == 9) {
                try {
                    HighScores highScores = new HighScores();
                    highScores.loadAll();
                    highScores.submit(highScoreValues[editRow], highScoreNames[editRow]);
                } catch (Exception e) {
                }
                setState(STATE_HIGH_SCORES);
            }
        }
    }

    public void exitNameEntry() {
        releaseMenuImages();
    }

    // -----------------------------------------------------------------------
    // Credits
    // -----------------------------------------------------------------------

    public void enterCredits() {
        clearKeys();
        loadMenuImages();
        try {
            creditImage = Image.createImage(creditsPath);
        } catch (Exception e) {
        }
        menuCursor = 0;
        creditLine = 0;
        stateTimer = System.currentTimeMillis();
    }

    public void renderCredits() {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        graphics.setFont(font);
        drawMenuFrame();
        int contentTop = (2 + (menuImage.getHeight() / 8)) + titleImage.getHeight();
        int contentBottom = (GameCanvas.screenHeight - (menuImage.getHeight() / 8)) - font.getHeight();
        int availableHeight = contentBottom - contentTop;
        // The credit image is centred vertically in the content area and horizontally on screen.
        int creditTop = contentTop + ((availableHeight - creditImage.getHeight()) / 2);
        graphics.drawImage(creditImage, (GameCanvas.screenWidth / 2) - (creditImage.getWidth() / 2),
                creditTop, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(255, 255, 255);
        // Every 1500 ms the next page of GameStrings.CREDITS is shown, wrapping to the first page.
        if (System.currentTimeMillis() - stateTimer > 1500L) {
            creditLine++;
            if (creditLine > GameStrings.CREDITS.length - 1) {
                creditLine = 0;
            }
            stateTimer = System.currentTimeMillis();
        }
        // The image height left over after the text lines is divided by the line count and halved,
        // and the result is used as extra space between lines. For example, a 120-high image with
        // three 16-high lines gives (120 - 48) / 3 / 2 = 12.
        int lineHeight = (creditImage.getHeight()
                - (GameStrings.CREDITS[creditLine].length * font.getHeight()))
                / GameStrings.CREDITS[creditLine].length / 2;
        for (int i = 0; i < GameStrings.CREDITS[creditLine].length; i++) {
            // Each line is centred on the image: image left edge plus half its width, minus half
            // the text width.
            graphics.drawString(GameStrings.CREDITS[creditLine][i],
                    (((GameCanvas.screenWidth / 2) - (creditImage.getWidth() / 2))
                            + ((creditImage.getWidth() / 2)
                            - (font.stringWidth(GameStrings.CREDITS[creditLine][i]) / 2))),
                    creditTop + (font.getHeight() * i) + (creditImage.getHeight() / 7) + (i * lineHeight),
                    Graphics.LEFT | Graphics.TOP);
        }
        graphics.setColor(0, 0, 0);
        graphics.drawString(pressAnyKeyLabel,
                (GameCanvas.screenWidth / 2) - (font.stringWidth("Press Any Key") / 2),
                (GameCanvas.screenHeight - (menuImage.getHeight() / 8)) - font.getHeight(),
                Graphics.LEFT | Graphics.TOP);
        if (isKeyReleased(KEY_ANY)) {
            setState(STATE_MAIN_MENU);
        }
    }

    public void exitCredits() {
        releaseMenuImages();
        creditImage = null;
    }

    // -----------------------------------------------------------------------
    // Game
    // -----------------------------------------------------------------------

    public void startGame() {
        // The world is created and started before any saved game is loaded, so loadProgress has a
        // gameWorld to read into.
        clearKeys();
        System.gc();
        gameWorld = new GameWorld();
        gameWorld.start(this);
        paused = false;
        pauseRequested = false;
        if (loadSavedGame) {
            // Clearing the flag makes a later New Game start fresh.
            loadSavedGame = false;
            saveManager.loadGame();
        }
        System.gc();
    }

    public void renderGame() {
        if (paused) {
            // While paused, only the pause menu is drawn. Action 1 resumes, action 2 goes to the
            // main menu, and other values stay paused. Game input and world drawing are skipped.
            int action = saveManager.drawPauseMenu(graphics);
            if (action == 1) {
                paused = !paused;
            }
            if (action == 2) {
                setState(STATE_MAIN_MENU);
            }
            return;
        }
        // paused is always false at this point, so this toggle always starts a pause. Drawing then
        // switches to saveManager's back buffer for the rest of the frame, so the world frame
        // rendered below lands in that buffer.
        if (isKeyReleased(KEY_SELECT) || pauseRequested) {
            paused = !paused;
            pauseRequested = false;
            if (paused) {
                graphics = saveManager.getBackBuffer();
                saveManager.setRecordName("LordaNix");
            }
        }
        // Held keys, not releases, drive the world, so each call repeats on every frame while the
        // key is down. Any held key also calls advance.
        if (isKeyPressed(KEY_ANY)) {
            gameWorld.advance();
        }
        if (isKeyPressed(Canvas.LEFT) || isKeyPressed(Canvas.KEY_NUM4)) {
            gameWorld.pressLeft();
        }
        if (isKeyPressed(Canvas.RIGHT) || isKeyPressed(Canvas.KEY_NUM6)) {
            gameWorld.pressRight();
        }
        if (isKeyPressed(Canvas.FIRE) || isKeyPressed(Canvas.KEY_NUM5)) {
            gameWorld.releasePress();
        }
        if (isKeyPressed(Canvas.DOWN) || isKeyPressed(Canvas.KEY_NUM8)) {
            gameWorld.pressDown();
        }
        if (isKeyPressed(Canvas.UP) || isKeyPressed(Canvas.KEY_NUM2)) {
            gameWorld.decreaseSpeed();
        }
        if (isKeyPressed(Canvas.KEY_STAR)) {
            gameWorld.moveLaneLeft();
        }
        if (isKeyPressed(Canvas.KEY_POUND)) {
            gameWorld.moveLaneRight();
        }
        if (isKeyPressed(Canvas.KEY_NUM0)) {
            gameWorld.increaseSpeed();
        }
        gameWorld.render(graphics);
        // The world may leave a narrower clip, so the clip is reset to the full screen.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public void endGame() {
        // Public entry for ending play. The game state's exit hook, stopGame, has an empty body,
        // so gameWorld stays referenced until the next startGame replaces it.
        setState(STATE_GAME_OVER);
    }

    public void stopGame() {
    }

    // -----------------------------------------------------------------------
    // Game over
    // -----------------------------------------------------------------------

    public void enterGameOver() {
        // Reads the static score that GameWorld keeps, which the following game-over frame then
        // compares.
        score = GameWorld.score;
    }

    public void renderGameOver() {
        // Game over draws nothing. On its first frame it routes the player onward, and only a
        // score strictly above the lowest stored one leads to name entry.
        int lowestScore = new HighScores().getLowestScore();
        if (score > lowestScore) {
            setState(STATE_NAME_ENTRY);
        } else {
            setState(STATE_HIGH_SCORES);
        }
    }

    public void exitGameOver() {
    }

    // -----------------------------------------------------------------------
    // Persistence
    // -----------------------------------------------------------------------

    public void loadProgress(DataInputStream dataInput) {
        // Both persistence methods forward the stream to gameWorld, so they need a game to have
        // been started first.
        gameWorld.readState(dataInput);
    }

    public void saveProgress(DataOutputStream dataOutput) {
        gameWorld.writeState(dataOutput);
    }
}
