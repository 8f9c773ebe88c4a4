/*
 * Pause screen and the saving of progress and options through the MIDP record store. drawPauseMenu
 * is called each frame. It tiles a pattern into a fixed buffer once per visit and copies that
 * buffer to the screen. It then shows either a timed saving indicator or the three-item menu, and
 * reads released keys to move the selection or return a choice. Choosing Save only sets a flag, so
 * the write happens on the next call. Every store name is built from recordName, so setRecordName
 * comes before any load or save.
 */
package LordaNix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Pause overlay: it tiles a pattern over the back buffer, runs the Save/Resume/Exit selection, and
 * keeps progress and options in record stores named from recordName. Each store uses only record 1.
 */
public class PauseMenu {

    /**
     * A fixed-size image, reused by drawBackground and drawPauseMenu as the pause backdrop.
     */
    public Image backBuffer;
    public Image tileImage;

    public GameScreens core;

    /**
     * Index of the highlighted item: 0 Save, 1 Resume, 2 Exit. It wraps in both directions, so UP
     * from 0 gives 2.
     */
    public int selection = 0;
    public boolean saveRequested = false;
    public boolean backgroundTiled = false;
    public String recordName;
    /**
     * Counts down from 7 to 0 while the saving indicator shows, one step per 500 ms, so the
     * indicator lasts about 3.5 seconds. timeElapsed holds when the last step happened.
     */
    public int framesItStaysSaved = 0;
    public long timeElapsed = 0;

    /**
     * Holds the store opened by the latest load or save call; each of those calls opens it afresh.
     */
    private RecordStore rs = null;

    /**
     * Draws the string in black four times, one pixel off on each diagonal, then in the given
     * colour on top, which gives a one-pixel outline. When centered is true, x is ignored and the
     * text is centred on the canvas width.
     */
    private void drawOutlinedText(Graphics g, String str, int x, int y, int red, int green, int blue, boolean centered, boolean bold) {
        // Monospace medium font, bold or plain by the flag; the menu uses bold to mark the
        // selected item.
        Font font = Font.getFont(Font.FACE_MONOSPACE, bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        g.setFont(font);

        // This is half the text width. With centered true the text's left edge is half the canvas
        // width minus this value. For example, on a 176-pixel canvas a 60-pixel string starts at
        // 88 - 30 = 58.
        int width = font.stringWidth(str) / 2;

        g.setColor(0, 0, 0);

        if (centered) {
            int screenHalf = core.canvas.getWidth() / 2;
            g.drawString(str, screenHalf - width - 1, y - 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(str, screenHalf - width - 1, y + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(str, screenHalf - width + 1, y - 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(str, screenHalf - width + 1, y + 1, Graphics.TOP | Graphics.LEFT);

            g.setColor(red, green, blue);
            g.drawString(str, screenHalf - width, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(str, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(str, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(str, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(str, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);

            g.setColor(red, green, blue);
            g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public PauseMenu(GameScreens core) {

        this.core = core;

        // The buffer is always 176x220.
        backBuffer = Image.createImage(176, 220);

        try {
            tileImage = Image.createImage("/LordaNix/gfx/pst.png");
        } catch (Exception e) {
        }
    }

    /**
     * Resets the menu for a new store name. backgroundTiled false makes the next drawPauseMenu
     * tile the buffer again.
     */
    public void setRecordName(String name) {
        selection = 0;
        saveRequested = false;
        recordName = name;
        backgroundTiled = false;
        backBuffer.getGraphics().setColor(0, 0, 0);
    }

    public void drawBackground() // renders the game into the back buffer and tiles it over
    {
        Graphics g = backBuffer.getGraphics();

        // The core's graphics field is pointed at the buffer's context before core.render draws
        // into that same context.
        core.graphics = g;

        core.render(g);

        g.setColor(0, 0, 0);

        // Steps of 48 that stay below 300 give a 7x7 grid at 0, 48 and so on up to 288, which
        // reaches past the 176x220 buffer on both axes.
        for (int y = 0; y < 300; y += 48) {
            for (int x = 0; x < 300; x += 48) {
                g.drawImage(tileImage, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public Graphics getBackBuffer()
    {
        return backBuffer.getGraphics();
    }

    /**
     * Returns -1 while the menu stays open, including while the saving indicator shows. It returns
     * 0 when Save is chosen, 1 for Resume and 2 for Exit.
     */
    public int drawPauseMenu(Graphics g)
    {

        // saveRequested was set when FIRE returned 0 on an earlier frame. The counter of 7 starts
        // the saving indicator.
        if (saveRequested) {

            saveGame();

            saveRequested = false;

            framesItStaysSaved = 7;

            // Starts the 500 ms clock that the indicator uses to add its first dot.
            timeElapsed = System.currentTimeMillis();
        }

        // The tiles are drawn only once per menu entry. Each pass draws over what is already
        // there. backgroundTiled is cleared by Resume, Exit and setRecordName.
        if (!backgroundTiled) {
            Graphics g2 = backBuffer.getGraphics();

            // This is the same 7x7 grid as drawBackground, drawn over whatever the buffer already
            // holds.
            for (int y = 0; y < 300; y += 48) {
                for (int x = 0; x < 300; x += 48) {
                    g2.drawImage(tileImage, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }

            backgroundTiled = true;
        }

        // The buffer is copied every frame and the text is drawn over the copy, so the buffer
        // itself never holds menu text.
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

        if (framesItStaysSaved != 0) {
            // Drawn on the same row as Save, so the indicator takes the menu's place.
            drawOutlinedText(g, "Saving", 0, core.canvas.getHeight() / 2 - 5, 255, 255, 255, true, true);

            // Dots start 20 pixels left of centre and sit 7 pixels apart. Their number is 7 -
            // framesItStaysSaved, so it grows from 0 to 6 as the counter falls from 7 to 1.
            int dotsX = core.canvas.getWidth() / 2 - 20;

            for (int i = 0; i < 7 - framesItStaysSaved; i++) {
                drawOutlinedText(g, ".", dotsX + i * 7, core.canvas.getHeight() / 2, 255, 255, 255, false, true);
            }

            // This is measured by wall clock rather than by frames, so the counter falls every 500
            // ms whatever the frame rate.
            if (System.currentTimeMillis() - timeElapsed > 500) {
                framesItStaysSaved--;
                timeElapsed = System.currentTimeMillis();
            }

            // Keys are not read while the indicator shows.
            return -1;
        }

        drawOutlinedText(g, "PAUSED", 0, core.canvas.getHeight() / 2 - 20, 255, 255, 255, true, true);

        // Items sit 13 pixels apart, starting 5 pixels above the middle, and the selected item is
        // drawn bold.
        drawOutlinedText(g, "Save", 0, core.canvas.getHeight() / 2 - 5, 255, 255, 255, true, selection == 0);
        drawOutlinedText(g, "Resume", 0, core.canvas.getHeight() / 2 + 8, 255, 255, 255, true, selection == 1);
        drawOutlinedText(g, "Exit", 0, core.canvas.getHeight() / 2 + 21, 255, 255, 255, true, selection == 2);

        // The marker uses the same 13-pixel step. For example, selection 2 gives middle - 5 + 26 =
        // middle + 21, which is level with Exit.
        drawOutlinedText(g, ">", core.canvas.getWidth() / 2 - 50, core.canvas.getHeight() / 2 - 5 + 13 * selection, 255, 255, 255, false, false);

        // Only one release is handled per frame: UP or 2 first, then DOWN or 8, then FIRE or 5.
        // After a move, clearKeys is called.
        if (core.isKeyReleased(Canvas.UP) || core.isKeyReleased(Canvas.KEY_NUM2)) {
            selection--;
            if (selection < 0) {
                selection = 2;
            }

            core.clearKeys();
        } else if (core.isKeyReleased(Canvas.DOWN) || core.isKeyReleased(Canvas.KEY_NUM8)) {
            selection++;
            if (selection > 2) {
                selection = 0;
            }

            core.clearKeys();
        } else if (core.isKeyReleased(Canvas.FIRE) || core.isKeyReleased(Canvas.KEY_NUM5)) {
            switch (selection) {
                case 0:
                    // This only sets the flag; the save runs at the start of the next call, which
                    // then starts the indicator.
                    saveRequested = true;
                    return 0;

                case 1:
                    // Cleared so that the next visit to the menu tiles the buffer again.
                    backgroundTiled = false;
                    return 1;       // back

                case 2:
                    backgroundTiled = false;
                    return 2;       // exit
            }

            core.clearKeys();
        }

        return -1;

    }

    /**
     * True only when the next record ID is 2, meaning the store holds record 1 and nothing added
     * after it. Opening creates the store if it is missing, and it is closed again.
     */
    public boolean hasSaveData()
    {
        try {
            rs = RecordStore.openRecordStore(recordName, true);

        } catch (RecordStoreException ex) {
            return false;
        }

        try {
            if (rs.getNextRecordID() != 2) {
                return false;
            }
        } catch (RecordStoreException ex) {
            return false;
        } finally {
            closeStore();
        }

        return true;
    }

    /**
     * Returns 2 only when opening, reading or closing the store throws. An exception inside
     * loadProgress is caught and ignored, and the method still closes the store and returns 0.
     */
    public int loadGame()
    {
        try {
            rs = RecordStore.openRecordStore(recordName, true);
        } catch (RecordStoreException ex) {
            return 2;
        }

        try {
            // Next ID 2 means record 1 is the only one ever added. Opening with create true makes
            // a missing store empty, with next ID 1, so nothing is loaded and the core is left
            // unchanged.
            if (rs.getNextRecordID() == 2) {
                byte[] bArray = rs.getRecord(1);
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bArray);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

                try {

                    core.loadProgress(dataInputStream);

                } catch (Exception e2) {
                } finally {
                    dataInputStream = null;
                    bArray = null;
                    byteArrayInputStream = null;
                }
            }
        } catch (RecordStoreException ex) {
            return 2;
        }

        try {
            rs.closeRecordStore();

        } catch (RecordStoreException ex) {
            return 2;
        }

        return 0;
    }

    /**
     * Serialises the core's progress through saveProgress. It overwrites record 1 when the next ID
     * is 2 and otherwise adds a new record, so an empty store gets record 1. It returns 0 on
     * success and 2 on a failure.
     */
    public int saveGame() {
        // Cleared first so that a failed open leaves rs null rather than holding the handle from
        // an earlier call.
        rs = null;
        try {
            rs = RecordStore.openRecordStore(recordName, true);
        } catch (RecordStoreException ex) {
            return 2;
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        try {

            core.saveProgress(dataOutputStream);

        } catch (Exception e2) {
            // The store opened above is closed before the failure code is returned.
            closeStore();
            return 2;
        }

        byte[] bArray = byteArrayOutputStream.toByteArray();

        try {
            if (rs.getNextRecordID() == 2) {
                rs.setRecord(1, bArray, 0, bArray.length);
            } else {
                rs.addRecord(bArray, 0, bArray.length);
            }
        } catch (RecordStoreException ex) {
            closeStore();
            return 2;
        }

        try {
            rs.closeRecordStore();

        } catch (RecordStoreException ex) {
            return 2;
        }

        dataOutputStream = null;
        byteArrayOutputStream = null;
        bArray = null;

        return 0;
    }

    /**
     * Close failures are ignored, because callers use this on paths that already decide their own
     * return value.
     */
    private void closeStore() {
        try {
            rs.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * The options store is recordName + "OPTIONS" and holds two ints: difficulty, then
     * soundSetting. loadOptions reads them in this same order.
     */
    public int saveOptions() {
        rs = null;
        try {
            rs = RecordStore.openRecordStore(recordName + "OPTIONS", true);
        } catch (RecordStoreException ex) {
            return 2;
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        try {
            dataOutputStream.writeInt(core.difficulty);
            dataOutputStream.writeInt(GameScreens.soundSetting);
        } catch (Exception e2) {
            return 2;
        }

        byte[] bArray = byteArrayOutputStream.toByteArray();

        try {
            if (rs.getNextRecordID() == 2) {
                rs.setRecord(1, bArray, 0, bArray.length);
            } else {
                rs.addRecord(bArray, 0, bArray.length);
            }
        } catch (RecordStoreException ex) {
            closeStore();
            return 2;
        }

        try {
            rs.closeRecordStore();

        } catch (RecordStoreException ex) {
            return 2;
        }

        dataOutputStream = null;
        byteArrayOutputStream = null;
        bArray = null;

        return 0;
    }

    /**
     * If a readInt fails, the IOException is ignored and any value read before it stays set. For
     * example, difficulty can change while soundSetting does not, and the method still returns 0.
     */
    public int loadOptions() {
        try {
            rs = RecordStore.openRecordStore(recordName + "OPTIONS", true);
        } catch (RecordStoreException ex) {
            return 2;
        }

        try {
            if (rs.getNextRecordID() == 2) {
                byte[] bArray = rs.getRecord(1);
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bArray);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

                try {
                    core.difficulty = dataInputStream.readInt();
                    GameScreens.soundSetting = dataInputStream.readInt();
                } catch (IOException e2) {
                } finally {
                    dataInputStream = null;
                    bArray = null;
                    byteArrayInputStream = null;
                }
            } else {
                // The defaults when there is no options record are difficulty 0 and soundSetting
                // 1; SoundManager.playSound only plays when soundSetting is 1.
                core.difficulty = 0;
                GameScreens.soundSetting = 1;
            }

        } catch (RecordStoreException ex) {
            return 2;
        }

        try {
            rs.closeRecordStore();

        } catch (RecordStoreException ex) {
            return 2;
        }

        return 0;
    }
}
