package LordaNix;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Sprite is characterized by its size, its visibility status and its
 * position. Size and visibility are given initial values by the constructor
 * and can be changed later. A Sprite made from an image shows one frame of it
 * at a time, out of a sequence of frames.
 */
public class Sprite {

    /**
     * Sprite's x position.
     */
    int posX;

    /**
     * Sprite's y position.
     */
    int posY;

    /**
     * Sprite's width.
     */
    int width;

    /**
     * Sprite's height.
     */
    int height;

    /**
     * Indicates whether the sprite should be painted.
     */
    boolean visible = true;

    /**
     * The frame image, cut into frameWidth x frameHeight cells, left to right,
     * then top to bottom. Null for a TileMap, which paints itself.
     */
    private Image image;

    /**
     * Number of frame cells in one row of the image.
     */
    private int framesPerRow;

    /**
     * The frames to cycle, and the position of the current one in it.
     */
    private int[] sequence;
    private int sequencePosition;

    /**
     * Collision rectangle, relative to the sprite's top left.
     */
    private int collisionX, collisionY, collisionWidth, collisionHeight;

    /**
     * Creates a sprite showing the frames of the image. Its size is one frame,
     * its sequence every frame in order and its collision rectangle the whole
     * frame.
     *
     * @param image the frame image.
     * @param frameWidth the width of each frame.
     * @param frameHeight the height of each frame.
     */
    public Sprite(Image image, int frameWidth, int frameHeight) {
        this(frameWidth, frameHeight);
        this.image = image;
        framesPerRow = image.getWidth() / frameWidth;
        sequence = new int[framesPerRow * (image.getHeight() / frameHeight)];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        setCollisionRect(0, 0, frameWidth, frameHeight);
    }

    /**
     * The constructor for an extending class that paints itself.
     *
     * @param width the width of this <code>Sprite</code>.
     * @param height the height of this <code>Sprite</code>.
     */
    Sprite(int width, int height) {
        // Both setters reject negative sizes. TileMap passes -1 on purpose so that invalid
        // dimensions throw here.
        setWidth(width);
        setHeight(height);
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * Move the location of this sprite to position <code>(x+dx, y+dy)</code>.
     *
     * @param dx x-axis movement
     * @param dy y-axis movement
     */
    public void translate(int dx, int dy) {
        // There is no bounds check, and int addition wraps on overflow.
        posX += dx;
        posY += dy;
    }

    /**
     * Gets the x position of the sprite.
     *
     * @return x-coordinate of the sprite.
     * @see #getY
     */
    public final int getX() {
        return posX;
    }

    /**
     * Gets the y position of the sprite.
     *
     * @return y-coordinate of the sprite.
     * @see #getX
     */
    public final int getY() {
        return posY;
    }

    /**
     * Gets the width of the Sprite in pixels.
     *
     * @return width of the Sprite in pixels.
     * @see #getHeight
     */
    public final int getWidth() {
        return width;
    }

    /**
     * Gets the height of the Sprite in pixels.
     *
     * @return height of the Sprite in pixels.
     * @see #getWidth
     */
    public final int getHeight() {
        return height;
    }

    /**
     * Sets the visible status of the Sprite. If the visible status is changed,
     * the result will be reflected the next time the sprite is drawn.
     *
     * @param visible <code>true</code> if the Sprite should be painted.
     * @see #isVisible
     * @see #paint
     */
    public void setVisible(boolean visible) {
        // Takes effect the next time paint is called, which returns early while this is false.
        this.visible = visible;
    }

    /**
     * Gets the visible status of the sprite.
     *
     * @return <code>true</code> if Sprite should be drawn.
     * @see #setVisible
     * @see #paint
     */
    public final boolean isVisible() {
        return visible;
    }

    /**
     * Sets the frames to cycle and goes back to the first of them.
     *
     * @param sequence frame indices into the image.
     */
    public void setSequence(int[] sequence) {
        this.sequence = sequence;
        sequencePosition = 0;
    }

    /**
     * Sets the position in the frame sequence.
     */
    public void setFrame(int sequenceIndex) {
        sequencePosition = sequenceIndex;
    }

    /**
     * Gets the position in the frame sequence.
     */
    public final int getFrame() {
        return sequencePosition;
    }

    /**
     * Steps to the next frame of the sequence, wrapping to the first.
     */
    public void nextFrame() {
        sequencePosition = (sequencePosition + 1) % sequence.length;
    }

    /**
     * Sets the collision rectangle, relative to the sprite's top left.
     */
    public void setCollisionRect(int x, int y, int width, int height) {
        collisionX = x;
        collisionY = y;
        collisionWidth = width;
        collisionHeight = height;
    }

    /**
     * True when both sprites are visible and their collision rectangles
     * overlap. The collision rectangles decide, whatever pixelLevel says.
     */
    public final boolean collidesWith(Sprite other, boolean pixelLevel) {
        if (!visible || !other.visible) {
            return false;
        }
        int left = posX + collisionX;
        int top = posY + collisionY;
        int otherLeft = other.posX + other.collisionX;
        int otherTop = other.posY + other.collisionY;
        return left < otherLeft + other.collisionWidth && otherLeft < left + collisionWidth
                && top < otherTop + other.collisionHeight && otherTop < top + collisionHeight;
    }

    /**
     * True when both are visible and a non-empty cell of the map lies under
     * the collision rectangle. The collision rectangle decides, whatever
     * pixelLevel says.
     */
    public final boolean collidesWith(TileMap map, boolean pixelLevel) {
        if (!visible || !map.visible) {
            return false;
        }
        int left = posX + collisionX - map.posX;
        int top = posY + collisionY - map.posY;
        int right = left + collisionWidth;
        int bottom = top + collisionHeight;
        if (right <= 0 || bottom <= 0 || left >= map.width || top >= map.height) {
            return false;
        }
        int lastCol = Math.min(right - 1, map.width - 1) / map.getCellWidth();
        int lastRow = Math.min(bottom - 1, map.height - 1) / map.getCellHeight();
        for (int row = Math.max(top, 0) / map.getCellHeight(); row <= lastRow; row++) {
            for (int col = Math.max(left, 0) / map.getCellWidth(); col <= lastCol; col++) {
                if (map.getTile(col, row) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draws the current frame at the sprite's position, clipped to it, and
     * restores the caller's clip.
     *
     * @param g The graphics object to be used for rendering the Sprite.
     */
    public void paint(Graphics g) {
        if (!visible) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        int frame = sequence[sequencePosition];
        g.clipRect(posX, posY, width, height);
        g.drawImage(image, posX - (frame % framesPerRow) * width,
                posY - (frame / framesPerRow) * height, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Validates the specified <code>width</code> is not negative, and then sets
     * this sprite's width to the specified <code>width</code>.
     *
     * @param width - the desired width of this sprite to set
     * @exception IllegalArgumentException if the specified <code>width</code>
     * is negative
     */
    void setWidth(int width) {
        // Zero is allowed, and only negative values are rejected.
        if (width < 0) {
            throw new IllegalArgumentException();
        }
        this.width = width;
    }

    /**
     * Validates the specified <code>height</code> is not negative, and then
     * sets this sprite's height to the specified <code>height</code>.
     *
     * @param height - the desired height of this sprite to set
     * @exception IllegalArgumentException if the specified <code>height</code>
     * is negative
     */
    void setHeight(int height) {
        if (height < 0) {
            throw new IllegalArgumentException();
        }
        this.height = height;
    }
}
