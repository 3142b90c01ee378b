import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One sheet slot: frames, animations over the frames and palettes, read from a chunk of the
 * sheet pack. The art is a placeholder: a frame is a plain rectangle of its size in the colour of
 * the current palette. The font sheet draws its text with the handset font in that colour.
 */
final class SpriteSheet
{
    // Line count for drawText that draws every laid-out line.
    static final int allLines = -1;
    // Widest line, and height, of the last layout; layoutHeight holds that height too.
    static int textWidth;
    static int textHeight;
    static int layoutHeight;

    private static Graphics graphics;
    // Box of the frame being drawn; all drawing happens on the game thread.
    private static final int[] box = new int[4];
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // Width, height and x, y offset from the drawing point, per frame.
    private short[] frames;
    // First global aframe of each animation, and one past the last.
    short[] animStart;
    // Frame and duration in ticks (0 = held) per global aframe.
    private short[] aframes;
    // Pixel shift per global aframe for sprites that follow frame offsets.
    short[] frameDX;
    short[] frameDY;
    private int[] palettes;
    private int palette;

    // Lines and anchor of the last layout.
    private String[] lines = new String[8];
    private int lineCount;
    private int layoutAnchor;

    static void setGraphics(Graphics g)
    {
        graphics = g;
    }

    /**
     * Chunk layout, big-endian shorts: frame count, then w, h, ox, oy per frame; animation count,
     * then per animation its aframe count and a frame, duration pair per aframe; palette count,
     * then an s32 0xRRGGBB colour per palette.
     */
    void load(byte[] data, int pos)
    {
        // Each read pre-advances pos by 2, so pos always points at the last value read. The frame
        // table holds four shorts per frame.
        frames = new short[GameController.readShort(data, pos) * 4];
        for (int i = 0; i < frames.length; i++)
        {
            frames[i] = GameController.readShort(data, pos += 2);
        }
        int anims = GameController.readShort(data, pos += 2);
        animStart = new short[anims + 1];
        // Scratch for the frame, duration pairs. Each pair takes four bytes of data, so
        // data.length shorts always has room.
        short[] list = new short[data.length];
        int count = 0;
        for (int a = 0; a < anims; a++)
        {
            animStart[a] = (short) count;
            for (int n = GameController.readShort(data, pos += 2); n > 0; n--)
            {
                list[count * 2] = GameController.readShort(data, pos += 2);
                list[count++ * 2 + 1] = GameController.readShort(data, pos += 2);
            }
        }
        // Sentinel entry, so frameCount works for the last animation too.
        animStart[anims] = (short) count;
        aframes = new short[count * 2];
        System.arraycopy(list, 0, aframes, 0, count * 2);
        // One zeroed shift per global aframe.
        frameDX = new short[count];
        frameDY = new short[count];
        palettes = new int[GameController.readShort(data, pos += 2)];
        for (int i = 0; i < palettes.length; i++)
        {
            // An int spans two short slots: it is read at pos + 2, then pos moves past its second
            // half.
            palettes[i] = GameController.readInt(data, pos += 2);
            pos += 2;
        }
    }

    void setPalette(int p)
    {
        palette = p;
    }

    // False when the palette is missing, so nothing is drawn.
    private boolean useColor()
    {
        if (palettes == null || palette < 0 || palette >= palettes.length)
        {
            return false;
        }
        graphics.setColor(palettes[palette]);
        return true;
    }

    private boolean hasFrame(int f)
    {
        return frames != null && f >= 0 && f * 4 < frames.length;
    }

    int getFrameWidth(int f)
    {
        return hasFrame(f) ? frames[f * 4] : 0;
    }

    int getFrameHeight(int f)
    {
        return hasFrame(f) ? frames[f * 4 + 1] : 0;
    }

    int frameCount(int a)
    {
        // The last animStart entry is the sentinel, so a must stay below animStart.length - 1.
        return animStart == null || a < 0 || a + 1 >= animStart.length ? 0 : animStart[a + 1] - animStart[a];
    }

    int getAnimFrame(int a, int af)
    {
        return af >= 0 && af < frameCount(a) ? aframes[(animStart[a] + af) * 2] : -1;
    }

    int frameDuration(int a, int af)
    {
        return af >= 0 && af < frameCount(a) ? aframes[(animStart[a] + af) * 2 + 1] : 0;
    }

    /**
     * Box {left, top, right, bottom} of frame f drawn at (x, y); flag bit 0 mirrors it
     * horizontally and bit 1 vertically.
     */
    void fillFrameOnly(int[] r, int f, int x, int y, int fl)
    {
        r[0] = x;
        r[1] = y;
        if (hasFrame(f))
        {
            r[0] = (fl & 1) != 0 ? x - frames[f * 4 + 2] - frames[f * 4] : x + frames[f * 4 + 2];
            r[1] = (fl & 2) != 0 ? y - frames[f * 4 + 3] - frames[f * 4 + 1] : y + frames[f * 4 + 3];
        }
        r[2] = r[0] + getFrameWidth(f);
        r[3] = r[1] + getFrameHeight(f);
    }

    void fillFrame(int[] r, int a, int af, int x, int y, int fl)
    {
        fillFrameOnly(r, getAnimFrame(a, af), x, y, fl);
    }

    void drawFrame(int f, int x, int y, int fl)
    {
        if (hasFrame(f) && useColor())
        {
            // Uses the shared static box, so drawing must stay on one thread.
            fillFrameOnly(box, f, x, y, fl);
            graphics.fillRect(box[0], box[1], box[2] - box[0], box[3] - box[1]);
        }
    }

    void drawAnimFrame(int a, int af, int x, int y, int fl)
    {
        drawFrame(getAnimFrame(a, af), x, y, fl);
    }

    void drawLooping(int a, int n, int x, int y)
    {
        if (frameCount(a) > 0)
        {
            // A negative n gives a negative aframe, and that draws nothing.
            drawAnimFrame(a, n % frameCount(a), x, y, 0);
        }
    }

    int getAscent()
    {
        return font.getBaselinePosition();
    }

    int getDescent()
    {
        return font.getHeight() - font.getBaselinePosition();
    }

    /**
     * Splits text into lines at '\n' and, when wrap is positive, at the last space that keeps a
     * line within wrap pixels; draws nothing. anchor takes the Graphics anchor bits that drawText
     * applies.
     */
    void layoutText(byte[] text, int off, int len, int anchor, int wrap, int unused)
    {
        layoutAnchor = anchor;
        lineCount = 0;
        textWidth = 0;
        StringBuffer line = new StringBuffer();
        int space = -1;
        // Runs one past the end so a synthetic '\n' flushes the last line. Empty text therefore
        // makes one empty line, and a trailing '\n' adds an empty line.
        for (int i = off; i <= off + len; i++)
        {
            // Bytes are read as Latin-1 characters.
            char c = i < off + len ? (char) (text[i] & 255) : '\n';
            if (c == '\n')
            {
                addLine(line.toString());
                line.setLength(0);
                space = -1;
                continue;
            }
            if (c == ' ')
            {
                space = line.length();
            }
            line.append(c);
            // A space at index 0 never breaks a line. A word with no earlier space stays wider
            // than wrap.
            if (wrap > 0 && space > 0 && font.stringWidth(line.toString()) > wrap)
            {
                addLine(line.toString().substring(0, space));
                // Drops the broken line and its space. The rest holds no space, since space was
                // the last one.
                line.delete(0, space + 1);
                space = -1;
            }
        }
        // Example: three lines at a pitch of 12 give 36.
        textHeight = layoutHeight = lineCount * (getAscent() + getDescent());
    }

    private void addLine(String s)
    {
        if (lineCount == lines.length)
        {
            // Doubles capacity, starting from 8.
            String[] grown = new String[lineCount * 2];
            System.arraycopy(lines, 0, grown, 0, lineCount);
            lines = grown;
        }
        lines[lineCount++] = s;
        textWidth = Math.max(textWidth, font.stringWidth(s));
    }

    /**
     * Draws count lines of the last layout from line first (count < 0: all of them), placed at
     * (x, y) by the layout's anchor.
     */
    void drawText(int x, int y, int first, int count)
    {
        // A count running past the end is clipped to the lines left. A first at or past lineCount
        // draws nothing.
        int n = count < 0 || first + count > lineCount ? lineCount - first : count;
        if (n <= 0 || !useColor())
        {
            return;
        }
        int pitch = getAscent() + getDescent();
        // Moves y to the top of the block. Example: VCENTER with 3 lines at a pitch of 12 moves it
        // up 18. With neither bit set, y is the top.
        if ((layoutAnchor & Graphics.VCENTER) != 0)
        {
            y -= n * pitch / 2;
        }
        else if ((layoutAnchor & Graphics.BOTTOM) != 0)
        {
            y -= n * pitch;
        }
        graphics.setFont(font);
        for (int i = 0; i < n; i++)
        {
            String s = lines[first + i];
            int w = font.stringWidth(s);
            // Each line is aligned on its own width, then drawn from its top-left corner.
            int lx = (layoutAnchor & Graphics.HCENTER) != 0 ? x - w / 2 : (layoutAnchor & Graphics.RIGHT) != 0 ? x - w : x;
            graphics.drawString(s, lx, y + i * pitch, Graphics.TOP | Graphics.LEFT);
        }
    }
}
