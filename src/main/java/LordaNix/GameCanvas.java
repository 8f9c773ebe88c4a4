/*
 * Full-screen canvas that drives the game. The constructor sizes an off-screen buffer to the
 * display, starts the GameScreens core and schedules a RepaintTask every 100 ms. Each paint that
 * results has the core render into the buffer, and the buffer is then copied to the screen. Key
 * events are translated and passed to the core as pressed or released codes. Hiding the canvas
 * during play asks the core to pause.
 */
package LordaNix;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas
{

    public GameScreens core;
    Display display;
    GameMIDlet midlet;
    boolean running;
    private Graphics backGraphics;
    private Image backBuffer;
    private boolean initialized;
    /**
     * Both are static and are read after setFullScreenMode(true), so the most recently built
     * canvas sets them for every reader.
     */
    public static int screenWidth, screenHeight;
    public static final int KEY_ALT = 75;
    public static final int KEY_SOFT_RIGHT = -7;
    Timer timer;
    public RepaintTask repaintTask;

    public GameCanvas(GameMIDlet midlet, Display display) {
        super();
        this.midlet = midlet;
        this.display = display;
        // Full-screen mode is switched on before the size is read, so the back buffer matches the
        // area the canvas has in that mode.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();
        core = new GameScreens(this);
        core.start();
        running = true;

        // The timer starts only after core is built and started, because its first run at delay 0
        // can trigger paint, which uses core. After that it requests a repaint every 100 ms, about
        // ten per second.
        timer = new Timer();
        repaintTask = new RepaintTask(this);
        timer.schedule(repaintTask, 0, 100);

        initialized = true;
    }

    protected void paint(Graphics g) {
        // The frame is drawn fully into the back buffer and copied in one drawImage, so the screen
        // never shows a half-drawn frame.
        core.render(backGraphics);
        g.drawImage(backBuffer, 0, 0, Graphics.TOP + Graphics.LEFT);
    }

    public void keyPressed(int keyCode) {

        // The right soft key is passed to GameScreens as KEY_SELECT. It is checked first because
        // negative codes otherwise go through getGameAction.
        if (keyCode == KEY_SOFT_RIGHT) {
            core.setKeyPressed(GameScreens.KEY_SELECT);
            return;
        }

        // Positive codes, such as the numeric keys, pass through unchanged. Negative device codes
        // are mapped to a game action such as UP or FIRE, and codes with no action (getGameAction
        // returns 0) are dropped.
        if (keyCode > 0) {
            core.setKeyPressed(keyCode);
        } else if (getGameAction(keyCode) != 0) {
            core.setKeyPressed(getGameAction(keyCode));
        }
    }

    public void keyReleased(int keyCode) {
        if (keyCode == KEY_SOFT_RIGHT) {
            core.setKeyReleased(GameScreens.KEY_SELECT);
            return;
        }

        // This is the same mapping as keyPressed, so a release reaches the core with the same code
        // its press used.
        if (keyCode > 0) {
            core.setKeyReleased(keyCode);
        } else if (getGameAction(keyCode) != 0) {
            core.setKeyReleased(getGameAction(keyCode));
        }
    }

    public void onResume() {
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The timer repaints on its own; this adds one extra repaint request and first marks the game
     * as running.
     */
    public void requestRepaint() {
        if (!running) {
            running = true;
        }
        this.repaint();
    }

    /**
     * This only acts while running is true, so repeated calls do nothing until requestRepaint sets
     * it again.
     */
    public void pauseGame() {
        if (running) {
            running = false;
            this.display.setCurrent(this);
        }
    }

    /**
     * Called when the canvas is hidden. A pause is requested only while currentState is
     * STATE_GAME, and keys are cleared so none stay held.
     */
    protected void hideNotify() {
        if (core.currentState == core.STATE_GAME) {
            core.pauseRequested = true;
            core.clearKeys();
        }
    }
}
