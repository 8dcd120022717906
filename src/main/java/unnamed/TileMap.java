/*
 * Draws a map of 16-pixel tiles into an off-screen 256x336 image, which covers the 240x320 view
 * plus one spare row and column. loadMap reads from a resource the map size, a base tile layer
 * with per-cell frame bytes, an optional overlay pair, a collision layer and a list of actors to
 * spawn. centerCamera sets cameraX and cameraY from a target position, and drawView then repaints
 * the tiles seen from that camera. A map smaller than the view on an axis is centred on that axis
 * instead of scrolled.
 */
package unnamed;

import Engine.Midlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    public Image image;
    Graphics graphics;
    String tilesetName;
    public String mapPath;
    Image tileset;
    public byte[] tileLayer;
    public byte[] overlayLayer;
    /**
     * Per-cell byte passed to AnimatedSprite.drawRegion with each base tile.
     */
    public byte[] tileFrames;
    public byte[] overlayFrames;
    /**
     * One byte per cell, in the same row-major order as the tile layers.
     */
    public byte[] collisionLayer;
    short visibleRows;
    short visibleCols;
    private short mapRows;
    public short mapCols;
    short screenWidth;
    short screenHeight;
    /**
     * Width of the tileset in tiles, used to turn a tile number into a source row and column.
     */
    short tilesetCols;
    short tileCursorX;
    short tileCursorY;
    short firstCol;
    short firstRow;
    public int cameraX = 0;
    public int cameraY = 0;
    public int mapPixelWidth;
    public int mapPixelHeight;
    /**
     * Set by centerCamera when the map is no wider than the view; drawView then starts at column 0
     * and shifts the map by half the spare width.
     */
    boolean centeredX;
    boolean centeredY;

    public TileMap() {
        this.screenWidth = 256;
        this.screenHeight = 336;
        this.visibleRows = (short)(this.screenHeight / 16);
        if (this.screenHeight % 16 != 0) {
            this.visibleRows++;
        }

        this.visibleCols = (short)(this.screenWidth / 16);
        if (this.screenWidth % 16 != 0) {
            this.visibleCols++;
        }

        this.image = Image.createImage(this.screenWidth, this.screenHeight);
        this.graphics = this.image.getGraphics();
    }

    public final void drawView() {
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.graphics.setColor(0);
        // The black fill stays visible wherever no map cell is drawn.
        this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // Converts the camera's pixel position to a tile index: cameraX 200 gives column 12.
        this.firstCol = this.centeredX ? 0 : (short)(this.cameraX / 16);
        this.firstRow = this.centeredY ? 0 : (short)(this.cameraY / 16);
        this.tileCursorX = 0;
        this.tileCursorY = 0;
        int rowCount = this.visibleRows;
        // Near the map's far edge fewer tiles are drawn: with 30 rows and firstRow 15, rowCount
        // becomes 15.
        if (this.firstRow + rowCount > this.mapRows) {
            rowCount = this.mapRows - this.firstRow;
        }

        int colCount = this.visibleCols;
        if (this.firstCol + colCount > this.mapCols) {
            colCount = this.mapCols - this.firstCol;
        }

        // A map 160 pixels wide gets offsetX (240-160)>>1 = 40.
        int offsetX = this.centeredX ? 240 - this.mapPixelWidth >> 1 : 0;
        int offsetY = this.centeredY ? 320 - this.mapPixelHeight >> 1 : 0;
        int totalTiles = rowCount * colCount;

        int tileRow;
        int tileCol;
        // Walks the visible cells in row-major order and places each one 16 pixels times its row
        // and column from the offset.
        for(int tileIndex = 0; tileIndex < totalTiles; ++tileIndex) {
            tileRow = tileIndex / colCount;
            tileCol = tileIndex % colCount;
            this.drawTile(tileRow + this.firstRow, tileCol + this.firstCol, (tileCol << 4) + offsetX, (tileRow << 4) + offsetY);
        }

    }

    /**
     * Centres target+8, the middle of a 16-pixel tile, on the view and clamps the result to the
     * map. With a map 480 wide and target 400, cameraX is 288 and then clamped to 240.
     */
    public final void centerCamera(int targetX, int targetY) {
        if (!this.centeredX) {
            if (this.mapPixelWidth > 240) {
                this.cameraX = targetX + 8 - 120;
                if (this.cameraX + 240 > this.mapPixelWidth) {
                    this.cameraX = this.mapPixelWidth - 240;
                }

                if (this.cameraX < 0) {
                    this.cameraX = 0;
                }
            } else {
                // A narrow map gets a negative camera offset once; centeredX then stays set, and
                // skips later updates, until RpgGame.loadScene clears it for the next map.
                this.cameraX = (short)(-(240 - this.mapPixelWidth) >> 1);
                this.centeredX = true;
            }
        }

        if (!this.centeredY) {
            if (this.mapPixelHeight > 320) {
                this.cameraY = targetY + 8 - 160;
                if (this.cameraY + 320 > this.mapPixelHeight) {
                    this.cameraY = this.mapPixelHeight - 320;
                }

                if (this.cameraY < 0) {
                    this.cameraY = 0;
                }
            } else {
                this.cameraY = (short)(-(320 - this.mapPixelHeight) >> 1);
                this.centeredY = true;
            }
        }

    }

    /**
     * Cells outside the map are skipped. The clip limits drawing to this one cell.
     */
    final void drawTile(int row, int col, int drawX, int drawY) {
        if (row >= 0 && row < this.mapRows && col >= 0 && col < this.mapCols) {
            int off = row * this.mapCols + col;
            this.graphics.setClip(drawX, drawY, 16, 16);
            // tile numbers are stored one-based as unsigned bytes; 0 means an empty cell
            int tileValue;
            if ((tileValue = this.tileLayer[off]) == 0) {
                // Fills with the current colour, which drawView has set to black.
                this.graphics.fillRect(drawX, drawY, 16, 16);
            } else {
                --tileValue;
                if (tileValue < 0) {
                    tileValue += 256;
                }

                // With tilesetCols 8, a stored 11 becomes tile 10, which is source row 1 and
                // column 2 at pixel (32,16). A stored byte of 200 reads as -56 and becomes 199.
                short tileRow = (short)(tileValue / this.tilesetCols);
                short tileCol = (short)(tileValue % this.tilesetCols);
                AnimatedSprite.drawRegion(this.graphics, this.tileset, tileCol << 4, tileRow << 4, 16, 16, this.tileFrames[off], drawX, drawY);
            }

            int overlayValue;
            // 0 means an empty overlay cell; bytes above 127 read as negative and are turned
            // back into 128..255 as in the base layer.
            if (this.overlayLayer != null && (overlayValue = this.overlayLayer[off]) != 0) {
                --overlayValue;
                if (overlayValue < 0) {
                    overlayValue += 256;
                }

                short overlayRow = (short)(overlayValue / this.tilesetCols);
                short overlayCol = (short)(overlayValue % this.tilesetCols);
                AnimatedSprite.drawRegion(this.graphics, this.tileset, overlayCol << 4, overlayRow << 4, 16, 16, this.overlayFrames[off], drawX, drawY);
            }

        }
    }

    public final void loadMap(String path) {
        // Skips reloading when the current path ends with the requested one. The reads below must
        // follow the resource's order: columns, rows, a flag byte, base tiles, base frames, the
        // overlay pair only when the flag is above 2, collision, then a count of spawn records of
        // five shorts each.
        if (this.mapPath == null || !this.mapPath.endsWith(path)) {
            this.mapPath = path;
            GameUtil.openResource(path);
            this.mapCols = (short)GameUtil.readInt();
            this.mapRows = (short)GameUtil.readInt();
            // Map size in pixels, 16 per tile, cut to short.
            this.mapPixelHeight = (short)(this.mapRows << 4);
            this.mapPixelWidth = (short)(this.mapCols << 4);
            byte flags = GameUtil.readByteDecoded();
            int size = this.mapRows * this.mapCols;
            this.tileLayer = new byte[size];
            this.tileFrames = new byte[size];
            GameUtil.readBytes(this.tileLayer, size);
            GameUtil.readBytes(this.tileFrames, size);
            if (flags > 2) {
                this.overlayLayer = new byte[size];
                this.overlayFrames = new byte[size];
                GameUtil.readBytes(this.overlayLayer, size);
                GameUtil.readBytes(this.overlayFrames, size);
            } else {
                this.overlayLayer = null;
                this.overlayFrames = null;
            }

            this.collisionLayer = new byte[size];
            GameUtil.readBytes(this.collisionLayer, size);
            short spawnCount = GameUtil.readShort();

            int i;
            for(i = 0; i < spawnCount; ++i) {
                short posX = GameUtil.readShort();
                short posY = GameUtil.readShort();
                String spriteName = Integer.toString(GameUtil.readShort());
                short sequence = GameUtil.readShort();
                short frame = GameUtil.readShort();
                Actor actor;
                (actor = new Actor(-1, 3, (byte)0, (byte)0, spriteName, null, null, (byte)0, null)).sprite.setSequence(sequence);
                actor.sprite.setFrameIndex(frame);
                actor.setPosition(posX, posY, (byte)-1);
                Midlet.canvas.level.actors.addElement(actor);
            }

            GameUtil.closeResource();
        }

    }
}
