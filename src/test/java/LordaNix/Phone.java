package LordaNix;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;

/**
 * Runs GameMIDlet in MicroEmulator's headless host, in this JVM, as the phone would. The host
 * keeps static state, so it is started once for the whole test run. The canvas's repaint timer is
 * cancelled, so that frames are drawn only by frame().
 */
final class Phone {

    static GameMIDlet midlet;
    static GameCanvas canvas;
    static GameScreens core;
    static Graphics screen;

    private Phone() {
    }

    static synchronized void start() throws InterruptedException {
        if (canvas != null) {
            return;
        }
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "LordaNix.GameMIDlet"});
        for (int i = 0; i < 200 && canvas == null; i++) {
            MIDlet current = MIDletBridge.getCurrentMIDlet();
            if (current instanceof GameMIDlet
                    && Display.getDisplay(current).getCurrent() instanceof GameCanvas) {
                midlet = (GameMIDlet) current;
                canvas = (GameCanvas) Display.getDisplay(current).getCurrent();
            } else {
                Thread.sleep(50);
            }
        }
        canvas.timer.cancel();
        // Lets a paint that the timer had already started finish.
        Thread.sleep(300);
        core = canvas.core;
        screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight).getGraphics();
    }

    static void frame() {
        core.render(screen);
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** Presses and releases a key code, with a frame drawn after each. */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        frame();
        canvas.keyReleased(keyCode);
        frame();
    }

    /** Presses the device key of a MIDP game action, such as Canvas.FIRE. */
    static void pressAction(int gameAction) {
        press(canvas.getKeyCode(gameAction));
    }

    /** Gets to the main menu: through the splash by keys, from elsewhere by setState. */
    static void mainMenu() {
        for (int i = 0; i < 4 && core.currentState != core.STATE_MAIN_MENU; i++) {
            if (core.currentState == core.STATE_SPLASH) {
                press(Canvas.KEY_NUM1);
            } else {
                frame();
                core.setState(core.STATE_MAIN_MENU);
            }
        }
        assertEquals(core.STATE_MAIN_MENU, core.currentState);
    }

    /** Opens a main menu entry: Down to it, then Fire. */
    static void open(int menuItem) {
        mainMenu();
        for (int i = 0; i < menuItem; i++) {
            pressAction(Canvas.DOWN);
        }
        pressAction(Canvas.FIRE);
    }

    /** From the main menu: Play, New Game, and a key that ends the intro. */
    static void newGame() {
        mainMenu();
        pressAction(Canvas.FIRE);
        pressAction(Canvas.FIRE);
        assertEquals(core.STATE_GAME, core.currentState);
        frame();
        press(Canvas.KEY_NUM1);
        assertEquals(2, world("gameState"));
    }

    static void deleteStore(String name) throws Exception {
        RecordStore.openRecordStore(name, true).closeRecordStore();
        RecordStore.deleteRecordStore(name);
    }

    /** Reads a field of the running GameWorld that the game keeps to itself. */
    static int world(String name) {
        return ((Number) worldField(name)).intValue();
    }

    static Object worldField(String name) {
        try {
            Field field = GameWorld.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(core.gameWorld);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void setWorld(String name, Object value) {
        try {
            Field field = GameWorld.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(core.gameWorld, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
