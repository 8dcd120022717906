/*
 * Draws tiles cut from one grid-shaped image by placing the whole image so that the wanted cell
 * lands on the target, then clipping to that cell. All instances share one static clip rectangle,
 * set with setClip, which also decides whether a tile is drawn at all. tileIndices maps logical
 * indices to grid cells and starts as the identity mapping.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledImage 
{
	private String imagePath;
	private Image image;
	public short tileWidth;
	public short tileHeight;
	private short tileColumns;
	private short tileRows;
	public short[] tileIndices;
	private static short clipX      = 0;
	private static short clipY      = 0;
	private static short clipWidth  = 240;
	private static short clipHeight = 320;
	
	public static void setClip(int x, int y, int width, int height)
	{
		clipX      = (short)x;
		clipY      = (short)y;
		clipWidth  = (short)width;
		clipHeight = (short)height;
	}

	/**
	 * A negative size is a cell count, so an image 96 wide with -4 gives tileWidth 24. Columns and
	 * rows round down, so leftover edge pixels never form a tile.
	 */
	public TiledImage(String name, int tileWidthOrMax, int tileHeightOrMax) 
	{
		imagePath = name;
		image = GameData.loadImage(imagePath);
		if (tileWidthOrMax < 0) tileWidth = (short)(image.getWidth() / -tileWidthOrMax); else tileWidth = (short)tileWidthOrMax;
		if (tileHeightOrMax < 0) tileHeight = (short)(image.getHeight() / -tileHeightOrMax); else tileHeight = (short)tileHeightOrMax;
		tileColumns = (short)(image.getWidth() / tileWidth);
		tileRows    = (short)(image.getHeight() / tileHeight);
		tileIndices = new short[tileRows * tileColumns];
		for (short i = 0; i < tileIndices.length; i++) tileIndices[i] = i;
	}
	
	public final void unload()
	{
		GameData.releaseImage(imagePath);
		image = null;
	}

	/**
	 * Covers the area row by row with copies of the cell that tileIndices[0] maps to, and the last
	 * column and row may overhang the area. At least one tile is always attempted, even for zero
	 * width or height, and the narrowed clip is left in place afterwards.
	 */
	public final void fillTiles(Graphics g, int x, int y, int width, int height)
	{
		int curX = x;
		int curY = y;
		int stopX = (x + width);
		int stopY = (y + height);
		short tileIndex = tileIndices[0];

		while (true)
		{
			if (GameUtil.rectsOverlap(curX, curY, tileWidth, tileHeight, clipX, clipY, clipWidth, clipHeight))
			{
				GameUtil.setClipIntersection(g, curX, curY, tileWidth, tileHeight,  clipX, clipY, clipWidth, clipHeight);
				// For cell 5 with 4 columns, the image is shifted left by one tile width and up by
				// one tile height.
				g.drawImage(image, curX - ((tileIndex % tileColumns) * tileWidth), curY - ((tileIndex / tileColumns) * tileHeight), Graphics.LEFT | Graphics.TOP);
			}
			
			curX += tileWidth;
			if (curX >= stopX)
			{
				curX = x;
				curY += tileHeight;
				if (curY >= stopY) break;
			}
		}
	}		
		
	public final void drawTile(Graphics g, int x, int y, int index)
	{
		short tileIndex = tileIndices[index];
		if (GameUtil.rectsOverlap(x, y, tileWidth, tileHeight, clipX, clipY, clipWidth, clipHeight))
		{
			// Unlike fillTiles, this saves the caller's clip so it can be put back after the draw.
			int[] clip = {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
			GameUtil.setClipIntersection(g, x, y, tileWidth, tileHeight,  clipX, clipY, clipWidth, clipHeight);
			g.drawImage(image, x - ((tileIndex % tileColumns) * tileWidth), y - ((tileIndex / tileColumns) * tileHeight), Graphics.LEFT | Graphics.TOP);
			g.setClip(clip[0], clip[1], clip[2], clip[3]);
		}
	}
}
