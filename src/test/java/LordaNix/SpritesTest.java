/*
 * Checks TileMap cells, DrawableList order and windowing, Sprite frame sequences and collisions by
 * drawing onto small images and reading pixels back. Every test uses an 8x4 sheet holding two 4x4
 * frames, red then blue; tile 1 is the red frame, tile 2 the blue one and tile 0 is empty. Targets
 * are filled with white first, so white shows that nothing was drawn.
 */
package LordaNix;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules that the slope and its actors rest on: TileMap cells, DrawableList order, Sprite
 * frames and collisions. Images need the host's device, so the host is started first.
 */
public class SpritesTest {

    private static final int RED = 0xFF0000, BLUE = 0x0000FF, WHITE = 0xFFFFFF;

    @BeforeClass
    public static void startHost() throws Exception {
        // Images need the host's device.
        Phone.start();
    }

    /** A sheet of two 4x4 frames side by side: red, then blue. */
    private static Image twoFrameSheet() {
        Image sheet = Image.createImage(8, 4);
        Graphics g = sheet.getGraphics();
        g.setColor(RED);
        g.fillRect(0, 0, 4, 4);
        g.setColor(BLUE);
        g.fillRect(4, 0, 4, 4);
        return sheet;
    }

    private static Image whiteImage(int size) {
        Image image = Image.createImage(size, size);
        Graphics g = image.getGraphics();
        g.setColor(WHITE);
        g.fillRect(0, 0, size, size);
        return image;
    }

    private static void assertThrowsOutOfBounds(Runnable call) {
        // The fail call throws an AssertionError, which this catch does not take, so a call that
        // does not throw fails the test.
        try {
            call.run();
            fail("no IndexOutOfBoundsException");
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void tileMapCellsAndTheirBounds() {
        // Two tiles in the sheet, so values 0..2 are valid; the map is 3 columns by 2 rows.
        TileMap map = new TileMap(3, 2, twoFrameSheet(), 4, 4);
        // Three 4-pixel columns make 12 pixels.
        assertEquals(12, map.getWidth());
        map.setTile(2, 1, 2);
        assertEquals(2, map.getTile(2, 1));
        assertEquals(0, map.getTile(1, 1));
        // Tile 3 is past the sheet's two tiles, column 3 past the map's 3 columns, and row 2 past
        // its 2 rows.
        assertThrowsOutOfBounds(() -> map.setTile(0, 0, 3));
        assertThrowsOutOfBounds(() -> map.setTile(3, 0, 1));
        assertThrowsOutOfBounds(() -> map.getTile(0, 2));
        try {
            // A cell width of 3 does not divide the sheet's 8 pixels.
            new TileMap(1, 1, twoFrameSheet(), 3, 4);
            fail("a sheet not divisible by the cell size was taken");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void tileMapDynamicTiles() {
        TileMap map = new TileMap(2, 2, twoFrameSheet(), 4, 4);
        // -1 is refused until a dynamic tile has been made.
        assertThrowsOutOfBounds(() -> map.setTile(0, 0, -1));
        // Dynamic tiles are numbered -1, -2 and so on, in the order they are added.
        assertEquals(-1, map.addDynamicTile(1));
        assertEquals(-2, map.addDynamicTile(2));
        map.setTile(0, 0, -2);
        map.setDynamicTile(-2, 1);
        assertEquals(1, map.getDynamicTile(-2));
        // -3 has not been made, and tile 3 is not in the sheet.
        assertThrowsOutOfBounds(() -> map.setTile(0, 0, -3));
        assertThrowsOutOfBounds(() -> map.setDynamicTile(-1, 3));

        // A dynamic cell paints the tile it refers to when painted.
        Image target = whiteImage(8);
        Graphics g = target.getGraphics();
        map.paint(g);
        // Cell (0,0) covers pixels 0 to 3 and refers to -2, which points at red tile 1; cell (1,1)
        // is empty, so pixel (5,5) stays white.
        assertEquals(RED, pixel(target, 1, 1));
        map.setDynamicTile(-2, 2);
        map.paint(g);
        assertEquals(BLUE, pixel(target, 1, 1));
        assertEquals(WHITE, pixel(target, 5, 5));
        // Set to 0, the dynamic tile leaves its cells empty.
        map.setDynamicTile(-2, 0);
        Image cleared = whiteImage(8);
        map.paint(cleared.getGraphics());
        assertEquals(WHITE, pixel(cleared, 1, 1));
    }

    @Test
    public void tileMapFillTilesBounds() {
        TileMap map = new TileMap(3, 3, twoFrameSheet(), 4, 4);
        // Reads as column, row, number of columns, number of rows, tile: this fills columns 1 to 2
        // of rows 1 to 2 and leaves column 0 alone.
        map.fillTiles(1, 1, 2, 2, 1);
        assertEquals(1, map.getTile(2, 2));
        assertEquals(0, map.getTile(0, 1));
        // A count of 0 changes nothing.
        map.fillTiles(0, 0, 0, 0, 2);
        assertEquals(0, map.getTile(0, 0));
        // Two columns from column 2 would reach column 3, and a start at column 3 is refused even
        // with a count of 0.
        assertThrowsOutOfBounds(() -> map.fillTiles(2, 0, 2, 1, 1));
        assertThrowsOutOfBounds(() -> map.fillTiles(3, 0, 0, 0, 1));
        try {
            map.fillTiles(0, 0, -1, 1, 1);
            fail("a negative count was taken");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void drawableListKeepsEachItemOnceInOrder() {
        Sprite[] s = new Sprite[6];
        DrawableList list = new DrawableList();
        for (int i = 0; i < s.length; i++) {
            s[i] = new Sprite(twoFrameSheet(), 4, 4);
        }
        list.add(s[0]);
        list.add(s[1]);
        list.add(s[2]);
        // Adding an item that is already there moves it to the end, so each item is held only
        // once.
        list.add(s[0]);
        assertOrder(list, s[1], s[2], s[0]);
        list.insert(s[3], 1);
        assertOrder(list, s[1], s[3], s[2], s[0]);
        // The fifth item makes the list grow while inserting in the middle.
        list.insert(s[4], 1);
        assertOrder(list, s[1], s[4], s[3], s[2], s[0]);
        // Inserting an item that is already there moves it.
        list.insert(s[0], 0);
        assertOrder(list, s[0], s[1], s[4], s[3], s[2]);
        list.remove(s[4]);
        // Removing an item that is not in the list changes nothing.
        list.remove(s[5]);
        assertOrder(list, s[0], s[1], s[3], s[2]);
        // With four items, index 5 is past the end.
        assertThrowsOutOfBounds(() -> list.insert(s[5], 5));
        // An item already present can go no further than the last place, and stays when refused.
        assertThrowsOutOfBounds(() -> list.insert(s[2], 4));
        assertOrder(list, s[0], s[1], s[3], s[2]);
        // Index 4 is past the last item.
        assertThrowsOutOfBounds(() -> list.get(4));
    }

    @Test
    public void drawableListPaintsItsWindowWithIndexZeroOnTop() {
        Sprite under = new Sprite(twoFrameSheet(), 4, 4);
        Sprite over = new Sprite(twoFrameSheet(), 4, 4);
        over.setFrame(1);
        under.setPosition(10, 20);
        over.setPosition(12, 20);
        DrawableList list = new DrawableList();
        // Over is added first, so it has index 0 and is drawn on top of under.
        list.add(over);
        list.add(under);
        // A tile map below the window is clipped by it too.
        TileMap map = new TileMap(1, 1, twoFrameSheet(), 4, 4);
        map.setTile(0, 0, 1);
        map.setPosition(10, 24);
        list.add(map);
        // The window is 5 by 4 at (10,20), painted at (0,0): under's red pixels show at 0 to 3,
        // over's blue ones from 2 but clipped at 5, and the map at y 24 lies below the window's
        // last row, 23.
        list.setBounds(10, 20, 5, 4);
        Image target = whiteImage(8);
        Graphics g = target.getGraphics();
        list.paint(g, 0, 0);
        assertEquals(RED, pixel(target, 0, 0));
        assertEquals(BLUE, pixel(target, 2, 0));
        assertEquals(WHITE, pixel(target, 5, 0));
        assertEquals(WHITE, pixel(target, 1, 5));
        // Painting must restore the image's full clip.
        assertEquals(8, g.getClipWidth());
    }

    private static void assertOrder(DrawableList list, Sprite... expected) {
        assertEquals(expected.length, list.size());
        for (int i = 0; i < expected.length; i++) {
            assertSame("index " + i, expected[i], list.get(i));
        }
    }

    @Test
    public void spriteFramesFollowTheSequence() {
        Sprite sprite = new Sprite(twoFrameSheet(), 4, 4);
        assertEquals(4, sprite.getWidth());
        // Without a set sequence, frames run 0, 1 and wrap back to 0.
        sprite.nextFrame();
        assertEquals(1, sprite.getFrame());
        sprite.nextFrame();
        assertEquals(0, sprite.getFrame());
        // A new sequence resets to position 0, and three steps wrap through 1 and 2 back to it.
        sprite.setSequence(new int[]{1, 1, 0});
        assertEquals(0, sprite.getFrame());
        sprite.nextFrame();
        sprite.nextFrame();
        sprite.nextFrame();
        assertEquals(0, sprite.getFrame());

        // Position 2 of the sequence is frame 0, the red one, drawn at the sprite's position only.
        sprite.setFrame(2);
        sprite.setPosition(2, 2);
        Image target = whiteImage(10);
        Graphics g = target.getGraphics();
        sprite.paint(g);
        assertEquals(RED, pixel(target, 2, 2));
        assertEquals(RED, pixel(target, 5, 5));
        assertEquals(WHITE, pixel(target, 6, 2));
        // Position 0 is frame 1, blue, drawn over the red one.
        sprite.setFrame(0);
        sprite.paint(g);
        assertEquals(BLUE, pixel(target, 3, 3));
        assertEquals(WHITE, pixel(target, 1, 3));
        assertEquals(10, g.getClipWidth());
        // An invisible sprite paints nothing, so the blue stays.
        sprite.setVisible(false);
        sprite.setFrame(2);
        sprite.paint(g);
        assertEquals(BLUE, pixel(target, 3, 3));
    }

    @Test
    public void spritesCollideByTheirCollisionRectangles() {
        Sprite a = new Sprite(twoFrameSheet(), 4, 4);
        Sprite b = new Sprite(twoFrameSheet(), 4, 4);
        // 4x4 sprites at (0,0) and (3,3) share pixel (3,3); at (4,0) the edges only touch, which
        // is not a collision.
        b.setPosition(3, 3);
        assertTrue(a.collidesWith(b, true));
        b.setPosition(4, 0);
        assertFalse(a.collidesWith(b, true));
        b.setPosition(3, 3);
        // B's rectangle now covers pixels 4 to 5, past a's last pixel, 3. The flag false asks for
        // a test of rectangles, not pixels.
        b.setCollisionRect(1, 1, 2, 2);
        assertFalse(a.collidesWith(b, false));
        // From (3,3), a rectangle of 2 covers pixels 3 to 4 and reaches a's pixel 3.
        b.setCollisionRect(0, 0, 2, 2);
        assertTrue(b.collidesWith(a, false));
        // An invisible sprite collides with nothing.
        b.setVisible(false);
        assertFalse(a.collidesWith(b, true));
    }

    @Test
    public void spritesCollideWithNonEmptyCellsOnly() {
        TileMap map = new TileMap(4, 4, twoFrameSheet(), 4, 4);
        map.setPosition(8, 8);
        // With the map at (8,8), cell (2,1) covers x 16 to 19 and y 12 to 15.
        map.setTile(2, 1, 1);
        Sprite sprite = new Sprite(twoFrameSheet(), 4, 4);
        sprite.setPosition(16, 12);
        assertTrue(sprite.collidesWith(map, true));
        // At (12,12) the sprite covers only the empty cell (1,1); a rectangle from x offset 3, 2
        // wide, covers pixels 15 to 16 and reaches the filled cell.
        sprite.setPosition(12, 12);
        assertFalse(sprite.collidesWith(map, true));
        sprite.setCollisionRect(3, 0, 2, 2);
        assertTrue(sprite.collidesWith(map, true));
        // Partly outside the map, touching only empty cells.
        sprite.setPosition(0, 0);
        sprite.setCollisionRect(0, 0, 12, 12);
        assertFalse(sprite.collidesWith(map, true));
        sprite.setPosition(6, 4);
        // From (6,4), a 12-pixel rectangle covers x 6 to 17 and y 4 to 15, which includes the
        // filled cell.
        assertTrue(sprite.collidesWith(map, true));
        map.setVisible(false);
        assertFalse(sprite.collidesWith(map, true));
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so the result compares with the plain RGB constants.
        return rgb[0] & 0xFFFFFF;
    }
}
