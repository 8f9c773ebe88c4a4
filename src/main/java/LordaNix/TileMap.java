package LordaNix;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A TileMap is a kind of {@link Sprite} that has its {@code width} and {@code
 * height} divided in rectangular cells or "tiles", each of which refers to one
 * image out of a collection of images called the "tile set". The size of all
 * tiles in a map is the same, and is equal to the size of each image in the
 * corresponding tile set. A single image from the tile set can be used in any
 * number of cells in a map. Each cell can also be left empty, in which case
 * nothing is painted.
 *
 * <p> Dynamic tiles refer to a tile of the tile set that can be changed
 * later, which allows simple animations of all cells using them.
 */
public class TileMap extends Sprite {

    /**
     * The width of each cell in this TileMap.
     */
    private int cellWidth;

    /**
     * The height of each cell in this TileMap.
     */
    private int cellHeight;

    /**
     * The map of one tile map.
     */
    private int[][] tiles;

    /**
     * The tile set image.
     */
    Image tileSheet;

    /**
     * The number of tiles that make up the tile set.
     */
    private int tileTotal;

    /**
     * The number of columns (horizontal cell count).
     */
    private int columnCount;

    /**
     * The number of rows (vertical cell count).
     */
    private int rowCount;

    /**
     * The list of animated tile indices.
     */
    private int[] dynamicTiles;

    /**
     * The number of animated tiles that are in use.
     */
    private int dynamicCount;

    /**
     * A flag that indicates whether the tile map has been changed.
     */
    private boolean dirty = true;

    /**
     * X positions of the upper left corners of each tile in the tile sheet.
     * Index 0 is the empty background tile.
     */
    int[] tileSrcX;
    /**
     * Y positions of the upper left corners of each tile in the tile sheet.
     * Index 0 is the empty background tile.
     */
    int[] tileSrcY;

    /**
     * Count of non-empty tiles.
     */
    private int visibleTileCount;

    /**
     * X positions of visible tiles upper left corners within tile sheet.
     */
    private int[] drawSrcX = null;
    /**
     * Y positions of visible tiles upper left corners within tile sheet.
     */
    private int[] drawSrcY = null;
    /**
     * X positions of visible tiles upper left corners on screen.
     */
    private int[] drawDstX = null;
    /**
     * Y positions of visible tiles upper left corners on screen.
     */
    private int[] drawDstY = null;

    /**
     * Creates a new <code>TileMap</code> with the specified dimensions, and
     * initially filled with empty tiles.
     *
     * @param columns number of tile map columns.
     * @param rows number of tile map rows.
     * @param tileSheet the tile set Image.
     * @param cellWidth the width of each cell in the new tile map.
     * @param cellHeight the height of each cell in the new tile map.
     *
     * @throws IllegalArgumentException if <CODE>columns</CODE> or
     * <CODE>rows</CODE> is less than or equal to zero, or if the width of the
     * image is not evenly divisible by the cell width or the height of the
     * image is not evenly divisible by the cell height.
     * @throws NullPointerException if <code>image</code> is <code>null</code>.
     */
    @SuppressWarnings("OverridableMethodCallInConstructor")
    public TileMap(int columns, int rows, Image tileSheet,
            int cellWidth, int cellHeight) {
        // Note: super constructor checks and sets width and height
        super(columns < 1 || cellWidth < 1 ? -1 : columns * cellWidth,
                rows < 1 || cellHeight < 1 ? -1 : rows * cellHeight);

        // Ensure evenly divisible tile sheet image dimensions
        if (tileSheet.getWidth() % cellWidth != 0
                || tileSheet.getHeight() % cellHeight != 0) {
            // The sheet width and height must be exact multiples of the cell size. Otherwise tile
            // indices would not map to whole cells.
            throw new IllegalArgumentException();
        }

        columnCount = columns;
        rowCount = rows;
        // Cells are indexed [row][col].
        tiles = new int[rows][columns];

        // +1 for background tile - empty tile
        int tCount = (tileSheet.getWidth() / cellWidth)
                * (tileSheet.getHeight() / cellHeight) + 1;
        // Example: a 96x64 sheet with 32x32 cells gives 3 * 2 + 1 = 7 indices, where 0 is empty
        // and 1..6 are sheet tiles.
        initTiles(tileSheet, tCount, cellWidth, cellHeight, true);

    }

    /**
     * Adds an animated tile to this tile map.
     * <p>
     * Dynamic tiles may be used, for example, to create simple animations.
     *
     * @param staticTileIndex the index of the tiles in the tile set Image which
     * corresponds to the static tile.
     * @return the index uniquely identifying the new dynamic tile.
     *
     * @throws IndexOutOfBoundsException if the given <CODE>staticTileIndex
     * </CODE> is not 0 and does not reference a valid static tile.
     */
    public int addDynamicTile(int staticTileIndex) {

        // Accepts 0, the empty tile, through tileTotal - 1.
        if (staticTileIndex < 0 || staticTileIndex >= tileTotal) {
            throw new IndexOutOfBoundsException();
        }

        // Slot 0 is never used, so handles start at -1 and 0 keeps meaning an empty cell. The
        // array starts with room for 4 and doubles when full.
        if (dynamicTiles == null) {
            dynamicTiles = new int[4];
            dynamicCount = 1; // start at element 1
        } else {
            if (dynamicCount == dynamicTiles.length) { // expand
                int[] temp = new int[dynamicTiles.length * 2];
                System.arraycopy(dynamicTiles, 0, temp, 0, dynamicTiles.length);
                dynamicTiles = temp;
            }
        }

        dynamicTiles[dynamicCount] = staticTileIndex;

        // The post-increment returns the negated slot just filled: -1 on the first call, -2 on the
        // next.
        return -(dynamicCount++);
    }

    /**
     * Sets a dynamic tile to reference another tile.
     *
     * @param dynamicTileIndex one of the indexes returned by a call to
     * addDynamicTile().
     * @param staticTileIndex the index of the tiles in the tile set Image which
     * corresponds to the new static tile, or 0 to clear the animated tile.
     *
     * @throws IndexOutOfBoundsException if <CODE>dynamicTileIndex</CODE> is
     * invalid, or if the given <CODE>staticTileIndex</CODE> is not 0 and does
     * not reference a valid static tile.
     */
    public void setDynamicTile(int dynamicTileIndex, int staticTileIndex) {
        if (staticTileIndex < 0 || staticTileIndex >= tileTotal) {
            throw new IndexOutOfBoundsException();
        }

        // Turns the negative handle back into its slot number. Valid handles are -1 through
        // -(dynamicCount - 1).
        dynamicTileIndex = -dynamicTileIndex;

        if (dynamicTiles == null || dynamicTileIndex <= 0
                || dynamicTileIndex >= dynamicCount) {
            throw new IndexOutOfBoundsException();
        }

        dynamicTiles[dynamicTileIndex] = staticTileIndex;
    }

    /**
     * Retrieves the specified dynamic tile's referent tile.
     *
     * @param dynamicTileIndex The index returned by a previous call to
     * addDynamicTile().
     * @return Index of the tiles in the tile set Image which corresponds to the
     * dynamic tile's referent tile.
     *
     * @throws IndexOutOfBoundsException if <CODE>dynamicTileIndex</CODE> is
     * invalid.
     */
    public int getDynamicTile(int dynamicTileIndex) {
        dynamicTileIndex = -dynamicTileIndex;

        if (dynamicTiles == null || dynamicTileIndex <= 0
                || dynamicTileIndex >= dynamicCount) {
            throw new IndexOutOfBoundsException();
        }

        return dynamicTiles[dynamicTileIndex];
    }

    /**
     * Sets the value of the cell at (col, row) to the given tile index.
     * <P>
     * The cell column and row indices are zero-based: if col == 0 and row == 0
     * the targeted cell is the first one on the top row of the tile map.
     *
     * @param col the column index
     * @param row the row index
     * @param tileIndex the tile value for the cell, which corresponds to either
     * an index into the frames array, or a tile index previously returned by a
     * call to addDynamicTile()
     *
     * @throws IndexOutOfBoundsException if either <CODE>col</CODE> or
     * <CODE>row</CODE> is outside the bounds of this TileMap, or if <CODE>
     * tileIndex</CODE> refers to an non-existing tile.
     */
    public void setTile(int col, int row, int tileIndex) {
        if (col < 0 || col >= columnCount || row < 0 || row >= rowCount) {
            throw new IndexOutOfBoundsException();
        }

        // A cell value is a static index in 1..tileTotal - 1, a negative dynamic handle, or 0 for
        // empty.
        if (tileIndex > 0) {
            if (tileIndex >= tileTotal) {
                throw new IndexOutOfBoundsException();
            }
        } else if (tileIndex < 0) {
            if (dynamicTiles == null || -tileIndex >= dynamicCount) {
                throw new IndexOutOfBoundsException();
            }
        } // else - tileIndex == 0

        tiles[row][col] = tileIndex;
        // Makes paint recount the non-empty cells before the next draw.
        dirty = true;
    }

    /**
     * Retrieves the tile value for the cell at (col, row).
     *
     * @param col the column index for the cell
     * @param row the row index for the cell
     * @return The tile index for the cell
     *
     * @throws IndexOutOfBoundsException if either <CODE>col</CODE> or
     * <CODE>row</CODE> is outside the bounds of this TileMap.
     */
    public int getTile(int col, int row) {
        if (col < 0 || col >= columnCount || row < 0 || row >= rowCount) {
            throw new IndexOutOfBoundsException();
        }

        return tiles[row][col];
    }

    /**
     * Sets a range of cells in the TileMap to a given tile index.
     *
     * @param col the left-most column of the range, inclusive
     * @param row the top-most row of the range, inclusive
     * @param numCols the number of columns in the range
     * @param numRows the number of rows in the range
     * @param tileIndex the tile index to use
     *
     * @throws IllegalArgumentException if <CODE>numCols</CODE> or
     * <CODE>numRows</CODE> is negative
     * @throws IndexOutOfBoundsException if the range of cells specified extends
     * beyond the bounds of this TileMap, or if <CODE>tileIndex</CODE> refers to
     * an non-existing tile.
     */
    public void fillTiles(int col, int row, int numCols, int numRows,
            int tileIndex) {
        if (numCols < 0 || numRows < 0) {
            throw new IllegalArgumentException();
        }

        // The range end is exclusive, so col + numCols may equal columnCount. Even with numCols 0,
        // col and row must lie inside the map.
        if (col < 0 || col >= columnCount
                || row < 0 || row >= rowCount
                || col + numCols > columnCount
                || row + numRows > rowCount) {
            throw new IndexOutOfBoundsException();
        }

        if (tileIndex > 0) {
            if (tileIndex >= tileTotal) {
                throw new IndexOutOfBoundsException();
            }
        } else if (tileIndex < 0) {
            if (dynamicTiles == null || -tileIndex >= dynamicCount) {
                throw new IndexOutOfBoundsException();
            }
        } // else - tileIndex == 0

        for (int r = row; r < row + numRows; r++) {
            for (int c = col; c < col + numCols; c++) {
                tiles[r][c] = tileIndex;
            }
        }
        dirty = true;
    }

    public final int getCellWidth() {
        return cellWidth;
    }

    public final int getCellHeight() {
        return cellHeight;
    }

    public final int getColumns() {
        return columnCount;
    }

    public final int getRows() {
        return rowCount;
    }

    /**
     * Set tile sheet. Previous tile sheet is
     * forgotten. Width and height of Tile map change to accommodate mapSizeX x
     * mapSizeY tiles.
     *
     * @param tileSheet new tile sheet.
     * @param tileWidth new tile's width.
     * @param tileHeight new tile's height.
     *
     * @exception IllegalArgumentException if <CODE>tileWidth</CODE> or
     * <CODE>tileHeight</CODE> is less that or equal to zero.
     * @exception IllegalArgumentException if the width of <CODE>image</CODE> is
     * not evenly divisible by <CODE>tileWidth</CODE> or the height of
     * <CODE>image</CODE> is not evenly divisible into by <CODE>tileHeight</CODE>.
     */
    public void setTileSheet(Image tileSheet, int tileWidth, int tileHeight) {

        // All checks come before width and height change, so a rejected call leaves the map
        // untouched.
        if (tileWidth < 1 || tileHeight < 1
                || tileSheet.getWidth() % tileWidth != 0
                || tileSheet.getHeight() % tileHeight != 0) {
            throw new IllegalArgumentException();
        }

        // Recalculate width and height, set tile area accordingly.
        setWidth(columnCount * tileWidth);
        setHeight(rowCount * tileHeight);

        // +1 for background tile -- empty tile
        int tCount = (tileSheet.getWidth() / tileWidth)
                * (tileSheet.getHeight() / tileHeight);

        // If the new sheet has at least as many static tiles as before, current cell values and
        // dynamic references stay in range and are kept. Otherwise all cells are cleared and
        // dynamic tiles are dropped.
        if (tCount >= tileTotal - 1) {
            // keep animated tiles, and keep their indices, since they are
            // still valid
            initTiles(tileSheet, tCount + 1, tileWidth, tileHeight, true);
        } else {
            // remove animated tiles (their indices might not be valid)
            initTiles(tileSheet, tCount + 1, tileWidth, tileHeight, false);
        }
    }

    /**
     * Draws the tile map. Drawing proceeds by painting non-empty cells in the
     * order of traversal of rows from top to bottom, and columns from left to
     * right.
     *
     * @param g the <code>Graphics</code> object to be used for rendering the
     * tile map
     *
     * @throws NullPointerException if <CODE>g</CODE> is <CODE>null</CODE>
     */
    final public void paint(Graphics g) {
        if (g == null) {
            throw new NullPointerException();
        }

        if (!visible) {
            return;
        }

        // Counts the non-empty cells to size the draw arrays. The arrays only ever grow, and
        // visibleTileCount is the most that the batch can hold.
        if (dirty) {
            // dimension arrays to maximum size
            int maxSize = 0;
            for (int row = 0; row < tiles.length; row++) {
                int rowSize = tiles[row].length;
                for (int col = 0; col < rowSize; col++) {
                    if (tiles[row][col] != 0) {
                        maxSize++;
                    }
                }
            }

            if (drawSrcX == null || maxSize > drawSrcX.length) {
                drawSrcX = new int[maxSize];
                drawSrcY = new int[maxSize];
                drawDstX = new int[maxSize];
                drawDstY = new int[maxSize];
            }
            visibleTileCount = maxSize;
            dirty = false;
        }

        int x, y;

        y = posY;
        int i = 0;
        for (int row = 0; row < tiles.length; row++) {
            x = posX;
            int rowSize = tiles[row].length;
            for (int col = 0; col < rowSize; col++) {

                int cellValue = tiles[row][col];

                // Dynamic cells are resolved on every paint, so setDynamicTile shows up without
                // marking the map dirty.
                if (cellValue < 0) {
                    // Get the index of the static tile of the animated tile
                    cellValue = getDynamicTile(cellValue);
                }

                // A dynamic tile set to 0 is empty too, so i ends at most at visibleTileCount.
                if (cellValue != 0) {
                    drawSrcX[i] = tileSrcX[cellValue];
                    drawSrcY[i] = tileSrcY[cellValue];
                    drawDstX[i] = x;
                    drawDstY[i] = y;
                    i++;
                }
                x += cellWidth;
            } // end of paint row
            y += cellHeight;
        } // end of paint tiles

        drawTileBatch(g, tileSheet, i, drawSrcX, drawSrcY,
                cellWidth, cellHeight, 0, drawDstX, drawDstY,
                Graphics.TOP | Graphics.LEFT);

    }

    /**
     * Draws the region <i>(srcX[i], srcY[i], width, height)</i> of the sprite
     * image at <i>(dstX[i], dstY[i])</i> for each of the first
     * <code>spriteCount</code> entries, clipping each draw to its region, and
     * restores the previous clip afterwards.
     *
     * @param g graphics context to draw to.
     * @param sprite the sprite image that will be used as a batch.
     * @param spriteCount count of images to be drawn in this batch.
     * @param srcX X coordinates of the source position on the sprite.
     * @param srcY Y coordinates of the source position on the sprite.
     * @param width width of the region to be drawn.
     * @param height height of the region to be drawn.
     * @param xOffset not used.
     * @param dstX X coordinates of the images to be drawn in the batch.
     * @param dstY Y coordinates of the images to be drawn in the batch.
     * @param anchor the anchor point for positioning the image.
     */
    private void drawTileBatch(Graphics g, Image sprite, int spriteCount,
            int[] srcX, int[] srcY, int width, int height,
            int xOffset, int[] dstX, int[] dstY, int anchor) {

        // Each cell's clip is intersected with the caller's, which is saved here and restored
        // after the loop.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        for (int i = 0; i < spriteCount; i++) {
            // Clips to the destination cell and offsets the whole sheet so the wanted tile lands
            // inside the clip. Example: source (32,0) with destination (64,96) draws the sheet at
            // (32,96).
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.clipRect(dstX[i], dstY[i], width, height);
            g.drawImage(sprite, dstX[i] - srcX[i], dstY[i] - srcY[i], anchor);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);

    }

    /**
     * Initializes new tiles, keeps old cells and animated tiles if asked.
     *
     * @param tileSheet new tiles sheet.
     * @param tCount number of tiles.
     * @param width width of tile.
     * @param height height of tile.
     * @param keepAnimTiles clears all cells and removes animated tiles if false
     */
    private void initTiles(Image tileSheet, int tCount, int width, int height,
            boolean keepAnimTiles) {

        // Set tile width and height.
        cellWidth = width;
        cellHeight = height;

        int srcMaxX = tileSheet.getWidth();
        int srcMaxY = tileSheet.getHeight();

        this.tileSheet = tileSheet;
        // first tile is background tile - empty tile
        tileTotal = tCount;

        // Index 0 keeps (0,0) and is never drawn, because paint skips cells with value 0.
        tileSrcX = new int[tileTotal];
        tileSrcY = new int[tileTotal];

        // Clearing is needed because the old cell values may exceed the new tileTotal.
        if (!keepAnimTiles) {
            for (int row = 0; row < rowCount; row++) {
                int rowSize = tiles[row].length;
                for (int col = 0; col < rowSize; col++) {
                    tiles[row][col] = 0;
                }
            }
            dynamicTiles = null;
        } // else just leave the old tiles array

        // Scans the sheet left to right, then top to bottom. For a sheet n cells wide, the tile at
        // sheet cell (c, r) gets index r * n + c + 1.
        int i = 1;
        for (int srcY = 0; srcY < srcMaxY; srcY += height) {
            for (int srcX = 0; srcX < srcMaxX; srcX += width) {
                tileSrcX[i] = srcX;
                tileSrcY[i] = srcY;
                i++;
            }
        }
    }
}
