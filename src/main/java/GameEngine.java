/*
 * Provides the game's shared routines as static methods that read and write GameController fields:
 * text assembly in outBuffer and drawing through sheets[4], tile passability and a search-node
 * queue, a byte-coded script interpreter that glides the camera or a bound entity, staged sheet
 * loading with a progress bar, scrolling menu pages, and a tile map kept in a 9 by 15 ring back
 * buffer. Text output follows beginWrite, then append calls, then a draw or layout call, all
 * sharing outBuffer and outPos. Scripts run as one startScript call and then one stepScript call
 * per tick, with their ops forwarded to executeCommand and dispatchEntityCommand. updateCamera
 * redraws only newly exposed strips through drawMapRegion, which switches the shared graphics to
 * the back buffer and back, and then copies that buffer to the map view in up to four pieces.
 */
import javax.microedition.lcdui.Image;

/**
 * Declares no fields of its own; every method is static and works on GameController, SpriteSheet
 * and Sprite state.
 */
final class GameEngine
{
    // Block/chunk utilities.

    private static byte[][] splitChunks(byte[] chunk, byte[] meta)
    {
        // meta holds a short count at offset 0, followed by count cumulative end offsets into
        // chunk, and chunk is cut into count arrays, each running from the previous end up to the
        // next. Example: count 2 with ends 5 and 9 gives pieces of bytes 0 to 4 and 5 to 8. A null
        // meta returns null rather than an empty array.
        if (meta == null)
        {
            return null;
        }
        short count = GameController.readShort(meta, 0);
        byte[][] out = new byte[count][];

        short start = 0;
        for (int i = 0; i < count; i++)
        {
            // End offset i sits at byte 2 + 2i, just after the two-byte count.
            short end = GameController.readShort(meta, 2 + (i << 1));
            out[i] = new byte[end - start];
            System.arraycopy(chunk, start, out[i], 0, end - start);
            // Each piece starts where the previous one ended, so the ends must not decrease, or
            // the array size goes negative and the allocation throws.
            start = end;
        }
        return out;
    }

    private static void clearChunks(byte[][] bank)
    {
        // Nulls each entry in place, so the pieces can no longer be reached through this array
        // even if the array itself is still referenced.
        if (bank != null)
        {
            for (int i = 0; i < bank.length; i++)
            {
                bank[i] = null;
            }
        }
        // The collector request runs whether or not bank was null.
        System.gc();
    }

    // Text/number rendering and output-buffer helpers.

    static void drawNumber(int slot, int value, int x, int y, int anchor)
    {
        // beginWrite(null) only resets outPos, so the buffer holds just the digits of value. slot
        // is not used, and the text is drawn with sheets[4] like every text helper here.
        beginWrite(null);
        appendInt(value);
        drawTextClipped(4, GameController.outBuffer, x, y, anchor, -1, -1);
    }


    static final void drawTextAt(int slot, byte[] text, int x, int y, int anchor)
    {
        // Same as drawTextClipped with wrap and extra both -1; slot is ignored.
        drawTextClipped(4, text, x, y, anchor, -1, -1);
    }

    static void drawTextClipped(int slot, byte[] text, int x, int y, int anchor, int wrap, int extra)
    {
        // When text is the shared outBuffer, only its first outPos bytes are valid, so the length
        // comes from outPos. Any other array is used whole.
        int len = (text == GameController.outBuffer) ? GameController.outPos : text.length;
        // Lays out and then draws every line at (x, y) on sheets[4] whatever slot is. extra is not
        // passed on.
        GameController.sheets[4].layoutText(text, 0, len, anchor, wrap, -1);
        GameController.sheets[4].drawText(x, y, 0, SpriteSheet.allLines);
    }

    static void layoutText(int slot, byte[] text, int anchor, int wrap)
    {
        int len = (text == GameController.outBuffer) ? GameController.outPos : text.length;
        // Lays out without drawing. Callers read the measured size from SpriteSheet.layoutHeight
        // afterwards.
        GameController.sheets[4].layoutText(text, 0, len, anchor, wrap, -1);
    }

    static final void drawAt(int slot, int x, int y)
    {
        // Draws whatever sheets[4] last laid out, so a layoutText call must come first;
        // layoutLabel and layoutIconItem pair them this way.
        GameController.sheets[4].drawText(x, y, 0, SpriteSheet.allLines);
    }

    static final void setTextColor(int slot, int palette)
    {
        // The palette stays on sheets[4] for all later text drawn through these helpers until it
        // is set again.
        GameController.sheets[4].setPalette(palette);
    }

    static void beginWrite(byte[] text)
    {
        // Starts a new string: outPos returns to 0 and text, if not null, is copied to the front.
        // Every append helper writes at outPos and advances it, so this call must come first.
        GameController.outPos = 0;
        appendBytes(text);
    }

    static void appendBytes(byte[] text)
    {
        if (text == null)
        {
            return;
        }
        appendRange(text, 0, text.length);
    }

    private static void appendRange(byte[] text, int start, int end)
    {
        if (text == null)
        {
            return;
        }
        // If end runs past the array, the copy stops at its last byte. Example: length 5, start 2,
        // end 9 copies 3 bytes. outBuffer must have room for count bytes past outPos, or arraycopy
        // throws.
        int count = text.length >= end ? end - start : text.length - start;
        System.arraycopy(text, start, GameController.outBuffer, GameController.outPos, count);
        GameController.outPos += count;
    }

    static void appendInt(int value)
    {
        // The shared numBuilder is cleared and reused for the decimal text. Each char is narrowed
        // to one byte, which is exact for digits and the minus sign. Example: -42 appends '-', '4'
        // and '2' and advances outPos by 3.
        GameController.numBuilder.setLength(0);
        GameController.numBuilder.append(value);
        int length = GameController.numBuilder.length();
        for (int i = 0; i < length; i++)
        {
            GameController.outBuffer[GameController.outPos++] = (byte) GameController.numBuilder.charAt(i);
        }
    }

    /**
     * Appends target with tail spliced in place of the first delim byte, which is dropped.
     * Example: target "a#b", tail "XY" and delim '#' append "aXYb". Without a delim byte, target
     * is appended unchanged.
     */
    static void insertAtDelimiter(byte[] target, byte[] tail, char delim)
    {
        int targetLen = target.length;
        int split = indexOfByte(target, delim);
        if (split < 0)
        {
            appendRange(target, 0, targetLen);
            return;
        }
        if (split > 0)
        {
            appendRange(target, 0, split);
        }
        appendRange(tail, 0, tail.length);
        // When the delimiter is the last byte, this range is empty and nothing is copied.
        if (split + 1 <= targetLen)
        {
            appendRange(target, split + 1, targetLen);
        }
    }

    /**
     * Replaces the first '^' found in outBuffer with the decimal digits of value. The bytes after
     * it shift right by len - 1, and outPos grows by the same amount. tag is not consulted.
     * Example: "x^y" with value 123 becomes "x123y", and outPos goes from 3 to 5.
     */
    static void replacePlaceholder(char tag, int value)
    {
        int pos = indexOfByte(GameController.outBuffer, '^');
        if (pos < 0)
        {
            return;
        }
        GameController.numBuilder.setLength(0);
        GameController.numBuilder.append(value);
        int len = GameController.numBuilder.length();
        if (pos + 1 <= GameController.outPos)
        {
            // Copying outPos - pos bytes moves the tail and one byte past it. The move happens
            // before the digits are written, so the digits never land on bytes that have not yet
            // been shifted.
            System.arraycopy(GameController.outBuffer, pos + 1, GameController.outBuffer, pos + len, GameController.outPos - pos);
            GameController.outPos += len - 1;
        }
        for (int i = 0; i < len; i++)
        {
            GameController.outBuffer[pos + i] = (byte) GameController.numBuilder.charAt(i);
        }
    }

    /**
     * Compares each byte with tag narrowed to a byte. Returns the first index, or -1. The scan
     * covers the whole array length, not a live length.
     */
    private static int indexOfByte(byte[] data, char tag)
    {
        int len = data.length;
        byte needle = (byte) tag;
        for (int i = 0; i < len; i++)
        {
            if (data[i] == needle)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes millis as MM:SS, with each field padded to two digits; leadingZero is not consulted.
     * Example: 125000 ms gives minutes 2 and seconds 125 - 120 = 5, appended as "02:05". Minutes
     * of 100 or more print three digits.
     */
    static void appendTime(int millis, boolean leadingZero)
    {
        int minutes = millis / 60000;
        // Both divisions floor, so fractions of a second are dropped.
        int seconds = millis / 1000 - minutes * 60;
        if (minutes < 10)
        {
            appendInt(0);
        }
        appendInt(minutes);
        appendChar(':');
        if (seconds < 10)
        {
            appendInt(0);
        }
        appendInt(seconds);
    }

    static final void appendChar(char c)
    {
        // The char is narrowed to its low byte, so only single-byte characters survive unchanged.
        GameController.outBuffer[GameController.outPos++] = (byte) c;
    }

    static String bytesToString(byte[] data)
    {
        try
        {
            // ISO-8859-1 maps each byte to the char of the same value, giving one char per byte.
            // If the encoding is refused, the method returns null.
            return new String(data, "ISO-8859-1");
        }
        catch (Exception e)
        {
            return null;
        }
    }

    static final boolean isTileEmpty(int x, int y)
    {
        // Row-major index into tileFlags; the tile counts as empty when the high nibble of its
        // flag byte is zero. There is no bounds check, so x and y must lie inside the map.
        int idx = x + y * GameController.mapCols;
        return ((GameController.tileFlags[idx] & 0xF0) >> 4) == 0;
    }

    static boolean isTilePassable(int x, int y)
    {
        // x and y are in the rotated coordinates relaxNode works in. Halving their sum and
        // difference and shifting by 500 gives the grid column and row. Example: x 1001 and y 5
        // give gridX (1006 >> 1) - 500 = 3 and gridY (-996 >> 1) + 500 = 2.
        int gridX = ((x + y) >> 1) - 500;
        int gridY = ((y - x) >> 1) + 500;
        if (isOutOfBounds(gridX, gridY))
        {
            return false;
        }
        int idx = gridX + gridY * GameController.mapCols;
        // Each grid tile carries two passability bits, 4 and 5, chosen by the parity of y, and a
        // set bit means blocked. Example: an odd y tests bit 5. Cells outside the map already
        // returned false.
        return (GameController.tileFlags[idx] >> ((y & 1) + 4) & 1) == 0;
    }

    // Movement/pathfinding range helpers.

    static final boolean isWithinRange(int x, int y, int cx, int cy, int rx, int ry)
    {
        // This is a box test, not a circle: the result is true when |x - cx| <= rx and |y - cy| <=
        // ry, and the x test returns early. Example: (5, 3) around (2, 2) with rx 3 and ry 1
        // passes.
        int dx = x - cx;
        dx = dx >= 0 ? dx : -dx;
        if (dx > rx)
        {
            return false;
        }

        int dy = y - cy;
        dy = dy >= 0 ? dy : -dy;
        return dy <= ry;
    }

    /**
     * Stores a node as one slot across parallel arrays: its coordinates, its cost g, a cleared
     * mark and the index of the node it came from. queueIndex is not stored. The arrays need room
     * for searchCount + 1 entries.
     */
    static void enqueueNode(int x, int y, int g, int queueIndex, int parentIndex)
    {
        // Appends at searchCount, the live length. searchTail is only ever increased here.
        GameController.searchX[GameController.searchCount] = x;
        GameController.searchY[GameController.searchCount] = y;
        GameController.queueCost[GameController.searchCount] = g;
        // A new node always starts with mark 0, the same value relaxNode writes when it lowers a
        // stored cost.
        GameController.searchMark[GameController.searchCount] = 0;
        GameController.searchParent[GameController.searchCount] = parentIndex;
        GameController.searchCount++;
        GameController.searchTail++;
    }

    /**
     * Offers cell (x, y) with cost g as a successor of node parentIndex. Blocked cells are dropped
     * only while avoidBlocked is set. An unseen cell is appended, and a known cell is updated when
     * g is lower.
     */
    static boolean relaxNode(int x, int y, int g, int parentIndex)
    {
        // searchParent of the expanding node gives the node it was reached from, and stepping
        // straight back onto that cell is refused.
        int parent = GameController.searchParent[parentIndex];
        if (GameController.searchX[parent] == x && GameController.searchY[parent] == y)
        {
            return false;
        }
        // Reaching (searchGoalX, searchGoalY) ends the search. searchHead records where that node
        // lands, and this is the only true result. The node is queued even if the cell is already
        // present.
        if (GameController.searchGoalX == x && GameController.searchGoalY == y)
        {
            GameController.searchHead = GameController.searchCount;
            enqueueNode(GameController.searchGoalX, GameController.searchGoalY, g, 0, parentIndex);
            return true;
        }
        else
        {
            // A blocked cell is never queued. If it touches (searchGoalX, searchGoalY), diagonals
            // included, it sets bit (dx + 1) * 3 + (dy + 1) of searchFlags, in the range 0 to 8.
            // Example: dx = 1 and dy = -1 give bit 6.
            if (GameController.avoidBlocked && !isTilePassable(x, y))
            {
                int dx = x - GameController.searchGoalX;
                dx = dx >= 0 ? dx : -dx;
                if (dx > 1)
                {
                    return false;
                }
                int dy = y - GameController.searchGoalY;
                dy = dy >= 0 ? dy : -dy;
                if (dy > 1)
                {
                    return false;
                }
                int bit = (x - GameController.searchGoalX + 1) * 3 + y - GameController.searchGoalY + 1;
                GameController.searchFlags |= 1 << bit;
                return false;
            }
            // Linear search over every queued node, so each call costs O(searchCount). The first
            // match wins, and this branch never stores a cell twice.
            int hit = -1;
            for (int i = 0; i < GameController.searchCount; i++)
            {
                if (GameController.searchX[i] == x && GameController.searchY[i] == y)
                {
                    hit = i;
                    break;
                }
            }
            int index = hit;
            if (hit == -1)
            {
                enqueueNode(x, y, g, 0, parentIndex);
            }
            else if (g < GameController.queueCost[index])
            {
                GameController.queueCost[index] = g;
                GameController.searchParent[index] = parentIndex;
                GameController.searchMark[index] = 0;
            }
        }
        return false;
    }



    static void resetVisited()
    {
        // Replaces visited with a new zeroed array the length of lookupTable, so anything still
        // holding the old array keeps its old values.
        GameController.visited = new int[GameController.lookupTable.length];
        for (int i = 0; i < GameController.visited.length; i++)
        {
            GameController.visited[i] = 0;
        }
    }

    // Active frame buffer wrapper.

    static void createBackBuffer(int w, int h, int mode)
    {
        // Recreates the buffer only when it is missing or its size differs, so repeated calls with
        // the same size keep its contents. A new buffer is cleared to colour 0 through the shared
        // graphics path: selectBackBuffer retargets drawing and selectScreenBuffer restores it.
        // The fill is a fixed 128 by 160 area whatever w and h are, and mode is not used.
        if (GameController.backBuffer == null || GameController.backBuffer.getWidth() != w || GameController.backBuffer.getHeight() != h)
        {
            GameController.backBuffer = Image.createImage(w, h);
            GameController.backGraphics = GameController.backBuffer.getGraphics();
            selectBackBuffer();
            GameController.graphics.setColor(0);
            GameController.graphics.fillRect(0, 0, 128, 160);
            selectScreenBuffer();
        }
    }

    private static void selectBackBuffer()
    {
        // Points GameController.graphics, SpriteSheet and Sprite at the back buffer, so every
        // later draw lands there until selectScreenBuffer runs. With no back buffer, drawing stays
        // on whatever target was selected.
        if (GameController.backBuffer == null)
        {
            return;
        }
        SpriteSheet.setGraphics(GameController.graphics = GameController.backGraphics);
        Sprite.setCanvas(GameController.graphics);
    }

    private static void selectScreenBuffer()
    {
        // Restores mainGraphics as the shared target. drawMapRegion and createBackBuffer end with
        // this, and skipping it would send the next screen drawing into the back buffer.
        SpriteSheet.setGraphics(GameController.graphics = GameController.mainGraphics);
        Sprite.setCanvas(GameController.graphics);
    }

    // Script interpreter.

    static void startScript(int id, boolean yieldAfterInit)
    {
        // stopScript runs first, so an entity bound by an earlier run gets command 16 before a new
        // one is bound. Flag 4 is set here and cleared by stopScript. The counter starts at -1 and
        // both deltas start at 0.
        stopScript(id);
        GameController.scriptFlags[id] |= 4;
        GameController.scriptCounters[id] = -1;
        GameController.deltaX[id] = 0;
        GameController.deltaY[id] = 0;
        // Layout: scriptOffsets[id] points at a two-byte header. Kind-2 scripts then carry a short
        // target type code, and two more bytes are skipped before the first step. Each step is a
        // two-byte tick value, a one-byte op count and that many ops.
        int pos = GameController.scriptOffsets[id] + 2;
        if (GameController.scriptKinds[id] == 2)
        {
            short target = GameController.readShort(GameController.scriptData, pos);
            pos += 2;
            // Every active sprite and unit whose typeCode matches gets command 15. slotEntities
            // keeps only the last match, so a matching unit wins over a matching active sprite.
            for (int i = 0; i < GameController.activeCount; i++)
            {
                if (GameController.activeSprites[i] != null && GameController.activeSprites[i].typeCode == target)
                {
                    GameController.slotEntities[id] = GameController.activeSprites[i];
                    GameController.activeSprites[i].dispatch(15, -1, -1);
                }
            }
            for (int i = 0; i < GameController.unitCount; i++)
            {
                if (GameController.units[i] != null && GameController.units[i].typeCode == target)
                {
                    GameController.slotEntities[id] = GameController.units[i];
                    GameController.units[i].dispatch(15, -1, -1);
                }
            }
        }
        pos += 2;
        GameController.scriptPos[id] = (short) pos;
        // Flag 2 mirrors yieldAfterInit; the other scriptFlags bits are kept.
        if (yieldAfterInit)
        {
            GameController.scriptFlags[id] |= 2;
        }
        else
        {
            GameController.scriptFlags[id] &= ~2;
        }
    }


    static void stopScript(int id)
    {
        // Clears flag 4 and unbinds the entity, sending it command 16 while it is still bound.
        // scriptPos is left unchanged, so a restart must go through startScript.
        GameController.scriptFlags[id] &= ~4;
        Sprite owner = GameController.slotEntities[id];
        if (owner != null)
        {
            owner.dispatch(16, -1, -1);
        }
        GameController.slotEntities[id] = null;
    }

    static boolean stepScript(int id)
    {
        // Advances script id by one tick. First the bound entity's bounds and frame are updated,
        // then the tick is counted. When the count reaches the current step's value, its ops run,
        // scriptPos moves on, and per-tick deltas are set so the camera or entity glides toward
        // the next step's target. Between steps, with flag 1 set, those deltas are applied each
        // tick. Returns true once finished.
        if (GameController.slotEntities[id] != null)
        {
            GameController.slotEntities[id].updateBounds();
            GameController.slotEntities[id].nextFrame();
        }
        if (GameController.scriptPos[id] == -1)
        {
            return true;
        }
        // The counter starts at -1 from startScript, so the first call brings it to 0 and a
        // step with duration 0 fires at once.
        GameController.scriptCounters[id]++;
        // Step values are absolute ticks: the counter is never reset between steps, so each value
        // is the tick on which that step fires, counted from the start. Example: steps at 0 and 30
        // fire on the first call and on the 31st. Because the test is ==, step values must
        // strictly increase.
        short duration = GameController.readShort(GameController.scriptData, GameController.scriptPos[id]);
        if (GameController.scriptCounters[id] == duration)
        {
            int pos = GameController.scriptPos[id] + 2;
            // Each op is a one-byte code followed by operands whose size depends on the code, so
            // only the codes handled below may appear in a step.
            int len = GameController.scriptData[pos++] & 255;
            for (int i = 0; i < len; i++)
            {
                int op = GameController.scriptData[pos++] & 255;
                switch (op)
                {
                    case 12:
                    {
                        short x0 = GameController.readShort(GameController.scriptData, pos);
                        pos += 2;
                        short y0 = GameController.readShort(GameController.scriptData, pos);
                        pos += 2;
                        // Camera ops act only in levelPhase 1. viewpoint holds the negated camera
                        // offset in 8.8 fixed point, and subtracting 64 and 53, half of the 128 by
                        // 106 map view, puts the point at its centre. Example: x0 100 gives posX =
                        // -((100 - 64) << 8) = -9216.
                        if (GameController.levelPhase == 1)
                        {
                            GameController.viewpoint.posX = -((x0 - 64) << 8);
                            GameController.viewpoint.posY = -((y0 - 53) << 8);
                        }
                        break;
                    }
                    case 15:
                    {
                        // Centres on the pixel position of the entity found by type code, since
                        // posX >> 8 drops the fraction. The operand is skipped even outside phase
                        // 1, which keeps pos aligned.
                        if (GameController.levelPhase == 1)
                        {
                            short typeCode = GameController.readShort(GameController.scriptData, pos);
                            int t = Screens.findEntityByType(typeCode);
                            Sprite sp = GameController.spriteTable[t];
                            GameController.viewpoint.posX = -(((sp.posX >> 8) - 64) << 8);
                            GameController.viewpoint.posY = -(((sp.posY >> 8) - 53) << 8);
                        }
                        pos += 2;
                        break;
                    }
                    case 21:
                    {
                        short x1 = GameController.readShort(GameController.scriptData, pos);
                        pos += 2;
                        short y1 = GameController.readShort(GameController.scriptData, pos);
                        pos += 2;
                        // Opcodes 21 to 24 act on the entity bound in startScript, so they
                        // expect a kind-2 script whose target type was found.
                        GameController.slotEntities[id].dispatch(32, x1, y1);
                        break;
                    }
                    case 22:
                    {
                        // A one-byte animation operand, forwarded as command 33.
                        int anim = GameController.scriptData[pos++] & 255;
                        GameController.slotEntities[id].dispatch(33, anim, -1);
                        break;
                    }
                    case 23:
                    {
                        // Opcodes 23 and 24 carry four-byte masks, forwarded as commands 34 and
                        // 35.
                        int flagsToSet = GameController.readInt(GameController.scriptData, pos);
                        pos += 4;
                        GameController.slotEntities[id].dispatch(34, flagsToSet, -1);
                        break;
                    }
                    case 24:
                    {
                        int flagsToClear = GameController.readInt(GameController.scriptData, pos);
                        pos += 4;
                        GameController.slotEntities[id].dispatch(35, flagsToClear, -1);
                        break;
                    }
                    case 34:
                    {
                        // Opcodes 34, 35 and 36 send a command to entities by type code with zero,
                        // one or two short arguments; missing arguments are passed as -1.
                        short typeCode = GameController.readShort(GameController.scriptData, pos);
                        pos += 2;
                        short command = GameController.readShort(GameController.scriptData, pos);
                        pos += 2;
                        dispatchEntityCommand(typeCode, command, -1, -1);
                        break;
                    }
                    case 35:
                    {
                        short typeCode = GameController.readShort(GameController.scriptData, pos);
                        pos += 2;
                        short command = GameController.readShort(GameController.scriptData, pos);
                        pos += 2;
                        short arg1 = GameController.readShort(GameController.scriptData, pos);
                        pos += 2;
                        dispatchEntityCommand(typeCode, command, arg1, -1);
                        break;
                    }
                    case 36:
                    {
                        short typeCode = GameController.readShort(GameController.scriptData, pos);
                        pos += 2;
                        short command = GameController.readShort(GameController.scriptData, pos);
                        pos += 2;
                        short arg1 = GameController.readShort(GameController.scriptData, pos);
                        pos += 2;
                        short arg2 = GameController.readShort(GameController.scriptData, pos);
                        pos += 2;
                        dispatchEntityCommand(typeCode, command, arg1, arg2);
                        break;
                    }
                    case 37:
                    {
                        // Opcodes 37, 38 and 39 run executeCommand with an opcode and then an
                        // optional target and arg1, with -1 for whatever is absent.
                        short opcode = GameController.readShort(GameController.scriptData, pos);
                        pos += 2;
                        executeCommand(opcode, -1, -1, -1);
                        break;
                    }
                    case 38:
                    {
                        short opcode = GameController.readShort(GameController.scriptData, pos);
                        pos += 2;
                        short target = GameController.readShort(GameController.scriptData, pos);
                        pos += 2;
                        executeCommand(opcode, target, -1, -1);
                        break;
                    }
                    case 39:
                    {
                        short opcode = GameController.readShort(GameController.scriptData, pos);
                        pos += 2;
                        short target = GameController.readShort(GameController.scriptData, pos);
                        pos += 2;
                        short arg1 = GameController.readShort(GameController.scriptData, pos);
                        pos += 2;
                        executeCommand(opcode, target, arg1, -1);
                        break;
                    }
                    case 100:
                    {
                        // Shorthand for command 2 with a short target and a one-byte arg1. Command
                        // 2 queues only the target, but the byte is still read so pos stays
                        // aligned.
                        short v = GameController.readShort(GameController.scriptData, pos);
                        pos += 2;
                        executeCommand(2, v, GameController.scriptData[pos++] & 255, -1);
                        break;
                    }
                    case 101:
                    {
                        // Shorthand for command 45, which runs record n through Sprite.runRecord.
                        short n = GameController.readShort(GameController.scriptData, pos);
                        pos += 2;
                        executeCommand(45, n, -1, -1);
                        break;
                    }
                    case 105:
                    {
                        short value = GameController.readShort(GameController.scriptData, pos);
                        pos += 2;
                        short targetId = GameController.readShort(GameController.scriptData, pos);
                        pos += 2;
                        short itemId = GameController.readShort(GameController.scriptData, pos);
                        pos += 2;
                        // Arguments are reordered on the way to executeCommand: targetId, read
                        // second, becomes the target, then come value and itemId.
                        executeCommand(105, targetId, value, itemId);
                        break;
                    }
                }
            }
            // Deltas are cleared after the ops so that the camera or entity holds still unless the
            // next step sets a new glide below.
            GameController.deltaX[id] = 0;
            GameController.deltaY[id] = 0;
            // A script ends where the next id's script begins, so scriptOffsets needs one more
            // entry than there are ids. Reaching that offset marks the script finished with -1,
            // and stepScript returns true only on the following call.
            if (pos >= GameController.scriptOffsets[id + 1])
            {
                GameController.scriptPos[id] = -1;
                return false;
            }
            GameController.scriptPos[id] = (short) pos;
            // start is the tick that just fired and end is the next step's tick, so end - start
            // ticks cover the distance. Each delta is the distance divided by that count,
            // truncated toward zero. Example: camera posX 0, next target x 100, ticks 0 to 36: tx
            // = 9216, and the delta is -9216 / 36 = -256 per tick.
            short start = GameController.scriptCounters[id];
            short end = GameController.readShort(GameController.scriptData, pos);
            if (GameController.scriptKinds[id] == 1)
            {
                // pos + 3 is the next step's first op code, just past its two-byte tick and its op
                // count, and that op's operands start at pos + 4. Only a first op of 12 or 15 sets
                // a camera glide, and only 21 sets an entity glide.
                if (GameController.scriptData[pos + 3] == 12)
                {
                    int tx = (GameController.readShort(GameController.scriptData, pos + 4) - 64) << 8;
                    int ty = (GameController.readShort(GameController.scriptData, pos + 6) - 53) << 8;
                    GameController.deltaX[id] = (-tx - GameController.viewpoint.posX) / (end - start);
                    GameController.deltaY[id] = (-ty - GameController.viewpoint.posY) / (end - start);
                }
                else if (GameController.scriptData[pos + 3] == 15)
                {
                    short typeCode = GameController.readShort(GameController.scriptData, pos + 4);
                    int t = Screens.findEntityByType(typeCode);
                    Sprite sp = GameController.spriteTable[t];
                    int tx = ((sp.posX >> 8) - 64) << 8;
                    int ty = ((sp.posY >> 8) - 53) << 8;
                    GameController.deltaX[id] = (-tx - GameController.viewpoint.posX) / (end - start);
                    GameController.deltaY[id] = (-ty - GameController.viewpoint.posY) / (end - start);
                }
            }
            else if (GameController.scriptKinds[id] == 2 && GameController.scriptData[pos + 3] == 21)
            {
                // Entity targets are plain pixel positions shifted into 8.8 fixed point, with no
                // centring offset.
                int tx = GameController.readShort(GameController.scriptData, pos + 4) << 8;
                int ty = GameController.readShort(GameController.scriptData, pos + 6) << 8;
                GameController.deltaX[id] = (tx - GameController.slotEntities[id].posX) / (end - start);
                GameController.deltaY[id] = (ty - GameController.slotEntities[id].posY) / (end - start);
            }
        }
        else if ((GameController.scriptFlags[id] & 1) != 0)
        {
            // Applied only on ticks where no step fires. Kind-2 movement also sets bit 2097152 in
            // the bound entity's flags on each tick.
            if (GameController.scriptKinds[id] == 1)
            {
                GameController.viewpoint.posX += GameController.deltaX[id];
                GameController.viewpoint.posY += GameController.deltaY[id];
            }
            else if (GameController.scriptKinds[id] == 2)
            {
                GameController.slotEntities[id].posX += GameController.deltaX[id];
                GameController.slotEntities[id].posY += GameController.deltaY[id];
                GameController.slotEntities[id].flags |= 2097152;
            }
        }
        // False while the script runs, including on the tick that reaches its end.
        return false;
    }

    static final void queueDrawable(int x, int y, int size, int resource, int amount)
    {
        // Appends a five-int record (x, y, 20, resource, amount) while fewer than 15 are queued.
        // size is not stored, and the third field is always 20.
        if (GameController.drawQueueCount == 15)
        {
            return;
        }
        int dsx = (x + GameController.viewpoint.posX) >> 8;
        // World coordinates are 8.8 fixed point and offset by the viewpoint. Screen y gets a net
        // -6 before the test, which accepts points within 10 pixels of the x range 0 to 128 and
        // the y range 24 to 130.
        int dsy = ((y + GameController.viewpoint.posY) >> 8) + 24 - 30;
        if (dsx + 10 >= 0 && dsx - 10 <= 128 && dsy + 10 >= 24 && dsy - 10 <= 160 - 30)
        {
            int idx = GameController.drawQueueCount * 5;
            GameController.drawQueue[idx] = x;
            int i = idx + 1;
            GameController.drawQueue[i++] = y;
            GameController.drawQueue[i++] = 20;
            GameController.drawQueue[i++] = resource;
            GameController.drawQueue[i++] = amount;
            GameController.drawQueueCount++;
        }
    }

    // Static object and resource registry helpers.

    static final void pushId(int id)
    {
        // The value pushed nth is what getEntity(n) later uses as a spriteTable index, so the
        // order of pushes defines the ids.
        GameController.idMap[GameController.entityIdCount++] = id;
    }

    static Sprite getEntity(int id)
    {
        // Two-step lookup: id indexes idMap, whose value indexes spriteTable. Ids outside 0 to 599
        // give null, and an id in range that was never pushed reads whatever idMap holds there.
        if (id >= 0 && id < 600)
        {
            int t = GameController.idMap[id];
            return GameController.spriteTable[t];
        }
        return null;
    }


    static void openDialog(int pendingIndex, int variant)
    {
        // variant is not used. The timer and sub-page restart before the text is measured, because
        // initTextMetrics reads currentSub.
        GameController.dialogTimer = 0;
        // pendingIndex indexes pendingIds, the list that command 2 fills. dirtyFlags -1 sets every
        // redraw bit.
        GameController.dialogTextId = GameController.pendingIds[pendingIndex];
        GameController.dialogOpen = 1;
        GameController.currentSub = 0;
        initTextMetrics();
        GameController.dirtyFlags = -1;
    }

    static void initTextMetrics()
    {
        // Sub-pages of one text are consecutive chunks, reached as dialogTextId + currentSub.
        // linePitch must be non-zero for the divisions below.
        int index = GameController.dialogTextId + GameController.currentSub;
        byte[] data = GameController.textChunks[index];
        GameController.lastWidth = 0;
        GameController.linePitch = GameController.sheets[4].getAscent() + GameController.sheets[4].getDescent();
        // Lines that fit a 32-pixel box; example: linePitch 12 gives 2.
        GameController.rowsPerPage = 32 / GameController.linePitch;

        // Measures with wrap width 126 and draws nothing; only SpriteSheet.layoutHeight is read
        // from it.
        layoutText(4, data, 20, 126);

        // Example: a laid-out height of 50 with linePitch 12 gives 4 + 1 = 5.
        GameController.pageCount = SpriteSheet.layoutHeight / GameController.linePitch;
        GameController.pageCount++;
    }



    static void clearDialogQueue()
    {
        // -1 in dialogTextId means no text is shown. pendingIds is kept, and only its count
        // resets, so the next command 2 writes over slot 0.
        GameController.dialogTextId = -1;
        GameController.pendingCount = 0;
    }

    // Loader and memory-management steps.

    private static boolean needsLoad(int i)
    {
        // True when resource is marked for load but not yet materialized.
        return (GameController.sheetMarks[i] & 1) != 0 && GameController.sheets[i] == null;
    }

    static void loadSpritesChunk(String path, int total, int base, int step, int chunks)
    {
        // Loads sheets base to base + total - 1 in slices spread over calls: call step covers step
        // * total / chunks up to, but not including, (step + 1) * total / chunks. Example: total
        // 10, chunks 4 and step 1 cover indices 2 to 4. The resource is opened on step 0 only if
        // some sheet needs loading, and sheet base + i reads chunk i.
        int start = step * total / chunks;
        int end = (step + 1) * total / chunks;
        if (step == 0 && anyPending(base, total))
        {
            GameController.loadResource(path);
        }
        int i = start;
        for (; i < total && i < end; i++)
        {
            if (needsLoad(base + i))
            {
                int idx = base + i;
                GameController.sheets[idx] = new SpriteSheet();
                GameController.sheets[idx].load(GameController.readChunk(i), 0);
            }
        }
        // While indices remain past this slice, loadStep is decremented; finishLoad runs only
        // after the slice that reaches total.
        if (i < total)
        {
            GameController.loadStep--;
        }
        else
        {
            GameController.finishLoad();
        }
    }

    static void unloadUnused()
    {
        // Drops each of the 70 sheets unless keepIds lists it or its lowest sheetMarks bit is set.
        // Each index scans all of keepIds.
        for (int i = 0; i < 70; i++)
        {
            boolean keep = false;
            for (int j = 0; j < GameController.keepIds.length; j++)
            {
                if (i == GameController.keepIds[j])
                {
                    keep = true;
                    break;
                }
            }
            if (!keep && (GameController.sheetMarks[i] & 1) == 0)
            {
                GameController.sheets[i] = null;
            }
        }
    }

    static void collectGarbageIfLow(int sub, int count)
    {
        // Uses the same slicing as loadSpritesChunk with 70 units. Example: count 4 gives 17, 35,
        // 52 and 70 for sub 0 to 3, so loadStep is decremented three times and the collector runs
        // only at sub 3.
        if ((sub + 1) * 70 / count < 70)
        {
            GameController.loadStep--;
        }
        else
        {
            System.gc();
        }
    }

    private static boolean anyPending(int base, int count)
    {
        for (int i = 0; i < count; i++)
        {
            if (needsLoad(base + i))
            {
                return true;
            }
        }
        return false;
    }

    static void drawProgressBar(int step, int total)
    {
        // A negative progress draws nothing, and step is not used. The bar is 97 * progress /
        // total pixels wide, capped at 97, so total must be non-zero. Example: progress 30 of 60
        // gives 48. Two gradients, 6 and 8 rows tall, fill it, and text 11 goes on top.
        int progress = GameController.progress;
        if (progress < 0)
        {
            return;
        }
        GameController.graphics.setColor(-11197683);
        GameController.graphics.fillRect(15, 141, 98, 14);
        GameController.graphics.setColor(-13756925);
        GameController.graphics.drawRect(14, 140, 99, 15);
        int w = 97 * progress / total;
        if (w > 97)
        {
            w = 97;
        }
        fillGradient(-363966, -568036, 15, 141, w, 6);
        fillGradient(-4649728, -1297920, 15, 147, w, 8);
        GameController.sheets[4].setPalette(2);
        drawTextClipped(4, GameController.texts[11], 64, 149, 3, -1, -1);
    }

    private static void fillGradient(int endColor, int startColor, int x, int y, int w, int h)
    {
        // The rows start at y and run for h rows, but every row is filled from x 15 whatever x is.
        // t = 256 * row / h, so the first row is exactly startColor and t never reaches 256.
        // Example: h 8 and row 4 give t 128, an even mix.
        for (int iy = y; iy < y + h; iy++)
        {
            // Linear interpolation per row
            int t = ((iy - y) << 8) / h;
            int mask = 0xFF0000;
            int color = startColor & 0xFF000000;
            if (t <= 0)
            {
                color = startColor;
            }
            else if (t >= 256)
            {
                color = endColor;
            }
            else
            {
                for (; mask > 0; mask >>= 8)
                {
                    // Each of the three low bytes is blended as (end * t + start * (256 - t)) >> 8
                    // and masked back into place, and alpha comes from startColor. The red sum can
                    // pass the signed int range, but the bits kept by the shift and mask are still
                    // correct.
                    color |= (endColor & mask) * t + (startColor & mask) * (256 - t) >> 8 & mask;
                }
            }
            GameController.graphics.setColor(color);
            GameController.graphics.fillRect(15, iy, w, 1);
        }
    }

    // World/state reset helpers.

    static void resetWorld()
    {
        // Drops every per-level structure so the next level starts empty. Array slots are nulled
        // before the counts are zeroed, because these loops use the counts as bounds.
        Sprite.constructionOverlay = null;

        GameController.idMap = null;
        GameController.entityIdCount = 0;
        for (int i = 0; i < GameController.bufferPool.length; i++)
        {
            GameController.bufferPool[i] = null;
        }
        GameController.bufferCount = 0;
        GameController.bufferIndex = 0;
        if (GameController.cacheBuffer != null)
        {
            for (int i = 0; i < GameController.cacheBuffer.length; i++)
            {
                GameController.cacheBuffer[i] = null;
            }
        }
        GameController.cacheBuffer = null;
        GameController.loadPos = 0;
        Sprite.freeBuffer();
        Sprite.clearAmounts();
        GameController.itemCache = null;
        Sprite.freeRecordPool();

        for (int i = 0; i < GameController.activeCount; i++)
        {
            GameController.activeSprites[i] = null;
        }
        for (int i = 0; i < 200; i++)
        {
            // sortOrder is refilled with the identity order 0 to 199 rather than cleared.
            GameController.sortOrder[i] = i;
        }
        for (int i = 0; i < GameController.effectCount; i++)
        {
            GameController.effectList[i] = null;
        }
        // All 600 spriteTable slots are cleared, the same range getEntity accepts.
        for (int i = 0; i < 600; i++)
        {
            GameController.spriteTable[i] = null;
        }
        // units and groupSizes may already be null, so they are checked before their loops.
        if (GameController.units != null)
        {
            for (int i = 0; i < GameController.unitCount; i++)
            {
                GameController.units[i] = null;
            }
        }
        GameController.activeCount = 0;
        GameController.effectCount = 0;
        GameController.entityCount = 0;
        GameController.unitCount = 0;
        if (GameController.groupSizes != null)
        {
            for (int i = 0; i < 3; i++)
            {
                GameController.groupSizes[i] = 0;
            }
        }
        GameController.pendingIds = null;
        GameController.pendingCount = 0;
        GameController.dialogTextId = -1;
        GameController.listIds = null;
        GameController.listItems = null;
        GameController.listFlags = null;
        GameController.listCount = 0;
        GameController.listHeights = null;
        GameController.slotGaps = null;
        GameController.markTimers = null;
        GameController.tmpBuffer = null;
        GameController.tmpIds = null;
        GameController.drawQueue = null;
        GameController.drawQueueCount = 0;
        Sprite.clearArmoury();
        Sprite.clearTargetUnit();
        GameController.pendingItems = null;
        GameController.rowCount = 0;
        GameController.rowData = null;
        GameController.rowIndex = 0;
        GameController.scriptKinds = null;
        GameController.scriptFlags = null;
        GameController.scriptData = null;
        GameController.scriptCounters = null;
        GameController.deltaX = null;
        GameController.deltaY = null;
        GameController.scriptPos = null;
        GameController.groupIds = null;
        GameController.groupCounts = null;
        GameController.tileFlags = null;
        GameController.tileLayer = null;
        GameController.tileIndices = null;
        // -1 marks the map size as unknown until loadMapSize runs. tileCount -1 also makes
        // drawTile's range test reject every index.
        GameController.mapCols = -1;
        GameController.mapRows = -1;
        GameController.tileCount = -1;
        GameController.tileMeta = null;
        GameController.bucketStarts = null;
        GameController.bucketObjects = null;
        GameController.entitySheet = null;
        GameController.entityFrame = null;
        GameController.entityGroup = null;
        GameController.entityOffX = null;
        GameController.entityOffY = null;
        GameController.entityCodes = null;
        GameController.entityFlags = null;
        GameController.markFlags = null;
        GameController.units = null;
        GameController.groupSizes = null;
        GameController.groupLists = null;
        GameController.usedFlags = null;
        GameController.tradeKinds = null;
    }

    // Gameplay unlock helpers.

    static void markPlotSheets(int plot, int[] blockedTypes)
    {
        // The first plotTypes entry of the row is always flagged. Then each of the 14 unit types
        // whose group equals plot is flagged, unless its bit is set in blockedTypes[0].
        markSheet(Sprite.plotTypes[plot][0]);
        for (int i = 0; i < 14; i++)
        {
            // Column 10 of each unitTypes row is read as its sheet and column 9 as its group.
            short sheet = Sprite.unitTypes[i][10];
            // The bits are inverted, so a set bit excludes the type. With i below 14, only the low
            // 16 bits, from blockedTypes[0], are ever tested.
            int allowedHigh = ~blockedTypes[1] & 0xFFFF;
            int allowedLow = ~blockedTypes[0] & 0xFFFF;
            // Packed 32-bit check: (hi16=allowedHigh, lo16=allowedLow) & bit
            if (((allowedHigh << 16 | allowedLow) & (1 << i)) != 0)
            {
                short group = Sprite.unitTypes[i][9];
                if (group == plot)
                {
                    markSheet(sheet);
                }
            }
        }
    }

    static void loadMapSize(int index, boolean x)
    {
        // The chunk's first two bytes are unsigned column and row counts, so a map is at most 255
        // by 255. x is not used.
        byte[] data = GameController.readChunk(index);
        GameController.mapCols = data[0] & 255;
        GameController.mapRows = data[1] & 255;
        GameController.tileCount = GameController.mapCols * GameController.mapRows;
        System.gc();
    }


    // Map/camera bookkeeping helpers.

    static void setPlayerPos(int x, int y)
    {
        // The position is written before snapToCell, which can adjust it. Sprite.dirty is then set
        // for the next redraw.
        GameController.cursorSprite.posX = x;
        GameController.cursorSprite.posY = y;
        GameController.cursorSprite.snapToCell();
        Sprite.dirty = true;
    }

    static boolean isOutOfBounds(int x, int y)
    {
        // Bounds are in grid cells, with 0 to mapCols - 1 and 0 to mapRows - 1 valid. After
        // resetWorld sets -1, every cell is out of bounds.
        if (x < 0)
        {
            return true;
        }
        if (y < 0)
        {
            return true;
        }
        if (x >= GameController.mapCols)
        {
            return true;
        }
        if (y >= GameController.mapRows)
        {
            return true;
        }
        return false;
    }



    // Level setup helpers.

    static void resetProgress()
    {
        // Resets the unlock level, sets currentLevel to 6, and gives each of the six stats entries
        // best tier 2 and zero wins.
        GameController.maxUnlocked = 0;
        GameController.currentLevel = 6;
        GameController.dirtyAll = true;
        for (int i = 0; i < 6; i++)
        {
            setBestTier(i, 2);
            setTimesWon(i, 0);
        }
    }

    static int getTier(int v)
    {
        // Three bands: below 40 gives 2, 40 to 74 gives 1, and 75 and above gives 0. Example: 74
        // gives 1 and 75 gives 0.
        if (v < 40)
        {
            return 2;
        }
        return v < 75 ? 1 : 0;
    }

    static final int getBestTier(int index)
    {
        // stats packs two fields per byte: bits 0 to 2 hold 0 to 7, and bits 3 and 4 hold 0 to
        // 3.
        return (GameController.stats[index] & 24) >> 3;
    }

    static final void setBestTier(int index, int v)
    {
        // Keeps the other bits of the byte. v is not masked, so it must be 0 to 3 or it spills
        // above bit 4.
        GameController.stats[index] = (byte) (GameController.stats[index] & ~24 | v << 3);
    }

    static final int getTimesWon(int index)
    {
        // The low three bits, 0 to 7.
        return GameController.stats[index] & 7;
    }



    static final void setTimesWon(int index, int v)
    {
        int val = v;
        // Values of 7 or more are clamped to 7, the largest three bits hold. v must not be
        // negative, because it is ORed in unmasked.
        if (v >= 7)
        {
            val = 7;
        }
        GameController.stats[index] = (byte) (GameController.stats[index] & ~7 | val);
    }

    // Menu paging and layout.

    static void openMenuPage(int page)
    {
        // Zeroes the item heights, measures every item without drawing, puts the first item at the
        // top of the window, and then finds the last item that fits.
        GameController.pageIndex = page;
        for (int i = 0; i < GameController.pageItemCounts[GameController.pageIndex]; i++)
        {
            GameController.itemHeights[i] = 0;
        }
        // Measure pass only: fills itemHeights without drawing.
        layoutMenuItems(false, 0, 0, GameController.pageItemCounts[GameController.pageIndex]);
        // 49 is the top of the item window that drawMenuScreen clips to, 87 pixels tall.
        GameController.menuScroll = 49;
        GameController.firstVisible = 0;
        layoutMenuItemsAt();
        // The last menuItems entry is the right soft-key label: 6 while page + 1 is below 6, and 1
        // on the final page.
        GameController.menuItems[GameController.menuItems.length - 1] = (short) (GameController.pageIndex + 1 < 6 ? 6 : 1);
        GameController.dirtyFlags |= 8;
        GameController.fullRepaint |= 8;
    }

    static void scrollMenu()
    {
        // Moves the list 18 pixels per press. Key 1 scrolls only while content lies above the
        // window, and key 2 only while the last visible item reaches y 136 or is not the page's
        // final item.
        Screens.updateInput(1);

        int scroll = 0;
        if (GameController.isPressed(1) && (GameController.menuScroll < 49 || GameController.firstVisible != 0))
        {
            scroll = 18;
        }
        else if (GameController.isPressed(2) && (GameController.lastY >= 87 + 49 || GameController.lastIdx != GameController.pageItemCounts[GameController.pageIndex] - 1))
        {
            scroll = -18;
        }
        if (scroll == 0)
        {
            return;
        }
        GameController.menuScroll += scroll;
        GameController.lastY += scroll;
        GameController.dirtyFlags |= 16;
        // After an upward move, the first item is dropped once it lies wholly above y 49, and
        // menuScroll skips past it and its 5-pixel gap. After a downward move past 49, the
        // previous item comes back. Example: menuScroll 49 and first height 20: one key-2 press
        // gives 31, which is kept; a second gives 13, and since 13 + 20 <= 49, menuScroll becomes
        // 38 and firstVisible 1.
        if (scroll < 0)
        {
            if (GameController.menuScroll + GameController.itemHeights[GameController.firstVisible] <= 49)
            {
                GameController.menuScroll += GameController.itemHeights[GameController.firstVisible] + 5;
                GameController.firstVisible++;
            }
        }
        else if (GameController.menuScroll > 49)
        {
            GameController.firstVisible--;
            GameController.menuScroll -= GameController.itemHeights[GameController.firstVisible] + 5;
        }
        layoutMenuItemsAt();
    }

    private static void layoutMenuItemsAt()
    {
        // Walks on from firstVisible, adding each height plus the 5-pixel gap, until the page's
        // items run out or lastY passes 136 (49 + 87). At least one item is always counted.
        // lastIdx ends on the last item added, and lastY on the y just after it and its gap.
        GameController.lastY = GameController.menuScroll;
        GameController.lastIdx = GameController.firstVisible;
        do
        {
            GameController.lastY += GameController.itemHeights[GameController.lastIdx] + 5;
        }
        while (++GameController.lastIdx < GameController.pageItemCounts[GameController.pageIndex] && GameController.lastY <= 49 + 87);
        GameController.lastIdx--;
    }

    static void drawTitleScreen()
    {
        // Any set dirty bit repaints the frame, the title text menuItems[0], the list and the soft
        // keys. The selection info is drawn on every call.
        if (GameController.dirtyFlags != 0)
        {
            Screens.drawFramedBox(0, 0, 128, 160, 85);
            GameController.sheets[4].setPalette(2);
            drawTextClipped(4, GameController.texts[GameController.menuItems[0]], 64, 22, 17, -1, -1);
            Screens.drawItemList(80);
            Screens.drawSoftKeyLabels(GameController.menuItems[GameController.menuItems.length - 2], GameController.menuItems[GameController.menuItems.length - 1], 157, false);
        }
        Screens.drawSelectedInfo(80);
    }

    static void drawMenuScreen()
    {
        // Bits 8 and 16 of dirtyFlags, set by openMenuPage and scrollMenu, request a full repaint.
        if ((GameController.dirtyFlags & 24) != 0)
        {
            Screens.drawFramedBox(0, 0, 128, 160, 85);
            GameController.sheets[4].setPalette(2);
            drawTextClipped(4, GameController.texts[141 + GameController.pageIndex], 64, 22, 17, -1, -1);
            Screens.drawSoftKeyLabels(GameController.menuItems[GameController.menuItems.length - 2], GameController.menuItems[GameController.menuItems.length - 1], 157, false);
        }
        // The clip confines item drawing to the window, so partly scrolled items are cut at its
        // edges. It is reset to the full 128 by 160 screen before the arrows are drawn.
        GameController.graphics.setClip(9, 49, 110, 87);
        if ((GameController.dirtyFlags & 24) != 0)
        {
            layoutMenuItems(true, GameController.menuScroll, GameController.firstVisible, GameController.lastIdx);
        }
        GameController.graphics.setClip(0, 0, 128, 160);
        if (GameController.menuScroll >= 49 && GameController.firstVisible == 0)
        {
        }
        else
        {
            // The up arrow shows only when content lies above the window. Its blink toggles every
            // 4 steps of frameCount.
            Screens.drawArrow(0, GameController.frameCount >> 2 & 1, 64, 49 - 2, 0, true);
        }
        // The down arrow is hidden only when the final item is visible and ends above y 136. It
        // blinks on the same frameCount bit as the up arrow.
        if (GameController.lastY < 87 + 49 && GameController.lastIdx == GameController.pageItemCounts[GameController.pageIndex] - 1)
        {
        }
        else
        {
            Screens.drawArrow(1, GameController.frameCount >> 2 & 1, 64, 49 + 87 + 2, 2, true);
        }
    }

    private static void layoutMenuItems(boolean dirty, int startY, int first, int last)
    {
        // One routine both measures and draws. With dirty false it records each item's height, and
        // with dirty true it draws items first to last from startY. The page is picked by 141 +
        // pageIndex, the same index used for the page title, and y advances by each height plus a
        // 5-pixel gap. Indices with no branch add only the gap and record height 0.
        if (141 + GameController.pageIndex == 141)
        {
            int y = startY;
            boolean d = dirty;
            for (int i = first; i <= last; i++)
            {
                int oldY = y;
                if (i == 0)
                {
                    y += layoutLabel(d, y, 147);
                }
                else if (i == 1)
                {
                }
                else if (i == 2)
                {
                    y += layoutLabel(d, y, 148);
                }
                else if (i == 3)
                {
                    y += layoutIconItem(d, y, 69, 1, 149);
                }
                else if (i == 4)
                {
                    y += layoutIconItem(d, y, 69, 2, 150);
                }
                if (!d)
                {
                    // Heights are recorded only in the measuring pass. The drawing pass leaves
                    // itemHeights as measured, so scrollMenu's arithmetic matches what is drawn.
                    GameController.itemHeights[i] = y - oldY;
                }
                y += 5;
            }
        }
        else if (141 + GameController.pageIndex == 142)
        {
            int y = startY;
            boolean d = dirty;
            for (int i = first; i <= last; i++)
            {
                int oldY = y;
                if (i == 0)
                {
                    y += layoutLabel(d, y, 151);
                }
                else if (i == 1)
                {
                    y += layoutLabel(d, y, 152);
                }
                else if (i == 2)
                {
                    y += layoutIconItem(d, y, 68, 16, 153);
                }
                else if (i == 3)
                {
                    y += layoutIconItem(d, y, 68, 44, 154);
                }
                else if (i == 4)
                {
                    y += layoutIconItem(d, y, 68, 45, 155);
                }
                else if (i == 5)
                {
                    y += layoutIconItem(d, y, 68, 10, 156);
                }
                if (!d)
                {
                    GameController.itemHeights[i] = y - oldY;
                }
                y += 5;
            }
        }
        else if (141 + GameController.pageIndex == 143)
        {
            int y = startY;
            boolean d = dirty;
            for (int i = first; i <= last; i++)
            {
                int oldY = y;
                if (i == 0)
                {
                    y += layoutLabel(d, y, 157);
                }
                else if (i == 1)
                {
                    y += layoutLabel(d, y, 158);
                }
                else if (i == 2)
                {
                    y += layoutCenteredItem(d, y, 69, 0);
                }
                else if (i == 3)
                {
                    y += layoutLabel(d, y, 159);
                }
                else if (i == 4)
                {
                    y += layoutIconItem(d, y, 68, 45, 160);
                }
                if (!d)
                {
                    GameController.itemHeights[i] = y - oldY;
                }
                y += 5;
            }
        }
        else if (141 + GameController.pageIndex == 145)
        {
            int y = startY;
            boolean d = dirty;
            for (int i = first; i <= last; i++)
            {
                int oldY = y;
                if (i == 0)
                {
                    y += layoutLabel(d, y, 161);
                }
                else if (i == 1)
                {
                    y += layoutLabel(d, y, 162);
                }
                else if (i == 2)
                {
                    y += layoutLabel(d, y, 163);
                }
                else if (i == 3)
                {
                    y += layoutCenteredItem(d, y, 69, 1);
                }
                else if (i == 4)
                {
                    y += layoutLabel(d, y, 164);
                }
                if (!d)
                {
                    GameController.itemHeights[i] = y - oldY;
                }
                y += 5;
            }
        }
        else if (141 + GameController.pageIndex == 144)
        {
            int y = startY;
            boolean d = dirty;
            for (int i = first; i <= last; i++)
            {
                int oldY = y;
                if (i == 0)
                {
                    y += layoutLabel(d, y, 165);
                }
                else if (i == 1)
                {
                    y += layoutLabel(d, y, 166);
                }
                else if (i == 2)
                {
                    // A fixed 35-pixel item built from markers, an icon with value 50 and frame 5
                    // of sheet 69. It has the same height whether or not it is drawn.
                    int y2 = y;
                    if (d)
                    {
                        int ty = y + 10 + 25;
                        Screens.drawMarker(64, ty, 0, false);
                        Screens.drawMarker(64, ty, 1, false);
                        Screens.drawIconWithValue(1, 64, y, 50);
                        GameController.sheets[69].drawFrame(5, 64, ty - 10, 0);
                    }
                    y = y2 + 35;
                }
                else if (i == 3)
                {
                    y += layoutLabel(d, y, 167);
                }
                if (!d)
                {
                    GameController.itemHeights[i] = y - oldY;
                }
                y += 5;
            }
        }
        else if (141 + GameController.pageIndex == 146)
        {
            int y = startY;
            boolean d = dirty;
            for (int i = first; i <= last; i++)
            {
                int oldY = y;
                if (i == 0)
                {
                    y += layoutLabel(d, y, 168);
                }
                else if (i == 1)
                {
                    y += layoutLabel(d, y, 169);
                }
                else if (i == 2)
                {
                    y += layoutLabel(d, y, 170);
                }
                else if (i == 3)
                {
                    y += layoutLabel(d, y, 171);
                }
                if (!d)
                {
                    GameController.itemHeights[i] = y - oldY;
                }
                y += 5;
            }
        }
    }

    private static int layoutLabel(boolean dirty, int y, int msgIndex)
    {
        // Wraps text msgIndex at 108 pixels and, when drawing, paints it with palette 0 at x 64.
        // The wrapped height is returned either way, and the caller stores it.
        layoutText(4, GameController.texts[msgIndex], 17, 108);
        if (dirty)
        {
            GameController.sheets[4].setPalette(0);
            drawAt(4, 64, y);
        }
        return SpriteSheet.layoutHeight;
    }

    private static int layoutIconItem(boolean dirty, int y, int slot, int frame, int msgIndex)
    {
        // Text wraps at 82 pixels and sits at x 36, beside an icon at x 22. Height is the larger
        // of the text and icon heights; a sheet-68 icon on page 1 gets a bordered 18-pixel box, so
        // its height is at least 18. Both parts centre on y + h / 2. Example: text 24 and icon 16
        // give h 24 and a centre at y + 12.
        layoutText(4, GameController.texts[msgIndex], 6, 82);
        boolean marker = slot == 68 && GameController.pageIndex == 1;
        int iconHeight = GameController.sheets[slot].getFrameHeight(frame);
        if (marker)
        {
            iconHeight = iconHeight > 18 ? iconHeight : 18;
        }
        int h = SpriteSheet.layoutHeight > iconHeight ? SpriteSheet.layoutHeight : iconHeight;
        int iy = y + (h >> 1);
        if (dirty)
        {
            if (marker)
            {
                Screens.drawBorderedBox(-80366, -9026555, 22, iy, 18);
            }
            GameController.sheets[slot].drawFrame(frame, 22, iy, 0);
            GameController.sheets[4].setPalette(0);
            drawAt(4, 36, iy);
        }
        return h;
    }

    private static int layoutCenteredItem(boolean dirty, int y, int slot, int frame)
    {
        // Always uses sheet 69, whatever slot is. The frame is centred at x 64, and its height is
        // the item height.
        int iconHeight = GameController.sheets[69].getFrameHeight(frame);
        int iy = y + (iconHeight >> 1);
        if (dirty)
        {
            GameController.sheets[69].drawFrame(frame, 64, iy, 0);
        }
        return iconHeight;
    }

    static void resetState()
    {
        // Forces a full repaint and a full map redraw. Going through setScreenState also restarts
        // loadStep and progress.
        GameController.dirtyFlags = -1;
        GameController.fullRepaint = -1;
        GameController.mapDirty = true;
        setScreenState(4);
    }

    static void loadTextGroup(int pack, int group)
    {
        GameController.textPack = pack;
        // Each pack owns 16 chunks. Chunks 0 and 1 are the common strings and their offset table,
        // and group g uses chunks 2(g + 1) and 2(g + 1) + 1. Example: pack 1, group 2 uses 16, 17,
        // 22 and 23.
        int chunkIndex = pack << 3 << 1;
        // The old text arrays are emptied and collected before the new chunks are read, so their
        // pieces can be reclaimed first.
        clearChunks(GameController.texts);
        clearChunks(GameController.textChunks);
        GameController.loadResource("/7");
        byte[] commonData = GameController.readChunk(chunkIndex);
        byte[] commonEnds = GameController.readChunk(chunkIndex + 1);
        byte[] groupData = GameController.readChunk(chunkIndex + (group + 1 << 1));
        byte[] groupEnds = GameController.readChunk(chunkIndex + (group + 1 << 1) + 1);
        // All four chunks are read between loadResource and finishLoad. Splitting happens after
        // finishLoad.
        GameController.finishLoad();
        GameController.texts = splitChunks(commonData, commonEnds);
        GameController.textChunks = splitChunks(groupData, groupEnds);

        // Patch the '^' token with the MIDlet version string.
        if (group == 6)
        {
            byte[] target = GameController.textChunks[2];
            byte[] ver = GloftSETT.instance.getAppProperty("MIDlet-Version").getBytes();
            // The MIDlet-Version application property is written over the text in place rather
            // than inserted. It covers the '^' (byte 94) and the bytes after it and is cut at the
            // array end. Example: a 3-byte version at pos 10 of a 12-byte text copies only 2
            // bytes.
            int pos = 0;
            for (int i = 0; i < target.length; i++)
            {
                if ((target[i] & 255) == 94)
                {
                    pos = i;
                    break;
                }
            }
            System.arraycopy(ver, 0, target, pos, target.length - pos < ver.length ? target.length - pos : ver.length);
        }
    }

    // Loader/resource lifecycle flags.

    static void clearSheetMarks()
    {
        // After this, needsLoad is false for every sheet until a mark is set again, and
        // unloadUnused drops any sheet not in keepIds.
        for (int i = 0; i < 70; i++)
        {
            GameController.sheetMarks[i] = 0;
        }
    }

    static void markSheet(int sheet)
    {
        // Sets the low 15 bits. These include the lowest bit tested by needsLoad and every bit
        // markSheetVariant can set for variants 0 to 13.
        GameController.sheetMarks[sheet] |= 32767;
    }

    static void markSheetVariant(int sheet, int variant)
    {
        // Sets the lowest bit plus bit variant + 1. Example: variant 2 ORs in 1 | 8.
        GameController.sheetMarks[sheet] |= 1 | 1 << variant + 1;
    }

    // Tile map rendering into the wrapping back buffer.

    static void drawMapRegion(int x, int y, int w, int h)
    {
        // Redraws grid cells (x, y, w, h) into the back buffer, which holds a window of 9 by 15
        // tiles, each 16 by 8 pixels (144 by 120), used as a ring. Grid column viewX sits at
        // buffer column viewOffX and the rest follow modulo 9; rows work the same way modulo 15.
        // The rect is clipped to the window first, and nothing is drawn if it becomes empty.
        int x2 = x + w;
        int y2 = y + h;
        if (x < GameController.viewX)
        {
            x = GameController.viewX;
        }
        if (x2 > GameController.viewX + 9)
        {
            x2 = GameController.viewX + 9;
        }
        if (y < GameController.viewY)
        {
            y = GameController.viewY;
        }
        if (y2 > GameController.viewY + 15)
        {
            y2 = GameController.viewY + 15;
        }
        if (x >= x2 || y >= y2)
        {
            return;
        }
        selectBackBuffer();
        GameController.graphics.setClip(0, 0, 144, 120);
        int idx = y * GameController.mapCols;
        // Grid column x lies x - viewX columns after viewX, which sits at viewOffX, so its buffer
        // column is (x - viewX + viewOffX) % 9, times 16 pixels. Example: viewX 10, viewOffX 7 and
        // x 12 give (12 + 7 - 10) % 9 = 0, so pixel 0.
        int startCx = (x + (GameController.viewOffX - GameController.viewX)) % 9 << 4;
        int startCy = (y + (GameController.viewOffY - GameController.viewY)) % 15 << 3;
        // Single-column and single-row strips have their own loops. Every step wraps the buffer
        // coordinate back by 144 or 120 pixels once it passes the edge.
        if (w == 1)
        {
            int cy = startCy;
            for (int gy = y; gy < y2; gy++)
            {
                if (cy >= 120)
                {
                    cy -= 120;
                }
                drawTile(x + idx, startCx, cy);
                idx += GameController.mapCols;
                cy += 8;
            }
        }
        else if (h == 1)
        {
            int cx = startCx;
            for (int gx = x; gx < x2; gx++)
            {
                if (cx >= 144)
                {
                    cx -= 144;
                }
                drawTile(gx + idx, cx, startCy);
                cx += 16;
            }
        }
        else
        {
            int cx = startCx;
            for (int gx = x; gx < x2; gx++)
            {
                if (cx >= 144)
                {
                    cx -= 144;
                }
                int rowStart = idx;
                int cy = startCy;
                for (int gy = y; gy < y2; gy++)
                {
                    if (cy >= 120)
                    {
                        cy -= 120;
                    }
                    drawTile(gx + rowStart, cx, cy);
                    rowStart += GameController.mapCols;
                    cy += 8;
                }
                cx += 16;
            }
        }
        // Group-2 objects are redrawn over the new tiles only when some are collected. The redrawn
        // cells become buffer column and row ranges, and a range that wraps past the edge (first
        // not below end) is split, giving one, two or four rects. Example: columns 7 to 1 wrap, so
        // 7 to 8 and 0 to 0 are drawn.
        if (GameController.groupSizes[2] > 0)
        {
            int firstCol = (x + GameController.viewOffX - GameController.viewX) % 9;
            int endCol = (x2 - 1 + GameController.viewOffX - GameController.viewX) % 9 + 1;
            int firstRow = (y + GameController.viewOffY - GameController.viewY) % 15;
            int endRow = (y2 - 1 + GameController.viewOffY - GameController.viewY) % 15 + 1;
            if (firstCol < endCol)
            {
                if (firstRow < endRow)
                {
                    drawObjectsInRect(firstCol, firstRow, endCol - firstCol, endRow - firstRow);
                }
                else
                {
                    drawObjectsInRect(firstCol, firstRow, endCol - firstCol, 15 - firstRow);
                    drawObjectsInRect(firstCol, 0, endCol - firstCol, endRow);
                }
            }
            else if (firstRow < endRow)
            {
                drawObjectsInRect(firstCol, firstRow, 9 - firstCol, endRow - firstRow);
                drawObjectsInRect(0, firstRow, endCol, endRow - firstRow);
            }
            else
            {
                drawObjectsInRect(firstCol, firstRow, 9 - firstCol, 15 - firstRow);
                drawObjectsInRect(firstCol, 0, 9 - firstCol, endRow);
                drawObjectsInRect(0, firstRow, endCol, 15 - firstRow);
                drawObjectsInRect(0, 0, endCol, endRow);
            }
        }
        // Drawing returns to the screen once the buffer is updated.
        selectScreenBuffer();
    }
    private static void drawObjectsInRect(int col, int row, int cols, int rows)
    {
        // Objects are placed by pixel offsets from grid origin (0, 0), so tx and ty are that
        // origin's buffer position. A rect lying before viewOffX or viewOffY holds wrapped cells,
        // so the origin moves back one full buffer width or height there.
        int x = GameController.viewOffX - GameController.viewX;
        if (col < GameController.viewOffX)
        {
            x -= 9;
        }
        int y = GameController.viewOffY - GameController.viewY;
        if (row < GameController.viewOffY)
        {
            y -= 15;
        }
        GameController.graphics.setClip(col << 4, row << 3, cols << 4, rows << 3);
        // These reduce to x * 16 and y * 8; the 24 subtracted and added back cancel.
        int tx = x << 4 << 8 >> 8;
        int ty = ((y << 3 << 8) - (24 << 8) >> 8) + 24;
        int count = GameController.groupSizes[2];
        short[] list = GameController.groupLists[2];
        for (int i = 0; i < count; i++)
        {
            short p = list[i];
            // Flag 2 hides an object; commands 14 and 13 set and clear it.
            if ((GameController.entityFlags[p] & 2) != 0)
            {
                continue;
            }
            GameController.sheets[GameController.entitySheet[p]].drawFrame(GameController.entityFrame[p], tx + GameController.entityOffX[p], ty + GameController.entityOffY[p], 0);
        }
        // addObject entries are drawn after the static objects, so they appear on top of them.
        for (int i = 0; i < GameController.drawCount; i++)
        {
            GameController.sheets[GameController.drawSheet[i]].drawAnimFrame(GameController.drawFrame[i], 0, tx + GameController.drawX[i], ty + GameController.drawY[i], 0);
        }
    }


    static void addObject(int key, int sheet, int frame, int x, int y)
    {
        // Appends to the parallel draw arrays with no duplicate check. mapDirty makes the next
        // updateCamera redraw the whole window.
        GameController.drawKey[GameController.drawCount] = key;
        GameController.drawSheet[GameController.drawCount] = sheet;
        GameController.drawFrame[GameController.drawCount] = frame;
        GameController.drawX[GameController.drawCount] = x;
        GameController.drawY[GameController.drawCount] = y;
        GameController.drawCount++;
        GameController.mapDirty = true;
    }

    static void removeObject(int key)
    {
        // Removes the first entry with this key by copying every later entry down one slot, then
        // shortens the list. The loop stops one slot early because each step reads i + 1, so a
        // match in the last slot is caught by the separate test. Example: keys [5, 7, 9] and key
        // 7: slot 1 takes 9, and drawCount becomes 2.
        boolean found = false;
        for (int i = 0; i < GameController.drawCount - 1; i++)
        {
            if (GameController.drawKey[i] == key)
            {
                found = true;
            }
            if (found)
            {
                GameController.drawKey[i] = GameController.drawKey[i + 1];
                GameController.drawSheet[i] = GameController.drawSheet[i + 1];
                GameController.drawFrame[i] = GameController.drawFrame[i + 1];
                GameController.drawX[i] = GameController.drawX[i + 1];
                GameController.drawY[i] = GameController.drawY[i + 1];
            }
        }
        if (found || (!found && GameController.drawKey[GameController.drawCount - 1] == key))
        {
            GameController.drawCount--;
            GameController.mapDirty = true;
        }
    }

    private static void drawTile(int i, int x, int y)
    {
        // i is a row-major tile index. Indices outside 0 to tileCount - 1 draw nothing and leave
        // the buffer pixels as they were.
        if (i < 0 || i >= GameController.tileCount)
        {
            return;
        }
        int id = GameController.tileIndices[i] & 255;
        // Tile id 255 paints a black 16 by 8 cell. Otherwise the level's tile frame is drawn, with
        // an overlay frame on top unless the overlay byte is 255.
        if (id == 255)
        {
            GameController.graphics.setColor(0);
            GameController.graphics.fillRect(x, y, 16, 8);
            return;
        }
        GameController.sheets[GameController.tileSheetOf[GameController.currentLevel]].drawFrame(id, x, y, 0);
        if ((GameController.tileOverlays[i] & 255) != 255)
        {
            GameController.sheets[GameController.overlaySheetOf[GameController.currentLevel]].drawFrame(GameController.tileOverlays[i], x, y, 0);
        }
    }

    // Camera/cull collection.

    static void updateCamera()
    {
        // Runs each frame. It takes the camera's pixel position from viewpoint, refreshes the
        // object lists when the camera enters a new 32-pixel bucket cell, scrolls the ring buffer
        // by redrawing only newly exposed columns and rows, and copies the buffer to the 128 by
        // 106 view at y 24.
        int cx = -(GameController.viewpoint.posX >> 8);
        int cy = -(GameController.viewpoint.posY >> 8);
        // On a cell change, all three groups are collected again from a block that starts one cell
        // up and left. Example: camera (70, 40) is cell (2, 1), so the scan starts at (1, 0).
        int nx = cx / 32;
        int ny = cy / 32;
        if (nx != GameController.lastCellX || ny != GameController.lastCellY)
        {
            GameController.lastCellX = nx;
            GameController.lastCellY = ny;
            nx--;
            ny--;
            collectInRect(0, nx, ny, 6, 6);
            collectInRect(1, nx, ny, 6, 6);
            collectInRect(2, nx, ny, 6, 6);
        }

        try
        {
            int tx = cx;
            int ty = cy;
            // A pending mapDirty forces a full redraw; otherwise the buffer scrolls by whole
            // tiles.
            boolean jump = GameController.mapDirty;
            if (!jump)
            {
                // dx is the camera's distance in pixels from the buffer's first grid column. The
                // buffer is 144 wide and the view 128, so up to 16 pixels of slack are absorbed by
                // the copy offset. Left of it, enough columns are added to cover it, rounding up.
                // Example: dx -5 adds 1 column and leaves dx 11; dx 20 drops 1 and leaves 4.
                int dx = tx - (GameController.viewX << 4);
                if (dx < 0)
                {
                    int cols = (-dx + 15) / 16;
                    if (cols >= 9)
                    {
                        jump = true;
                    }
                    else
                    {
                        GameController.viewX -= cols;
                        GameController.viewOffX -= cols;
                        if (GameController.viewOffX < 0)
                        {
                            GameController.viewOffX += 9;
                        }
                        // After the decrement, the new columns start at viewX itself. 30 >> 1 is
                        // 15, every row.
                        drawMapRegion(GameController.viewX, GameController.viewY, cols, 30 >> 1);
                    }
                }
                else if (dx > 8 << 1)
                {
                    int cols = (dx - 1) / 16;
                    if (cols >= 9)
                    {
                        jump = true;
                    }
                    else
                    {
                        GameController.viewX += cols;
                        GameController.viewOffX += cols;
                        if (GameController.viewOffX >= 9)
                        {
                            GameController.viewOffX -= 9;
                        }
                        // A right scroll redraws the last cols columns of the window, from viewX +
                        // 9 - cols on.
                        drawMapRegion(GameController.viewX + 9 - cols, GameController.viewY, cols, 15);
                    }
                }
            }
            if (!jump)
            {
                // Same as for columns, with 8-pixel rows and 14 pixels of slack, since 120 buffer
                // rows hold a 106-pixel view. Example: dy 20 moves 2 rows and leaves 4.
                int dy = ty - (GameController.viewY << 3);
                if (dy < 0)
                {
                    int rows = (-dy + 7) / 8;
                    if (rows >= 15)
                    {
                        jump = true;
                    }
                    else
                    {
                        GameController.viewY -= rows;
                        GameController.viewOffY -= rows;
                        if (GameController.viewOffY < 0)
                        {
                            GameController.viewOffY += 15;
                        }
                        drawMapRegion(GameController.viewX, GameController.viewY, 9, rows);
                    }
                }
                else if (dy > 8 + 6)
                {
                    int rows = (dy - 1) / 8;
                    if (rows >= 15)
                    {
                        jump = true;
                    }
                    else
                    {
                        GameController.viewY += rows;
                        GameController.viewOffY += rows;
                        if (GameController.viewOffY >= 15)
                        {
                            GameController.viewOffY -= 15;
                        }
                        drawMapRegion(GameController.viewX, GameController.viewY + 15 - rows, 9, rows);
                    }
                }
            }
            if (jump)
            {
                // Restarts the window at the camera's tile with zero offsets. It is held back from
                // the map's right and bottom edges, and the excess goes into viewOffX and viewOffY
                // instead.
                GameController.viewX = tx / 16;
                GameController.viewY = ty / 8;
                GameController.viewOffX = 0;
                GameController.viewOffY = 0;
                if (GameController.viewX > GameController.mapCols - 9)
                {
                    GameController.viewOffX = GameController.viewX - (GameController.mapCols - 9);
                    GameController.viewX = GameController.mapCols - 9;
                }
                if (GameController.viewY > GameController.mapRows - 15)
                {
                    GameController.viewOffY = GameController.viewY - (GameController.mapRows - 15);
                    GameController.viewY = GameController.mapRows - 15;
                }
                drawMapRegion(GameController.viewX, GameController.viewY, 9, 15);
            }


            GameController.mapDirty = false;
            GameController.viewTargetX = tx;
            GameController.viewTargetY = ty;
            int ax = GameController.viewOffX << 4;
            int ay = GameController.viewOffY << 3;
            // Buffer pixel position of the view's top-left corner: the ring offset plus the
            // camera's distance from viewX, folded back into the buffer once.
            int dx = (GameController.viewOffX - GameController.viewX << 4) + GameController.viewTargetX;
            int dy = (GameController.viewOffY - GameController.viewY << 3) + GameController.viewTargetY;
            if (dx > 9 << 4)
            {
                dx -= 9 << 4;
            }
            if (dy > 15 << 3)
            {
                dy -= 15 << 3;
            }
            // True when the visible area does not wrap around the buffer edge on that axis.
            boolean noWrapX = dx < ax || dx <= 16;
            boolean noWrapY = dy < ay || dy <= 14;

            if (noWrapX)
            {
                if (noWrapY)
                {
                    // A single copy places buffer pixel (dx, dy) at screen (0, 24).
                    drawBufferRegion(0, 24, 128, 130 - 24, 0 - dx, 24 - dy);
                }
                else
                {
                    // h1 buffer rows remain below dy; the rest of the view comes from the top of
                    // the buffer, drawn from screen y 24 + h1. Example: dy 100 gives h1 20, so
                    // screen rows 24 to 43 show buffer rows 100 to 119, and the rows from 44 on
                    // show buffer row 0 onward.
                    int h1 = 15 * 8 - dy;
                    drawBufferRegion(0, 24, 128, h1, 0 - dx, 24 - dy);
                    drawBufferRegion(0, 24 + h1, 128, 130 - 24 - h1, 0 - dx, 24 + h1);
                }
            }
            else if (noWrapY)
            {
                // The horizontal split works the same way: w1 columns come from dx onward, and the
                // rest from buffer column 0.
                int w1 = 9 * 16 - dx;
                drawBufferRegion(0, 24, w1, 130 - 24, 0 - dx, 24 - dy);
                drawBufferRegion(0 + w1, 24, 128 - w1, 130 - 24, 0 + w1, 24 - dy);
            }
            else
            {
                // Both axes wrap, so the four buffer corners are copied into four screen
                // quadrants.
                int w1 = 9 * 16 - dx;
                int h1 = 15 * 8 - dy;
                drawBufferRegion(0, 24, w1, h1, 0 - dx, 24 - dy);
                drawBufferRegion(0 + w1, 24, 128 - w1, h1, 0 + w1, 24 - dy);
                drawBufferRegion(0, 24 + h1, w1, 130 - 24 - h1, 0 - dx, 24 + h1);
                drawBufferRegion(0 + w1, 24 + h1, 128 - w1, 130 - 24 - h1, 0 + w1, 24 + h1);
            }
        }
        catch (Exception e)
        {
        }
        // Any exception while scrolling or copying ends that work early, and the clip is then left
        // on the 128 by 106 map view at y 24 for later drawing.
        GameController.graphics.setClip(0, 24, 128, 130 - 24);
    }
    private static void drawBufferRegion(int x, int y, int w, int h, int imageX, int imageY)
    {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (imageX, imageY) is where the buffer's
        // top-left corner lands, and the clip limits the copy to the target rect.
        GameController.graphics.setClip(x, y, w, h);
        GameController.graphics.drawImage(GameController.backBuffer, imageX, imageY, 20);
    }

    static void setScreenState(int state)
    {
        // Every state change restarts loading at loadStep -1 and progress 0.
        GameController.screenState = state;
        GameController.loadStep = -1;
        GameController.progress = 0;
    }

    static void pushScreenState()
    {
        // Saves the screen state, screen id and selection on a stack. selectedIndex is set to 1
        // only after its old value is saved.
        GameController.stackTop++;
        GameController.savedStates[GameController.stackTop] = GameController.screenState;
        GameController.savedScreenIds[GameController.stackTop] = GameController.screenId;
        GameController.savedSelections[GameController.stackTop] = GameController.selectedIndex;
        GameController.selectedIndex = 1;
        GameController.loadStep = -1;
    }

    static void popScreenState()
    {
        // Restores the state, then rebuilds the saved screen and selection through
        // Screens.loadScreen before dropping the entry, so each pop needs a matching push.
        GameController.screenState = GameController.savedStates[GameController.stackTop];
        Screens.loadScreen(GameController.savedScreenIds[GameController.stackTop], GameController.savedSelections[GameController.stackTop]);
        GameController.stackTop--;
        GameController.loadStep = -1;
    }

    static void clearScreenStack()
    {
        GameController.stackTop = -1;
        GameController.loadStep = -1;
    }

    // Internal helpers.

    static void sortByKeys(int left, int right, short[] order, short[] primary, short[] secondary)
    {
        // Quicksorts order[left..right] in place. Each index is keyed by primary in the high 16
        // bits and secondary as an unsigned low 16 bits, and primary and secondary are not
        // changed. Example: primary 1, secondary 2 packs to 65538, sorting after primary 0,
        // secondary 65535; a negative primary sorts first.
        int lo = left;
        int hi = right;
        // The pivot is the middle element's key. Both scans stop on keys equal to it, so runs of
        // equal keys are still split between the halves.
        int pivot = (primary[order[(left + right) / 2]] << 16) + (secondary[order[(left + right) / 2]] & 65535);
        do
        {
            while (lo < right && (primary[order[lo]] << 16) + (secondary[order[lo]] & 65535) < pivot)
            {
                lo++;
            }
            while (hi > left && pivot < (primary[order[hi]] << 16) + (secondary[order[hi]] & 65535))
            {
                hi--;
            }
            if (lo <= hi)
            {
                short id = order[lo];
                order[lo] = order[hi];
                order[hi] = id;
                lo++;
                hi--;
            }
        }
        while (lo <= hi);
        if (left < hi)
        {
            sortByKeys(left, hi, order, primary, secondary);
        }
        if (lo < right)
        {
            sortByKeys(lo, right, order, primary, secondary);
        }
    }

    // Rect-based candidate scan.
    private static void collectInRect(int group, int x, int y, int w, int h)
    {
        // Bounds use bucketCols and bucketRows, the cell grid that bucketStarts is indexed by.
        if (x < 0)
        {
            x = 0;
        }
        if (y < 0)
        {
            y = 0;
        }
        // Near the far edges, w and h are cut so that cells up to x + w and y + h, counted
        // inclusively, stay inside the grid. The test uses 6, the fixed block size updateCamera
        // passes.
        if (x + 6 >= GameController.bucketCols)
        {
            w = GameController.bucketCols - x - 1;
        }
        if (y + 6 >= GameController.bucketRows)
        {
            h = GameController.bucketRows - y - 1;
        }
        // Marks for the ids currently in the list are cleared first, so those ids can be added
        // again. markFlags then ensures an id found in several cells is added once.
        short[] list = GameController.groupLists[group];
        for (int i = 0; i < GameController.groupSizes[group]; i++)
        {
            GameController.markFlags[list[i]] = 0;
        }
        int count = 0;
        for (int iy = 0; iy <= h; iy++)
        {
            for (int ix = 0; ix <= w; ix++)
            {
                int cell = x + ix + (y + iy) * GameController.bucketCols;
                // bucketStarts is a prefix-offset table. Cell c owns bucketObjects from
                // bucketStarts[c] up to but not including bucketStarts[c + 1], so the table needs
                // one entry past the last cell.
                short rangeStart = GameController.bucketStarts[cell];
                short rangeEnd = GameController.bucketStarts[cell + 1];
                for (int j = rangeStart; j < rangeEnd; j++)
                {
                    short id = GameController.bucketObjects[j];
                    if (GameController.entityGroup[id] != group)
                    {
                        continue;
                    }
                    if (GameController.markFlags[id] == 0)
                    {
                        GameController.markFlags[id] = 1;
                        // The list is overwritten from index 0, and it must be large enough for
                        // every id of the group in the block.
                        list[count++] = id;
                    }
                }
            }
        }
        GameController.groupSizes[group] = count;
    }

    // Entity drawing.

    static void drawEntity(int index, int x, int y)
    {
        // Draws static object index at (x, y) plus its stored offset. When flag 1 is set, marker
        // parts 0 and 1 go below and above it, except for the object named by attrs[4] of the
        // current target. Flag 2 hides the object but not its markers.
        int px = x + GameController.entityOffX[index];
        int py = y + GameController.entityOffY[index];
        boolean marked = (GameController.entityFlags[index] & 1) != 0;
        boolean selected = false;
        if (Sprite.targetIndex >= 0)
        {
            Sprite target = getEntity(Sprite.targetIndex);
            if (target != null && target.attrs != null && target.attrs[4] == index)
            {
                selected = true;
            }
        }
        if (marked && !selected)
        {
            Screens.drawMarker(px, py, 0, true);
        }
        if ((GameController.entityFlags[index] & 2) == 0)
        {
            byte sheet = GameController.entitySheet[index];
            byte frame = GameController.entityFrame[index];
            // A negative sheet means frame indexes units. That sprite renders itself, and
            // only when its slot is above 2.
            if (sheet >= 0)
            {
                GameController.sheets[sheet].drawFrame(frame, px, py, 0);
            }
            else
            {
                Sprite node = GameController.units[frame];
                if (node.slot > 2)
                {
                    node.render();
                }
            }
        }
        if (marked && !selected)
        {
            Screens.drawMarker(px, py, 1, true);
        }
    }

    static void dispatchEntityCommand(int typeCode, int command, int arg1, int arg2)
    {
        int slot;
        // Lookup order: the spriteTable entry found by type, then the first units match.
        // After that, commands 13, 14 and 48 fall through to static objects.
        if ((slot = Screens.findEntityByType(typeCode)) >= 0)
        {
            GameController.spriteTable[slot].dispatch(command, arg1, arg2);
            return;
        }
        // Units are scanned in order, and only the first with this type code gets the command.
        for (int i = 0; i < GameController.unitCount; i++)
        {
            if (GameController.units[i].typeCode == typeCode)
            {
                GameController.units[i].dispatch(command, arg1, arg2);
                return;
            }
        }
        if (command == 13 || command == 14 || command == 48)
        {
            // Every static object with the type code changes: 13 clears the hidden bit, 14 sets
            // it, 48 replaces sheet and frame. Changing a group-2 object resets fullRepaint to -1.
            for (int i = 0; i < GameController.entityCount; i++)
            {
                if (GameController.entityCodes[i] == typeCode)
                {
                    if (command == 13)
                    {
                        GameController.entityFlags[i] &= ~2;
                    }
                    else if (command == 14)
                    {
                        GameController.entityFlags[i] |= 2;
                    }
                    else if (command == 48)
                    {
                        // Sheet and frame are narrowed to bytes. A negative sheet is what
                        // drawEntity reads as a reference into units.
                        GameController.entitySheet[i] = (byte) arg1;
                        GameController.entityFrame[i] = (byte) arg2;
                    }
                    if (GameController.entityGroup[i] == 2)
                    {
                        GameController.fullRepaint = -1;
                    }
                }
            }
        }
    }

    static boolean isIdleState()
    {
        // True only in screen state 8 with levelPhase other than 1, 2 and 4.
        if (GameController.screenState != 8)
        {
            return false;
        }
        return GameController.levelPhase != 1 && GameController.levelPhase != 2 && GameController.levelPhase != 4;
    }

    static void executeCommand(int opcode, int target, int arg1, int arg2)
    {
        // Global commands are handled here. Any opcode not listed goes to dispatchEntityCommand
        // with target as the type code, so global and entity commands share one number space.
        switch (opcode)
        {
            case 24:
                resetState();
                break;

            case 0:
            {
                // Adds arg1 to resource target, clamped so it never drops below 0, and marks it
                // seen. Resources 0 to 6 also show popup 4 for arg1 of 0 or more and popup 5
                // otherwise, with the magnitude of arg1. Example: 3 held and arg1 -5 give 0 and a
                // popup of 5.
                int r = target;
                GameController.resources[r] = (short) (0 > GameController.resources[r] + arg1 ? 0 : GameController.resources[r] + arg1);
                GameController.resourceSeen[r] = 1;
                if (r < 7)
                {
                    if (arg1 >= 0)
                    {
                        Screens.setPopup(4, 90 + r, Sprite.playerBase.posX, Sprite.playerBase.posY, arg1);
                    }
                    else
                    {
                        Screens.setPopup(5, 90 + r, Sprite.playerBase.posX, Sprite.playerBase.posY, -arg1);
                    }
                }
                if (GameController.fxEnabled)
                {
                    queueDrawable(GameController.cursorSprite.posX, GameController.cursorSprite.posY, 20, r, arg1);
                }
                break;
            }
            case 1:
            {
                // Finds the script group whose id equals target; an unknown id does nothing. With
                // arg1 1, every script of the group starts: group scripts are numbered in order,
                // so the first is the sum of the earlier groupCounts. Example: counts 2, 3, 4 and
                // group 2 start scripts 5 to 8. Other arg1 values only record the group index in
                // lastHit.
                int wanted = target;
                int slot;
                {
                    int i = 0;
                    while (true)
                    {
                        if (i < GameController.scriptGroupCount)
                        {
                            if (GameController.scriptGroupIds[i] == wanted)
                            {
                                slot = i;
                                break;
                            }
                            i++;
                        }
                        else
                        {
                            slot = -1;
                            break;
                        }
                    }
                }
                if (slot != -1)
                {
                    if (arg1 == 1)
                    {
                        int sl = slot;
                        int firstScript = 0;
                        for (int i = 0; i < sl; i++)
                        {
                            firstScript += GameController.groupCounts[i];
                        }
                        for (int i = 0; i < GameController.groupCounts[sl]; i++)
                        {
                            startScript(firstScript + i, false);
                        }
                    }
                    else
                    {
                        GameController.lastHit = slot;
                    }
                }
                break;
            }
            case 3:
                GameController.currentLevel = target;
                break;

            case 4:
                // Stores the spriteTable slot found for type code target, not the type code.
                GameController.countdownEntity = Screens.findEntityByType(target);
                break;

            case 2:
                // Queues text id target for openDialog, which reads pendingIds by index.
                // pendingIds must have room for one more entry.
                GameController.pendingIds[GameController.pendingCount] = (short) target;
                GameController.pendingCount++;
                GameController.pendingDirty = 0;
                break;

            case 31:
                GameController.musicEnabled = true;
                break;

            case 30:
                GameController.musicEnabled = false;
                break;

            case 37:
                // Commands 37 and 36 differ only in the value passed to Sprite.paintTerrain, 0 or
                // 15.
                Sprite.paintTerrain(target, 0);
                break;

            case 36:
                Sprite.paintTerrain(target, 15);
                break;

            case 45:
                Sprite.runRecord(target);
                break;

            case 54:
                // Acts once per target. After usedFlags is set, repeats leave tradeKinds
                // unchanged.
                if (GameController.usedFlags[target] == 0)
                {
                    GameController.usedFlags[target] = 1;
                    GameController.tradeKinds[target] = 2;
                }
                break;

            case 23:
                // Switches levelPhase to 4 and computes levelScore. hasTarget records whether
                // target was other than -1. A full repaint is requested, input waiting is cleared,
                // a sound plays and timer is set to 3000.
                GameController.hasTarget = target != -1;
                GameController.inMenu = true;
                GameController.dirtyFlags = -1;
                GameController.fullRepaint = -1;
                GameController.levelPhase = 4;
                GameController.levelScore = GameController.computeScore();
                GameController.waitingInput = false;
                Screens.playSound(1, 5, 1);
                GameController.timer = 3000;
                break;

            case 25:
            {
                Screens.handleKey(6);
                Screens.askQuestion(27, 0);
                Screens.playSound(1, 1, 1);
                break;
            }
            case 105:
            {
                // Adds a row to a list of at most 20; a full list ignores the command. value picks
                // the text chunk, and targetId and itemId are type codes resolved through
                // Sprite.indexOfTrackedByType. If itemId's row is present and the codes differ,
                // the new row goes just before it; otherwise it is appended.
                int targetId = target;
                int value = arg1;
                int itemId = arg2;
                if (GameController.listCount != 20)
                {
                    int insertAt = GameController.listCount;
                    int anchor = Screens.findSlot(Sprite.indexOfTrackedByType(itemId));
                    if (targetId != itemId)
                    {
                        if (anchor != -1)
                        {
                            if (GameController.listCount != 0)
                            {
                                // Shift entries after the anchor down by one.
                                for (int i = GameController.listCount; i > anchor; i--)
                                {
                                    GameController.listItems[i] = GameController.listItems[i - 1];
                                    GameController.listIds[i] = GameController.listIds[i - 1];
                                    GameController.listFlags[i] = GameController.listFlags[i - 1];
                                    GameController.listHeights[i] = GameController.listHeights[i - 1];
                                    GameController.slotGaps[i] = GameController.slotGaps[i - 1];
                                    GameController.markTimers[i] = GameController.markTimers[i - 1];
                                }
                            }
                            // The anchored row now sits one slot lower, so anchor follows it.
                            insertAt = anchor;
                            anchor++;
                        }
                    }
                    else
                    {
                        anchor = insertAt;
                    }
                    GameController.listItems[insertAt] = Sprite.indexOfTrackedByType(targetId);
                    GameController.listIds[insertAt] = value;
                    GameController.listFlags[insertAt] = 0;
                    GameController.slotGaps[insertAt] = 0;
                    // A row whose codes are equal gets a minimum height of 22; any other row gets
                    // at least the height of frame 2 on sheet 62. Either way the text is measured
                    // at wrap width 98.
                    if (anchor == insertAt)
                    {
                        layoutText(4, GameController.textChunks[value], 6, 98);
                        GameController.listHeights[insertAt] = SpriteSheet.layoutHeight > 22 ? SpriteSheet.layoutHeight : 22;
                    }
                    else
                    {
                        layoutText(4, GameController.textChunks[value], 6, 98);
                        GameController.listHeights[insertAt] = SpriteSheet.layoutHeight > GameController.sheets[62].getFrameHeight(2) ? SpriteSheet.layoutHeight : GameController.sheets[62].getFrameHeight(2);
                    }
                    GameController.markTimers[insertAt] = 0;
                    if (anchor != -1)
                    {
                        // A row whose codes are equal gets flag 2. Its gap is 4, plus each earlier
                        // row's height plus 4, back to the previous main entry. Otherwise the row
                        // that moved down grows its gap by the new row's height plus 4.
                        if (targetId == itemId)
                        {
                            GameController.listFlags[insertAt] |= 2;
                            GameController.anchorCount++;
                            GameController.slotGaps[anchor] = 4;
                            int prev = anchor - 1;
                            while (prev >= 0 && !Screens.isMainEntry(prev))
                            {
                                GameController.slotGaps[anchor] += GameController.listHeights[prev] + 4;
                                prev--;
                            }
                        }
                        else
                        {
                            GameController.slotGaps[anchor] += GameController.listHeights[insertAt] + 4;
                        }
                    }
                    GameController.lastInserted = insertAt;
                    GameController.layoutDirty = true;
                    GameController.listCount++;
                }
                break;
            }
            default:
                // Unlisted opcodes are entity commands with target as the type code, as with
                // script ops 34 to 36.
                dispatchEntityCommand(target, opcode, arg1, arg2);
                break;
        }
    }
}
