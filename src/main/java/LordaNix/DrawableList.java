/*
 * Keeps an ordered list of Sprite references in a growable array and paints the visible ones
 * inside a translated, clipped area. add and insert both go through removeElement first, so a
 * sprite appears at most once, then insertAt shifts later entries to make room. paint walks the
 * array from the end, so the sprite at index 0 is drawn last and ends up on top.
 */
package LordaNix;

import javax.microedition.lcdui.Graphics;

public class DrawableList {

    private int count;
    /**
     * Only the first count slots hold sprites; the rest are null.
     */
    private Sprite[] items = new Sprite[4];
    private int x, y, width, height;

    public DrawableList() {
        // With maximum width and height, clipRect does not narrow the caller's clip, so by default
        // only the translation applies.
        setBounds( 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE );
    }

    public void add( Sprite item ) {
        // Removing first moves an existing sprite to the end rather than listing it twice;
        // removeElement also rejects null.
        this.removeElement( item );
        this.insertAt( item, this.count );
    }

    public void insert( Sprite item, int index ) {
        // An item that is already present is moved, so the list it goes into is one shorter.
        int size = this.count;
        for( int i = this.count; --i >= 0; ) {
            if( this.items[ i ] == item ) {
                --size;
            }
        }

        // Example: three sprites with the item at index 1 give size 2, so index may be 0 to 2.
        if( index < 0 || index > size ) {
            throw new IndexOutOfBoundsException();
        }

        this.removeElement( item );
        this.insertAt( item, index );
    }

    public Sprite get( int index ) {
        if( index < 0 || index >= this.count ) {
            throw new IndexOutOfBoundsException();
        }

        return this.items[ index ];
    }

    public int size() {
        return this.count;
    }

    public void remove( Sprite item ) {
        this.removeElement( item );
    }

    public void paint( Graphics g, int parentX, int parentY ) {
        /*
        Set the clipping region to intersection of parent's and our bounds.
        */
        final int oldX = g.getClipX();
        final int oldY = g.getClipY();
        final int oldWidth = g.getClipWidth();
        final int oldHeight = g.getClipHeight();

        // This shift puts the list's point (x, y) at the parent's (parentX, parentY); clipRect
        // then intersects the current clip with the bounds in list coordinates.
        g.translate( parentX - this.x, parentY - this.y );
        g.clipRect( this.x, this.y, this.width, this.height );

        /*
        Paint the visible sprites from the last to the first.
        */
        for( int i = this.count; --i >= 0; ) {
            Sprite sprite = this.items[ i ];

            if( sprite.visible ) {
                sprite.paint(g);
            }
        }

        // The translation is undone before setClip because the saved clip values were read in the
        // untranslated coordinates.
        g.translate( -parentX + this.x, -parentY + this.y );
        g.setClip( oldX, oldY, oldWidth, oldHeight );
    }

    public void setBounds( int x, int y, int width, int height ) {
        if( width < 0 || height < 0 ) {
            throw new IllegalArgumentException();
        }

        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    private void insertAt( Sprite item, int index ) {
        // When full, grows by four: the first copy brings over every entry and the second shifts
        // the entries from index onward up one slot. Example: count 4, index 1 gives length 8 with
        // entries 1 to 3 moved to 2 to 4.
        if( this.count == this.items.length ) {
            Sprite[] oldItems = this.items;
            this.items = new Sprite[ this.count + 4 ];
            System.arraycopy( oldItems, 0, this.items, 0, this.count );
            System.arraycopy( oldItems, index, this.items, index + 1, this.count - index );
        }
        else {
            System.arraycopy( this.items, index, this.items, index + 1, this.count - index );
        }

        this.items[ index ] = item;
        ++this.count;
    }

    private void removeElement( Sprite item ) {
        if( item == null ) {
            throw new NullPointerException();
        }

        // Scanning backward keeps lower indices valid after removeAt shifts later entries down, so
        // every occurrence is removed.
        for( int i = this.count; --i >= 0; ) {
            if( this.items[ i ] == item ) {
                this.removeAt( i );
            }
        }
    }

    private void removeAt( int index ) {
        System.arraycopy( this.items, index + 1, this.items, index, this.count - index - 1 );
        this.items[ --this.count ] = null;
    }
}
