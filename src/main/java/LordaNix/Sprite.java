package LordaNix;

import javax.microedition.lcdui.Graphics;

/**
 * A Sprite is characterized by its size, its visibility status and its
 * position. Size and visibility are given initial values by the constructor
 * and can be changed later.
 */
public abstract class Sprite {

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
     * The only constructor. It can used only from an extending class.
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
     * Draws the Sprite.
     *
     * @param g The graphics object to be used for rendering the Sprite.
     */
    public abstract void paint(Graphics g);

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
