/*
 * Plays one timed frame sequence from a sprite bank and draws the parts of the current frame.
 * setSequence loads the frame durations from DatContainer, sums them into totalLength and rewinds
 * to the first frame. advance moves a time position along that timeline, stepping frameIndex
 * across frame boundaries and then wrapping or stopping at the end. paint and paintAt draw the
 * current frame through render, which needs the static graphics field, and paint sets that field
 * only for the length of the call.
 */
import javax.microedition.lcdui.Graphics;

public class AnimationPlayer
{
    int bank;
    int index;
    int sequence;
    int transform;
    int offsetX;
    int offsetY;

    int[] frameTimes;

    private boolean looping;
    private int direction;
    /**
     * position is the time along the timeline; segmentStart and segmentEnd bound the current
     * frame's span, and segmentEnd lies below segmentStart when playing backwards.
     */
    private int position;
    private int segmentStart;
    private int segmentEnd;
    private int frameCount;
    private int frameIndex;
    private int totalLength;

    static Graphics graphics;
    /**
     * Indices 0 to 3 hold min x, min y, max x and max y; render only widens them, so a caller must
     * seed them first.
     */
    public static int[] bounds = new int[6];
    /**
     * One reusable (part id, x, y) row, overwritten for every part that render visits.
     */
    static short[][] entries = new short[1][3];
    static short[][] spareEntries = new short[2][3];

    private int scalePercent;
    private boolean scaled;


    public AnimationPlayer()
    {
        this(0, 0);
    }

    public AnimationPlayer(int bank, int index)
    {
        setSource(bank, index);
        scalePercent = 100;
        scaled = false;
        sequence = -1;  // no sequence selected yet
    }

    public void setSource(int bank, int index)
    {
        this.bank = bank;
        this.index = index;
    }


    public void playSequence(int sequence)
    {
        // Keeps the current looping flag and transform.
        setSequence(sequence, looping, transform);
    }

    public void playSequenceLoop(int sequence, boolean looping)
    {
        setSequence(sequence, looping, transform);
    }


    public void setSequence(int sequence, boolean looping, int transform)
    {
        this.sequence = sequence;
        // With durations {3,5,2}, totalLength becomes 10.
        frameTimes = DatContainer.frameDurations[bank][this.sequence];
        frameCount = frameTimes.length;
        totalLength = 0;

        for (int i = 0; i < frameCount; i++)
        {
            totalLength += frameTimes[i];
        }

        setLooping(looping);
        // A new sequence always starts forward at frame 0, position 0.
        setDirection(1);

        setTransform(transform);
    }


    public void setTransform(int transform)
    {
        sync();
        this.transform = transform;
    }

    public boolean advance(int steps)
    {
        // Returns true only on the call that reaches the end of a non-looping sequence.
        if (sequence == -1 || isFinished() || steps == 0) return false;

        sync();

        position += (direction * steps);

        // A large step can cross several frames in one call. With {3,5,2}, advance(4) from 0 moves
        // to frame 1 with span 3..8. A following advance(7) reaches 11 and passes frame 2's end at
        // 10; looping then wraps position to 1 on frame 0, otherwise it clamps to 10 and returns
        // true.
        while (((direction > 0) && (position >= segmentEnd)) || ((direction < 0) && (position <= segmentEnd)))
        {
            if (frameIndex == ((direction > 0) ? frameCount - 1 : 0))
            {
                if (looping)
                {
                    position -= (direction * totalLength);
                    setFrameForDirection(direction);
                }
                else
                {
                    position = (direction > 0) ? totalLength : 0;
                    return true;
                }
            }
            else
            {
                frameIndex += direction;
                segmentStart = segmentEnd;
                segmentEnd += (direction * frameTimes[frameIndex]);
            }
        }

        return false;
    }


    public void paint( Graphics g)
    {
       if( sequence == -1)
        return ;


        // render reads the static field, so it is cleared again once drawing ends.
        graphics = g;
        render(0);
        graphics = null;
    }

    public void paintAt(  Graphics g, int x, int y)
    {
       if( sequence == -1)
        return;

        // Shifts the offset for this one draw; the two subtractions below restore it.
        this.offsetX += x;
        this.offsetY += y;

        paint( g);

        this.offsetX -= x;
        this.offsetY -= y;
    }

    public void setLooping(boolean looping)
    {
        this.looping = looping;
    }

    public void reset()
    {
        sync();
        // Restarts at the start of the current direction without changing it.
        setDirection(direction);
    }

    public boolean isFinished()
    {
        sync();
        // Looping sequences never report finished. advance's clamp to totalLength or 0 equals the
        // last frame's segmentEnd, so this test then holds.
        return (!looping && (frameIndex == ((direction > 0) ? frameCount - 1 : 0)) && (position == segmentEnd));
    }


    private void sync()
    {
        // nothing at present
    }

    private void render(int type)
    {
        int spriteId = 0;
        int transformedX = 0;
        int transformedY = 0;

        // ensure the sprite set is loaded
        DatContainer.ensureLoaded(bank, index);

        spriteId = DatContainer.frameSprites[bank][sequence][frameIndex];

        // Runs exactly once, with compositeIndex 0.
        for (int compositeIndex = 0; compositeIndex >= 0; compositeIndex--)
        {
            // sprite local coordinates x and y
            transformedX = transformedY = 0;

            // Parts are visited from last to first.
            for (int i = DatContainer.spritePartCounts[bank][spriteId] - 1; i >= 0; i--)
            {
                short partId = DatContainer.spritePartIds[bank][spriteId][i];
                setEntry(entries[0], partId, (short) 0, (short) 0);

                for (int j = 0; j < entries.length; j++)
                {
                    // part offset is packed as two signed 16-bit values
                    int partX = DatContainer.spritePartOffsets[bank][spriteId][i] >> 16;
                    // The low half is masked to 0..65535; the short cast below restores its sign.
                    // For 0xFFFF0005, x is -1 and y is 5.
                    int partY = DatContainer.spritePartOffsets[bank][spriteId][i] & 0x0000ffff;

                    partX = (short) partX;
                    partY = (short) partY;

                    short id  = entries[j][0];
                    int destX = entries[j][1];
                    int destY = entries[j][2];

                    destX += transformedX + partX;
                    destY += transformedY + partY;

                    // part size is packed as width << 16 | height
                    int width = DatContainer.getPartSize(id);
                    // Unpacked from width << 16 | height.
                    int height = width &  0x0000ffff;
                    width = (width >>>  16);

                    // Bit 2 mirrors around x = 0 and keeps the width. A part at x 10 with width 4
                    // moves to -14, covering -14..-10.
                    if ((transform & 2) != 0) destX = -(destX + width);
                    if ((transform & 1) != 0) destY = -(destY + height);
                    // Bit 4 swaps the axes and also swaps width and height.
                    if ((transform & 4) != 0)
                    {
                        int temp = destX;
                        destX = destY;
                        destY = temp;
                        temp = width;
                        width = height;
                        height = temp;
                    }

                    if (scaled)
                    {
                        // Integer division truncates, so scalePercent 50 turns x 15 into 7.
                        destX   = scalePercent * destX   / 100;
                        destY   = scalePercent * destY   / 100;
                        width   = scalePercent * width   / 100;
                        height  = scalePercent * height  / 100;
                    }

                    destX += offsetX;
                    destY += offsetY;

                 // Offsets are added after flipping and scaling, so the transform pivots around
                 // the sprite origin, not the screen position.
                 if (type == 0) // type 0 draws the parts, type 1 does nothing, any other type collects bounds
                    {
                        // render part/sprite
                        if (DatContainer.isImagePart(id))
                        {
                            // At exactly 100 percent the plain transformed draw is used; any other
                            // value takes the scaled draw.
                            if (scalePercent == 100)
                            {
                                // The sprite transform is combined with the part's own stored
                                // transform before drawing.
                                DatContainer.getPartImage(id, false).drawWithTransform(graphics, destX, destY, BitRotator.rotateBits(transform, DatContainer.getPartTransform(id)));
                            }
                            else
                            {
                                DatContainer.getPartImage(id, false).drawScaled(graphics, destX, destY, BitRotator.rotateBits(transform, DatContainer.getPartTransform(id)), scalePercent);
                            }
                        }
                        else
                        {
                            // no image for this part, fill a rectangle
                            int color = DatContainer.partColors[id - 650];

                            // -1 means nothing to draw
                            if (color != -1)
                            {
                                graphics.setColor(color);
                                graphics.fillRect(destX, destY, width, height);
                            }
                        }
                    }
                    else if (type != 1)
                    {
                        // update bounds
                        bounds[0] = (destX < bounds[0] ? destX : bounds[0]);
                        // Both max edges include the part's size, giving the far corner of the
                        // part.
                        bounds[2] = (destX + width < bounds[2] ? bounds[2] : destX + width);
                        bounds[1] = (destY < bounds[1] ? destY : bounds[1]);
                        bounds[3] = (destY + height < bounds[3] ? bounds[3] : destY + height);
                    }
                }
            }
        }
    }

    private void setDirection(int direction)
    {
        setFrameForDirection(direction);
        // Position begins at 0 going forward, or at totalLength going backward.
        position = segmentStart;
        this.direction = direction;
    }

    private void setFrameForDirection(int direction)
    {
        if (direction == 1)
        {
            frameIndex = 0;
            segmentStart = 0;
            segmentEnd = frameTimes[0];
        }
        else
        {
            // With {3,5,2}, backward play starts on frame 2 with segmentStart 10 and segmentEnd 8.
            frameIndex = frameCount - 1;
            segmentStart = totalLength;
            segmentEnd = totalLength - frameTimes[frameCount - 1];
        }
    }

    private static void setEntry(short[] entry, short spriteId, short x, short y)
    {
        entry[0] = spriteId;
        entry[1] = x;
        entry[2] = y;
    }
}
