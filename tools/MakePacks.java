import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Build tool: turns each readable file data/NAME.txt into the game resource NAME, a pack of
 * chunks that GameController.loadResource and readChunk read. Run as
 * java tools/MakePacks.java data target/classes.
 *
 * Pack: s16 chunk count, then count + 1 s32 offsets into the data that follows, then the data.
 * Every number is big-endian. Source lines (a # line is a comment):
 *   chunk                     start the next chunk
 *   u8|s16|s32 n ...          append numbers
 *   rep N ... end             repeat the lines between N times
 *   sized ... end             the s16 byte length of the lines between, then their bytes
 *   strings ... end           lines "id text" ("\n" breaks a line): string bytes into this chunk,
 *                             then a new chunk with s16 count and the s16 end of each string
 *   midi program ms n ...     a Standard MIDI file playing notes n (0 = rest), ms each
 *   legend c v ...            the values a grid character stands for
 *   grid ... end              rows of characters: u8 columns, u8 rows, then one plane per value
 *   include file              read another file of data/ here
 */
public final class MakePacks
{
    private static File dir;
    private static List<ByteArrayOutputStream> chunks;
    private static Map<Character, int[]> legend;

    public static void main(String[] args) throws IOException
    {
        dir = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        for (File f : dir.listFiles())
        {
            String name = f.getName();
            // A name with '-' gets no pack of its own but can still be read through include.
            if (!name.endsWith(".txt") || name.indexOf('-') >= 0)
            {
                continue;
            }
            chunks = new ArrayList<>();
            // State is reset for each file, and included files write into the same chunks and
            // legend.
            legend = new HashMap<>();
            run(Files.readAllLines(f.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1), 0, -1);
            ByteArrayOutputStream pack = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(pack);
            d.writeShort(chunks.size());
            int offset = 0;
            // count + 1 offsets, so chunk k spans offsets k to k + 1. Chunks of 3 and 5 bytes give
            // 0, 3, 8.
            d.writeInt(0);
            for (ByteArrayOutputStream c : chunks)
            {
                offset += c.size();
                d.writeInt(offset);
            }
            for (ByteArrayOutputStream c : chunks)
            {
                c.writeTo(d);
            }
            Files.write(new File(out, name.substring(0, name.length() - 4)).toPath(), pack.toByteArray());
        }
    }

    // Runs lines from start to the matching end (or the last line); returns the index after it.
    private static int run(List<String> lines, int start, int stop) throws IOException
    {
        int i = start;
        while (i < lines.size() && i != stop)
        {
            String line = lines.get(i++).trim();
            if (line.isEmpty() || line.startsWith("#"))
            {
                continue;
            }
            String[] t = line.split("\\s+");
            switch (t[0])
            {
                case "chunk":
                    chunks.add(new ByteArrayOutputStream());
                    break;
                case "u8":
                case "s16":
                case "s32":
                    for (int k = 1; k < t.length; k++)
                    {
                        // Integer.decode also takes 0x and # for hex, and a leading 0 means octal,
                        // so 010 is 8.
                        number(t[0], Integer.decode(t[k]));
                    }
                    break;
                case "rep":
                {
                    int end = blockEnd(lines, i);
                    // A count of 0 or less skips the block. Either way, i moves past its end.
                    for (int n = Integer.parseInt(t[1]); n > 0; n--)
                    {
                        run(lines, i, end);
                    }
                    i = end + 1;
                    break;
                }
                case "sized":
                {
                    int end = blockEnd(lines, i);
                    chunks.add(new ByteArrayOutputStream());
                    run(lines, i, end);
                    // The block was built in its own chunk, so its length is known before the
                    // bytes are copied into the enclosing chunk.
                    ByteArrayOutputStream block = chunks.remove(chunks.size() - 1);
                    number("s16", block.size());
                    block.writeTo(chunks.get(chunks.size() - 1));
                    i = end + 1;
                    break;
                }
                case "strings":
                    i = strings(lines, i);
                    break;
                case "midi":
                    midi(t);
                    break;
                case "legend":
                {
                    int[] v = new int[t.length - 2];
                    for (int k = 0; k < v.length; k++)
                    {
                        v[k] = Integer.decode(t[k + 2]);
                    }
                    legend.put(t[1].charAt(0), v);
                    break;
                }
                case "grid":
                    i = grid(lines, i);
                    break;
                case "include":
                    run(Files.readAllLines(new File(dir, t[1]).toPath(), java.nio.charset.StandardCharsets.ISO_8859_1), 0, -1);
                    break;
                default:
                    throw new IOException("unknown line: " + line);
            }
        }
        return i;
    }

    private static int blockEnd(List<String> lines, int i)
    {
        int depth = 1;
        for (; ; i++)
        {
            // Nested rep and sized raise the depth so their end lines are passed over. If no end
            // matches, this reads past the list and throws.
            String w = lines.get(i).trim().split("\\s+")[0];
            if (w.equals("rep") || w.equals("sized"))
            {
                depth++;
            }
            else if (w.equals("end") && --depth == 0)
            {
                return i;
            }
        }
    }

    /**
     * Each write keeps only the low 8 bits. s16 300 gives 01 2C, s16 -1 gives FF FF, and u8 300
     * gives 2C.
     */
    private static void number(String type, int v)
    {
        // Any number before the first chunk line throws, because the list is empty.
        ByteArrayOutputStream c = chunks.get(chunks.size() - 1);
        if (type.equals("s32"))
        {
            c.write(v >> 24);
            c.write(v >> 16);
        }
        if (!type.equals("u8"))
        {
            c.write(v >> 8);
        }
        c.write(v);
    }

    private static int strings(List<String> lines, int i)
    {
        List<byte[]> texts = new ArrayList<>();
        for (String line; !(line = lines.get(i++)).trim().equals("end"); )
        {
            // Only leading space is removed, so trailing spaces stay in the text.
            line = line.replaceFirst("^\\s+", "");
            if (line.isEmpty() || line.startsWith("#"))
            {
                continue;
            }
            int space = line.indexOf(' ');
            int id = Integer.parseInt(space < 0 ? line : line.substring(0, space));
            // Missing ids are filled with empty strings, and a repeated id keeps its last text.
            while (texts.size() <= id)
            {
                texts.add(new byte[0]);
            }
            String text = space < 0 ? "" : line.substring(space + 1);
            texts.set(id, text.replace("\\n", "\n").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        }
        int end = 0;
        for (byte[] b : texts)
        {
            chunks.get(chunks.size() - 1).write(b, 0, b.length);
        }
        // This index chunk stays current for the lines that follow.
        chunks.add(new ByteArrayOutputStream());
        number("s16", texts.size());
        for (byte[] b : texts)
        {
            // Cumulative ends: texts "Hi", "", "Yes" give 2, 2, 5.
            number("s16", end += b.length);
        }
        return i;
    }

    private static void midi(String[] t) throws IOException
    {
        // Format 0, 96 ticks per quarter note, one quarter note per note of t[2] ms.
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Microseconds per quarter note, written as three bytes, so t[2] fits only up to 16777 ms.
        // For example, 250 ms gives 250000 = 0x03D090.
        int us = Integer.parseInt(t[2]) * 1000;
        track.write(new byte[] {0, (byte) 0xff, 0x51, 3, (byte) (us >> 16), (byte) (us >> 8), (byte) us}, 0, 7);
        track.write(new byte[] {0, (byte) 0xc0, (byte) Integer.parseInt(t[1])}, 0, 3);
        int rest = 0;
        for (int k = 3; k < t.length; k++)
        {
            int note = Integer.parseInt(t[k]);
            if (note == 0)
            {
                // A rest adds a full quarter note to the next delta. After a note, at most 170
                // rests in a row fit: 1 + 170 * 96 = 16321.
                rest += 96;
                continue;
            }
            // Each note is a note-on at delta rest, then a note-off 95 (0x5f) ticks later. The
            // delta is written as two 7-bit bytes, so rest must stay below 16384.
            track.write(new byte[] {(byte) (0x80 | rest >> 7), (byte) (rest & 0x7f), (byte) 0x90, (byte) note, 100, 0x5f, (byte) 0x80, (byte) note, 0}, 0, 9);
            // With the 1-tick lead of the next event, each note takes 95 + 1 = 96 ticks, one
            // quarter note.
            rest = 1;
        }
        track.write(new byte[] {(byte) (0x80 | rest >> 7), (byte) (rest & 0x7f), (byte) 0xff, 0x2f, 0}, 0, 5);
        byte[] head = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k'};
        ByteArrayOutputStream c = chunks.get(chunks.size() - 1);
        c.write(head, 0, head.length);
        number("s32", track.size());
        track.writeTo(c);
    }

    private static int grid(List<String> lines, int i)
    {
        List<String> rows = new ArrayList<>();
        for (String line; !(line = lines.get(i++).trim()).equals("end"); )
        {
            rows.add(line);
        }
        // The width comes from the first row, so an empty grid throws.
        number("u8", rows.get(0).length());
        number("u8", rows.size());
        // Takes the plane count from whichever legend entry comes first, so all entries need the
        // same number of values. A character with no legend entry throws.
        int planes = legend.values().iterator().next().length;
        for (int p = 0; p < planes; p++)
        {
            for (String row : rows)
            {
                for (char c : row.toCharArray())
                {
                    number("u8", legend.get(c)[p]);
                }
            }
        }
        return i;
    }
}
