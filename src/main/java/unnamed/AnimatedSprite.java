/*
 * Plays frame-based animations held in a SpriteData and draws them with MIDP Graphics. setSprite
 * must run first: it loads the frame data through GameData, finds the image sheet through
 * GameUtil.spriteAliases and acquires that image, and unload hands both back to GameData.
 * setSequence picks a sequence and resets its timing, advance is called once per tick to step
 * through it, and draw or drawAt renders the current step's frame. Rendering blits each part of
 * the frame from the sheet, clipped to a fixed 240 by 320 screen, and the point and box getters
 * read per-frame data through SpriteData's offset helpers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite
{
    /**
     * Resource key used both to acquire and to release the sheet, so it must not change between
     * setSprite and unload.
     */
    private String imagePath;
    /**
     * Holds the sheet images; drawFrame only ever draws from the first one.
     */
    private Image[] frames;
    public SpriteData spriteData;
    public String spriteName;
    public short sequenceIndex;
    public short frameIndex;
    /**
     * Counts ticks spent on the current step; advance compares it with that step's duration.
     */
    private short frameTimer;
    /**
     * Number of full passes before playback stops, with -1 meaning no limit.
     */
    private short loopLimit;
    private short loopCount;
    public boolean finished;
    public short drawX;
    public short drawY;
    public boolean visible = true;
    /**
     * Screen bounds that drawFrame uses to cull and clip each part.
     */
    private static short screenWidth  = 240;
    private static short screenHeight = 320;

    /**
     * Releases resources by the same keys that setSprite stored, so setSprite must run again
     * before the sprite is drawn.
     */
    public final void unload()
    {
        GameData.releaseSprite(spriteName);
        spriteData = null;

        GameData.releaseImage(imagePath);
        frames = null;
    }

    public final void setSprite(String name)
    {
        spriteName = name;

        // The name must be a decimal number, or Integer.parseInt throws NumberFormatException. Ids
        // strictly between 500 and 1000 go through loadSprite and all others through
        // loadAnimation, so 700 takes loadSprite while 500 and 1000 take loadAnimation.
        int animId = Integer.parseInt(name);
        boolean isAnimation = !(animId > 500 && animId < 1000);

        if (isAnimation)
            spriteData = GameData.loadAnimation(name);
        else
            spriteData = GameData.loadSprite(name);

        int spriteId = Integer.parseInt(spriteName);

        // Look up the sprite in GameUtil's ID table to find which sheet it's on
        short[][] tbl = GameUtil.spriteAliases;
        imagePath = null;

        if (tbl != null)
        {
            for (short i = 0; i < tbl.length; i++)
            {
                for (int j = 1; j < tbl[i].length; j++)
                {
                    if (tbl[i][j] == spriteId)
                    {
                        imagePath = Integer.toString(tbl[i][0]);
                        // This break leaves only the inner loop, so a later row that also lists
                        // the id overwrites imagePath.
                        break;
                    }
                }
            }
        }

        // An id with no alias row uses its own name as the sheet name, so 42 becomes sprite/42.
        if (imagePath == null)
            imagePath = name;

        imagePath = new StringBuffer().append("sprite").append('/').append(imagePath).toString();

        // GameData may return either a single Image or an array, and both cases end up as an
        // array.
        Object img = GameData.acquireImage(imagePath);

        if (img instanceof Image)
        {
            frames = new Image[1];
            frames[0] = (Image) img;
        }
        else
        {
            frames = (Image[]) img;
        }
    }

    public final int getPointCount()
    {
        short frame = spriteData.getStepFrame(sequenceIndex, frameIndex);
        // Header slot 3 of a frame holds its point count.
        return spriteData.frames[frame][3];
    }

    public final void setFrameIndex(int index)
    {
        frameIndex = (short) index;
    }

    public final short getCurrentFrame()
    {
        return spriteData.getStepFrame(sequenceIndex, frameIndex);
    }

    public final short getPointId(int frame, int point)
    {
        return spriteData.getPointField(frame, point, 0);
    }

    public final short getPointX(int frame, int point)
    {
        return spriteData.getPointField(frame, point, 1);
    }

    public final short getPointY(int frame, int point)
    {
        return spriteData.getPointField(frame, point, 2);
    }

    public final short getHotY()
    {
        // Field 2 of the first point entry of the current frame. A point holds (id, x, y), as
        // GameUtil.getPointPos reads it.
        return getPointY(spriteData.getStepFrame(sequenceIndex, frameIndex), 0);
    }

    public final short getHotX()
    {
        return getPointX(spriteData.getStepFrame(sequenceIndex, frameIndex), 0);
    }

    public final short getBoxStyle(int frame, int box)
    {
        return spriteData.getBoxField(frame, box, 0);
    }

    public final short getBoxCount(int frame)
    {
        return spriteData.getBoxCount(frame);
    }

    public final short getBoxX(int frame, int box)
    {
        return spriteData.getBoxField(frame, box, 1);
    }

    public final short getBoxY(int frame, int box)
    {
        return spriteData.getBoxField(frame, box, 2);
    }

    public final short getBoxWidth(int frame, int box)
    {
        return spriteData.getBoxField(frame, box, 3);
    }

    public final short getBoxHeight(int frame, int box)
    {
        return spriteData.getBoxField(frame, box, 4);
    }

    public final boolean setSequence(int index)
    {
        if (index < 0 || index >= spriteData.sequenceCount)
            return false;

        sequenceIndex = (byte) index;
        frameIndex = 0;
        frameTimer = 0;
        // A limit of -1 makes every newly chosen sequence loop without end until resetLoop is
        // called with a limit.
        resetLoop(-1);

        return true;
    }

    public final void resetLoop(int limit)
    {
        loopCount = 0;
        loopLimit = (short) limit;
        finished = false;
    }

    /**
     * Returns true only on a tick where the step changed. With a limit of 2, the first wrap raises
     * loopCount to 1 and restarts at step 0; the second wrap raises it to 2, moves frameIndex back
     * to the last step and sets finished, and from then on advance returns false. A limit of 0
     * fails loopCount < loopLimit, so that sequence keeps looping.
     */
    public final boolean advance()
    {
        if (finished || ++frameTimer < spriteData.getStepDuration(sequenceIndex, frameIndex))
            return false;

        frameTimer = 0;

        if (++frameIndex >= spriteData.getSequenceSize(sequenceIndex))
        {
            // A limit of -1 loops forever; otherwise stop on the last frame once the limit is reached
            boolean limitedLoops = loopLimit != -1 && loopCount < loopLimit;

            if (limitedLoops)
            {
                loopCount++;

                if (loopCount >= loopLimit)
                {
                    frameIndex--;
                    finished = true;
                }
                else
                {
                    frameIndex = 0;
                }
            }
            else
            {
                frameIndex = 0;
            }
        }

        return true;
    }

    /**
     * Each part takes 4 shorts after the 8-short header: a rectangle index into frameRects, x and
     * y offsets from the draw position, and a transform value handed to drawRegion.
     */
    public final void drawFrame(Graphics g, int frame, int x, int y)
    {
        // Get part count from frame data
        short partCount = spriteData.frames[frame][1];
        int offset = 8;

        // Draw each part of the frame
        for (int part = 0; part < partCount; part++)
        {
            short tileIndex = spriteData.frames[frame][offset];
            int px = spriteData.frames[frame][offset + 1] + x;
            int py = spriteData.frames[frame][offset + 2] + y;
            short w = spriteData.frameRects[(tileIndex << 2) + 2];
            short h = spriteData.frameRects[(tileIndex << 2) + 3];
            short origW = w;
            short origH = h;
            short flags = spriteData.frames[frame][offset + 3];

            // If transform flag bit 2 is set, swap width and height
            if ((flags & 4) != 0)
            {
                short tmp = w;
                w = h;
                h = tmp;
            }

            // The transformed width and height give the on-screen box used for culling and
            // clipping. drawRegion still gets origW and origH because MIDP applies the transform
            // to the source region itself.
            if (GameUtil.rectsOverlap(px, py, w, h, 0, 0, screenWidth, screenHeight))
            {
                GameUtil.setClipIntersection(g, px, py, w, h, 0, 0, screenWidth, screenHeight);
                drawRegion
                (
                        g, frames[0],
                        spriteData.frameRects[tileIndex << 2],
                        spriteData.frameRects[(tileIndex << 2) + 1],
                        origW, origH,
                        flags, px, py
                );
            }

            offset += 4;
        }

        // Resets the full-screen clip that setClipIntersection narrowed for each part.
        g.setClip(0, 0, 240, 320);
    }

    public static void drawRegion(Graphics g, Image img, int x, int y, int w, int h, int transform, int dx, int dy)
    {
        // Anchor TOP | LEFT (20).
        g.drawRegion(img, x, y, w, h, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    public final void draw(Graphics g)
    {
        drawAt(g, drawX, drawY);
    }

    public final void drawAt(Graphics g, int x, int y)
    {
        // Visibility only skips drawing, since advance does not check it and hidden sprites keep
        // animating.
        if (visible)
            drawFrame(g, spriteData.getStepFrame(sequenceIndex, frameIndex), x, y);
    }
}
