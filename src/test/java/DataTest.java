/*
 * Checks the packs the build makes by reading them through the game's own loaders, the big-endian
 * number helpers, text layout and wrapping, placeholder filling in the output buffer, and sheet
 * animation lookups with mirrored frame boxes. Every test relies on the single boot done before
 * the class runs, which loads the text pack and the sheet slots.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The packs the build makes, read the way the game reads them, and the sheet and text rules. */
public class DataTest
{
    @BeforeClass
    public static void start()
    {
        Game.boot();
    }

    private static String text(byte[] b)
    {
        // ISO-8859-1 maps each byte to one char, as layoutText does with text[i] & 255, so string
        // lengths equal byte counts.
        return new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    @Test
    public void textPackHoldsEveryStringAndTheVersion()
    {
        assertEquals(172, GameController.texts.length);
        assertEquals("Yes", text(GameController.texts[28]));
        assertTrue(text(GameController.textChunks[2]).startsWith("Version 1.0.0"));
        // The version chunk must be exactly as long as this template with its marker and trailing
        // spaces.
        assertEquals(text(GameController.textChunks[2]).length(), "Version ^       ".length());
    }

    @Test
    public void soundPackHoldsTwentyEightMidiFiles()
    {
        // The pack is opened before its chunks are read, and finishLoad is called once all 28
        // chunks are checked.
        GameController.loadResource("/8");
        for (int i = 0; i < 28; i++)
        {
            // Each chunk must begin with the standard MIDI header tag.
            assertEquals("MThd", text(GameController.readChunk(i)).substring(0, 4));
        }
        GameController.finishLoad();
    }

    @Test
    public void numbersUseOneByteOrder()
    {
        byte[] d = new byte[6];
        // The write helpers return the position just past what they wrote: 0 + 2 = 2, then 2 + 4 =
        // 6.
        assertEquals(2, GameController.writeShort(d, 0, (short) -2));
        assertEquals(6, GameController.writeInt(d, 2, 0x12345678));
        // Big-endian order: -2 as a short is 0xFFFE, stored as bytes -1, -2, and the int follows
        // high byte first.
        assertArrayEquals(new byte[] {-1, -2, 0x12, 0x34, 0x56, 0x78}, d);
        assertEquals(-2, GameController.readShort(d, 0));
        assertEquals(0x12345678, GameController.readInt(d, 2));
        // A negative int has to read back unchanged.
        GameController.writeInt(d, 2, -5);
        assertEquals(-5, GameController.readInt(d, 2));
    }

    @Test
    public void layoutWrapsAtSpacesAndBreaksAndMeasures()
    {
        SpriteSheet font = GameController.sheets[4];
        int pitch = font.getAscent() + font.getDescent();
        byte[] t = "one two three\nfour".getBytes();
        // Anchor 20 is Graphics.TOP | LEFT and wrap -1 turns wrapping off, so only the '\n' splits
        // the text: two lines of one pitch each.
        font.layoutText(t, 0, t.length, 20, -1, -1);
        assertEquals(2 * pitch, SpriteSheet.layoutHeight);
        assertEquals(SpriteSheet.layoutHeight, SpriteSheet.textHeight);
        int wide = SpriteSheet.textWidth;
        // Half the widest line forces a break at each space in the first line, giving one, two,
        // three and four: four lines, none wider than the limit.
        font.layoutText(t, 0, t.length, 20, wide / 2, -1);
        assertEquals(4 * pitch, SpriteSheet.layoutHeight);
        assertTrue(SpriteSheet.textWidth <= wide / 2);
        // Three bytes lay out just "one"; the loop's extra pass at the end adds that last line, so
        // the height is one pitch.
        font.layoutText(t, 0, 3, 20, -1, -1);
        assertEquals(pitch, SpriteSheet.textHeight);
    }

    @Test
    public void aNumberTakesTheMarkersPlaceAtTheEndOfAText()
    {
        GameEngine.beginWrite("Score: ^".getBytes());
        GameEngine.replacePlaceholder('^', 93);
        // outPos marks the end of the filled text in outBuffer, so only that many bytes are
        // compared.
        assertEquals("Score: 93", text(java.util.Arrays.copyOf(GameController.outBuffer, GameController.outPos)));
    }

    @Test
    public void sheetsGiveAnimationsFramesAndMirroredBoxes()
    {
        SpriteSheet ui = GameController.sheets[62];
        assertEquals(12, ui.frameCount(4));
        assertEquals(4, ui.getAnimFrame(0, 1));
        // Duration is the second short of the frame, duration pair.
        assertEquals(2, ui.frameDuration(0, 0));
        // An aframe index past the animation's count gives -1 rather than reading the next
        // animation's frames.
        assertEquals(-1, ui.getAnimFrame(0, 9));
        int[] box = new int[4];
        ui.fillFrameOnly(box, 0, 50, 60, 0);
        // Frame 0 at (50, 60) unmirrored gives left 50 and top 57, so its x offset is 0, its y
        // offset -3, and it is 4 wide and 7 high.
        assertArrayEquals(new int[] {50, 57, 54, 64}, box);
        ui.fillFrameOnly(box, 0, 50, 60, 1);
        // Flag bit 0 mirrors x: left = 50 - 0 - 4 = 46 and right = 46 + 4 = 50, while the vertical
        // edges stay put.
        assertArrayEquals(new int[] {46, 57, 50, 64}, box);
        // Frame 99 and animation 99 do not exist; drawFrame skips a missing frame and drawLooping
        // skips an empty animation, so neither call may throw, including the modulo by a zero
        // frame count.
        ui.drawFrame(99, 0, 0, 0);
        ui.drawLooping(99, 3, 0, 0);
    }
}
