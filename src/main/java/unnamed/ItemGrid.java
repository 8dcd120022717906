/*
 * Grid of 17-pixel Item cells inside a framed panel, with a scroll bar, optional per-cell counts
 * of total minus used, and a detail area that shows the selected name and a scrolling description.
 * setItems supplies the list and sets totalRows. handleInput reads KeyState each frame and moves
 * the selection by a row or a cell with wrap-around. adjustScroll keeps scrollRow, the thumb and
 * the detail text in step with selectedIndex, and paint draws from that state. handleInput returns
 * 0 when idle, 1 on a move, 2 for bits 16 or 32 and 3 for bit 64.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemGrid {
    private short panelX;
    private short panelY;
    private short panelWidth;
    private short panelHeight;
    private short padX;
    private short padY;
    /**
     * Number of whole rows that fit in the panel.
     */
    private short visibleRows;
    private short visibleCols;
    /**
     * Number of rows the selection can move over; it is never fewer than visibleRows, so empty
     * cells can be selected.
     */
    private short totalRows;
    /**
     * Row-major cell index counted from the first grid row, not from the visible window.
     */
    private short selectedIndex;
    /**
     * Grid row drawn at the top of the panel.
     */
    private short scrollRow;
    private short gridWidth;
    private short gridHeight;
    private TiledImage scrollBar;
    private Image cursorImage;
    private Vector items;
    private short textScroll;
    protected Object selectedItem;
    private short textWidth;
    public boolean showCounts = true;
    /**
     * Name and description of the selected item, copied in adjustScroll.
     */
    private String[] selectedLines;
    /**
     * Counts frames that a direction key is held; a move happens only when it wraps to 1, which is
     * every fifth frame.
     */
    private int repeatCount;
    private int delayTimer;
    private short[] scrollBounds;
    private short thumbY;
    private short[] detailBounds;
    private byte animFrame;
    /**
     * When false, paint draws no highlight, no cursor and no detail text.
     */
    public boolean focused = true;

    public ItemGrid(short[] panelRect, short[] scrollBounds, short[] detailRect) {
        this.selectedLines = new String[2];
        this.panelX = panelRect[0];
        this.panelY = panelRect[1];
        this.panelWidth = panelRect[2];
        this.panelHeight = panelRect[3];
        this.scrollBounds = scrollBounds;
        this.detailBounds = detailRect;
        this.scrollBar = new TiledImage("system/13", -4, -1);
        this.cursorImage = GameData.loadImage("system/9");
        // Each cell takes 17 pixels, and a leftover of under 10 pixels costs one row. A height of
        // 100 leaves 15 and keeps 5 rows; a height of 90 leaves 5 and drops to 4.
        this.visibleRows = (short)(this.panelHeight / 17);
        if (this.panelHeight % 17 < 10) {
            --this.visibleRows;
        }
        this.totalRows = this.visibleRows;
        this.visibleCols = (short)(this.panelWidth / 17);
        if (this.panelWidth % 17 < 10) {
            --this.visibleCols;
        }
        this.gridWidth = (short)(this.visibleCols * 17);
        this.gridHeight = (short)(this.visibleRows * 17);
        // Padding centres the grid in the panel: a width of 120 gives 6 columns, gridWidth 102 and
        // padX 9.
        this.padX = (short)(this.panelWidth - this.gridWidth >> 1);
        this.padY = (short)(this.panelHeight - this.gridHeight >> 1);
        this.thumbY = 7;
    }

    public final void dispose() {
        this.scrollBar.unload();
        GameData.releaseImage("system/9");
        this.cursorImage = null;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(9990998);
        g.fillRect(this.panelX, this.panelY, this.panelWidth, this.panelHeight);
        g.setColor(8931074);
        g.drawRect(this.panelX, this.panelY, this.panelWidth, this.panelHeight);
        int baseX = this.panelX + this.padX;
        int baseY = this.panelY + this.padY;
        int drawX = baseX;
        int drawY = baseY;
        g.setColor(1380374);
        // The extra pixel covers the right and bottom edges of the last cell frame.
        g.fillRect(baseX, baseY, this.gridWidth + 1, this.gridHeight + 1);

        int row;
        int col;
        int index;
        for(row = 0; row < this.visibleRows; ++row) {
            for(col = 0; col < this.visibleCols; ++col) {
                // Maps a visible row and column to a list position; cells past the end of the list
                // are drawn as empty frames.
                index = (row + this.scrollRow) * this.visibleCols + col;
                g.setColor(index == this.selectedIndex && this.focused ? 15713303 : 11054251);
                g.drawRect(drawX + 1, drawY + 1, 15, 15);
                if (this.items != null && index < this.items.size()) {
                    Item item = (Item)this.items.elementAt(index);
                    GameUtil.drawItemIcon(g, drawX + 2, drawY + 2, item);
                    if (this.showCounts) {
                        // The count is drawn over the bottom of the icon, 7 pixels above the
                        // icon's lower edge.
                        GameUtil.drawDigits(g, GameUtil.panelSprite, Integer.toString(item.total - item.used), drawX + 2, drawY + 2 + 14 - 7, true);
                    }
                }

                drawX += 17;
            }

            drawY += 17;
            drawX = baseX;
        }

        TiledImage.setClip(this.scrollBounds[0], this.scrollBounds[1] + 7, this.scrollBounds[2], this.scrollBounds[3] - 14);
        this.scrollBar.fillTiles(g, this.scrollBounds[0], this.scrollBounds[1] + 7, this.scrollBounds[2], this.scrollBounds[3] - 14);
        TiledImage.setClip(this.scrollBounds[0], this.scrollBounds[1], this.scrollBounds[2], this.scrollBounds[3]);
        this.scrollBar.drawTile(g, this.scrollBounds[0], this.scrollBounds[1], 1);
        this.scrollBar.drawTile(g, this.scrollBounds[0], this.scrollBounds[1] + this.scrollBounds[3] - this.scrollBar.tileHeight, 2);
        this.scrollBar.drawTile(g, this.scrollBounds[0], this.thumbY + this.scrollBounds[1], 3);
        if (this.selectedItem != null && this.focused) {
            g.setClip(this.detailBounds[0], this.detailBounds[1], this.detailBounds[2], this.detailBounds[3]);
            TiledImage.setClip(this.detailBounds[0], this.detailBounds[1], this.detailBounds[2], this.detailBounds[3]);
            GameUtil.drawText(g, this.selectedLines[0], this.detailBounds[0], this.detailBounds[1]);
            GameUtil.drawText(g, this.selectedLines[1], this.detailBounds[0] + this.textScroll, this.detailBounds[1] + 18);
        }

        g.setClip(0, 0, 240, 320);
        TiledImage.setClip(0, 0, 240, 320);
        if (this.focused) {
            // The loop variables are reused as the cursor's pixel position: 10 pixels right of the
            // cell's left edge, and 7 pixels above the bottom of the cell's visible row, moved by
            // 0 or 1 with animFrame.
            row = baseX + this.selectedIndex % this.visibleCols * 17 + 14 - 4 + (this.animFrame >> 1);
            col = baseY + (this.selectedIndex / this.visibleCols - this.scrollRow + 1) * 17 - 7 + (this.animFrame >> 1);
            g.drawImage(this.cursorImage, row, col, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Only a longer list resets the selection. rowCount rounds up, so 13 items in 6 columns need
     * (13+5)/6 = 3 rows.
     */
    public final void setItems(Vector itemList) {
        if (this.items != null && itemList.size() > this.items.size()) {
            this.reset(true);
        }

        this.items = itemList;
        int rowCount = (this.items.size() + (this.visibleCols - 1)) / this.visibleCols;
        this.totalRows = this.visibleRows;
        if (rowCount > this.visibleRows) {
            this.totalRows = (short)rowCount;
        }

        this.adjustScroll(0);
    }

    /**
     * Up and down move by a whole row, left and right by one cell. Both use the same five-frame
     * key repeat.
     */
    public final int handleInput() {
        ++this.animFrame;
        this.animFrame = (byte)(this.animFrame % 4);
        int keyDir;
        switch(KeyState.getKeys()) {
            case 1:
            case 2:
                this.repeatCount = ++this.repeatCount % 5;
                if (this.repeatCount == 1) {
                    keyDir = KeyState.getKeys() == 1 ? -1 : 1;
                    this.moveRows(keyDir);
                    return 1;
                }
                break;
            case 4:
            case 8:
                this.repeatCount = ++this.repeatCount % 5;
                if (this.repeatCount == 1) {
                    keyDir = KeyState.getKeys() == 4 ? -1 : 1;
                    this.moveCols(keyDir);
                    return 1;
                }
                break;
            case 16:
            case 32:
                this.repeatCount = 0;
                KeyState.clearKeys();
                return 2;
            case 64:
                this.repeatCount = 0;
                KeyState.clearKeys();
                return 3;
            default:
                this.repeatCount = 0;
        }

        if (this.selectedItem != null) {
            if (this.delayTimer > 0) {
                --this.delayTimer;
            } else {
                this.textScroll = (short)(this.textScroll - 2);
                if (this.textScroll < -this.textWidth) {
                    this.textScroll = this.detailBounds[2];
                }
            }
        }

        return 0;
    }

    /**
     * Steps by visibleCols modulo every cell, empty ones included, so moving up from the top row
     * wraps to the same column in the last row. With 3 rows of 6, index 2 moves to (2-6+18)%18 =
     * 14.
     */
    private void moveRows(int direction) {
        int totalItems = this.totalRows * this.visibleCols;
        if (totalItems != 0) {
            int start = this.visibleCols * direction;
            this.selectedIndex = (short)((this.selectedIndex + start + totalItems) % totalItems);
            this.adjustScroll(start < 0 ? 1 : 2);
        }

    }

    /**
     * Moves one cell and wraps across rows. A scroll mode is passed only when the row changes:
     * index 5 moving right in 6 columns reaches 6 on row 1 with mode 2.
     */
    private void moveCols(int direction) {
        int totalItems = this.totalRows * this.visibleCols;
        if (totalItems != 0) {
            int oldRow = this.selectedIndex / this.visibleCols;
            this.selectedIndex = (short)((this.selectedIndex + direction + totalItems) % totalItems);
            this.adjustScroll(oldRow == this.selectedIndex / this.visibleCols ? 0 : (direction < 0 ? 1 : 2));
        }

    }

    /**
     * When clearAll is false, adjustScroll runs before totalRows is recomputed below, so it sees
     * the previous row count. With clearAll, totalRows falls back to visibleRows.
     */
    public final void reset(boolean clearAll) {
        this.selectedIndex = 0;
        this.scrollRow = 0;
        this.textScroll = 0;
        this.textWidth = 0;
        this.repeatCount = 0;
        this.delayTimer = 0;
        if (clearAll) {
            this.items = null;
            this.selectedItem = null;
        } else if (this.items != null && this.items.size() > 0) {
            this.adjustScroll(0);
        }

        this.totalRows = this.visibleRows;
        if (this.items != null) {
            int rowCount = (this.items.size() + (this.visibleCols - 1)) / this.visibleCols;
            if (rowCount > this.visibleRows) {
                this.totalRows = (short)rowCount;
            }
        }

    }

    /**
     * Same paging rules as the carousel, applied to rows (index divided by visibleCols). If the
     * selected cell is past the end of the list, selectedItem is null and the detail text and
     * timers keep their earlier values.
     */
    private void adjustScroll(int mode) {
        this.selectedItem = this.items != null && this.selectedIndex < this.items.size() ? this.items.elementAt(this.selectedIndex) : null;
        int row = this.selectedIndex / this.visibleCols;
        if (this.totalRows > this.visibleRows) {
            switch(mode) {
                case 1:
                    if (row < this.scrollRow) {
                        --this.scrollRow;
                    } else if (row == this.totalRows - 1) {
                        this.scrollRow = (short)(row + 1 - this.visibleRows);
                    }
                    break;
                case 2:
                    if (row - this.scrollRow > this.visibleRows - 1) {
                        ++this.scrollRow;
                    } else if (row == 0) {
                        this.scrollRow = 0;
                    }
            }
        }

        this.thumbY = 0;
        // The last row puts the thumb above the bottom cap; other rows use integer steps of the
        // track height minus 14 and minus the thumb height, divided by totalRows-1, plus 7.
        if (row == this.totalRows - 1) {
            this.thumbY += this.scrollBounds[3] - 7 - this.scrollBar.tileHeight;
        } else {
            this.thumbY += ((this.scrollBounds[3] - (14 + this.scrollBar.tileHeight)) / (this.totalRows < 0 ? 0 : this.totalRows - 1)) * row + 7;
        }

        if (this.selectedItem != null) {
            Item item = (Item)this.selectedItem;
            this.selectedLines[0] = item.name;
            this.selectedLines[1] = item.description;
            this.textWidth = (short)GameUtil.measureTextWidth(item.description);
            this.delayTimer = 30;
            this.textScroll = 0;
        }

    }
}
