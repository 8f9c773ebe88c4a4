package LordaNix;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It makes the one GameCanvas current and hands the pause and
 * destroy calls of the host on to it.
 */
public class GameMIDlet extends MIDlet {

    GameCanvas canvas;

    public void startApp() {
        // A later startApp comes after a pause, so the canvas made by the first one is kept.
        if (canvas == null) {
            canvas = new GameCanvas(this, Display.getDisplay(this));
        } else {
            canvas.onResume();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
        canvas.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
