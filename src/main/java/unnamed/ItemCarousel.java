/*
 * Scrolling vertical list of Item entries: each row has an icon and a name, with a scroll bar
 * beside it and an optional detail area that shows the selected name and a scrolling description.
 * setItems supplies the Vector, and adjustScroll then recomputes the selected item, the top row,
 * the thumb and the marquee widths. handleInput runs once per frame: it reads KeyState to move the
 * selection, advances both marquees, and returns 0 when idle, 1 on a move, 2 for bits 16 or 32 and
 * 3 for bit 64. paint draws from the state those calls leave, and dispose releases the scroll-bar
 * and cursor images and nulls both.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemCarousel {
    /**
     * Position in items of the highlighted entry.
     */
    public short selectedIndex;
    private short itemGap;
    /**
     * List area as x, y, width, height; the width minus the 18-pixel icon column is the width of a
     * name row.
     */
    short[] bounds;
    /**
     * Scroll-bar track as x, y, width, height; thumbY is measured from its top.
     */
    short[] scrollBounds;
    private Vector items;
    protected Object selectedItem;
    private TiledImage scrollBar;
    private Image cursorImage;
    /**
     * Counts frames that a direction key is held; a move happens only when it wraps to 1.
     */
    private short keyDelay;
    /**
     * Frames left before the description marquee starts; each selection change sets it to 30.
     */
    private short delayTimer;
    private short itemWidth;
    private short itemHeight;
    private short visibleCount;
    private short totalCount;
    /**
     * Index of the item drawn in the top row.
     */
    private short firstVisible;
    /**
     * Thumb offset from the track top; 7 keeps it below the 7-pixel top cap.
     */
    private short thumbY;
    /**
     * Horizontal offset of the description, in pixels; it drops by 2 each frame.
     */
    private short detailScroll;
    private boolean hasDetail;
    private short[] detailBounds;
    private short detailWidth;
    /**
     * Width of the selected name when it is wider than a row, otherwise 0, which tells handleInput
     * not to scroll it.
     */
    private short nameWidth;
    private short nameScroll;
    private byte iconOffsetY;
    private byte labelOffsetY;
    /**
     * When set, rows get no gap, no highlight fill and no cursor.
     */
    private boolean flat;
    /**
     * Cycles 0 to 3; halved, it moves the cursor by 0 or 1 pixel.
     */
    private byte animTick;
    private byte scrollDelay;
    public boolean visible;

    /**
     * detailBounds may be null, which turns the detail area off.
     */
    public ItemCarousel(short[] bounds, short[] scrollBounds, short[] detailBounds, boolean columnar) {
        this.thumbY = 7;
        this.visible = true;
        this.flat = columnar;
        this.bounds = bounds;
        this.scrollBounds = scrollBounds;
        if (detailBounds != null) {
            this.hasDetail = true;
            this.detailBounds = detailBounds;
        }

        this.scrollBar = new TiledImage("system/13", -4, -1);
        this.cursorImage = GameData.loadImage("system/9");
        int gap = this.flat ? 0 : 2;
        this.itemWidth = (short)(this.bounds[2] - 18);
        this.itemHeight = (short)(18 + gap);
        this.visibleCount = (short)(this.bounds[3] / this.itemHeight);
        this.itemGap = (short)(this.flat ? 0 : 2);
        // Rows are itemHeight tall with itemGap between them. With flat false and a height of 100,
        // itemHeight is 20 and visibleCount is 5, but 5*20 + 4*2 = 108 is more than 100, so only 4
        // rows show.
        if (this.visibleCount * this.itemHeight + (this.visibleCount - 1) * this.itemGap > this.bounds[3]) {
            --this.visibleCount;
        }

        // Centres the 14-pixel icon and the 18-pixel label in the row; at itemHeight 20 they sit 3
        // and 1 pixels down.
        this.iconOffsetY = (byte)(this.itemHeight - 14 >> 1);
        this.labelOffsetY = (byte)(this.itemHeight - 18 >> 1);
    }

    /**
     * Puts the selection in the top row when a full page still fits below it, and otherwise shows
     * the last page. With 10 items and 4 rows, select(8) gives 8+4 = 12, which is not below 10, so
     * firstVisible becomes 10-4 = 6.
     */
    public final void select(int index) {
        this.selectedIndex = (short)index;
        if (this.selectedIndex + this.visibleCount < this.totalCount) {
            this.firstVisible = this.selectedIndex;
        } else if (this.selectedIndex >= this.visibleCount) {
            this.firstVisible = (short)(this.totalCount - this.visibleCount);
        }

        this.adjustScroll(0);
    }

    public final void dispose() {
        this.scrollBar.unload();
        this.scrollBar = null;
        GameData.releaseImage("system/9");
        this.cursorImage = null;
    }

    /**
     * clearAll drops the list and the selection; otherwise the list is kept and adjustScroll
     * refreshes the item and thumb for index 0.
     */
    public final void reset(boolean clearAll) {
        this.delayTimer = 0;
        this.keyDelay = 0;
        this.selectedIndex = 0;
        this.firstVisible = 0;
        this.thumbY = 7;
        this.detailScroll = 0;
        if (clearAll) {
            this.totalCount = 0;
            this.items = null;
            this.selectedItem = null;
        } else if (this.items != null && this.items.size() > 0) {
            this.adjustScroll(0);
        }

    }

    public final void setItems(Vector itemList) {
        // A longer list, or one that ends before the selection, starts again from the top.
        if (this.items != null && itemList.size() > this.items.size() || this.selectedIndex >= itemList.size()) {
            this.reset(true);
        }

        // totalCount copies the list size and drives the page and thumb arithmetic in
        // adjustScroll.
        this.items = itemList;
        this.totalCount = (short)this.items.size();
        this.adjustScroll(0);
    }

    /**
     * Mode 0 only refreshes, mode 1 follows a move up and mode 2 a move down. Paging applies only
     * when there are more items than rows. Moving up above firstVisible scrolls up one row, and
     * wrapping to the last item jumps to the last page: with 10 items and 4 rows, firstVisible
     * becomes 9+1-4 = 6. Mode 2 does the reverse, scrolling down one row or returning to the top
     * on a wrap to 0.
     */
    private void adjustScroll(int mode) {
        // An empty list selects nothing.
        this.selectedItem = this.selectedIndex < this.items.size() ? this.items.elementAt(this.selectedIndex) : null;
        if (this.totalCount > this.visibleCount) {
            switch(mode) {
                case 1:
                    if (this.selectedIndex < this.firstVisible) {
                        --this.firstVisible;
                    } else if (this.selectedIndex == this.totalCount - 1) {
                        this.firstVisible = (short)(this.selectedIndex + 1 - this.visibleCount);
                    }
                    break;
                case 2:
                    if (this.selectedIndex - this.firstVisible > this.visibleCount - 1) {
                        ++this.firstVisible;
                    } else if (this.selectedIndex == 0) {
                        this.firstVisible = 0;
                    }
            }
        }

        // A new selection restarts the description marquee from offset 0 after a 30-frame pause.
        this.delayTimer = 30;
        this.detailScroll = 0;
        if (this.selectedItem != null) {
            if (this.hasDetail) {
                this.detailWidth = (short)GameUtil.measureTextWidth(((Item)this.selectedItem).description);
            }

            this.nameWidth = (short)GameUtil.measureTextWidth(((Item)this.selectedItem).name);
            // A name that fits its row stays still; a longer name waits 30 frames and then
            // scrolls.
            if (this.nameWidth > this.itemWidth) {
                this.scrollDelay = 30;
            } else {
                this.nameWidth = 0;
            }

            this.nameScroll = 0;
        }

        this.thumbY = 0;
        // The last item puts the thumb just above the bottom cap. Other items space it evenly: the
        // track height minus 14 for the caps and minus the thumb height is divided by integer
        // division into totalCount-1 steps, and 7 is added. A track of 100, a tile height of 10
        // and 11 items give steps of 7, so item 3 sits at 28.
        if (this.selectedIndex == this.totalCount - 1) {
            this.thumbY += this.scrollBounds[3] - 7 - this.scrollBar.tileHeight;
        } else {
            this.thumbY += ((this.scrollBounds[3] - (14 + this.scrollBar.tileHeight)) / (this.totalCount < 0 ? 0 : this.totalCount - 1)) * this.selectedIndex + 7;
        }

    }

    /**
     * KeyState holds a single bit at a time, so each case matches only one key. Up (1) and down
     * (2) move with wrap-around: from index 0 in 5 items, up gives (0-1+5)%5 = 4. A moving frame
     * returns 1 even when the list is empty and skips the marquee step.
     */
    public final int handleInput() {
        ++this.animTick;
        this.animTick = (byte)(this.animTick % 4);
        switch(KeyState.getKeys()) {
            case 1:
            case 2:
                // While a key is held the counter runs 1,2,3,4,0,1…, so the selection moves on the
                // first frame and on every fifth frame after it.
                this.keyDelay = (short)(++this.keyDelay % 5);
                if (this.keyDelay == 1) {
                    int step = KeyState.getKeys() == 1 ? -1 : 1;
                    if (this.items != null && this.items.size() != 0) {
                        int total = this.items.size();
                        this.selectedIndex = (short)((this.selectedIndex + step + total) % total);
                        this.adjustScroll(step < 0 ? 1 : 2);
                    }

                    return 1;
                }
                break;
            case 16:
            case 32:
                this.keyDelay = 0;
                // Clearing the key makes one press report 2 or 3 only once.
                KeyState.clearKeys();
                return 2;
            case 64:
                this.keyDelay = 0;
                KeyState.clearKeys();
                return 3;
            default:
                this.keyDelay = 0;
        }

        // Each marquee moves 2 pixels left per frame once its delay has run out, and restarts at
        // the right edge after its whole width has passed the left edge.
        if (this.selectedItem != null) {
            if (this.hasDetail) {
                if (this.delayTimer > 0) {
                    --this.delayTimer;
                } else {
                    this.detailScroll = (short)(this.detailScroll - 2);
                    if (this.detailScroll < -this.detailWidth) {
                        this.detailScroll = this.detailBounds[2];
                    }
                }
            }

            if (this.nameWidth != 0) {
                if (this.scrollDelay > 0) {
                    --this.scrollDelay;
                } else {
                    this.nameScroll = (short)(this.nameScroll - 2);
                    if (this.nameScroll < -this.nameWidth) {
                        this.nameScroll = this.itemWidth;
                    }
                }
            }
        }

        return 0;
    }

    /**
     * The Graphics clip and TiledImage's static clip are set together to full screen, and both are
     * restored after each clipped draw below.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        TiledImage.setClip(0, 0, 240, 320);
        int drawX = this.bounds[0];
        int drawY = this.bounds[1];
        Item item = null;
        // Screen row of the selection; when it lies outside 0 to visibleCount-1, no row is
        // highlighted.
        int selRow = this.selectedIndex - this.firstVisible;
        int selY = -1;
        for(int i = 0; i < this.visibleCount; ++i) {
            // With no list, item stays null and only a highlight fill for the selected row can be
            // drawn.
            if (this.items != null) {
                item = i + this.firstVisible < this.items.size() ? (Item)this.items.elementAt(i + this.firstVisible) : null;
            }

            int yPos = drawY + this.iconOffsetY;
            if (item != null) {
                GameUtil.drawItemIcon(g, drawX, yPos, item);
                // The frame of the selected row's icon is drawn in the bright colour.
                g.setColor(i == selRow ? 15713303 : 8931074);
                g.drawRect(drawX, yPos, 14, 14);
            }

            if (i == selRow && !this.flat) {
                // Anchors the cursor 5 pixels above the bottom of the icon.
                selY = yPos + 14 - 5;
            }

            drawX += 18;
            if (i == selRow && !this.flat) {
                g.setColor(6765086);
                g.fillRect(drawX, drawY, this.itemWidth, this.itemHeight);
            }

            if (item != null) {
                // The name is clipped to its row so that a long or scrolled name cannot draw over
                // other rows.
                TiledImage.setClip(drawX, drawY, this.itemWidth, this.itemHeight);
                g.setClip(drawX, drawY, this.itemWidth, this.itemHeight);
                GameUtil.drawText(g, item.name, drawX + (i == selRow ? this.nameScroll : 0), drawY + this.labelOffsetY);
                g.setClip(0, 0, 240, 320);
                TiledImage.setClip(0, 0, 240, 320);
            }

            drawY += this.itemHeight + this.itemGap;
            // Resets drawX for the next row; the cursor below also uses this left edge.
            drawX = this.bounds[0];
        }

        if (selY != -1 && this.visible) {
            // Cursor at the list's left edge plus 9, moved diagonally by 0 or 1 pixel with
            // animTick.
            g.drawImage(this.cursorImage, drawX + 14 - 5 + (this.animTick >> 1), selY + (this.animTick >> 1), Graphics.TOP | Graphics.LEFT);
        }

        // Track tiles fill the area between the 7-pixel caps. Then tile 1 is drawn as the top cap,
        // tile 2 as the bottom cap and tile 3 as the thumb at thumbY.
        TiledImage.setClip(this.scrollBounds[0], this.scrollBounds[1] + 7, this.scrollBounds[2], this.scrollBounds[3] - 14);
        this.scrollBar.fillTiles(g, this.scrollBounds[0], this.scrollBounds[1] + 7, this.scrollBounds[2], this.scrollBounds[3] - 14);
        TiledImage.setClip(this.scrollBounds[0], this.scrollBounds[1], this.scrollBounds[2], this.scrollBounds[3]);
        this.scrollBar.drawTile(g, this.scrollBounds[0], this.scrollBounds[1], 1);
        this.scrollBar.drawTile(g, this.scrollBounds[0], this.scrollBounds[1] + this.scrollBounds[3] - this.scrollBar.tileHeight, 2);
        this.scrollBar.drawTile(g, this.scrollBounds[0], this.thumbY + this.scrollBounds[1], 3);
        // Draws the name on the first line and the description 18 pixels lower, shifted by
        // detailScroll.
        if (this.hasDetail && this.visible) {
            g.setClip(this.detailBounds[0], this.detailBounds[1], this.detailBounds[2], this.detailBounds[3]);
            TiledImage.setClip(this.detailBounds[0], this.detailBounds[1], this.detailBounds[2], this.detailBounds[3]);
            Item selected = (Item)this.items.elementAt(this.selectedIndex);
            GameUtil.drawText(g, selected.name, this.detailBounds[0], this.detailBounds[1]);
            GameUtil.drawText(g, selected.description, this.detailScroll + this.detailBounds[0], this.detailBounds[1] + 18);
        }

        TiledImage.setClip(0, 0, 240, 320);
        g.setClip(0, 0, 240, 320);
    }
}
