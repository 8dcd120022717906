/*
 * Parses a binary sprite resource into flat short tables: rectangles on the sheet, frames and
 * sequences of timed steps. The constructor does all of the reading up front and can mirror every
 * frame horizontally as it goes. The getters then only compute offsets into these tables, and
 * AnimatedSprite uses them to step through sequences and draw parts. A frame array is an 8-short
 * header followed by parts, boxes and points in that order, and a sequence array is a 4-short
 * header followed by (frame index, duration) pairs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class SpriteData
{
    /**
     * Stores four shorts per rectangle (x, y, width, height), which AnimatedSprite passes as the
     * source region on the sheet.
     */
    public short[] frameRects;
    public short[][] frames;
    public byte sequenceCount;
    private short[][] sequences;

    public SpriteData(String name, int flags)
    {
        // Flag bit value 1 reflects every frame horizontally while it is read.
        boolean mirrored = (flags & 1) != 0;
        // Flag bit 2 clear selects the .sp3 format, which carries an extra leading short for each
        // box and point entry; with the bit set, .sp2 is read and those slots are filled with
        // 0.
        boolean extended = (flags & 2) == 0;

        // Any failure during reading, including a missing resource whose null stream makes the
        // first read throw, is caught below. The fields are then left as far as they were filled,
        // possibly null.
        try
        {
            StringBuffer sb = new StringBuffer();
            sb.append("/sprite/").append(name).append(extended ? ".sp3" : ".sp2");

            InputStream resource = getClass().getResourceAsStream(sb.toString());
            DataInputStream in = new DataInputStream(resource);
            // The leading int and the two bytes after it are read and discarded.
            in.readInt();
            in.readByte();
            in.readByte();
            int rectCount = in.readInt();

            frameRects = new short[rectCount << 2];
            for (int i = 0; i < rectCount; i++)
            {
                frameRects[i << 2]       = in.readShort();
                frameRects[(i << 2) + 1] = in.readShort();
                frameRects[(i << 2) + 2] = in.readShort();
                frameRects[(i << 2) + 3] = in.readShort();
            }

            // Cyclic list of transform values. Mirroring replaces a part's value with the one four
            // places further round, and a value not in the list stays unchanged.
            byte[] rotationTable = {0, 5, 3, 6, 2, 7, 1, 4};

            int frameCount = in.readInt();
            frames = new short[frameCount][];

            for (int i = 0; i < frameCount; i++)
            {
                int numParts   = in.readInt();
                int numBoxes = in.readInt();
                int numPoints  = in.readInt();
                // Frame layout is an 8-short header, then 4 shorts per part, 5 per box, and 3
                // per point. With 2 parts, 1 box and 3 points this comes to 8+8+5+9 = 30
                // shorts.
                int dataSize   = 8 + (numParts << 2) + numBoxes * 5 + numPoints * 3;

                frames[i] = new short[dataSize];
                frames[i][0] = (short) dataSize;
                frames[i][1] = (short) numParts;
                frames[i][2] = (short) numBoxes;
                frames[i][3] = (short) numPoints;
                // Header shorts 4 to 7 are read before the parts because the mirroring below reads
                // shorts 6 and 7 through getOriginX and getBoundsHeight.
                frames[i][4] = in.readShort();
                frames[i][5] = in.readShort();
                frames[i][6] = in.readShort();
                frames[i][7] = in.readShort();

                int idx = 8;

                for (int j = 0; j < numParts; j++)
                {
                    frames[i][idx]   = in.readShort();
                    frames[i][idx+1] = in.readShort();
                    frames[i][idx+2] = in.readShort();
                    frames[i][idx+3] = in.readShort();

                    if (mirrored)
                    {
                        short flag = frames[i][idx + 3];

                        for (int r = 0; r < rotationTable.length; r++)
                        {
                            if (rotationTable[r] == flag)
                            {
                                frames[i][idx + 3] = rotationTable[(r + 4) % 8];
                                break;
                            }
                        }

                        short ox = getOriginX(i);
                        // Both branches give -(ox + bounds), so the new x reduces to -(x + w). For
                        // example, a part at x 10 with width 20 moves to -30, which reflects it
                        // about the draw origin.
                        int shift = ox > 0 ? (-ox - getBoundsHeight(i)) : -(ox + getBoundsHeight(i));
                        short w = frameRects[(frames[i][idx] << 2) + 2];
                        frames[i][idx+1] = (short) (shift + (getOriginX(i) + getBoundsHeight(i) - (w + frames[i][idx+1])));
                    }

                    idx += 4;
                }

                for (int j = 0; j < numBoxes; j++)
                {
                    frames[i][idx]   = extended ? in.readShort() : 0;
                    frames[i][idx+1] = in.readShort();
                    frames[i][idx+2] = in.readShort();
                    frames[i][idx+3] = in.readShort();
                    frames[i][idx+4] = in.readShort();
                    idx += 5;
                }

                for (int j = 0; j < numPoints; j++)
                {
                    frames[i][idx]   = extended ? in.readShort() : 0;
                    // Point x offsets are negated for the same reflection, while box fields are
                    // stored as read.
                    frames[i][idx+1] = (short) (in.readShort() * (mirrored ? -1 : 1));
                    frames[i][idx+2] = in.readShort();
                    idx += 3;
                }
            }

            sequenceCount = (byte) in.readInt();
            sequences = new short[sequenceCount][];

            for (int i = 0; i < sequenceCount; i++)
            {
                int numFrames = in.readInt();
                // Header slot 2 keeps this byte and slot 3 keeps an int narrowed to short. None of
                // the getters here read either slot.
                byte isMirrored = in.readByte();
                int seqSize = 4 + (numFrames << 1);

                sequences[i] = new short[seqSize];
                sequences[i][0] = (short) seqSize;
                sequences[i][1] = (short) numFrames;
                sequences[i][2] = isMirrored;
                sequences[i][3] = (short) in.readInt();

                int ptr = 4;

                for (int j = 0; j < numFrames; j++)
                {
                    sequences[i][ptr]   = in.readShort();
                    sequences[i][ptr+1] = in.readShort();
                    ptr += 2;
                }
            }

            in.close();
        }
        catch (Exception e)
        {
            // silently fail
        }
    }

    private short getBoundsHeight(int frameIndex)
    {
        return (short) (frames[frameIndex][7] - frames[frameIndex][6]);
    }

    private short getOriginX(int frameIndex)
    {
        return frames[frameIndex][6];
    }

    public final short getBoxCount(int frameIndex)
    {
        return frames[frameIndex][2];
    }

    public final short getPointField(int frameIndex, int entryIndex, int fieldIndex)
    {
        // Points come after the parts and boxes, so their offset skips 4 shorts for each part
        // and 5 for each box.
        return frames[frameIndex]
                [8 + (frames[frameIndex][1] << 2)
                + (frames[frameIndex][2] * 5)
                + (entryIndex * 3)
                + fieldIndex];
    }

    /**
     * Boxes follow the parts directly at 5 shorts each: field 0 is what AnimatedSprite calls the
     * style, then x, y, width and height.
     */
    public final short getBoxField(int frameIndex, int entryIndex, int fieldIndex)
    {
        return frames[frameIndex][8 + (frames[frameIndex][1] << 2) + (entryIndex * 5) + fieldIndex];
    }

    public final short getStepDuration(int seqIndex, int frameIdx)
    {
        return sequences[seqIndex][4 + (frameIdx << 1) + 1];
    }

    /**
     * Steps are stored as pairs after the 4-short header, frame first. Step 2 reads index 8 for
     * its frame and index 9 for its duration in getStepDuration.
     */
    public final short getStepFrame(int seqIndex, int frameIdx)
    {
        return sequences[seqIndex][4 + (frameIdx << 1)];
    }

    /**
     * Returns the step count from header slot 1, not the array length.
     */
    public final short getSequenceSize(int seqIndex)
    {
        return sequences[seqIndex][1];
    }
}
