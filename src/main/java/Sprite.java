/*
 * Sprite is the one class behind every game object, and the integer kind picks its behaviour. Kind
 * 2 is a building plot, 5 a building, 6 the player base, 19 an enemy spawner, 20 a walker, 29 a
 * carrier, 30 a wisp and 23 a click box; several other kinds are triggers, and kind 1 activates
 * the cursor. A sprite is built from a definition array. Once every sprite exists,
 * updateAttributes turns the ids it stored into indices; after that runLogic advances it each
 * tick, and render draws it (the cursor uses updateMovement and paint instead). Buildings,
 * carriers and walkers work together through agreed attrs slots, the static tables unitTypes,
 * statTable, combatTable and levelStats, and the shared GameController.resources and reserved
 * arrays. Positions are fixed point with 8 fraction bits, so pos >> 8 is the pixel. Scripts reach
 * a sprite through dispatch, and triggers run stored records through runRecord once their
 * condition holds.
 */
import javax.microedition.lcdui.Graphics;

final class Sprite {

    /**
     * Behaviour selector read by the constructor, updateAttributes, runLogic and render. It
     * changes at run time: startConstruction turns a plot (2) into a building (5), teardown turns
     * it back into 2, spawners and tryReinforce turn a carrier (29) into a walker (20), and
     * changeState(1) turns a walker back into a carrier.
     */
    int   kind;
    /**
     * Bit field read across the class. Bits 0 and 1 mirror frame offsets, 0x1000 arms a trigger,
     * 0x2000 disarms it after firing, 0x4000 marks it fired, 0x20000 makes the position follow
     * frame offsets, and 0x40000 marks effects a wisp can wake. Further bits: 0x80000 freezes,
     * 0x100000 freezes bounds, 0x200000 marks bounds stale, 0x400000 halts a spawner and 0x800000
     * hides. Bit 0x10000 is masked off before every draw call.
     */
    int   flags;
    /**
     * Per-kind working storage whose size and slot meanings depend on kind. For buildings (41
     * slots): 0 is the state, 1 the unit type, 2-3 the cost delivered, 4-5 the cost in transit,
     * 6-8 the input stock, 9 the output stock, 12-14 inputs already on their way, 15 output
     * already claimed by carriers, 17 the level, 19 onward the carrier item indices, and 30-40
     * combat. The other kinds reuse the low indices in their own ways.
     */
    int[] attrs;
    /**
     * Script-level id of this sprite. It keys save records in dispatch 28/29, GameEngine object
     * registration, and lookups such as findEntityByType and indexOfTrackedByType. The constructor
     * casts it to short, so values above 32767 wrap to negative.
     */
    int   typeCode;
    /**
     * Road node index of this sprite. It is used as a route end in pathTable and Screens.getRoute
     * and as an index into GameController.units. Code in this class reads it but never assigns it.
     */
    int   tileIndex;
    /**
     * World x in fixed point with 8 fraction bits: 2560 is pixel 10. For carriers and walkers it
     * includes any frame offset that applyFrameOffset has added.
     */
    int   posX;
    int   posY;
    /**
     * Frame offset currently baked into posX/posY. drawSelf and getBounds subtract it again, and
     * applyFrameOffset removes the old value before adding the next one.
     */
    private int   offsetX;
    private int   offsetY;
    /**
     * Index into animSets. The value -1 means the sprite draws nothing and nextFrame and seekFrame
     * return at once.
     */
    private int   animSet;
    private int   animId;
    /**
     * Position inside the current animation. A negative frameTick switches drawSelf and getBounds
     * to static mode: they draw frame 0 of animId, or the raw frame frameIndex when animId is
     * negative.
     */
    private int   frameIndex;
    private int   frameTick;
    private int[] bounds;
    /**
     * Ticks to skip before runLogic does anything; render also hides the sprite while this is
     * positive. setPause stores the value through a byte cast, so 200 becomes -56 and does not
     * pause at all.
     */
    private int   pauseTicks;
    int   slot;
    /**
     * Animation sheets shared by all sprites, indexed by animSet. The code also uses fixed
     * indices: 30 for the construction overlay palette, 48 for hit effects, 53 for wait markers,
     * 68 for production icons and 69 for cursor markers.
     */
    static SpriteSheet[]   animSets;
    /**
     * Scroll offset sprite: world pos + camera.pos, shifted right by 8, gives screen pixels, and
     * every vertical screen coordinate then adds 24.
     */
    static Sprite        camera;
    private static int       recordCount;
    /**
     * Flat store of script records, 6 shorts each, so the 768 shorts from initRecordPool hold 128
     * records. runRecord and indexOfRecord read it; addRecord fills it in order.
     */
    private static short[]   recordPool;
    /**
     * Worker stats read by getStat and statAt: 0 animation set, 1 palette, 2 base animation, 3
     * maximum HP, 4 defence (each point removes 5% of damage), 5 speed, 6 shield hits, 7 mask of
     * shooter classes that can hit it, and 8 lives lost on reaching the goal.
     */
    static short[]       statTable;     // 9 stats per type
    /**
     * The working building of type 9. finishBuild and updateAttributes set it, and teardown,
     * clearArmoury and resetDefenceState clear it. Walkers delivering to it raise its output
     * instead of an input slot.
     */
    private static Sprite        armoury;
    /**
     * Sum of getStat(8) over walkers that reached their goal on job 5. Kind 26 triggers fire once
     * it reaches their threshold.
     */
    static int           livesLost;
    /**
     * Raised by changeState(2) when a hostile walker dies. The spawner reuses dead walkers only
     * while it is positive.
     */
    static int           killCount;
    /**
     * One row per unit type. Columns used here: 0 build time, 1-2 cost resources, 3-4 cost
     * amounts, 5-6 prerequisites (100 = none), 7 intro level, 8 parent (100 = root), 9 plot type,
     * 10 construction anim set and 11 script slot. Further: 12-14 inputs, 15 output (100 = none),
     * 16 yield, 17 carrier count, 18 cycle time, 19 working animation, 20 construction animation
     * and 22 combat class (0 = none).
     */
    static short[][]     unitTypes;     // 14 unit types
    /**
     * Column 0 of row r is the most of resource r (0..6) a carrier moves in one trip; maxPerTrip
     * reads it.
     */
    static short[][]     resourceTable;
    /**
     * Rows by plot type: column 0 is the animation set, 1 the base animation, and 2 and 3 are the
     * half extents that getHalfWidth and getHalfHeight swap by level.
     */
    static short[][]     plotTypes;
    /**
     * Raised by constructor kind 5 and by finishBuild, lowered when teardown ends unless the
     * building was still under construction (attrs[23] == 3), and read by allPrereqsBuilt and kind
     * 14 triggers.
     */
    static byte[]        typeCounts;     // count of each unit type currently built
    /**
     * Marks types already written by collectPrereqs so that a shared prerequisite appears only
     * once in a message.
     */
    static byte[]        typeListed;
    /**
     * The kind 6 sprite. Its tileIndex is the start of every carrier trip, and findNearest falls
     * back to it for all resources except 11.
     */
    static Sprite        playerBase;
    /**
     * Drawn on top of buildings in state 3, placed 20 pixels right (5120) and 10 pixels down
     * (2560) from the building.
     */
    static Sprite        constructionOverlay;
    /**
     * Class entries read through getTableValue: 0 capacity, 1 damage, 2 range in 8-pixel units, 3
     * reload, 4 shot speed, 5 splash radius, 6 splash on/off, 7 shield breaker (also the shot
     * colour), and 8 slow percentage.
     */
    static short[]       combatTable;     // 11 entries per class
    /**
     * Counted by enterState and cleared by resetSelectState; tryReinforce only runs once more than
     * one combat building has entered combat.
     */
    private static int           combatStarts;
    /**
     * Scratch pointer that selectTarget refreshes from attrs[33]. It is static and shared by all
     * buildings, so each combat branch in runLogic calls selectTarget before reading it.
     */
    private static Sprite        targetUnit;
    /**
     * Spawner rows of 10: cell 0 is the wave start time, then for groups g = 0..2 cell 1+3g is the
     * walker type, 2+3g the base count and 3+3g the extra count per wave.
     */
    static short[]       levelStats;    // 10 entries per spawner
    /**
     * Index, passed to GameEngine.getEntity, of the sprite the cursor is over; -1 when it is over
     * nothing.
     */
    static int           targetIndex;
    /**
     * pulseStep bounces between 0 and 7 in steps of pulseDelta (±2) and drives the width of the
     * outline pulse in drawShape.
     */
    private static int           pulseStep;
    private static int           pulseDelta;
    /**
     * Set to 8 by startConstruction and counted down once per cursor update. While it is positive
     * the pulse stops growing, and on odd values drawShape skips the pulsing outline.
     */
    private static int           blinkTicks;
    /**
     * When set, updateMovement re-picks the target and the cursor shape even though the cursor did
     * not move; clearTarget and any change in buildings or pickups set it.
     */
    static boolean       dirty;
    /**
     * One-shot request, consumed by updateMovement, to clear the cursor's hidden bit.
     */
    static boolean       resetFlag;

    // ---- direction lookup by index 0..7 ----
    static final int dirX[] = {  1,  1,  0, -1, -1, -1,  0,  1 };
    /**
     * dirX/dirY give unit steps for direction indices 0..7, starting east (1, 0) and turning
     * through north-east (1, -1), with y growing downward. directionOf returns the diagonals 1, 3,
     * 5 and 7 of this same scheme.
     */
    static final int dirY[] = {  0, -1, -1, -1,  0,  1,  1,  1 };

    /**
     * Bare sprite with no attrs and no bounds array; animSet -1 keeps it from drawing.
     */
    Sprite() {
        animSet = -1;
    }

    /**
     * x and y are given in pixels and shifted into fixed point, so pixel 10 becomes 2560. bounds
     * is allocated here so getBounds can fill it in place.
     */
    Sprite(int animSet, int x, int y, int typeCode) {
        this.posX     = x << 8;
        this.posY     = y << 8;
        this.animSet  = animSet;
        this.bounds   = new int[4];
        this.typeCode = (short) typeCode;
    }

    /**
     * Ticks runLogic and render skip; runLogic counts it down.
     */
    final void setPause(int n) {
        pauseTicks = (byte) n;
    }

    private static Graphics canvas;

    /**
     * The layout of def depends on kindIndex. Kinds not listed in the switch, including 0 as used
     * by initPool, keep the defaults from the chained constructor.
     */
    Sprite(int kindIndex, int[] def, int animSet, int x, int y, int typeCode) {
        this(animSet, x, y, typeCode);
        this.kind  = kindIndex;
        this.flags |= 0x200000;    // bounds need refreshing

        // Each case sizes attrs for its kind and copies or derives the starting slots from def;
        // the other slots stay 0 from array creation.
        switch (this.kind) {
        case 1:
            activate();
            return;

        case 2:
            attrs     = new int[41];
            // Packs def[1] into the upper 16 bits and def[0] into the lower 16. matchesType tests
            // bit (1 << type) of this word, so def[0] = 5 excludes types 0 and 2.
            attrs[16] = ((def[1] & 0xffff) << 16) | (def[0] & 0xffff);
            attrs[0]  = def[2];
            attrs[17] = def[3];
            attrs[1]  = def[4];
            attrs[18] = def[5];
            // For kind 2, getPlotValue reads plotTypes[attrs[1]], so the plot type in attrs[1]
            // must be set before this line.
            this.animSet = getPlotValue(0);
            ++GameController.spawnCount;
            // A plot in state 0 (idle) or 1 (active) stays hidden until dispatch 43 reveals it.
            // Any other state, for example 2, counts as found at once and shows plot animation
            // column 1 plus the level.
            if (!isIdle() && !isActive()) {
                Screens.incrementPlotsFound();
                setAnimation(getPlotValue(1) + attrs[17]);
                return;
            }
            flags |= 0x800000;         // hidden until placed
            return;

        case 4:
            // setAnimation only acts when the id changes, and animId starts at 0. Passing -1 first
            // guarantees that the following call resets frame and offsets even when def[0] is 0.
            setAnimation(-1);
            setAnimation(def[0]);
            attrs    = new int[1];
            attrs[0] = def[1];
            return;

        case 5:
            {
            // Builds a building that already stands at level start: slots 16, 0, 17 and 1 follow
            // the same packing as a plot.
            attrs = new int[41];
            attrs[16] = ((def[1] & 0xffff) << 16) | (def[0] & 0xffff);
            attrs[0] = def[2];
            attrs[17] = def[3];
            attrs[1] = def[4];
            // By default the level used for a building is its type. Combat types override it with
            // 10 on the next line.
            attrs[18] = attrs[1];
            boolean combat = isCombatType(attrs[1], false);
            if (combat) attrs[18] = 10;
            // Combat types always use the level-0 animation. The others offset the base animation
            // by their level in attrs[17].
            int levelOffset = combat ? 0 : attrs[17];
            // Working animation is column 19 of the type row plus the level offset. dispatch 18
            // stores column 11 in slot, and typeCounts is raised here because finishBuild is not
            // run for buildings created this way.
            setAnimation(unitTypes[attrs[1]][19] + levelOffset);
            dispatch(18, unitTypes[attrs[1]][11], -1);
            ++typeCounts[attrs[1]];
            flags |= 0x200000;
            ++GameController.spawnCount;
            Screens.incrementPlotsFound();
            return;
            }

        case 6:
            // The player base copies the seven starting stocks from def into resources 0..6,
            // clears their reserves, and zeroes resources 7..13.
            setAnimation(0);
            for (int i = 0; i < 7; i++) {
                GameController.resources[i] = (short) def[i];
                GameController.reserved[i]  = 0;
            }
            for (int i = 0; i < 7; i++) {
                GameController.resources[7 + i] = 0;
            }
            playerBase = this;
            return;

        case 7:
            // Copies the first four definition values unchanged.
            attrs = new int[4];
            System.arraycopy(def, 0, attrs, 0, 4);
            return;

        case 8:
        case 9:
        case 10:
        case 13:
        case 14:
        case 15:
        case 21:
        case 24:
        case 25:
        case 26:
        case 27:
            attrs = new int[8];
            // Assignment replaces the whole flag word: def[0] bit 0 becomes 0x1000 (armed), bit 1
            // becomes 0x2000 (disarm after firing) and bit 2 becomes 0x4000 (fired). def[1..7]
            // fill attrs[0..6]; fireTrigger treats attrs[0..2] as record keys and attrs[3] as the
            // pass counter, and attrs[4..6] are the operands for that kind.
            flags = def[0] << 12;
            System.arraycopy(def, 1, attrs, 0, 7);
            return;

        case 11:
            attrs    = new int[6];
            attrs[0] = 0;
            // The random draw is doubled so attrs[2] holds an even direction index, and the next
            // line halves it again to pick animation 4 plus the draw. Flag 0x20000 then makes the
            // position follow the frame offsets.
            attrs[2] = GameController.randomInt(0, 3) << 1;
            attrs[1] = def[0];
            // Box keys become indices into hitBoxes; a key that is not found gives -1, which
            // isInsideBox treats as outside.
            attrs[3] = indexOfBuffer(def[2]);
            attrs[5] = def[3];
            setAnimation(4 + (attrs[2] >> 1));
            flags |= 0x20000;
            snapToCell();
            return;

        case 18:
            // Pickup slots: 0 is the state (1 claimed, 2 hidden, 3 exhausted), 1 the resource, 3
            // the remaining amount (-1 = unlimited), 4 the map entity code, and 5 and 6 the pixel
            // coordinates used for distance tests.
            attrs = new int[7];
            System.arraycopy(def, 0, attrs, 0, 7);
            ++GameController.pickupCount;
            // A pickup with attrs[0] == 2 starts hidden and is not counted by
            // incrementSourcesFound.
            if (attrs[0] == 2) {
                flags |= 0x800000;
                return;
            }
            Screens.incrementSourcesFound();
            return;

        case 19:
            attrs     = new int[8];
            attrs[5]  = def[2];
            attrs[6]  = def[5];
            attrs[7]  = def[6];
            resetAttrs(def[3]);
            // Start the wave clock negative so the first wave waits def[4]*7 ticks beyond
            // levelStats cell 0. Example: def[4] = 3 and cell 0 = 100 give -21 + 100 = 79, and
            // runLogic's elapsed = attrs[0] - 100 starts at -21. A negative row leaves cell 0 out,
            // and runLogic then ignores the spawner.
            attrs[0]  = -(def[4] * 1000 * 7 / 1000);
            if (def[3] >= 0) attrs[0] += getTableCell(0);
            setAnimation(def[1]);
            return;

        case 20:
            // Walker slot 29 holds the worker type that getStat indexes; the walker stays inert
            // while attrs[0] is 0.
            attrs     = new int[40];
            attrs[0]  = 0;
            attrs[29] = def[0];
            return;

        case 23:
            attrs = new int[3];
            System.arraycopy(def, 0, attrs, 0, 3);
            if (attrs[0] == 0) {
                flags |= 0x800000;
                flags |= 0x40000;
            }
            break;

        case 29:
            // Carrier speed 768 moves three pixels per tick scaled by updateInterval. States 0 and
            // 1 in attrs[0] and attrs[1] mean idle and unassigned.
            attrs     = new int[40];
            attrs[0]  = 0;
            attrs[1]  = 0;
            attrs[29] = def[0];
            attrs[4]  = 768;
            return;

        case 30:
            // Wisps start with the same idle state and speed as carriers; spawnWispAt later fills
            // their target tile.
            attrs     = new int[40];
            attrs[0]  = 0;
            attrs[1]  = 0;
            attrs[29] = def[0];
            attrs[4]  = 768;
            return;

        case 31:
            // Hidden from the start with animation 3; only dispatch 13 or activate can show it.
            setAnimation(3);
            flags |= 0x800000;
            return;

        default:
            break;
        }
    }

    /**
     * Second pass, run after all sprites exist: it turns ids stored by the constructor into
     * indices of the entity, node, source, item and hit box lists that runLogic reads.
     */
    final void updateAttributes() {
        switch (kind) {
        case 2:
        case 5:
            if ((flags & 0x800000) == 0) {
                // A visible plot or building reveals pickup sources within 80 by 40 pixels.
                Screens.revealSourcesNear(posX >> 8, posY >> 8, 80, 40);
            }
            // Combat building types start their combat mode as soon as they are resolved.
            if (isCombatType(attrs[1], true)) enterState(1);
            if (attrs[1] == 9) {
                armoury = this;
                return;
            }
            break;

        case 8:
            // Condition node of a kind 8 trigger, later read as GameController.units[attrs[4]].
            attrs[4] = Screens.findNodeByType(attrs[4]);
            return;

        case 10:
            attrs[4] = Screens.findEntityByType(attrs[4]);
            attrs[5] = indexOfBuffer(attrs[5]);
            return;

        case 13:
            // Scales the delay count by 7 into ticks, so 4 becomes 28; runLogic then counts it
            // down by updateInterval.
            attrs[4] = attrs[4] * 7;
            return;

        case 15:
            attrs[4] = Screens.findEntityByType(attrs[4]);
            attrs[6] = indexOfBuffer(attrs[6]);
            return;

        case 18:
            {
                // Finds the first entity whose code equals the stored id and places the pickup on
                // that entity's offset, in fixed point.
                int t = attrs[4];
                int objectIndex = -1;
                for (int i = 0; i < GameController.entityCount; i++) {
                    if (GameController.entityCodes[i] == t) {
                        objectIndex = i;
                        break;
                    }
                }
                // The value stays -1 when no sprite id matches. Later code must check for -1
                // before indexing entityOffX or entityOffY.
                attrs[4] = objectIndex;
                if (attrs[4] != -1) {
                    posX = GameController.entityOffX[attrs[4]] << 8;
                    posY = GameController.entityOffY[attrs[4]] << 8;
                    if ((flags & 0x800000) == 0) {
                        // Bit 1 on the entity marks a visible pickup; the exhaustion code in
                        // runLogic clears it again.
                        GameController.entityFlags[attrs[4]] |= 1;
                        return;
                    }
                }
                break;
            }

        case 19:
            // Zero means "no group" and is left as zero, because findNodeByType is only asked about
            // real ids.
            if (attrs[5] != 0) {
                attrs[5] = Screens.findNodeByType(attrs[5]);
            }
            if (attrs[6] != 0) {
                attrs[6] = Screens.findNodeByType(attrs[6]);
            }
            // Slot 7 becomes an entity index; the type and node slots were handled above.
            attrs[7] = Screens.findEntityByType(attrs[7]);
            break;

        case 21:
            {
                int t = attrs[4];
                int sourceSlot = -1;
                // This stores the slot position (i), not the sprite index. Readers go through
                // GameController.sourceIndices.
                for (int i = 0; i < GameController.sourceCount; i++) {
                    int spriteIndex = GameController.sourceIndices[i];
                    if (GameController.spriteTable[spriteIndex].typeCode == t) {
                        sourceSlot = i;
                        break;
                    }
                }
                attrs[4] = sourceSlot;
                return;
            }

        case 23:
            attrs[1] = indexOfBuffer(attrs[1]);
            return;

        case 24:
            {
                // Zero means no item; otherwise the first item whose typeCode matches is used. A
                // miss also leaves -1, and the kind 24 trigger then never fires.
                int t = attrs[4];
                int itemIndex = -1;
                if (t != 0) {
                    for (int i = 0; i < GameController.itemCount; i++) {
                        if (GameController.itemList[i].typeCode == t) {
                            itemIndex = i;
                            break;
                        }
                    }
                }
                attrs[4] = itemIndex;
                return;
            }

        case 25:
            attrs[4] = Screens.findEntityByType(attrs[4]);
            return;

        case 27:
            attrs[4] = Screens.findEntityByType(attrs[4]);
            return;

        default:
            break;
        }
    }

    /**
     * Advances one logic tick: pauses, hidden and frozen sprites return at once, and otherwise the
     * switch runs the per-kind behaviour.
     */
    final void runLogic() {
        if (pauseTicks > 0) {
            --pauseTicks;
            return;
        }
        if ((flags & 0x800000) != 0)         // hidden
            return;
        if ((flags & 0x80000) != 0)          // frozen
            return;

        switch (kind)
        {
            case 2:
                nextFrame();
                return;

            case 4:
                nextFrame();
                return;

            case 5: {
                // Per-tick building logic: carrier availability, production in state 4, teardown
                // in state 6, construction in state 3, then combat for combat types and output
                // delivery.
                final short[] rec = unitTypes[attrs[1]];
                boolean combat = isCombatType(attrs[1], true);

                // Is any of the assigned carriers free?
                boolean hasIdleCarrier = false;
                {
                    // Column 17 is how many carriers buildPath tried to claim. A slot left at -1
                    // means the claim failed, and a carrier with attrs[0] == 0 is idle.
                    int carrierSlots = unitTypes[attrs[1]][17];
                    for (int s = 0; s < carrierSlots; s++) {
                        if (attrs[19 + s] == -1) continue;
                        Sprite carrier = GameController.itemList[attrs[19 + s]];
                        if (carrier.attrs[0] == 0) { hasIdleCarrier = true; break; }
                    }
                }
                // With no idle carrier, the delivery, stockpile and material timers are zeroed so
                // each request fires on the first tick a carrier becomes free.
                if (!hasIdleCarrier) {
                    attrs[25] = 0;
                    attrs[11] = 0;
                    attrs[10] = 0;
                }

                if (attrs[0] == 4) {
                    // working: consume inputs, produce output
                    short output = rec[15];
                    // Output 100 means the building produces nothing, so the cycle logic is
                    // skipped.
                    if (output != 100) {
                        // attrs[26] is the remaining cycle time; at 0 or below a new cycle may
                        // start, otherwise the countdown runs.
                        if (attrs[26] <= 0) {
                            boolean needsTarget = false;
                            boolean canWork = true;
                            int multiplier = 1;
                            // Input codes: -1 means a pickup source is needed, -2 cancels that
                            // need, and 100 ends the list (a 100 in slot 0 means no inputs, so
                            // nothing can work). A missing input of resource 2 does not block the
                            // cycle but doubles its length. Example: inputs {3, 2, 100} with
                            // stocks 1 and 0 give multiplier 2, and only slot 0 is consumed.
                            for (int i = 0; i < 3; i++) {
                                short input = rec[12 + i];
                                if (input == -1) {
                                    needsTarget = true;
                                } else if (input == -2) {
                                    needsTarget = false;
                                } else {
                                    if (input == 100) {
                                        if (i == 0) canWork = false;
                                        break;
                                    }
                                    if (attrs[6 + i] < 1) {
                                        if (input != 2) {
                                            canWork = false;
                                            break;
                                        }
                                        multiplier = 2;
                                    }
                                }
                            }
                            // Combat types stop producing once their stock attrs[9] reaches the
                            // capacity given by class entry 0.
                            if (isCombatType(attrs[1], true) && attrs[9] >= getCombatStat(0)) {
                                canWork = false;
                            }
                            if (canWork) {
                                // A source is needed when none is held or the held one is claimed
                                // or exhausted; the search then keeps the closest free source of
                                // the output inside the 80 by 40 pixel range.
                                if (needsTarget && (attrs[29] < 0 || Screens.isSourceClaimed(attrs[29])
                                        || Screens.isSourceExhausted(attrs[29]))) {
                                    // pick the nearest free source of the output
                                    int x = posX >> 8;
                                    int y = posY >> 8;
                                    int best = -1;
                                    int bestDist = 0;
                                    for (int i = 0; i < GameController.sourceCount; i++) {
                                        Sprite source = GameController.spriteTable[GameController.sourceIndices[i]];
                                        if (source.attrs[1] == output && !Screens.isSourceClaimed(i) && !Screens.isSourceExhausted(i)) {
                                            int srcX = source.attrs[5];
                                            int srcY = source.attrs[6];
                                            if (GameEngine.isWithinRange(x, y, srcX, srcY, 80, 40)) {
                                                int dist = GameController.isqrt((long) (x - srcX) * (x - srcX)
                                                        + (long) (y - srcY) * (y - srcY));
                                                // Strict less-than, so among equal distances the
                                                // source found first is kept.
                                                if (best == -1 || dist < bestDist) {
                                                    best = i;
                                                    bestDist = dist;
                                                }
                                            }
                                        }
                                    }
                                    // Stays -1 when nothing qualifies, and the guard below then
                                    // stops the cycle from starting.
                                    attrs[29] = best;
                                }
                                if (!needsTarget || attrs[29] >= 0) {
                                    int target = attrs[29];
                                    // Cycle length is column 18 times the multiplier; attrs[27]
                                    // keeps the full length for the progress bar in paint.
                                    attrs[26] = unitTypes[attrs[1]][18] * multiplier;
                                    attrs[27] = attrs[26];
                                    for (int i = 0; i < 3; i++) {
                                        short input = rec[12 + i];
                                        if (input != 100 && input != -1 && input != -2) {
                                            // Inputs that are present are consumed one unit each.
                                            // A resource 2 input is skipped when the multiplier is
                                            // 2, because it was missing.
                                            if (input != 2 || multiplier == 1) {
                                                addLoad(i, -1);
                                            }
                                        }
                                    }
                                    if (needsTarget) {
                                        // Sets the source state to 1 (claimed) so no other
                                        // building selects it.
                                        GameController.spriteTable[GameController.sourceIndices[target]].attrs[0] = 1;
                                    }
                                }
                            }
                        } else {
                            // Counts down by updateInterval without going below zero; this clamp
                            // pattern is used for every timer in the class.
                            attrs[26] = 0 > attrs[26] - GameController.updateInterval
                                ? 0 : attrs[26] - GameController.updateInterval;
                            if (attrs[26] <= 0) {
                                // Yield is column 16. Example with a limited source: remaining 3
                                // and yield 5 make the yield 3; the source drops to 0 and is
                                // exhausted.
                                int cycleYield = getOutputPerCycle(attrs[1]);
                                if (attrs[29] >= 0) {
                                    Screens.resetEntity(attrs[29]);
                                    Sprite tgt = GameController.spriteTable[GameController.sourceIndices[attrs[29]]];
                                    if (tgt.attrs[3] != -1) {
                                        if (tgt.attrs[3] - cycleYield <= 0) cycleYield = tgt.attrs[3];
                                        tgt.attrs[3] -= cycleYield;
                                        if (tgt.attrs[3] == 0) {
                                            // An exhausted source shows popup 6, becomes state 3,
                                            // is hidden on both the entity and the sprite side,
                                            // loses its visible bit and is taken off the occupied
                                            // and pickup counts; dirty makes the cursor re-pick.
                                            Screens.setPopup(6, 100, tgt.posX, tgt.posY, -1);
                                            tgt.attrs[0] = 3;
                                            GameEngine.dispatchEntityCommand(GameController.entityCodes[tgt.attrs[4]], 14, -1, -1);
                                            tgt.dispatch(14, -1, -1);
                                            GameController.entityFlags[tgt.attrs[4]] &= ~1;
                                            --GameController.occupiedCount;
                                            GameController.dirtyFlags |= 0x80;
                                            --GameController.pickupCount;
                                            dirty = true;
                                        }
                                    }
                                }
                                adjustOutput(cycleYield);
                            }
                        }
                    }
                    // Only a working building requests inputs, and only when a carrier is idle.
                    if (hasIdleCarrier) tryStockpile(null);
                    nextFrame();
                } else if (attrs[0] != 5) {
                    if (attrs[0] == 6) {
                        // being torn down
                        boolean finished;
                        // Teardown waits for attrs[22] to reach 0 and for every carrier on job 0,
                        // 3, 4 or 5 (trips that carry goods) to finish.
                        if (attrs[22] <= 0) {
                            boolean carrierBusy = false;
                            int carriers = unitTypes[attrs[1]][17];
                            for (int i = 0; i < carriers; i++) {
                                if (attrs[19 + i] != -1) {
                                    Sprite carrier = GameController.itemList[attrs[19 + i]];
                                    int job;
                                    if (carrier.attrs[0] != 0
                                            && ((job = carrier.attrs[2]) == 0 || job == 3 || job == 5 || job == 4)) {
                                        carrierBusy = true;
                                        break;
                                    }
                                }
                            }
                            if (carrierBusy) {
                                finished = false;
                            } else {
                                // Idle carriers are released from the building so they become free
                                // for others.
                                for (int i = 0; i < carriers; i++) {
                                    Sprite carrier;
                                    if (attrs[19 + i] != -1
                                            && (carrier = GameController.itemList[attrs[19 + i]]).attrs[0] == 0) {
                                        carrier.clearTargetTask();
                                    }
                                }
                                if (!isCombatType(attrs[1], false)) {
                                    for (int i = 0; i < 3; i++) {
                                        short input = rec[12 + i];
                                        if (input != -1 && input != -2) {
                                            if (input == 100) break;
                                            // Stocked inputs go back to the global pool, except
                                            // for combat types.
                                            GameController.resources[input] += attrs[6 + i];
                                            attrs[6 + i] = 0;
                                        }
                                    }
                                }
                                // Output stock returns to the global pool unless the building is a
                                // combat type, and is then cleared through adjustOutput so the
                                // armoury ammunition drops with it.
                                if (rec[15] != 100) {
                                    if (!isCombatType(attrs[1], true)) {
                                        GameController.resources[rec[15]] += attrs[9];
                                    }
                                    adjustOutput(-attrs[9]);
                                }
                                int type = attrs[1];
                                // The whole cost of each slot is added back, and the undelivered
                                // part is taken out of reserved. Example: cost 10 with 6 delivered
                                // adds 10 to resources and removes 4 from reserved, but only when
                                // reserved holds at least 4.
                                for (int i = 0; i < 2; i++) {
                                    int slotType = getCostResource(type, i);
                                    int cost = getCostAmount(type, i);
                                    GameController.resources[slotType] += cost;
                                    int refund = cost - attrs[2 + i];
                                    attrs[2 + i] = 0;
                                    if (refund > 0 && refund <= GameController.reserved[slotType]) {
                                        GameController.reserved[slotType] -= refund;
                                    }
                                }
                                if (attrs[23] != 3) {
                                    typeCounts[attrs[1]]--;
                                }
                                if (this == armoury) {
                                    armoury = null;
                                }
                                // The sprite becomes a plot again. Column 9 of the old type gives
                                // the plot type, which getPlotValue then reads directly because
                                // kind is now 2.
                                kind = 2;
                                attrs[0] = 2;
                                attrs[1] = unitTypes[attrs[1]][9];
                                animSet = getPlotValue(0);
                                int variant = isCombatType(attrs[1], false) ? 0 : attrs[17];
                                setAnimation(getPlotValue(1) + variant);
                                // Registers the plot again with GameEngine, at its plot animation,
                                // under the same typeCode that dispatch 19 removed.
                                GameEngine.addObject(typeCode, animSet, getPlotValue(1) + variant, posX >> 8, posY >> 8);
                                dirty = true;
                                finished = true;
                            }
                        } else {
                            attrs[22] = 0 > attrs[22] - GameController.updateInterval
                                ? 0 : attrs[22] - GameController.updateInterval;
                            finished = false;
                        }
                        if (!finished) {
                            // With cap false, seekFrame maps the remaining teardown time straight
                            // onto a frame. Example: 4 frames and attrs[22] = 35 of 70 show frame
                            // 2.
                            seekFrame(attrs[22], 70, false);
                        }
                    } else if (attrs[0] == 3) {
                        // under construction
                        int materialNeeded = 0;
                        // Construction: while material is missing and a carrier is idle, one load
                        // is requested every 21 ticks; the build timer advances but is held back
                        // by the material.
                        for (int i = 0; i < 2; i++) {
                            // materialNeeded is the total material the build needs.
                            // materialDelivered is the total already delivered.
                            materialNeeded += getCostAmount(attrs[1], i);
                        }
                        int materialDelivered = 0;
                        for (int i = 0; i < 2; i++) {
                            materialDelivered += attrs[2 + i];
                        }
                        if (materialNeeded - materialDelivered > 0 && hasIdleCarrier) {
                            attrs[10] = 0 > attrs[10] - GameController.updateInterval
                                ? 0 : attrs[10] - GameController.updateInterval;
                            if (attrs[10] <= 0) {
                                attrs[10] = 21;
                                for (int i = 0; i < 2; i++) {
                                    // What is still missing leaves out both delivered and
                                    // in-transit amounts. Example: cost 10 with 4 delivered and 3
                                    // on the way leaves 3; with a trip limit of 2, 2 are sent.
                                    int missing = getCostAmount(attrs[1], i) - (attrs[2 + i] + attrs[4 + i]);
                                    int slotType = getCostResource(attrs[1], i);
                                    if (missing > 0) {
                                        int amount = missing < maxPerTrip(slotType) ? missing : maxPerTrip(slotType);
                                        // A trip from the base tile to this tile on job 5. The
                                        // break limits each 21-tick window to a single dispatch.
                                        if (sendToFree(playerBase.tileIndex, tileIndex, slotType, amount, 100, 0, 5)) {
                                            attrs[4 + i] += amount;
                                            // Moves the amount out of reserved as it leaves the
                                            // base; startConstruction reserved the full cost.
                                            GameController.reserved[slotType] -= amount;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        attrs[24] = 0 > attrs[24] - GameController.updateInterval
                            ? 0 : attrs[24] - GameController.updateInterval;
                        // Build time cannot run ahead of the materials. For example, with
                        // rec[0]=70, materialNeeded=9 and materialDelivered=4, at least
                        // 70-70*5/10=35 ticks must remain.
                        int minLeft = rec[0] - rec[0] * (materialDelivered + 1) / (materialNeeded + 1);
                        attrs[24] = attrs[24] > minLeft ? attrs[24] : minLeft;
                        if (attrs[24] == 0) {
                            finishBuild(false);
                        }
                        // With cap true, the construction animation only steps forward while its
                        // frame lags behind the elapsed share of build time.
                        seekFrame(rec[0] - attrs[24], rec[0], true);
                    }
                }

                if (combat) {
                    // attrs[30] is the combat mode (0 off, 1 seek, 2 attack, 3 return). attrs[34]
                    // is the ammunition. Combat buildings with no ammunition do nothing here.
                    if (attrs[30] != 0 && attrs[34] > 0) {
                        // The armoury sends reinforcements while in any active mode; other combat
                        // buildings do so only in return mode.
                        if (attrs[1] == 9) {
                            tryReinforce();
                        }
                        // A combat building that is being torn down switches to return mode once,
                        // and stops its shot.
                        if (attrs[0] == 6 && attrs[30] != 3) {
                            setMode(3);
                            stopShot();
                        }
                        // attrs[31] is the combat cooldown; in seek mode it is refilled to 3 after
                        // each scan, and in attack mode it is the reload.
                        attrs[31] -= GameController.updateInterval;
                        if (attrs[30] == 1) {
                            // looking for an enemy in range
                            selectTarget();
                            if (attrs[31] <= 0) {
                                attrs[31] = 3;
                                // Range in fixed point: stat 2 times 8 pixels times 256. Stat 5
                                // gives 5 << 3 << 8 = 10240, which is 40 pixels.
                                int range = getCombatStat(2) << 3 << 8;
                                int best = -1;
                                // range shrinks to each accepted distance, so after the loop best
                                // is the closest targetable walker, and a later one must be
                                // strictly nearer to replace it.
                                for (int i = 0; i < GameController.itemCount; i++) {
                                    Sprite enemy = GameController.itemList[i];
                                    int dist;
                                    if (enemy.kind == 20 && enemy.isTargetableBy(this)
                                            && (dist = GameController.isqrt((long) (posX - enemy.posX) * (posX - enemy.posX)
                                                + (long) (posY - enemy.posY) * (posY - enemy.posY))) < range) {
                                        best = i;
                                        range = dist;
                                    }
                                }
                                if (best != -1) {
                                    // attrs[33] holds the target's itemList index; selectTarget
                                    // must run before targetUnit is read.
                                    attrs[33] = best;
                                    selectTarget();
                                    setMode(2);
                                }
                            }
                        } else if (attrs[30] == 2) {
                            // attacking the selected enemy
                            selectTarget();
                            if (attrs[0] == 4) {
                                boolean lost = true;
                                // The target is lost when the index is cleared, when its state no
                                // longer allows hits, or when it left the range.
                                if (attrs[33] != -1 && targetUnit.isTargetableBy(this)) {
                                    int range = getCombatStat(2) << 3 << 8;
                                    int dist = GameController.isqrt((long) (posX - targetUnit.posX) * (posX - targetUnit.posX)
                                            + (long) (posY - targetUnit.posY) * (posY - targetUnit.posY));
                                    if (dist <= range) {
                                        lost = false;
                                    }
                                }
                                if (lost) {
                                    stopShot();
                                    attrs[33] = -1;
                                    setMode(1);
                                } else {
                                    if (!noShotInFlight()) {
                                        // The shot head in attrs[35..36] moves by its velocity
                                        // times updateInterval. It hits when the aim point lies
                                        // within one step in each axis of the head, so a fast shot
                                        // cannot jump over it.
                                        int stepX = attrs[39] * GameController.updateInterval;
                                        int stepY = attrs[40] * GameController.updateInterval;
                                        attrs[35] += stepX;
                                        attrs[36] += stepY;
                                        boolean hit = GameEngine.isWithinRange(attrs[37], attrs[38], attrs[35], attrs[36],
                                                stepX >= 0 ? stepX : -stepX, stepY >= 0 ? stepY : -stepY);
                                        if (hit) {
                                            // Dying or dead targets take no damage but still end
                                            // the shot.
                                            boolean vulnerable = !targetUnit.isDyingOrDead();
                                            int damage = getCombatStat(1);
                                            // A shielded target (attrs[32] == 1) gets effect 6 at
                                            // its position.
                                            if (vulnerable && targetUnit.attrs[32] == 1) {
                                                spawnEffect(48, 6, targetUnit.posX, targetUnit.posY);
                                            }
                                            boolean splash = getCombatStat(6) != 0;
                                            if (splash) {
                                                if (vulnerable) {
                                                    // The splash box is radius × 16 pixels wide and
                                                    // radius × 8 pixels high around the target, matching
                                                    // the 2:1 ground projection. Every walker in the box
                                                    // that this building can target is hit, the main
                                                    // target included.
                                                    int radius = getCombatStat(5);
                                                    for (int i = 0; i < GameController.itemCount; i++) {
                                                        Sprite enemy = GameController.itemList[i];
                                                        if (enemy.kind == 20 && enemy.isTargetableBy(this)
                                                                && GameEngine.isWithinRange(targetUnit.posX, targetUnit.posY,
                                                                    enemy.posX, enemy.posY,
                                                                    radius << 4 << 8, radius << 3 << 8)) {
                                                            enemy.takeHit(damage, this);
                                                        }
                                                    }
                                                }
                                                spawnEffect(48, 4, targetUnit.posX, targetUnit.posY);
                                                Screens.playSound(0, -1, 5);
                                            } else if (vulnerable) {
                                                targetUnit.takeHit(damage, this);
                                            }
                                            // Slow only applies while the target is at full speed,
                                            // so it does not stack. Example: slow 30 at speed 768
                                            // gives 768 × 70 / 100 = 537, and the current velocity
                                            // is scaled the same way.
                                            int slow = getCombatStat(8);
                                            if (slow != 0) {
                                                if (vulnerable) {
                                                    int speed = targetUnit.getStat(5);
                                                    if (speed == targetUnit.attrs[4]) {
                                                        targetUnit.attrs[4] = speed * (100 - slow) / 100;
                                                        targetUnit.attrs[20] = targetUnit.attrs[20] * (100 - slow) / 100;
                                                        targetUnit.attrs[21] = targetUnit.attrs[21] * (100 - slow) / 100;
                                                    }
                                                }
                                                // Clearing attrs[33] makes the next tick treat the
                                                // target as lost, so a slowing building returns to
                                                // seek mode after each hit.
                                                attrs[33] = -1;
                                                spawnEffect(48, 5, targetUnit.posX, targetUnit.posY);
                                            }
                                            stopShot();
                                        }
                                    }
                                    if (attrs[31] <= 0 && noShotInFlight()) {
                                        // fire a new shot
                                        attrs[31] = getCombatStat(3) + GameController.randomInt(0, 3) - 1;
                                        // More ammunition fires faster. Example: reload 18 with 3
                                        // ammunition gives rate 180, so 100 × 18 / 180 = 10 ticks.
                                        int rate = 100 + (attrs[34] - 1) * 40;
                                        attrs[31] = 100 * attrs[31] / rate;
                                        // The shot starts 24 pixels above the building (6144) and
                                        // aims 13 pixels above the target's current position
                                        // (3328).
                                        attrs[35] = posX;
                                        attrs[36] = posY - 6144;
                                        attrs[37] = targetUnit.posX;
                                        attrs[38] = targetUnit.posY - 3328;
                                        int dx = attrs[37] - attrs[35];
                                        int dy = attrs[38] - attrs[36];
                                        int dist = GameController.isqrt((long) dx * dx + (long) dy * dy);
                                        int speed = getCombatStat(4);
                                        if (dist > 0) {
                                            // The velocity is the unit direction times stat 4,
                                            // scaled to fixed point, so the shot moves stat 4
                                            // pixels per tick. At zero distance the velocity stays
                                            // 0, which noShotInFlight reads as no shot.
                                            attrs[39] = (dx * speed << 8) / dist;
                                            attrs[40] = (dy * speed << 8) / dist;
                                        } else {
                                            attrs[39] = 0;
                                            attrs[40] = 0;
                                        }
                                        // Class 4 buildings fire without sound.
                                        if (unitTypes[attrs[1]][22] != 4) {
                                            Screens.playSound(0, -1, 5);
                                        }
                                    }
                                }
                            }
                        } else if (attrs[30] == 3) {
                            // In return mode only tryReinforce runs; it switches back to seek when
                            // the ammunition runs out.
                            tryReinforce();
                        }
                    }
                }
                // Runs after the combat code; tryDeliver itself returns for combat types.
                if (hasIdleCarrier) {
                    tryDeliver(null);
                }
                return;
            }

            case 6:
                nextFrame();
                return;

            case 8:
            case 9:
            case 10:
            case 13:
            case 14:
            case 15:
            case 21:
            case 24:
            case 25:
            case 26:
            case 27:
                // triggers: fire once their condition holds
                if ((flags & 0x1000) != 0)
                {
                    // Fires once at least attrs[5] buildings of type attrs[4] exist.
                    if (kind == 14 && !(typeCounts[attrs[4]] >= attrs[5])) return;

                    if (kind == 8) {
                        // The condition node must be in state attrs[6] and, unless attrs[5] is -1,
                        // hold type attrs[5].
                        Sprite unit = GameController.units[attrs[4]];
                        if (unit.attrs[0] != attrs[6]
                                || (attrs[5] != -1 && unit.attrs[1] != attrs[5])) return;
                    }

                    if (kind == 9) {
                        boolean conditionMet;
                        // The sign of the threshold selects the test: positive means at least
                        // attrs[5]; zero or negative means below -attrs[5]. Example: -3 fires
                        // while the stock is under 3.
                        if (attrs[5] > 0) {
                            conditionMet = GameController.resources[attrs[4]] >= attrs[5];
                        }
                        else {
                            conditionMet = GameController.resources[attrs[4]] < -attrs[5];
                        }
                        if (!conditionMet) return;
                    }

                    if (kind == 10) {
                        // The tracked sprite's position must lie inside hit box attrs[5]; an
                        // unresolved sprite (-1) never passes.
                        boolean inside = attrs[4] != -1 &&
                                isInsideBox(attrs[5],
                                        GameController.spriteTable[attrs[4]].posX,
                                        GameController.spriteTable[attrs[4]].posY);
                        if (!inside) return;
                    }

                    if (kind == 13) {
                        // Counts the delay set up in updateAttributes down to zero, firing on the
                        // first tick after it runs out.
                        if (attrs[4] > 0) {
                            attrs[4] = 0 > attrs[4] - GameController.updateInterval
                                ? 0 : attrs[4] - GameController.updateInterval;
                            return;
                        }
                    }

                    if (kind == 15) {
                        // Shows wait marker animation attrs[5] from sheet 53 until the watched
                        // sprite becomes visible or the player presses inside box attrs[6] in
                        // level phase 0; then the marker is removed and the trigger fires.
                        animSet = 53;
                        setAnimation(attrs[5]);
                        nextFrame();
                        boolean done = false;
                        if ((GameController.spriteTable[attrs[4]].flags & 0x800000) == 0) {
                            animSet = -1;
                            done = true;
                        }
                        else if (GameController.levelPhase == 0 &&
                                GameController.isPressed(5) &&
                                isInsideBox(attrs[6],
                                        GameController.cursorSprite.posX,
                                        GameController.cursorSprite.posY)) {
                            animSet = -1;
                            done = true;
                        }
                        if (!done) return;
                    }

                    if (kind == 21) {
                        // Fires once the source in slot attrs[4] has attrs[5] or fewer units left.
                        if (GameController.spriteTable[GameController.sourceIndices[attrs[4]]].attrs[3] > attrs[5]) return;
                    }

                    // Fires once item attrs[4] is dying or dead.
                    if (kind == 24 && (attrs[4] == -1 || !GameController.itemList[attrs[4]].isDyingOrDead())) return;

                    // Fires once the given bit of the tracked sprite's flags is set.
                    if (kind == 25 && (GameController.spriteTable[attrs[4]].flags & 1 << attrs[5]) == 0) return;

                    // Fires once livesLost reaches attrs[4].
                    if (kind == 26 && livesLost < attrs[4]) return;

                    // Fires once the tracked sprite holds type attrs[5] in attrs[1].
                    if (kind == 27 && GameController.spriteTable[attrs[4]].attrs[1] != attrs[5]) return;

                    // Every armed kind that passes its test ends up here. fireTrigger decrements
                    // the shot counter in attrs[3].
                    fireTrigger();
                }
                // Unarmed triggers do nothing.
                return;

            // Spawner: waits for the wave start, then releases walkers group by group, one each
            // time elapsed crosses a multiple of 21 ticks.
            case 19: {
                // enemy spawner
                if ((flags & 0x400000) != 0) {
                    // While halted by dispatch 50, the group position and the wave clock are both
                    // held at zero.
                    clearSlots();
                    attrs[0] = 0;
                    return;
                }
                // Zero means no goal node was set; a negative row comes from a def[3] below 0.
                if (attrs[5] == 0 || attrs[2] < 0) return;
                int prev = attrs[0];
                attrs[0] += GameController.updateInterval;
                int elapsed = attrs[0] - getTableCell(0);
                if (elapsed >= 0) {
                    // A wave starts on the tick the clock crosses cell 0: group and slot reset,
                    // the wave number attrs[1] rises, and sound and popup 7 mark it.
                    if (prev < getTableCell(0)) {
                        clearSlots();
                        ++attrs[1];
                        Screens.playSound(0, -1, 2);
                        Screens.setPopup(7, 104, posX, posY, -1);
                    }
                    int spawnPeriod = 21;
                    // Example with updateInterval 3: elapsed going from 19 to 22 crosses 21 and
                    // spawns one walker.
                    if ((elapsed / spawnPeriod) != ((elapsed + GameController.updateInterval) / spawnPeriod)) {
                        // Groups whose maxSlots is 0 are skipped; attrs[3] reaching 3 means all
                        // groups are done.
                        while (attrs[3] < 3 && maxSlots() == 0) {
                            ++attrs[3];
                        }
                        boolean resetState;
                        if (attrs[3] >= 3) {
                            resetState = true;
                        } else {
                            // The group's walker type, read from levelStats cell 1 + 3 × group.
                            int workerType = getTableCell(1 + attrs[3] * 3);
                            // reuse an enemy that has finished, else take a free entity
                            int entPos = -1;
                            // Enemies in state 6 are reused only when killCount is positive.
                            if (killCount > 0) {
                                for (int i = 0; i < GameController.itemCount; i++) {
                                    if (GameController.itemList[i].kind == 20 && GameController.itemList[i].attrs[0] == 6) {
                                        entPos = i;
                                        break;
                                    }
                                }
                            }
                            Sprite newEntity;
                            // Falls back to a free carrier (kind 29, state 0); with none, the wave
                            // ends at once.
                            if (entPos == -1 && (entPos = Screens.findListItem(29, 0)) == -1) {
                                newEntity = null;
                            } else {
                                newEntity = GameController.itemList[entPos];
                                // The carrier becomes a walker: type, animation set and kind are
                                // set, and assignTask marks it hostile with full HP.
                                newEntity.attrs[29] = workerType;
                                newEntity.attrs[2] = 0;
                                newEntity.animSet = newEntity.getStat(0);
                                newEntity.kind = 20;
                                newEntity.assignTask(-1, 1, 0, -1);
                            }
                            if (newEntity == null) {
                                resetState = true;
                            }
                            else {
                                // The walker goes from this spawner's node to goal node attrs[5];
                                // attrs[36] keeps the origin for job 11.
                                newEntity.attrs[5] = tileIndex;
                                newEntity.attrs[6] = attrs[5];
                                newEntity.attrs[36] = tileIndex;
                                newEntity.changeState(5);
                                ++attrs[4];
                                // Example: base 3, extra 2 per wave and wave 4 give 11 walkers in
                                // this group before the next group begins.
                                if (attrs[4] >= maxSlots()) {
                                    attrs[4] = 0;
                                    ++attrs[3];
                                }
                                resetState = false;
                            }
                        }
                        // Clearing the clock restarts the wait of cell 0 ticks before the next
                        // wave.
                        if (resetState)
                        {
                            attrs[0] = 0;
                        }
                    }
                    nextFrame();
                }
                return;
            }

            case 20:
                if (attrs[0] == 0) return;
                // When the start node attrs[5] is frozen (0x80000), a job 5 walker switches to
                // state 8, which reverses its route.
                if (attrs[2] == 5) {
                    Sprite pSprite = GameController.units[attrs[5]];
                    if ((pSprite.flags & 0x80000) != 0)
                        changeState(8);
                }
                // When it is not moving: state 4 (arrived) lingers 14 ticks and then turns back
                // into a carrier, state 5 (dying) waits for the last tick of its final frame, and
                // state 6 (dead) lingers 35 ticks.
                if (!moveByVelocity()) {
                    if (attrs[0] == 4) {
                        attrs[35] += GameController.updateInterval;
                        if (attrs[35] >= 14) changeState(1);
                    } else if (attrs[0] == 5) {
                        attrs[35] += GameController.updateInterval;

                        // The animation counts as finished only on the last tick of the last
                        // frame; a zero-duration frame counts as finished at once.
                        boolean lastFrame = frameIndex == animSets[animSet].frameCount(animId) - 1;
                        if (lastFrame) {
                            int dur = animSets[animSet].frameDuration(animId, frameIndex);
                            if (dur != 0 && frameTick != dur - 1) lastFrame = false;
                        }
                        if (lastFrame) {
                            attrs[35] = 0;
                            attrs[0] = 6;
                            setAnimation(pickAnimation());
                        }
                    } else if (attrs[0] == 6) {
                        attrs[35] += GameController.updateInterval;

                        if (attrs[35] >= 35) changeState(1);
                    }
                }
                nextFrame();
                return;

            case 23:
                // waits for the player to click inside its box
                if (attrs[0] == 1) {
                    // A press counts only while the cursor lies inside this sprite's hit box.
                    if (GameController.isPressed(5) &&
                            isInsideBox(attrs[1], GameController.cursorSprite.posX, GameController.cursorSprite.posY)) {
                        // Pixel x / 16 and pixel y / 8 give the tile column and row; the action
                        // runs only when that tile is empty.
                        if (GameEngine.isTileEmpty(posX / 16 >> 8, posY / 8 >> 8)) {
                            GameController.actionTaken = true;
                            ++GameController.stats[5];
                            // Runs the record keyed by attrs[2], counts it in stats[5] and
                            // switches the box to its used look.
                            runRecord(indexOfRecord(attrs[2]));
                            attrs[0] = 2;
                            GameController.hintVisible = false;
                            setAnimation(1);
                        }
                    } else {
                        setAnimation(1);
                    }
                } else if (attrs[0] == 2) {
                    // A used box keeps animation 2.
                    setAnimation(2);
                }
                nextFrame();
                break;

            case 29:
                // Idle or unassigned carriers stay still; the others move and animate while a leg
                // is in progress.
                if (attrs[1] == 0 || attrs[0] == 0) return;
                if (moveByVelocity()) nextFrame();
                return;

            case 30:
                if (attrs[0] == 0) return;
                // A wisp that has stopped in state 4 reveals plots and hidden effects, then
                // returns home.
                if (!moveByVelocity() && attrs[0] == 4) {
                    boolean splashDone;
                    // attrs[32] is the reveal cooldown; while it runs, nothing is revealed.
                    if (attrs[32] <= 0) {
                        splashDone = true;
                        boolean found = false;
                        int revealedIndex = -1;
                        // Reveals one idle, hidden plot within 80 by 48 pixels (20480, 12288) per
                        // pass. Finding a second plot in range restarts the 28-tick cooldown so it
                        // is revealed on a later pass.
                        for (int i = 0; i < GameController.unitCount; i++) {
                            Sprite u = GameController.units[i];
                            if (u.kind == 2
                                    && u.isIdle() && !u.isActive()) {
                                if (!GameEngine.isWithinRange(posX, posY,
                                        u.posX, u.posY, 20480, 12288)) continue;
                                if (found) {
                                    attrs[32] = 28;
                                    splashDone = false;
                                    break;
                                }
                                u.dispatch(43, -1, -1);
                                attrs[33] += 1;
                                revealedIndex = i;
                                found = true;
                                Screens.revealSourcesNear(u.posX >> 8, u.posY >> 8, 80, 40);
                            }
                        }
                        // The popup at the last revealed plot shows attrs[33], the number of plots
                        // this wisp revealed.
                        if (splashDone && attrs[33] > 0 && revealedIndex >= 0) {
                            Screens.setPopup(3, 103,
                                    GameController.units[revealedIndex].posX,
                                    GameController.units[revealedIndex].posY, attrs[33]);
                        }
                        if (splashDone) {
                            // wake the hidden effects in range
                            for (int i = 0; i < GameController.effectCount; i++) {
                                Sprite clickBox = GameController.effectList[i];
                                if (clickBox == null) continue;
                                // Only effects that carry both the wake bit 0x40000 and the hidden
                                // bit are affected; both bits are cleared, and click boxes also
                                // become clickable (state 1).
                                if ((clickBox.flags & 0x40000) == 0) continue;
                                if ((clickBox.flags & 0x800000) == 0) continue;
                                if (!GameEngine.isWithinRange(posX, posY, clickBox.posX, clickBox.posY,
                                        20480, 12288)) continue;
                                clickBox.flags &= ~(0x40000 | 0x800000);
                                if (clickBox.kind == 23) {
                                    clickBox.attrs[0] = 1;
                                    clickBox.setAnimation(1);
                                }
                            }
                        }
                    } else {
                        attrs[32] = 0 > attrs[32] - GameController.updateInterval
                            ? 0 : attrs[32] - GameController.updateInterval;
                        splashDone = false;
                    }
                    // Once nothing is left to reveal, the wisp starts back towards the road node
                    // it left from.
                    if (splashDone) setWispState(2);
                }
                nextFrame();
                return;

            default:
                break;
        }
    }

    /**
     * Only attrs[0] is cleared; every other slot keeps its value.
     */
    final void reset(int v) {
        attrs[0] = 0;
    }

    // ---- record management ----

    static void initRecordPool() {
        // 768 shorts give 128 records of 6 shorts.
        recordCount = 0;
        recordPool  = new short[768];
    }

    static void freeRecordPool() {
        recordCount = 0;
        recordPool  = null;
    }

    static void addRecord(int key, int opcode, int target, int arg1, int arg2) {
        // Each record takes 6 shorts: the key, opcode, target and two arguments. The sixth short
        // is never written.
        int ofs = recordCount * 6;
        recordPool[ofs    ] = (short) key;
        recordPool[ofs + 1] = (short) opcode;
        recordPool[ofs + 2] = (short) target;
        recordPool[ofs + 3] = (short) arg1;
        recordPool[ofs + 4] = (short) arg2;
        ++recordCount;
    }

    /** Draw the shape stored in a record. */
    static void runRecord(int recordIndex) {
        // A negative index, such as a -1 from indexOfRecord, runs nothing. Otherwise opcode,
        // target and both arguments are handed to GameEngine.executeCommand.
        if (recordIndex < 0) return;
        int ofs = recordIndex * 6;

        GameEngine.executeCommand(recordPool[ofs + 1],
                        recordPool[ofs + 2],
                        recordPool[ofs + 3],
                        recordPool[ofs + 4]);
    }

    /**
     * Linear search for the first record whose key matches; it returns the record number, or -1.
     */
    final static int indexOfRecord(int key) {
        return findRecordIndex(recordPool, recordCount, 6, 0, key);
    }

    /**
     * Walks count entries stride shorts apart, compares the first short of each with key, and
     * returns the entry number, not the array offset. Both the record pool (stride 6) and hitBoxes
     * (stride 5) use it.
     */
    private static int findRecordIndex(
        short[] recs, int count, int stride, int typeSlot, int key)
    {
        int ofs = 0;
        for (int i = 0; i < count; i++, ofs += stride) {
            if (recs[ofs] == key)
                return i;
        }
        return -1;
    }

    // ---- sprite rendering ----

    private void drawSelf() {
        if (animSet == -1) return;

        // The whole sum is shifted, because + binds tighter than >>: the frame offset is removed,
        // the camera scroll added, and the result turned into pixels; y also gets the 24-pixel
        // screen offset.
        int sx = (posX - offsetX) + camera.posX >> 8;
        int sy = (((posY - offsetY) + camera.posY) >> 8) + 24;

        // Animated mode draws the current frame of animId. Static mode draws frame 0 of animId, or
        // the raw frame frameIndex when animId is negative.
        if (frameTick >= 0) {
            animSets[animSet].drawAnimFrame(animId, frameIndex, sx, sy,
                                             flags & ~0x10000);
        } else {
            if (animId >= 0) {
                animSets[animSet].drawAnimFrame(animId, 0, sx, sy, flags & ~0x10000);
            } else if (frameIndex >= 0) {
                animSets[animSet].drawFrame(frameIndex, sx, sy, flags & ~0x10000);
            }
        }
    }

    final void setAnimation(int newAnimId) {
        // Setting the same id again does nothing, so a running animation is not restarted every
        // tick.
        if (newAnimId != animId) {
            animId      = (short) newAnimId;
            frameIndex  = 0;
            frameTick   = 0;
            offsetX     = 0;
            offsetY     = 0;
            flags      |= 0x200000;     // bounds need refreshing

            // Sprites that follow frame offsets move their position by the new frame's offset at
            // once.
            if ((flags & 0x20000) != 0) {            // follows frame offsets
                applyFrameOffset();
            }
        }
    }

    /**
     * Removes the previous offset from the position, then adds the current frame's offset in fixed
     * point, mirrored by flags bits 0 and 1. Example: frameDX 3 gives offsetX 768, and -768 when
     * bit 0 is set.
     */
    private void applyFrameOffset() {
        posX -= offsetX;
        posY -= offsetY;

        // animStart maps an animation to its first frame in the sheet's shared frame arrays.
        int globalFrame = animSets[animSet].animStart[animId] + frameIndex;

        offsetX = animSets[animSet].frameDX[globalFrame] << 8;
        if ((flags & (1 << 0)) != 0) offsetX = -offsetX;

        offsetY = animSets[animSet].frameDY[globalFrame] << 8;
        if ((flags & (1 << 1)) != 0) offsetY = -offsetY;

        posX += offsetX;
        posY += offsetY;
    }

    /**
     * Advance animation by one tick.
     */
    final void nextFrame() {
        // Returns without change for sprites with no animation set and for static frames.
        if (animSet == -1) return;
        if (frameTick < 0) return;

        // A frame duration of 0 holds the frame forever. Example: a duration of 3 returns on ticks
        // 1 and 2 and steps on tick 3.
        int delay = animSets[animSet].frameDuration(animId, frameIndex);
        if (delay == 0) return;

        ++frameTick;
        if (frameTick < delay) return;

        frameTick = 0;
        ++frameIndex;
        flags |= 0x200000;

        // Passing the last frame loops to frame 0 and drops the offsets, so applyFrameOffset below
        // starts from the base position.
        if (frameIndex >= animSets[animSet].frameCount(animId)) {
            frameIndex = 0;
            offsetX = 0;
            offsetY = 0;
        }

        if ((flags & 0x20000) != 0) {
            applyFrameOffset();
        }
    }

    /** Advance, or jump, the animation in proportion to cur / total. */
    private void seekFrame(int cur, int total, boolean cap) {
        if (animSet == -1) return;
        int fc = animSets[animSet].frameCount(animId);
        if (cap) {
            if ((frameIndex * total) >= ((fc - 1) * cur)) return;
            nextFrame();
        } else {
            frameIndex = (fc * cur) / total;
            flags |= 0x200000;
        }
    }

    // ---- selection / orders ----

    static void resetDefenceState()    {
        // Clears the armoury link and both defence counters, as a new level needs.
        armoury     = null;
        livesLost    = 0;
        killCount  = 0;
    }

    static void clearArmoury() {
        armoury = null;
    }

    /**
     * Sets up a walker: hostility, success flag, HP from stat 3, no blinking, shield from stat 6
     * and speed from stat 5. The shield is stored before the speed is read so getStat halves the
     * speed for shielded walkers.
     */
    final void assignTask(int actionType, int hostile, int success, int state) {
        attrs[30]  = hostile;
        attrs[31]  = success;
        attrs[33]  = getStat(3);
        attrs[34]  = 0;
        attrs[32]  = getStat(6);
        attrs[4]   = getStat(5);
        if (state != -1) changeState(state);
    }

    /**
     * Carry out the current job on arrival. Returns true when the job
     * is one handled here.
     */
    private boolean applyOrder(boolean arrived) {
        // This path is job 5, reaching the goal. Type-6 workers trigger two scripts on the target
        // unit. All others add the lives they cost to livesLost.
        if (attrs[2] == 5) {
            // Job 5 reached its goal: type 6 walkers send dispatch 19 and 51 to the goal node, the
            // others add their lives to livesLost; in both cases the walker then enters state 6
            // (arrived).
            if (arrived) {
                if (attrs[29] == 6) {
                    Sprite goal = GameController.units[attrs[6]];
                    goal.dispatch(19, -1, -1);
                    goal.dispatch(51, 0, 0);
                } else {
                    livesLost += getStat(8);
                }
                changeState(6);
            }
            return true;
        } else if (attrs[2] == 11) {
            // Job 11 arrival sends dispatch 49 to node attrs[36], which clears that node's halt
            // bit 0x400000.
            if (arrived) {
                GameController.units[attrs[36]].dispatch(49, -1, -1);
                changeState(1);
            }
            return true;
        } else if (attrs[2] == 8) {
            if (arrived) changeState(1);
            return true;
        } else if (attrs[2] == 4) {
            if (arrived) {
                // Job 4 delivers one unit to node attrs[6].
                Sprite recipient = GameController.units[attrs[6]];
                // A delivery to the base raises resource 11. A delivery to the armoury
                // raises its output. Anything else loads its first slot and releases one pending
                // claim.
                if (recipient == playerBase) {
                    ++GameController.resources[11];
                } else if (recipient == armoury) {
                    recipient.adjustOutput(1);
                } else {
                    recipient.addLoad(0, 1);
                    --recipient.attrs[12];
                }
                changeState(1);
            }
            return true;
        }
        // Any other job is left to the caller.
        return false;
    }

    /**
     * Swap to another state.
     */
    private boolean changeState(int state) {
        // The previous state is kept for state 2, and the timer in attrs[35] restarts for every
        // state.
        int old = attrs[2];
        attrs[2] = state;
        attrs[35] = 0;

        switch (state) {
        case 0: {
            attrs[0] = 7;
            setAnimation(pickAnimation());
            break;
        }

        // The walker becomes an idle carrier again: kind 29, state 0, unassigned, worker type 0,
        // speed 768, and carrier animation set carrierTable[0] at animation 0.
        case 1: {
            // turn back into a carrier
            animSet = getStat(0);
            setAnimation(pickAnimation());
            kind   = 29;
            attrs[0] = 0;
            attrs[1] = 0;
            attrs[29] = 0;
            attrs[4]  = 768;
            animSet = carrierTable[0];
            setAnimation(0);
            break;
        }

        // Dying: attrs[0] 5 selects the dying animations. Walkers coming from state 10 stay in job
        // 10 and are not counted; hostile ones raise killCount.
        case 2: {
            attrs[0] = 5;
            attrs[33] = 0;
            setAnimation(pickAnimation());
            if (old == 10) {
                attrs[2] = 10;
                break;
            }
            if (attrs[30] != 0) ++killCount;
            Screens.playSound(0, -1, 3);
            break;
        }

        case 3: {
            // A negative amount heals, so this restores the walker to full HP.
            takeHit(-getStat(3), this);
            attrs[34]  = 0;
            attrs[0] = 7;
            setAnimation(pickAnimation());
            break;
        }

        case 4: {
            // Entering state 4 performs the current job at once through applyOrder(true).
            applyOrder(true);
            break;
        }

        case 5: {
            // Starts the road trip from node attrs[5] to node attrs[6].
            setTarget(attrs[5], attrs[6], false);
            break;
        }

        case 6: {
            attrs[0] = 4;
            setAnimation(pickAnimation());
            break;
        }

        case 8: {
            attrs[0] = 1;
            // Start and goal swap, and the trip resumes at the step Screens.indexOfValue reports
            // for the current next node attrs[9], so the walker heads back the way it came.
            applyGoal(attrs[6],
                  attrs[5],
                  Screens.indexOfValue(
                        attrs[6], attrs[5], attrs[9]), false);
            break;
        }

        case 10: {
            attrs[0] = 7;
            setAnimation(pickAnimation());
            break;
        }

        case 11: {
            // The goal is read from the origin node's attrs[6]. Node attrs[6] gets dispatch 50
            // (halt), and the walker heads there at its base speed.
            int goalNode = GameController.units[attrs[36]].attrs[6];
            GameController.units[attrs[6]].dispatch(50, -1, -1);
            attrs[4] = getStat(5);
            setTarget(attrs[6], goalNode, false);
            break;
        }

        // Unknown states change attrs[2] and attrs[35] and nothing else, and report false.
        default:
            return false;
        }
        return true;
    }

    /**
     * Positive amounts damage and negative amounts heal; the result is clamped so HP stays between
     * 0 and the maximum.
     */
    private void takeHit(int amount, Sprite attacker) {
        // Dying or dead walkers ignore damage but can still be healed.
        if (amount >= 0 && isDyingOrDead()) return;

        int d = amount;
        if (amount >= 0) {
            // Apply defense reduction; shielded units take an eighth.
            d = amount * (100 - getStat(4) * 5) / 100;
            // Example: 20 damage with defence 4 becomes 20 × 80 / 100 = 16, and a shield cuts it
            // to 2. A shield-breaking shooter (class entry 7) removes 4 shield points instead of
            // 1. When the shield is gone, speed and velocity double back to their unshielded
            // values.
            if (attrs[32] > 0) {
                d >>= 3;
                if (attacker.getCombatStat(7) != 0) {
                    attrs[32] -= 4;
                } else {
                    attrs[32] -= 1;
                }
                if (attrs[32] <= 0) {
                    setAnimation(pickAnimation());
                    attrs[32] = 0;
                    attrs[4] <<= 1;
                    attrs[20] <<= 1;
                    attrs[21] <<= 1;
                }
            }
            // Damage is capped at the current HP so attrs[33] never goes negative.
            if (d > attrs[33]) d = attrs[33];
        } else {
            // Healing: cap at max HP - current.
            int maxHp = getStat(3);
            int rest  = maxHp - attrs[33];
            // Example: maximum 50, current 45 and amount −20 limit d to −5.
            if (-d > rest) d = -rest;
        }
        attrs[33]  -= d;
        // Starts the 5-step blink that render shows on the HP bar.
        attrs[34]  = 5;

        // Reaching 0 HP enters the dying state.
        if (attrs[33] <= 0) changeState(2);
    }

    /** True for states that can't absorb a hit. */
    private boolean isDyingOrDead() {
        // States 5 and 6 are dying and dead.
        return attrs[0] == 5 || attrs[0] == 6;
    }

    /**
     * Reads the stat row of this walker's type; while shielded, speed (stat 5) is halved.
     */
    private int getStat(int stat) {
        int v = statAt(attrs[29], stat);
        // shielded units move at half speed
        if (stat == 5 && attrs[32] > 0) v >>= 1;
        return v;
    }

    /**
     * Rows are 9 wide, so worker 2 stat 5 is entry 23.
     */
    static int statAt(int worker, int stat) {
        return statTable[worker * 9 + stat];
    }

    private boolean isTargetableBy(Sprite shooter) {
        // Example: a mask of 6 lets classes 1 and 2 hit this walker, but not class 0.
        int mask = getStat(7);
        int shooterClass = unitTypes[shooter.attrs[1]][22];
        // This walker's stat 7 is a bitmask of the classes that can hit it. The shooter's class
        // comes from column 22 of its type row.
        if ((mask & (1 << shooterClass)) == 0) return false;
        // Only walkers on their way (job 5), or in job 10 with HP left, can be hit.
        return (attrs[2] == 5) ||
                     (attrs[2] == 10 && attrs[33] > 0);
    }

    private int pickAnimation() {
        // Animation groups are 0 normal, 4 shielded, 8 dying and 12 dead, added to base stat 2;
        // directionAnimation then adds 0 to 3 for the facing.
        int mode = 0;
        if (attrs[32] > 0) mode = 4;
        if      (attrs[0] == 5) mode = 8;
        else if (attrs[0] == 6) mode = 12;
        return directionAnimation(mode + getStat(2), attrs[3]);
    }

    /**
     * Column 8 holds the parent type, and 100 marks a root.
     */
    static final boolean hasParentType(int type) {
        return unitTypes[type][8] != 100;
    }

    // Largest amount of one resource moved in a single trip.
    private static int maxPerTrip(int resource) {
        // Resources 7 and above move one unit per trip.
        if (resource >= 7) return 1;
        return resourceTable[resource][0];
    }

    /**
     * Units added to the output stock per finished cycle.
     */
    static final int getOutputPerCycle(int type) {
        return unitTypes[type][16];
    }

    /**
     * Amount of cost slot 0 or 1 (columns 3 and 4).
     */
    static final int getCostAmount(int type, int slot) {
        return unitTypes[type][3 + slot];
    }

    /**
     * Resource of cost slot 0 or 1 (columns 1 and 2).
     */
    static final int getCostResource(int type, int slot) {
        return unitTypes[type][1 + slot];
    }

    /**
     * Fresh per-level type counters for all 14 types; the base link is cleared until a kind 6
     * sprite sets it.
     */
    static void initAmounts() {
        typeCounts = new byte[14];
        typeListed   = new byte[14];
        for (int i = 0; i < 14; i++) {
            typeCounts[i] = 0;
            typeListed[i]   = 0;
        }
        playerBase = null;
    }

    /**
     * Drops the counters and the base link.
     */
    static void clearAmounts() {
        typeCounts = null;
        typeListed   = null;
        playerBase  = null;
    }

    /**
     * True when ancestor is type itself or appears on its parent chain.
     */
    static boolean isAncestor(int ancestor, int type) {
        // walk back along the parent chain until we match or reach the root
        if (type == ancestor)                        return true;
        // Returns false once the chain reaches a root (parent 100).
        short parent = unitTypes[type][8];
        if (parent == 100) return false;
        return isAncestor(ancestor, parent);
    }

    /**
     * Counts parent steps to the root: a type whose parent is a root has depth 1.
     */
    static int depthOf(int type) {
        int d = 0;
        short t = unitTypes[type][8];
        while (t != 100) {
            t = unitTypes[t][8];
            ++d;
        }
        return d;
    }

    /**
     * Types with no prerequisites are never locked by level.
     */
    static boolean isLockedByLevel(int type) {
        final short[] rec = unitTypes[type];
        boolean any = false;
        for (int i = 0; i < 2; i++) {
            if (rec[5 + i] != 100) {
                any = true;
                break;
            }
        }
        // Example: column 7 = 4 keeps the type locked while currentLevel + 1 is below 4, so it
        // unlocks at level 3.
        if (!any) return false;
        // A type with prerequisites is locked before the level that introduces it.
        short introLevel = unitTypes[type][7];
        // It stays locked until level + 1 reaches column 7.
        if (GameController.currentLevel + 1 >= introLevel) return false;
        return true;
    }

    /**
     * Every prerequisite other than 100 must have at least one built unit.
     */
    static boolean allPrereqsBuilt(int type) {
        final short[] rec = unitTypes[type];
        for (int i = 0; i < 2; i++) {
            if (rec[5 + i] != 100) {
                if (typeCounts[rec[5 + i]] == 0) return false;
            }
        }
        return true;
    }

        /**
         * Appends the chain of missing prerequisites for type to the GameEngine text buffer.
         */
        static void collectPrereqs(int type) {
            // For each missing prerequisite, its own missing prerequisites are written into the
            // text buffer first. typeListed stops any name from being listed twice. Reset
            // typeListed before building each new message.
            if (allPrereqsBuilt(type)) return;
            final short[] rec = unitTypes[type];
        for (int i = 0; i < 2; i++) {
                if (rec[5 + i] != 100
                    && typeCounts[rec[5 + i]] == 0
                    && typeListed[rec[5 + i]] == 0) {
                collectPrereqs(rec[5 + i]);
                // Each name goes on its own line after the names of its own missing prerequisites,
                // so the deepest requirements appear first; texts 62 + type is the same name table
                // finishBuild uses for its popup.
                GameEngine.appendChar('\n');
                GameEngine.appendBytes(GameController.texts[62 + rec[5 + i]]);
                typeListed[rec[5 + i]] = 1;
        }
        }
    }

    /**
     * True if this unit belongs to the same building group as `worker`
     * and that type is not excluded by its mask.
     */
    final boolean matchesType(int type) {
        // The plot type of this sprite is attrs[1] for a plot, otherwise column 9 of its building
        // type, and it must equal the plot type of the candidate.
        int plotType = (kind == 2) ? attrs[1]
                             : unitTypes[attrs[1]][9];
        if (plotType != unitTypes[type][9])
            return false;
        // Bit (1 << type) of the mask packed in attrs[16] excludes that type from this plot.
        if ((attrs[16] & (1 << type)) != 0) return false;
        return true;
    }

    /**
     * Finish construction: pick the working animation and state and
     * register the building.
     */
    final void finishBuild(boolean upgraded) {
        // Turns a building under construction into a working one.
        final short[] rec = unitTypes[attrs[1]];
        boolean combat = isCombatType(attrs[1], true);

        if (rec[15] != 100) {
            // Records that the output resource has been produced at least once.
            GameController.resourceSeen[rec[15]] = 1;
        }

        // Combat types stay on level 0 animations, the others add their level.
        int levelOffset = isCombatType(attrs[1], false) ? 0 : attrs[17];
        setAnimation(rec[19] + levelOffset);

        if (attrs[1] == 9) armoury = this;

        // Combat buildings enter seek mode after a fresh build; an upgrade keeps the combat state
        // they already had.
        if (combat && !upgraded) {
            enterState(1);
            GameController.dirtyFlags |= 0x200;
        }

        // Buildings with no output that are not combat types settle in state 5. Every other
        // building goes into working state 4.
        if (rec[15] == 100 && !combat) {
            // Buildings that have neither output nor combat settle in state 5; render shows them
            // with a looping marker.
            attrs[0] = 5;
        } else {
            attrs[0] = 4;
        }

        // Re-registers the object so GameEngine shows the working animation in place of the
        // construction one.
        GameEngine.removeObject(typeCode);
        GameEngine.addObject(typeCode, animSet, rec[19] + levelOffset,
                            posX >> 8, posY >> 8);
        Screens.setPopup(2, 62 + attrs[1], posX, posY, -1);

        // Counts the type as built, then lets Screens unlock types whose prerequisites are now
        // met.
        ++typeCounts[attrs[1]];
        Screens.updateUnlocks();
        dirty = true;
    }

    /**
     * Hand a transport job to the first free carrier.
     * Returns true on any dispatch.
     */
    private boolean sendToFree(
        int fromTile, int toTile, int carryType, int carryAmount,
        int returnType, int returnAmount, int job)
    {
        // Gives the job to the first claimed carrier in state 0. The load carried there and the
        // load brought back go to attrs[30..33] through setRouteTo.
        int count = unitTypes[attrs[1]][17];
        for (int i = 0; i < count; i++) {
            if (attrs[19 + i] == -1) continue;
            Sprite carrier = GameController.itemList[attrs[19 + i]];
            if (carrier.attrs[0] == 0) {
                carrier.setRouteTo(fromTile, toTile, carryType, carryAmount,
                                returnType, returnAmount, job, true);
                return true;
            }
        }
        return false;
    }

    /**
     * Request the input this building lacks most from the player base.
     * With `target` null a free carrier is sent; otherwise `target`
     * takes the job.
     */
    private void tryStockpile(Sprite target) {
        // Only working buildings that are not combat types pull inputs.
        if (isCombatType(attrs[1], false)) return;
        if (kind != 5) return;
        if (attrs[0] != 4) return;
        final short[] rec = unitTypes[attrs[1]];

        // Automatic requests come at most once per 21 ticks; a carrier calling with target set
        // bypasses the timer.
        if (attrs[11] > 0 && target == null) {
            attrs[11] =
                0 > attrs[11] - GameController.updateInterval
                    ? 0 : attrs[11] - GameController.updateInterval;
            return;
        }
        attrs[11] = 21;

        int   bestAmt = 0;
        int   pickIdx = 0;
        for (int i = 0; i < 3; i++) {
            int resource = rec[12 + i];
            if (resource == -1 || resource == -2 || resource == 100) continue;
            // Each input holds up to 5 units. Example: stock 2 with 1 on the way leaves room for
            // 2; base stock 7 and a trip limit of 3 then give 2. The input with the largest amount
            // wins, and ties keep the earlier slot.
            int unclaimed = 5 - attrs[6 + i] - attrs[12 + i];
            int stock = GameController.resources[resource];
            if (unclaimed > 0 && stock > 0) {
                int amt = unclaimed < stock ? unclaimed : stock;
                // A single trip is capped at maxPerTrip of that resource.
                if (amt >= maxPerTrip(resource)) amt = maxPerTrip(resource);
                if (amt > bestAmt) {
                    bestAmt = amt;
                    pickIdx = i;
                }
            }
        }
        // Nothing to request when no input has both room and base stock.
        if (bestAmt <= 0) pickIdx = -1;

        if (pickIdx >= 0) {
            int resource = rec[12 + pickIdx];
            int unclaimed = 5 - attrs[6 + pickIdx] - attrs[12 + pickIdx];
            int amt   = unclaimed < GameController.resources[resource]
                        ? unclaimed : GameController.resources[resource];
            if (amt >= maxPerTrip(resource)) amt = maxPerTrip(resource);
            Sprite base = playerBase;
            boolean ok;
            if (target == null) {
                ok = sendToFree(
                         base.tileIndex, tileIndex, resource, amt, 100, 0, 0);
            } else {
                ok = true;
                target.setRouteTo(
                    base.tileIndex, tileIndex,
                    resource, amt, 100, 0, 0, true);
            }
            if (ok) {
                // The amount is counted as on its way and taken out of the base stock as the trip
                // starts.
                attrs[12 + pickIdx] += amt;
                if (base == playerBase) {
                    GameController.resources[resource] -= amt;
                }
            }
        }
    }

    /**
     * Ship this building's output. With `target` null a free carrier
     * fetches it; otherwise `target` delivers to the nearest consumer.
     */
    private void tryDeliver(Sprite target) {
        // Combat buildings, the armoury included, do not ship output.
        if (isCombatType(attrs[1], true)) return;

        if (attrs[25] > 0 && target == null) {
            attrs[25] =
                0 > attrs[25] - GameController.updateInterval
                    ? 0 : attrs[25] - GameController.updateInterval;
            return;
        }
        // The same 21-tick pacing as tryStockpile.
        attrs[25] = 21;

        int resId = unitTypes[attrs[1]][15];
        if (resId == 100) return;

        // Only output not yet claimed by carriers (attrs[15]) is offered.
        int need = attrs[9] - attrs[15];
        if (need <= 0) return;
        int giveAmt = need < maxPerTrip(resId) ? need : maxPerTrip(resId);
        if (target == null) {
            // A free carrier is sent from the base on job 3 to collect; checkArrival op 3 then
            // picks the destination.
            boolean ok = sendToFree(
                playerBase.tileIndex, tileIndex,
                100, 0, resId, giveAmt, 3);
            if (ok) attrs[15] += giveAmt;
            return;
        }
        // A carrier already here takes the output straight to the nearest consumer on job 4.
        Sprite consumer = findNearest(resId, this);

        target.setRouteTo(
            tileIndex, consumer.tileIndex,
            resId, giveAmt, 100, 0, 4, true);
        // The consumer's matching input counts the amount as on its way; the base needs no
        // bookkeeping.
        if (consumer != playerBase) {
            int slotI = consumer.indexOfSlot(resId, unitTypes[consumer.attrs[1]]);
            consumer.attrs[12 + slotI] += giveAmt;
        }
        adjustOutput(-giveAmt);
    }

    /**
     * Find a consumer with room for `resId`, defaulting to the player
     * base unless the resource is type 11.
     */
    private Sprite findNearest(int resId, Sprite from) {
        // The base is the default destination for every resource except 11, so resource 11 has no
        // destination (null) when no building qualifies.
        Sprite nearest = ((resId != 11)
                      ? playerBase : null);
        int bestDist = (nearest != null)
            ? GameController.isqrt((long) ((nearest.posX >> 8) - (from.posX >> 8))
                         * ((nearest.posX >> 8) - (from.posX >> 8))
               + (long) ((nearest.posY >> 8) - (from.posY >> 8))
                         * ((nearest.posY >> 8) - (from.posY >> 8)))
            : 1000000000;
        // Candidates are other working buildings (kind 5, state 4) that take resId as an input and
        // are strictly nearer than the best so far.
        for (int i = 0; i < GameController.unitCount; i++) {
            Sprite candidate = GameController.units[i];
            if (candidate.kind != 5) continue;
            if (from == candidate)    continue;
            if (candidate.attrs[0] != 4)    continue;
            int dist = GameController.isqrt((long) ((candidate.posX >> 8) - (from.posX >> 8))
                         * ((candidate.posX >> 8) - (from.posX >> 8))
                   + (long) ((candidate.posY >> 8) - (from.posY >> 8))
                         * ((candidate.posY >> 8) - (from.posY >> 8)));
            // A candidate must be strictly closer than the current best.
            if (dist >= bestDist) continue;
            int slotI = candidate.indexOfSlot(resId, unitTypes[candidate.attrs[1]]);
            if (slotI == -1) continue;
            int capacity  = 5;
            int roomThreshold = 2;
            // Combat consumers take up to class entry 0 units and need only one free; other
            // consumers hold 5 and need more than 2 free.
            if (isCombatType(candidate.attrs[1], true)) {
                capacity = candidate.getCombatStat(0);
                roomThreshold = 0;
            }
            int avail = capacity
                        - candidate.attrs[6 + slotI]
                        - candidate.attrs[12 + slotI];
            // Consumers that are not combat types must have more than 2 free units. Combat ones
            // need just one.
            if (avail <= roomThreshold) continue;
            nearest    = candidate;
            bestDist = dist;
        }
        return nearest;
    }

    /**
     * Changes the stock of one input slot; for combat types slot loads are also their ammunition.
     */
    private void addLoad(int slot, int amount) {
        if (isCombatType(attrs[1], false)) {
            // For combat types, ammunition follows slot loads.
            attrs[34] += amount;
        }
        attrs[6 + slot] += amount;
    }

    /**
     * Changes the output stock; for the armoury (type 9) its ammunition follows the output.
     */
    private void adjustOutput(int amount) {
        if (attrs[1] == 9) attrs[34] += amount;
        attrs[9]  += amount;
    }

    /**
     * Find the input slot (0..2) whose resource equals `key`.
     */
    private int indexOfSlot(int key, short[] rec) {
        // Returns the first input slot whose resource is key, or -1.
        for (int i = 0; i < 3; i++) {
            if (rec[12 + i] == key) return i;
        }
        return -1;
    }

    /**
     * Counts real inputs: -1 and -2 are skipped, and 100 ends the list.
     */
    static int countSlots(int type) {
        final short[] rec = unitTypes[type];
        int count = 0;
        for (int i = 0; i < 3; i++) {
            if (rec[12 + i] != -1
                      && rec[12 + i] != -2) {
                if (rec[12 + i] == 100) break;
                ++count;
            }
        }
        return count;
    }

    /**
     * Level that chooses the animation variant and swaps the plot extents.
     */
    final int getLevel() {
        return attrs[17];
    }

    /**
     * Level 0 uses plot columns 2 and 3 as given; higher levels swap them.
     */
    private int getHalfWidth() {
        if (attrs[17] == 0) return getPlotValue(2);
        return getPlotValue(3);
    }
    private int getHalfHeight() {
        if (attrs[17] == 0) return getPlotValue(3);
        return getPlotValue(2);
    }
    /**
     * Plots index plotTypes by their own type; buildings go through the plot type in column 9.
     */
    final int getPlotValue(int column) {
        if (kind == 2) {
            return plotTypes[attrs[1]][column];
        }
        return plotTypes[unitTypes[attrs[1]][9]][column];
    }

    /**
     * State 0 is idle and 1 is active.
     */
    private boolean isIdle()   { return attrs[0] == 0; }
    private boolean isActive() { return attrs[0] == 1; }

    /**
     * Start building a unit of type `wt` on this plot and reserve its cost.
     */
    final void startConstruction(int type) {
        // Turns this plot into a building site of the given type.
        GameEngine.removeObject(typeCode);

        // kind and attrs[1] must be set before buildPath, which reads the row of attrs[1].
        kind = 5;
        attrs[1] = type;

        final short[] rec = unitTypes[type];
        buildPath();
        attrs[0] = 3;
        // Pauses the cursor pulse for 8 updates after a build starts.
        blinkTicks = 8;
        // The build timer counts down from the type's build time; runLogic bounds it by the
        // material delivered.
        attrs[24]  = rec[0];
        animSet = rec[10];
        setAnimation(rec[20] + attrs[17]);
        for (int i = 0; i < 2; i++) {
            attrs[2 + i] = 0;
            attrs[4 + i] = 0;
        }
        // Move the cost from the stock into the reserve.
        for (int i = 0; i < 2; i++) {
            // The whole cost leaves the stock now; teardown gives it back.
            int resource = getCostResource(attrs[1], i);
            int amount = getCostAmount(attrs[1], i);
            GameController.resources[resource] -= amount;
            GameController.reserved[resource]   += amount;
        }
        // Stores the type's script slot as with constructor kind 5, then marks the cursor for a
        // re-pick and plays the start sound.
        dispatch(18, rec[11], -1);
        dirty              = true;
        Screens.playSound(0, 11, 1);
    }

    /**
     * Allocate carriers and claim the road from the player base to
     * this plot.
     */
    final void buildPath() {
        // Claims carriers, claims the road tiles between the base and this plot, and resets the
        // production bookkeeping.
        final short[] rec = unitTypes[attrs[1]];
        // No worker assigned, and no cycle running.
        attrs[28] = -1;
        attrs[26] = 0;

        int peasantCount = rec[17];
        for (int i = 0; i < peasantCount; i++) {
            int slot   = 19 + i;
            // Each free carrier (kind 29, state 0) is claimed, and its attrs[1] = 1 marks it as
            // assigned. A slot is not written when no carrier is free.
            int ent = Screens.findListItem(29, 0);
            if (ent != -1) {
                Sprite carrier = GameController.itemList[ent];
                attrs[slot] = ent;
                carrier.attrs[1] = 1;
            }
        }

        int fromTile = playerBase.tileIndex,
            toTile   = tileIndex;

        // The low 3 bits of the first byte of the route entry record its claim state; 3 means the
        // road is already claimed, and the tile work is skipped.
        byte roadState    = GameController.pathTable
                         [fromTile * GameController.unitCount + toTile]
                         [0];
        if ((roadState & 7) != 3) {
            byte[] routeNodes = Screens.getRoute(fromTile, toTile);

            // Both directions of the route are marked claimed.
            Screens.markRouteClaimed(fromTile, toTile, 3);
            Screens.markRouteClaimed(toTile, fromTile, 3);

            // Claim the cells between neighbouring nodes.
            for (int i = 1; i < routeNodes.length - 1; i++) {
                Sprite from = GameController.units[routeNodes[i]];
                Sprite to = GameController.units[routeNodes[i + 1]];

                int aPos = Screens.tileIndexOf(from);
                int bPos = Screens.tileIndexOf(to);
                int dir  = directionOf(from.posX, from.posY,
                                                to.posX, to.posY, false);

                // Each diagonal direction claims the strip of cells between two nodes with its own
                // start, end and step along the map grid.
                if (dir == 5)       Screens.claimTiles(bPos + 1, aPos + GameController.mapCols, 1, 3);
                else if (dir == 7)  Screens.claimTiles(bPos, aPos + GameController.mapCols + 1, -1, 3);
                else if (dir == 3)  Screens.claimTiles(aPos, bPos + GameController.mapCols + 1, -1, 3);
                else if (dir == 1)  Screens.claimTiles(aPos + 1, bPos + GameController.mapCols, 1, 3);
            }

            // Claim the four cells under every node.
            for (int i = 1; i < routeNodes.length; i++) {
                Sprite node    = GameController.units[routeNodes[i]];
                int pos = Screens.tileIndexOf(node);

                Screens.claimTile(pos,           3, Screens.neighborDirection(pos,           3));
                Screens.claimTile(pos + 1,       3, Screens.neighborDirection(pos + 1,       1));
                Screens.claimTile(pos + GameController.mapCols,       3, Screens.neighborDirection(pos + GameController.mapCols,       5));
                Screens.claimTile(pos + GameController.mapCols + 1,   3, Screens.neighborDirection(pos + GameController.mapCols + 1,   7));
            }
        }

        // Release the previously selected source.
        if (attrs[29] != -1 && Screens.isSourceClaimed(attrs[29])) {
            Screens.resetEntity(attrs[29]);
        }
        // Drops the held source so a new one is chosen when production starts.
        attrs[29] = -1;
        for (int i = 0; i < 3; i++) {
            // Inputs of resource 2 start with one unit in stock; every pending count starts at 0.
            if (rec[12 + i] == 2) {
                attrs[6 + i] = 1;
            }
            attrs[12 + i] = 0;
        }

        // No output is claimed by carriers yet.
        attrs[15] = 0;

    }

    /**
     * Queues a floating resource amount effect at this sprite; negative amounts mark goods handed
     * over.
     */
    private void drawEffect(int resource, int amount) {
        GameEngine.queueDrawable(posX, posY, 20, resource, amount);
    }

    /**
     * Clears the shared target pointer and the combat start counter.
     */
    static void resetSelectState() {
        targetUnit   = null;
        combatStarts = 0;
    }

    static void clearTargetUnit() {
        targetUnit = null;
    }

    /**
     * Patches the type table: the armoury (type 9) outputs resource 11, and every other combat
     * type takes resource 11 as its first input, the ammunition that tryReinforce and addLoad
     * move.
     */
    static final void adjustTables() {
        unitTypes[9][15] = 11;
        for (int w = 0; w < 14; w++) {
            if (w == 9) continue;
            if (unitTypes[w][22] != 0) {
                unitTypes[w][12] = 11;
            }
        }
    }

    /**
     * Starts combat: the target is cleared and the cooldown zeroed. The armoury moves the whole
     * resource 11 stock into its ammunition and output; other types start with one unit in input
     * slot 0.
     */
    private void enterState(int unused) {
        ++combatStarts;
        attrs[33]     = -1;
        attrs[32] = 0;
        if (attrs[1] == 9) {
            attrs[34]   = GameController.resources[11];
            attrs[9]    = GameController.resources[11];
            GameController.resources[11] = 0;
        } else {
            attrs[34]   = 1;
            attrs[6]   = 1;
        }
        setMode(1);
    }

    /**
     * Stores the mode and clears the cooldown. Attack mode also drops any shot in flight, and
     * return mode uses up one unit of ammunition for non-armoury buildings.
     */
    private boolean setMode(int mode) {
        attrs[30] = mode;
        attrs[31] = 0;
        switch (mode) {
        case 2:
            stopShot();
            attrs[31] = 0;
            break;
        case 3:
            if (attrs[1] != 9) {
                addLoad(0, -1);
            }
            break;
        case 1:
        case 0:
            break;
        default:
            return false;
        }
        return true;
    }

    /**
     * Every 7 ticks sends one unit of ammunition away as a runner. In return mode the unit goes to
     * the armoury, or to the base when this is the armoury or none exists; otherwise it goes to
     * the nearest consumer of resource 11.
     */
    private void tryReinforce() {
        if (attrs[34] == 0) return;
        // Only runs after at least two combat starts since resetSelectState.
        if (combatStarts <= 1) return;

        boolean isArmoury = (attrs[1] == 9);
        attrs[32] -= GameController.updateInterval;
        if (attrs[32] > 0) return;
        attrs[32] = 7;

        Sprite destination = null;
        if (attrs[30] == 3) {
            if (isArmoury || armoury == null) {
                destination = playerBase;
            } else {
                destination = armoury;
            }
        } else {
            destination = findNearest(11, this);
        }
        if (destination == null) return;

        // The unit leaves this building's output (armoury) or its first input.
        if (isArmoury) {
            adjustOutput(-1);
        } else {
            addLoad(0, -1);
        }

        // The destination counts it as on its way, the same bookkeeping carriers use.
        if (destination != playerBase) ++destination.attrs[12];

        // Send a runner carrying one unit to the destination.
        int ent = Screens.findListItem(29, 0);
        Sprite runner = null;
        if (ent != -1) {
            runner = GameController.itemList[ent];
            // A free carrier becomes walker type 4, which is not hostile.
            runner.attrs[29] = 4;
            runner.attrs[2]  = 0;
            runner.animSet = runner.getStat(0);
            runner.kind  = 20;
            runner.assignTask(-1, 0, 1, -1);
            runner.attrs[4] = 768;
        }
        if (runner == null) return;
        runner.attrs[5] = tileIndex;
        runner.attrs[6] = destination.tileIndex;
        // changeState(4) sets job 4 and runs applyOrder(true) in the same call, so the destination
        // receives the unit at once and the runner turns back into a carrier through
        // changeState(1).
        runner.changeState(4);

        // Out of ammunition: drop the shot and go back to seeking.
        if (attrs[34] <= 0) {
            stopShot();
            setMode(1);
        }
    }

    /**
     * Zero velocity is the shot-absent marker that noShotInFlight and drawShots test.
     */
    private void stopShot() {
        attrs[39] = 0;
        attrs[40] = 0;
    }

    private boolean noShotInFlight() {
        return attrs[39] == 0 && attrs[40] == 0;
    }
    /**
     * Refreshes the shared targetUnit from attrs[33]; -1 gives null.
     */
    private void selectTarget() {
        if (attrs[33] != -1) {
            targetUnit = GameController.itemList[attrs[33]];
        } else {
            targetUnit = null;
        }
    }

    /**
     * Reads entry offset of this building's combat class.
     */
    private int getCombatStat(int offset) {
        return getTableValue(attrs[1], offset);
    }

    /**
     * Read one entry of the unit's class table; each class has 11
     * entries.
     */
    static int getTableValue(int type, int offset) {
        // Class rows are 11 wide, so class 2 entry 3 is combatTable[25].
        short combatClass = unitTypes[type][22];
        return combatTable[combatClass * 11 + offset];
    }

    static final boolean isCombatSprite(Sprite sprite, boolean includeArmoury) {
        return isCombatType(sprite.attrs[1], includeArmoury);
    }

    /**
     * Combat class column 22 non-zero marks a combat type; the armoury (type 9) counts only when
     * includeArmoury is true.
     */
    static final boolean isCombatType(int type, boolean includeArmoury) {
        if (unitTypes[type][22] != 0 &&
                (includeArmoury || type != 9)) {
            return true;
        }
        return false;
    }

    // Draws the shots currently in flight from attacking units.
    static void drawShots() {
        for (int i = 0; i < GameController.unitCount; i++) {
            Sprite shooter = GameController.units[i];
            if (shooter.kind != 5) continue;
            if (!isCombatType(shooter.attrs[1], true)) continue;
            if (shooter.noShotInFlight()) continue;
            // Each shot is drawn as two segments: a coloured tail from the current head to an
            // eighth of a step short of the next head, then a white tip to the next head.
            int ex = shooter.attrs[35] + shooter.attrs[39];
            int ey = shooter.attrs[36] + shooter.attrs[40];
            int sx = ex - (shooter.attrs[39] >> 3);
            int sy = ey - (shooter.attrs[40] >> 3);
            int x2 = (shooter.attrs[35] + camera.posX) >> 8;
            int y2 = ((shooter.attrs[36] + camera.posY) >> 8) + 24;
            int x3 = (sx + camera.posX) >> 8;
            int y3 = ((sy + camera.posY) >> 8) + 24;
            int x4 = (ex + camera.posX) >> 8;
            int y4 = ((ey + camera.posY) >> 8) + 24;
            // Shield breakers draw a red tail, others an amber one.
            if (getTableValue(shooter.attrs[1], 7) != 0) {
                canvas.setColor(0x00ff0000);
                GameController.drawLine(x2, y2, x3, y3);
                canvas.setColor(0x00ffffff);
                GameController.drawLine(x3, y3, x4, y4);
            } else {
                canvas.setColor(0x00e3a619);
                GameController.drawLine(x2, y2, x3, y3);
                canvas.setColor(0x00ffffff);
                GameController.drawLine(x3, y3, x4, y4);
            }
        }
    }

    /**
     * Resets a spawner to wave 0 at the start of its clock, with row as its levelStats row.
     */
    private void resetAttrs(int row) {
        attrs[1]  = 0;
        attrs[3]  = 0;
        attrs[4] = 0;
        attrs[2]  = row;
        attrs[0]  = 0;
    }

    private void clearSlots() {
        attrs[4] = 0;
        attrs[3]  = 0;
    }

    /**
     * Group size for the current wave: the group's base count plus its per-wave count times the
     * wave number attrs[1].
     */
    private int maxSlots() {
        return getTableCell(2 + attrs[3] * 3)
             + getTableCell(3 + attrs[3] * 3) * attrs[1];
    }

    /**
     * Reads cell offset of this spawner's levelStats row, 10 cells per row.
     */
    private int getTableCell(int offset) {
        int row = attrs[2];
        return levelStats[row * 10 + offset];
    }

    final void activate() {
        // 0x880000 clears both the hidden and the frozen bits.
        flags &= ~0x880000;
        setAnimation(0);
        // The pulse restarts at 0 growing by 2, and the target is cleared so the first update
        // picks again.
        pulseStep = 0;
        pulseDelta = 2;
        clearTarget();
    }

    // ---- player movement / hit-test ----

    /** Cursor input handler, run every frame. */
    final void updateMovement() {
        // Moves the cursor one step per held key, picks the sprite under it, sets the cursor
        // shape, snaps onto the pick and plays its bark.
        if (resetFlag) {
            flags &= ~0x800000;
            resetFlag = false;
        }
        if ((flags & 0x800000) != 0) return;
        if ((flags & 0x80000) != 0) return;

        boolean dirtyPos = false;
        // Remembered so a bark plays only when the pick changes.
        int prevTarget = targetIndex;

        // Key codes are tested in order, so the first held key sets the direction index.
        int dir = -1;
        if      (GameController.isKeyHeld(1))  dir = 2;
        else if (GameController.isKeyHeld(2))  dir = 6;
        else if (GameController.isKeyHeld(3))  dir = 4;
        else if (GameController.isKeyHeld(4))  dir = 0;
        else if (GameController.isKeyHeld(7))  dir = 3;
        else if (GameController.isKeyHeld(9))  dir = 1;
        else if (GameController.isKeyHeld(13)) dir = 5;
        else if (GameController.isKeyHeld(15)) dir = 7;

        if (dir != -1) {
            int nx = posX, ny = posY;

            if (targetIndex == -1) {
                // With nothing picked the cursor moves 16 pixels (128 << 5 = 4096) along both axes
                // of the direction.
                nx = posX + dirX[dir] * (128 << 5);
                ny = posY + dirY[dir] * (128 << 5);
            } else {
                // Step out of the current target's box.
                Sprite ref = GameEngine.getEntity(targetIndex);
                int w, h;
                if (ref.kind == 20) {
                    // Box sizes for isWithinRange: walkers use 8 by 8 pixels (2048) and everything
                    // else 24 by 12 pixels (6144 by 3072).
                    w = 64 << 5; h = 64 << 5;
                } else {
                    w = 192 << 5; h = 96 << 5;
                }
                // With a pick, the cursor keeps stepping 16 pixels in x and 8 in y until it is
                // clear of that box, so one press always leaves the current target.
                while (GameEngine.isWithinRange(nx, ny, ref.posX, ref.posY, w, h)) {
                    nx += dirX[dir] << 12;
                    ny += dirY[dir] << 11;
                }
            }
            // x must stay inside the map, which is mapCols × 16 pixels wide (mapCols << 12).
            if (posX != nx && nx >= 0 && nx < (GameController.mapCols << 12)) {
                posX = nx;
                dirtyPos = true;
            }
            // y is clamped to between 16 pixels and (mapRows+1)*8 pixels.
            if (posY == ny || ny < (1 << 12) || ny >= (GameController.mapRows + 1 << 11)) {
                if (posY != ny) {
                    // Example: with mapRows 40, a y at or beyond 41 × 8 pixels is clamped to 320
                    // pixels (40 << 11).
                    if (ny < (1 << 12)) ny = (1 << 12);
                    if (ny >= (GameController.mapRows + 1 << 11))
                        ny = GameController.mapRows << 11;
                    posY = ny;
                    dirtyPos = true;
                }
            } else {
                posY = ny;
                dirtyPos = true;
            }
        }

        // Pick the nearest sprite under the cursor.
        if (dirtyPos || dirty) {
            int    tgt = targetIndex;
            boolean wasDirty = dirty;

            int bestTgt = -1;
            int bestDist = 1000000000;

            // Scans all entities for the one nearest the cursor among those whose box contains it.
            for (int i = 0; i < GameController.entityIdCount; i++) {
                Sprite s = GameEngine.getEntity(i);
                if ((s.flags & 0x800000) != 0) continue;
                boolean isEnemy = s.kind == 20;
                // The current target is skipped so movement can pick something else, unless a
                // dirty refresh lets it be picked again; walkers are always skipped while
                // selected.
                if (!(!isEnemy && wasDirty || i != tgt)) continue;
                int w2, h2;
                if (!isEnemy) {
                    w2 = 192 << 5; h2 = 96 << 5;
                } else {
                    w2 = 64 << 5; h2 = 64 << 5;
                }
                if (!GameEngine.isWithinRange(GameController.cursorSprite.posX,
                                         GameController.cursorSprite.posY,
                                         s.posX, s.posY, w2, h2)) {
                    continue;
                }
                int distX = GameController.cursorSprite.posX - s.posX;
                int distY = GameController.cursorSprite.posY - s.posY;
                int dist = GameController.isqrt(
                    (long) distX * distX + (long) distY * distY);
                if (dist < bestDist) {
                    bestTgt = i;
                    bestDist = dist;
                }
            }

            // -1 when no box contains the cursor.
            targetIndex = (bestTgt != -1) ? bestTgt : -1;
        }

        // Cursor shape depends on what it hovers.
        if (dirtyPos || dirty) {
            // Shapes: 1 over a plot, 2 over the base, 1 or 2 over a building depending on whether
            // it is working or finished, 5 over a pickup, and 0 elsewhere.
            if (getTargetType() == 8) {
                setAnimation(1);
            } else if (getTargetType() == 7) {
                setAnimation(2);
            } else if (getTargetType() == 9) {
                Sprite building = GameEngine.getEntity(targetIndex);
                if (building.attrs[0] != 4
                        && building.attrs[0] != 5) {
                    setAnimation(1);
                } else {
                    setAnimation(2);
                }
            } else if (getTargetType() == -2) {
                setAnimation(5);
            } else {
                // With nothing picked the cursor snaps to its cell centre.
                if (targetIndex < 0) {
                    snapToCell();
                }
                setAnimation(0);
            }
            // The refresh has been handled, so the next call re-picks only if the cursor moves or
            // dirty is set again.
            dirty = false;
        }

        // Snap to the target and play its bark on a fresh pick.
        if (targetIndex >= 0) {
            // The cursor sits on its pick.
            Sprite tgt = GameEngine.getEntity(targetIndex);
            posX = tgt.posX;
            posY = tgt.posY;

            // The pulse only grows while no build blink is running.
            if (blinkTicks == 0) {
                pulseStep += pulseDelta;
                // It reverses at the ends, so with step 2 it runs 0, 2, 4, 6, 8 and then back
                // down.
                if (pulseStep >= 7 || pulseStep <= 0) {
                    pulseDelta = -pulseDelta;
                }
            }
            if (blinkTicks > 0) {
                blinkTicks =
                    0 > blinkTicks - 1 ? 0 : blinkTicks - 1;
            }

            // A newly picked building plays its type's bark.
            if (prevTarget != targetIndex
                    && tgt.kind == 5) {
                int unitType = tgt.attrs[1];
                int row = -1;
                // barkTable rows are 3 wide: type, sound and loop count.
                for (int i = 0; i < GameController.barkTable.length; i += 3) {
                    if (GameController.barkTable[i] == unitType) {
                        row = i;
                        break;
                    }
                }
                if (row != -1) {
                    int snd = GameController.barkTable[row + 1];
                    int loops  = GameController.barkTable[row + 2];
                    int state  = tgt.attrs[0];
                    // Buildings under construction or in state 7 play sound 11 once, and those
                    // being torn down use sound -1.
                    if      (state == 3) { snd = 11; loops = 1; }
                    else if (state == 7) { snd = 11; loops = 1; }
                    else if (state == 6)    { snd = -1; loops = 1; }
                    Screens.playSound(0, snd, loops);
                }
            }
        }

        nextFrame();
        return;
    }

    final void clearTarget() {
        targetIndex = -1;
        dirty = true;
    }

    /**
     * Codes for the cursor: 8 plot, 9 building, 7 base, -2 pickup, -1 none. A building of type 11
     * counts as none.
     */
    final int getTargetType() {
        if (targetIndex < 0) return -1;
        Sprite tgt = GameEngine.getEntity(targetIndex);
        if (tgt.kind == 2) {
            return 8;
        } else if (tgt.kind == 5) {
            if (tgt.attrs[1] == 11) return -1;
            return 9;
        } else if (tgt.kind == 6) {
            return 7;
        } else if (tgt.kind == 18) {
            return -2;
        }
        return -1;
    }

    /**
     * HUD draw for the cursor: placement marker, progress bars and
     * cost labels of the hovered building, pickup label.
     */
    final void paint() {
        // Hidden cursors draw nothing.
        if ((flags & (1 << 23)) != 0) return;

        int sx = (posX + camera.posX) >> 8;
        int sy = ((posY + camera.posY) >> 8) + 24;

        Sprite tgt = null;
        boolean overBuilding = false;  // hovering a building
        boolean overSource   = false;  // hovering a pickup
        if (targetIndex >= 0) tgt = GameEngine.getEntity(targetIndex);
        if (targetIndex >= 0) {
            if      (tgt.kind == 5)  overBuilding = true;
            else if (tgt.kind == 18) overSource   = true;
        }

        // Lifts the cursor drawing 10 pixels (2560) above its position.
        offsetY = 2560;
        drawSelf();

        if (!overSource && animId == 0) {
            // Plain cursors show marker frame 4 over an impassable tile, otherwise a frame for the
            // remaining wisps. The tile is worked out with the same conversion as spawnWispAt.
            if (!GameEngine.isTilePassable((posX - -2049024 - (posY - 1024512 << 1))
                          / 4096,
                          (posX - -2049024 + (posY - 1024512 << 1))
                          / 4096)) {
                animSets[69].drawFrame(
                    4, sx, sy - 10, 0);
            } else if (GameController.wispsLeft > 0) {
                animSets[69].drawFrame(
                    5 + GameController.wispsLeft - 1, sx, sy - 10, 0);
            }
        }

        if (overBuilding) {
            int bx = sx;
            int by = sy - 30;
            if (targetIndex != -1) {
                Sprite t = GameEngine.getEntity(targetIndex);
                if (t.kind == 5) {
                    short[] row = unitTypes[t.attrs[1]];
                    if (t.attrs[0] == 3) {
                        // construction progress and missing materials
                        final int barWidth = 30;
                        // Example: build time 70 with 35 left gives 35 × 30 / 70 = 15 filled
                        // pixels of a 30-pixel bar.
                        final int max = row[0];
                        final int cur = max - t.attrs[24];
                        drawBar(bx - (barWidth >> 1),
                                by - 2, barWidth, 2, 0, 0,
                                0x0000ff00, cur * barWidth / max);

                        // Only cost slots still short of material get a label.
                        int shown = 0;
                        for (int i = 0; i < 2; i++) {
                            if (getCostAmount(t.attrs[1], i) - t.attrs[2 + i] > 0)
                                ++shown;
                        }
                        if (shown > 0) {
                            int slotWidth = 20;
                            int gap    = 6;
                            // Example: two labels give 2 × 20 + 6 = 46 pixels, so the first label
                            // sits 13 pixels left of centre.
                            int totalW = shown * slotWidth
                                         + (shown - 1) * gap;
                            int slotX = bx - (totalW >> 1) + (slotWidth >> 1);
                            int slotY = by - 10;
                            for (int i = 0; i < 2; i++) {
                                if (getCostAmount(t.attrs[1], i) - t.attrs[2 + i] > 0) {
                                    Screens.drawResourceIcon(
                                        getCostResource(t.attrs[1], i),
                                        slotX, slotY,
                                        false);
                                    // Writes "delivered/cost" into the shared text buffer and
                                    // draws it 10 pixels above the icon.
                                    GameEngine.beginWrite(null);
                                    GameEngine.appendInt(t.attrs[2 + i]);
                                    GameEngine.appendChar('/');
                                    GameEngine.appendInt(getCostAmount(t.attrs[1], i));
                                    GameEngine.setTextColor(4, 3);
                                    GameEngine.drawTextClipped(4,
                                        GameController.outBuffer, slotX, slotY - 10,
                                        33, -1, -1);
                                    slotX += slotWidth + gap;
                                }
                            }
                        }
                    } else if (t.attrs[0] == 4 && t.attrs[26] > 0) {
                        // production progress
                        short output = unitTypes[t.attrs[1]][15];
                        // Shows the output icon and how far the running cycle has got.
                        if (output != 100) {
                            int iw = animSets[68].getFrameWidth(14 + output);
                            int ih = animSets[68].getFrameHeight(14 + output);
                            animSets[68].drawFrame(
                                14 + output,
                                bx - 15 + (iw >> 1), by - 2 - (ih >> 1) - 1, 0);

                            final int barWidth = 30;
                            final int max = t.attrs[27];
                            final int cur;
                            // cur is the smaller of the remaining time and the full length, so the
                            // fill never goes negative.
                            if (max < t.attrs[26]) {
                                cur = max;
                            } else {
                                cur = t.attrs[26];
                            }
                            drawBar(bx - (barWidth >> 1),
                                    by - 2, barWidth, 2, 0, 0, 0xFFFF,
                                    (max - cur) * barWidth / max);
                        }
                    }
                }
            }
        }

        if (overSource) {
            Screens.drawResourceIcon(
                tgt.attrs[1],
                sx, sy - 25, true);
            // Shows the source's resource icon and remaining amount.
            Screens.drawValueLabel(tgt.attrs[3], sx, sy - 25);
        }
    }

    /**
     * Draw a rotated isometric rectangle (a, b, c, d) around a tile.
     *
     * stage==0 draws the full outline; otherwise a pulsing outline
     * of the given half.
     */
    private void drawShape(
        int cx, int cy, int hw, int hh,
        int scale, int stage)
    {
        // Corners a, b, c and d are the left, top, right and bottom of a diamond around cx, cy
        // whose size grows with hw and hh.
        int ax, ay, bx, by, cx2, cy2, dx, dy;

        // Example: scale 24 gives fx 2736 and fy 1392; with hw = hh = 1, corner a lies 4 × 2736
        // fixed-point units, about 43 pixels, left of the centre.
        int fx  = (scale * 228) >> 1;
        int fy  = (scale * 116) >> 1;
        int x1  = cx << 8;
        int y1  = cy << 8;

        ax = (x1 - (hw + hh + 2) * fx) >> 8;
        ay = (y1 + (hw - hh) * fy) >> 8;
        bx = (x1 + (hw - hh) * fx) >> 8;
        by = (y1 - (hw + hh + 2) * fy) >> 8;
        cx2 = (x1 + (hw + hh + 2) * fx) >> 8;
        cy2 = (y1 + (-hw + hh) * fy) >> 8;
        dx  = (x1 + (-hw + hh) * fx) >> 8;
        dy  = (y1 + (hw + hh + 2) * fy) >> 8;

        // Stage 0 draws the plain plot outline in one colour.
        if (stage == 0) {
            drawOutline(0x00FEC512, ax, ay, bx, by, cx2, cy2, dx, dy,
                      stage, 0);
            return;
        }

        // pulsing outline
        int dist  = (pulseStep * 219) >> 8;
        // The pulse adds up to about 5 pixels sideways (pulseStep 7 × 219 >> 8) and half that
        // vertically.
        int half  = dist >> 1;

        // On odd blink ticks the pulsing outline is skipped, which makes it flicker while a build
        // starts.
        if ((blinkTicks & 1) == 0) {
            drawOutline(0x00FF8F10,
                ax - (dist + 2), ay,
                bx,             by - (half + 2),
                cx2 + (dist + 2), cy2,
                dx,             dy + (half + 2), stage, 0);
            // A second outline one pixel further out makes the stroke two pixels thick.
            drawOutline(0x00FF8F10,
                ax - (dist + 3), ay,
                bx,             by - (half + 3),
                cx2 + (dist + 3), cy2,
                dx,             dy + (half + 3), stage, 0);
        }
    }

    /** Draw one half (stage 1 or 2) or all (stage 0) of a shape outline. */
    private static void drawOutline(
        int color,
        int ax, int ay, int bx, int by,
        int cx2, int cy2, int dx, int dy,
        int stage, int z)
    {
        // Stage 1 draws the back edges a–b and b–c, stage 2 the front edges c–d and d–a plus short
        // ticks, and stage 0 both.
        canvas.setColor(color);

        if (stage == 1 || stage == 0) {
            GameController.drawLine(ax, ay, bx, by);
            GameController.drawLine(bx, by, cx2, cy2);
        }
        if (stage == 2 || stage == 0) {
            GameController.drawLine(cx2, cy2, dx, dy);
            GameController.drawLine(dx, dy, ax, ay);

            // short strokes along the back edges
            int px1 = (bx - ax) / 3 + ax;
            // Points a third of the way from a towards b and from c towards b; the ticks join them
            // to the side corners.
            int py1 = ay - (ay - by) / 3;
            int px2 = cx2 - (cx2 - bx) / 3;
            int py2 = cy2 - (cy2 - by) / 3;

            GameController.drawLine(ax, ay, px1, py1);
            GameController.drawLine(px2, py2, cx2, cy2);
        }
    }

    /** Draw a framed bar filled `fill` pixels wide. */
    static void drawBar(
        int x, int y, int w, int h, int bg, int z, int fg, int fill)
    {
        // Background, a black frame, then the fill inset by one pixel, fill − 1 pixels wide.
        canvas.setColor(bg);
        canvas.fillRect(x, y, w, h);

        canvas.setColor(0x00000000);
        canvas.drawRect(x, y, w, h);

        canvas.setColor(fg);
        canvas.fillRect(x + 1, y + 1,
                        fill - 1, h - 1);
    }

    /**
     * Picks one of four diagonal directions from a to b.
     */
    private static int directionOf(
        int ax, int ay, int bx, int by, boolean getLeftHand)
    {
        // Gives the diagonal from a towards b: 5 down-left, 7 down-right, 3 up-left, 1 up-right,
        // as in dirX/dirY. Ties on an axis go to the earlier test, so equal points give 5.
        int dx = ax - bx;
        int dy = ay - by;

        if (dx >= 0 && dy <= 0) return 5;
        if (dx <= 0 && dy <= 0) return 7;
        if (dx >= 0 && dy >= 0) return 3;
        if (dx <= 0 && dy >= 0) return 1;
        return 0;
    }

    /**
     * The Graphics that every draw in this class uses; it must be set before any render or paint.
     */
    static void setCanvas(Graphics g) {
        canvas = g;
    }

    // ---- hit-test buffer ----

    private static int           bufferCount;
    /**
     * Hit boxes of 5 shorts each: the key, then left, top, right and bottom in pixels.
     */
    private static short[]       hitBoxes;
    /**
     * Step of the path entry being taken, shared between stepPath and its motion leg.
     */
    private static int           stepDirX, stepDirY;
    static short[]       carrierTable;     // 3 entries per script: anim set, frame, base anim

    static void initBuffer() {
        bufferCount = 0;
        // Room for 32 boxes.
        hitBoxes     = new short[32 * 5];
    }

    static void freeBuffer() {
        bufferCount = 0;
        hitBoxes     = null;
    }

    static void addBuffer(int key, int x1, int y1, int x2, int y2) {
        // Boxes go in order of arrival; indexOfBuffer finds them by key.
        int ofs = bufferCount * 5;
        hitBoxes[ofs    ] = (short) key;
        hitBoxes[ofs + 1] = (short) x1;
        hitBoxes[ofs + 2] = (short) y1;
        hitBoxes[ofs + 3] = (short) x2;
        hitBoxes[ofs + 4] = (short) y2;
        ++bufferCount;
    }

    /** Test a point against a buffer entry's box. */
    private boolean isInsideBox(
        int bufIdx, int px, int py)
    {
        // The box is inclusive on all sides and compares in pixels; -1 never contains a point.
        if (bufIdx == -1) return false;
        int ofs = bufIdx * 5;
        if ((px >> 8) < hitBoxes[ofs + 1]) return false;
        if ((px >> 8) > hitBoxes[ofs + 3]) return false;
        if ((py >> 8) < hitBoxes[ofs + 2]) return false;
        if ((py >> 8) > hitBoxes[ofs + 4]) return false;
        return true;
    }

    /**
     * Returns the position of the first box with this key, or -1.
     */
    private static int indexOfBuffer(int boxKey) {
        return findRecordIndex(hitBoxes, bufferCount, 5, 0, boxKey);
    }

    /** Write a value into the upper 4 bits of every tile under a buffer box. */
    static void paintTerrain(int boxKey, int terrainValue) {
        // The box is scaled to fixed point and then converted to tiles of 16 by 8 pixels.
        final int boxIndex = indexOfBuffer(boxKey);
        int qx = hitBoxes[boxIndex * 5 + 1] << 8;
        int qy = hitBoxes[boxIndex * 5 + 2] << 8;
        int qw = (hitBoxes[boxIndex * 5 + 3]
                  - hitBoxes[boxIndex * 5 + 1]) << 8;
        int qh = (hitBoxes[boxIndex * 5 + 4]
                  - hitBoxes[boxIndex * 5 + 2]) << 8;


        // Convert the map-space box into tile coordinates.
        int tx1 = (qx / 16) >> 8;
        // Example: a box from pixel (40, 20) to (72, 36) covers tiles 2..4 in x and 2..4 in y.
        int ty1 = (qy / 8) >> 8;
        int tx2 = ((qx + qw) / 16) >> 8;
        int ty2 = ((qy + qh) / 8) >> 8;

        // Clamp.
        if (tx1 < 0) tx1 = 0;
        // Tiles outside the map are clamped away.
        if (ty1 < 0) ty1 = 0;
        if (tx2 >= GameController.mapCols) tx2 = GameController.mapCols - 1;
        if (ty2 >= GameController.mapRows) ty2 = GameController.mapRows - 1;

        for (int y = ty1; y <= ty2; y++) {
            for (int x = tx1; x <= tx2; x++) {
                int i = x + y * GameController.mapCols;
                // Only the upper nibble changes; the low nibble, including the bits
                // setCellOccupied sets, is kept.
                GameController.tileFlags[i] = (byte)
                    ((GameController.tileFlags[i] & 0x0f) | (terrainValue & 0x0f) << 4);
            }
        }
    }

    final void render() {
        // Paused or hidden sprites draw nothing.
        if (pauseTicks > 0) return;
        if ((flags & 0x800000) != 0) return;

        switch (kind) {
        case 2:
        case 5:
        {
            // Screen position of the building, used as the centre of its outlines and markers.
            int sx = (posX + camera.posX) >> 8;
            int sy = ((posY + camera.posY) >> 8) + 24;
            int state = attrs[0];
            int type  = attrs[1];
            // targeted means the cursor is on this sprite, which then gets the highlight outline.
            boolean targeted = ((targetIndex != -1) &&
                              (GameEngine.getEntity(targetIndex) == this));

            // Empty plots draw their outline shrunk by one unit on each axis.
            if (kind == 2) {
                drawShape(sx, sy,
                              getHalfWidth() - 1, getHalfHeight() - 1,
                              17, 0);
            }

            if (state == 6)       drawSelf();
            // Under construction: the building, then the overlay with its palette reset to 0.
            if (state == 3) {
                drawSelf();
                animSets[30].setPalette(0);
                constructionOverlay.posX = posX + 5120;
                constructionOverlay.posY = posY + 2560;
                constructionOverlay.drawSelf();
            }
            // Finished buildings with no output show looping marker 4, stepped every other frame;
            // type 11 is excluded.
            if (state == 5  && type != 11) {
                animSets[69].drawLooping(4,
                    GameController.frameCounter >> 1,
                    sx, sy - 25);
            }

            // Mark the inputs the building is missing.
            if (state == 4) {
                // Missing inputs stack upward from 25 pixels above, 20 pixels apart, each crossed
                // out in red.
                int ty = sy - 25;
                int tx = sx;
                if (!isCombatType(attrs[1], false)) {
                    final short[] rec = unitTypes[attrs[1]];
                    for (int i = 0; i < 3; i++) {
                        int input = rec[12 + i];
                        if (input == -2 || input == 100) continue;
                        // A source-dependent input shows the output icon, and only while no source
                        // is held.
                        if (input == -1) {
                            if (attrs[29] >= 0) continue;
                            input = rec[15];
                        }
                        if (attrs[6 + i] < 1) {
                            Screens.drawResourceIcon(input, tx, ty, true);
                            canvas.setColor(0x00ff0000);
                            GameController.drawLine(tx - 6, ty + 6,
                                tx + 6, ty - 6);
                            ty -= 20;
                        }
                    }
                }
            }

            // The cursor's building gets the pulsing front outline; a plot also gets its back
            // outline.
            if (targeted) {
                drawShape(sx, sy,
                              getHalfWidth() - 1, getHalfHeight() - 1,
                              24, 2);
                if (kind == 2) {
                    drawShape(sx, sy,
                              getHalfWidth() - 1, getHalfHeight() - 1,
                              24, 1);
                }
            }
            return;
        }

        case 4:
            if (animSet != -1) {
                // Kind 4 uses attrs[0] as its palette.
                animSets[animSet]
                    .setPalette(attrs[0]);
                drawSelf();
            }
            return;

        case 6:
        {
            int sx = (posX + camera.posX) >> 8;
            int sy = ((posY + camera.posY) >> 8) + 24;
            if (targetIndex != -1
                    && GameEngine.getEntity(targetIndex) == this) {
                // The base has a fixed one-unit outline when selected.
                drawShape(sx, sy, 1, 1, 24, 2);
            }
            return;
        }

        case 15:
        case 19:
            drawSelf();
            return;

        case 20:
            // Idle walkers and those lingering after arrival are not drawn; job 10 walkers skip
            // the body but may show a bar.
            if (attrs[0] == 0 || attrs[0] == 4) return;
            if (attrs[2] != 10) {
                animSets[animSet].setPalette(getStat(1));
                drawSelf();
            }
            if (attrs[30] == 0) return;
            // No HP bar for dead walkers or job 0.
            if (attrs[0] == 6
                || attrs[2] == 0)
                return;

            {
                boolean blink = false;
                // The blink counter from takeHit is used up here, one step per draw, so the bar
                // flashes grey on even counts.
                if (attrs[34] > 0) {
                    --attrs[34];
                    blink = ((attrs[34] & 1) == 0);
                }
                // HP bar width is 16 × current / maximum: 30 of 60 fills 8 pixels.
                int w = (attrs[33] << 4) / getStat(3);
                int col = 0x0000ff00;
                if (blink) col = 0x00c0c0c0;
                else if (attrs[30] != 0) col = 0x00ff0000;
                drawBar(
                    ((posX + camera.posX) >> 8) - 8,
                    ((posY + camera.posY) >> 8)
                        + 24 - 25,
                    16, 3, 0x00202020, 0, col, w);
            }
            return;

        case 23:
            drawSelf();
            break;

        case 29:
            // Carriers are drawn only while moving, or when stopped in state 4 with a velocity.
            if (isMoving() || (attrs[0] == 4
                    && attrs[39] != 0)) {
                // The carrier table row gives the animation set and palette for its worker type.
                final int row = attrs[29] * 3;
                animSets[carrierTable[row]]
                    .setPalette(carrierTable[row + 1]);
                drawSelf();
            }
            return;

        case 30:
            if (attrs[0] != 0)
                drawSelf();
            return;

        case 31:
            drawSelf();
            return;

        default:
            break;
        }
    }

    /**
     * Starts a road trip from node src to node tgt at step 1; unless keepTargetTile is set, the
     * off-road goal tile is cleared.
     */
    private void setTarget(int src, int tgt, boolean keepTargetTile) {
        if (!keepTargetTile) {
            attrs[24] = -1;
            attrs[25] = -1;
        }
        attrs[0] = 1;
        attrs[28] = 0;
        applyGoal(src, tgt, 1, true);
    }

    /**
     * Starts an off-road leg to tile (tileX, tileY): attrs[22..23] hold its centre in fixed point,
     * and attrs[18..19] the tile under the sprite now.
     */
    private void setRoute(int tileX, int tileY, boolean onDone) {
        attrs[0] = 2;
        attrs[28] = 0;
        // Tile to centre: x = (tx + ty) × 2048 − 2046976 and y = (ty − tx) × 1024 + 1024512.
        // Example: tile (1, 0) gives (−2044928, 1023488).
        attrs[22] = (tileX + tileY << 11) - 2046976;
        attrs[23] = (tileY - tileX << 10) + 1024512;
        attrs[24] = tileX;
        attrs[25] = tileY;
        resetMotion();
        // Position to tile, the inverse of the lines above: for (−2044928, 1023488) the value is
        // (4096 + 2048) / 4096 = 1.
        attrs[18] =
            (posX - -2049024
             - ((posY - 1024512 << 1)))
            / 4096;
        attrs[19] =
            (posX - -2049024
             + ((posY - 1024512 << 1)))
            / 4096;
        // Checks at once in case the sprite already stands on the goal.
        checkArrival();
    }

    /**
     * Holds the sprite where it stands, with zero velocity and the current leg ending at its own
     * position.
     */
    private void resetMotion() {
        attrs[26] = posX;
        attrs[27] = posY;
        attrs[20] = 0;
        attrs[21] = 0;
        // Marks the step path as just reset; the wisp code tests for 6, and stepPath starts a
        // fresh search from it.
        attrs[10] = 6;
    }

    /**
     * Moves one tick along the velocity; when the leg end is within the snap box, the sprite lands
     * on it and checkArrival chooses the next leg.
     */
    private boolean moveByVelocity() {
        if (!isMoving()) return false;
        int dx = attrs[20] * GameController.updateInterval;
        int dy = attrs[21] * GameController.updateInterval;
        posX += dx;
        posY += dy;

        // The snap box is twice the step. An axis under 1/16 of the other is doubled, so a leg
        // that is nearly straight still snaps. Example: steps of 10 and 400 give boxes 40 and 800.
        int w = (dx << 1) >= 0 ? (dx << 1) : -(dx << 1);
        int h = (dy << 1) >= 0 ? (dy << 1) : -(dy << 1);
        if (w < (h >> 4)) w <<= 1;
        else if (h < (w >> 4)) h <<= 1;

        if (GameEngine.isWithinRange(posX, posY,
                                attrs[26], attrs[27], w, h)) {
            posX = attrs[26];
            posY = attrs[27];
            checkArrival();
        }
        return true;
    }

    private void checkArrival() {
        // Leg end equals goal: a two-part trip continues or the job is done. Otherwise the next
        // road node or path step follows.
        if (attrs[26] == attrs[22]
                && attrs[27] == attrs[23]) {
            // attrs[28] marks a trip with a second part: a road trip goes on to the off-road tile,
            // and an off-road leg goes back onto the road and on to the goal.
            if (attrs[28] != 0) {
                attrs[28] = 0;
                if (attrs[0] == 1) {
                    setRoute(attrs[24], attrs[25], true);
                    return;
                }
                setCellOccupied(false);
                attrs[0] = 1;
                applyGoal(
                    attrs[6],
                    attrs[5],
                    Screens.indexOfValue(
                        attrs[6],
                        attrs[5],
                        attrs[7]),
                    true);
                return;
            }
            if (kind == 29) {
                // Carriers that are not in attrs[1] state 3 handle their job by op; the others are
                // released.
                if (attrs[1] != 3) {
                    int op = attrs[2];
                    Sprite origin =
                        GameController.units[attrs[6]];
                    Sprite target =
                        GameController.units[attrs[5]];

                    if (op == 0) {
                        // input delivered to the building
                        int inputSlot =
                            origin.indexOfSlot(attrs[30],
                                               unitTypes[origin.attrs[1]]);
                        // Input job: the pending count drops and the stock rises by the amount
                        // carried, then the carrier tries to take output home before returning
                        // empty.
                        origin.attrs[12 + inputSlot] -= attrs[31];
                        origin.addLoad(inputSlot, attrs[31]);
                        origin.drawEffect(attrs[30],
                                             -attrs[31]);
                        attrs[0] = 0;
                        origin.tryDeliver(this);
                        // If tryDeliver gave no job, the carrier heads back with its return load.
                        if (attrs[0] == 0) {
                            setRouteTo(
                                attrs[6],
                                attrs[5],
                                attrs[32],
                                attrs[33],
                                100,
                                0, 1, true);
                        }
                    } else if (op == 1) {
                        // back home
                        attrs[0] = 0;
                        // An assigned carrier back at base fetches inputs for its building, or is
                        // released if that building is a plot again.
                        if (attrs[1] == 1) {
                            if (target.kind == 2) {
                                clearTargetTask();
                            } else {
                                target.tryStockpile(this);
                            }
                        }
                    } else if (op == 2) {
                        attrs[0] = 0;
                        origin.tryDeliver(this);
                        if (attrs[0] == 0) {
                            setRouteTo(
                                origin.tileIndex,
                                playerBase.tileIndex,
                                100, 0,
                                100, 0, 1, true);
                        }
                    } else if (op == 3) {
                        // picked up output, take it to the nearest consumer
                        int res = attrs[32];
                        // Collected output goes to the nearest consumer with room, capped at the
                        // room left; the base takes it all.
                        int amt = attrs[33];
                        int dst = attrs[5];
                        Sprite next = findNearest(res, this);
                        if (next != playerBase) {
                            int slot = next.indexOfSlot(
                                res, unitTypes[next.attrs[1]]);
                            int room = 5
                                - next.attrs[6 + slot]
                                - next.attrs[12 + slot];
                            if (amt > room) amt = room;
                            next.attrs[12 + slot] += amt;
                            dst = next.tileIndex;
                        }
                        // The output stock and its claimed count both drop by the amount taken.
                        origin.adjustOutput(-amt);
                        origin.attrs[15] -= amt;
                        setRouteTo(
                            attrs[6], dst, res, amt, 100, 0, 4, true);
                    } else if (op == 4) {
                        // output delivered
                        attrs[0] = 0;
                        // At the base the goods join the stock and the carrier is offered the next
                        // input job of its building.
                        if (origin == playerBase) {
                            origin.drawEffect(attrs[30], attrs[31]);
                            GameController.resources[attrs[30]] += attrs[31];
                            target.tryStockpile(this);
                        } else {
                            int inputSlot;
                            // A building that uses the resource gets it as input; otherwise it
                            // joins the global stock. The carrier then returns on job 2.
                            if ((inputSlot = origin.indexOfSlot(
                                    attrs[30],
                                    unitTypes[origin.attrs[1]])) != -1) {
                                origin.drawEffect(attrs[30], -attrs[31]);
                                origin.attrs[12 + inputSlot] -= attrs[31];
                                origin.addLoad(inputSlot, attrs[31]);
                            } else {
                                GameController.resources[attrs[30]] += attrs[31];
                            }
                            setRouteTo(
                                attrs[6],
                                attrs[5],
                                attrs[32],
                                attrs[33],
                                100,
                                0, 2, true);
                        }
                        // Flags a change in resource 2 deliveries for other code.
                        if (attrs[30] == 2) {
                            GameController.dirtyFlags |= 0x40;
                        }
                    } else if (op == 5) {
                        // building material delivered
                        int costSlot = 0;
                        // Finds the cost slot that takes this resource; slot 0 is used when none
                        // matches.
                        for (int i = 0; i < 2; i++) {
                            int slotType = getCostResource(
                                origin.attrs[1], i);
                            if (slotType == attrs[30]) {
                                costSlot = i;
                                break;
                            }
                        }
                        // The material moves from in transit to delivered, and the carrier returns
                        // on job 1.
                        origin.attrs[2 + costSlot] += attrs[31];
                        origin.attrs[4 + costSlot] -= attrs[31];
                        origin.drawEffect(attrs[30],
                                            -attrs[31]);
                        setRouteTo(
                            attrs[6],
                            attrs[5],
                            attrs[32],
                            attrs[33],
                            100,
                            0, 1, true);
                    } else if (op == 6) {
                        attrs[0] = 0;
                    }
                    return;
                }
                clearTargetTask();
                return;
            }
            if (kind == 30) {
                // A wisp arriving back home (state 1) is put away and its count returned.
                if (attrs[0] == 1) {
                    setWispState(3);
                    return;
                }
                // Reads the reset marker before stepPath moves on, so the stop only triggers after
                // at least one step; a final -3 stops the wisp to reveal.
                boolean routeJustReset = (attrs[10] == 6);
                if (stepPath(true, true) == -3 && !routeJustReset) {
                    setWispState(1);
                }
                return;
            }
            if (kind == 20) {
                applyOrder(true);
                return;
            }
        } else {
            // On a road: advance to the next node on the route and start the leg towards it.
            if (attrs[0] == 1) {
                int src = attrs[5],
                    tgt = attrs[6];
                attrs[10]++;
                byte[] path = Screens.getRoute(src, tgt);
                setTargets(attrs[9], path[attrs[10]], true);
                return;
            }
            if (kind == 20) {
                applyOrder(false);
                return;
            }
            // Off road: take the next path step.
            stepPath(false, true);
        }
    }

    private boolean isMoving() {
        return attrs[0] == 1
            || attrs[0] == 2;
    }

    /**
     * Starts a straight leg to a world point at speed attrs[4] and faces the sprite that way.
     */
    private void moveTo(
        int goalWorldX, int goalWorldY,
        boolean changeFrames, boolean surrender)
    {
        attrs[3] = directionOf(
            posX, posY, goalWorldX, goalWorldY,
            false);

        int dx0 = goalWorldX - posX;
        int dy0 = goalWorldY - posY;
        int dist = GameController.isqrt(
            (long) dx0 * dx0 + (long) dy0 * dy0);

        if (dist > 0) {
            // Velocity is the unit direction times speed. Example: speed 768 with a goal 3 × 256
            // units right and none down gives (768, 0).
            attrs[20] = dx0 * attrs[4] / dist;
            attrs[21]  = dy0 * attrs[4] / dist;
        } else {
            attrs[20] = 0;
            attrs[21]  = 0;
        }
        attrs[26] = goalWorldX;
        attrs[27] = goalWorldY;

        int anim;
        // Carriers add 4 to their animation group while carrying something (attrs[30] other than
        // 100); wisps and walkers have their own pickers; other kinds get -1.
        if (kind == 29) {
            int off = (attrs[30] != 100) ? 4 : 0;
            anim = directionAnimation(
                off + carrierTable[attrs[29] * 3 + 2], attrs[3]);
        } else {
            anim = kind == 30 ? pickWispAnimation()
                 : kind == 20 ? pickAnimation() : -1;
        }

        setAnimation(anim);
    }

    /**
     * Takes one step along a short grid path, searching a new path of up to 6 steps once the old
     * one is used up. It returns -2 when the search finds no step, -3 when already at the goal, -4
     * when the next cell is occupied, and -1 otherwise.
     */
    private int stepPath(boolean occupyCells, boolean markTiles) {
        attrs[10]++;
        if (attrs[10] >= attrs[17]) {
            attrs[10]  = 0;
            attrs[17] = 0;

            // Out of steps: search a new path unless we are already on
            // the target tile.
            if (attrs[18] != attrs[24]
                || attrs[19] != attrs[25]) {
                // A best-first search over grid cells starts at the current cell;
                // GameEngine.relaxNode adds neighbours to the shared search arrays.
                int srcX = attrs[18],
                    srcY = attrs[19],
                    tgtX = attrs[24],
                    tgtY = attrs[25];
                GameController.searchGoalX = tgtX;
                GameController.searchGoalY = tgtY;
                GameController.searchFlags = 0;
                GameController.avoidBlocked = true;
                GameController.searchCount = 0;
                GameController.searchHead = 0;
                GameController.searchTail     = 0;
                GameEngine.enqueueNode(srcX, srcY, 0, 0, 0);

                // Expansion stops at cost 6, so one search plans at most 6 steps.
                while (GameController.queueCost[GameController.searchHead] < 6) {
                        GameController.searchMark[GameController.searchHead] = 1;
                    --GameController.searchTail;

                    // Expand one step in all eight directions.
                    int dist = GameController.queueCost[GameController.searchHead] + 1;
                    // The search stops when relaxNode reports success for any neighbour or the
                    // open count reaches 0.
                    if (GameEngine.relaxNode(GameController.searchX[GameController.searchHead] - 1, GameController.searchY[GameController.searchHead],     dist,
                                             GameController.searchHead) ||
                        GameEngine.relaxNode(GameController.searchX[GameController.searchHead] + 1, GameController.searchY[GameController.searchHead],     dist,
                                             GameController.searchHead) ||
                        GameEngine.relaxNode(GameController.searchX[GameController.searchHead],     GameController.searchY[GameController.searchHead] - 1, dist,
                                             GameController.searchHead) ||
                        GameEngine.relaxNode(GameController.searchX[GameController.searchHead],     GameController.searchY[GameController.searchHead] + 1, dist,
                                             GameController.searchHead) ||
                        GameEngine.relaxNode(GameController.searchX[GameController.searchHead] - 1, GameController.searchY[GameController.searchHead] - 1, dist,
                                             GameController.searchHead) ||
                        GameEngine.relaxNode(GameController.searchX[GameController.searchHead] + 1, GameController.searchY[GameController.searchHead] - 1, dist,
                                             GameController.searchHead) ||
                        GameEngine.relaxNode(GameController.searchX[GameController.searchHead] - 1, GameController.searchY[GameController.searchHead] + 1, dist,
                                             GameController.searchHead) ||
                        GameEngine.relaxNode(GameController.searchX[GameController.searchHead] + 1, GameController.searchY[GameController.searchHead] + 1, dist,
                                             GameController.searchHead) ||
                        GameController.searchTail == 0) {
                        break;
                    }

                    // Continue from the open node with the best estimate.
                    GameController.searchBest = 100000;
                    for (int i = 0; i < GameController.searchCount; i++) {
                            if (GameController.searchMark[i] != 0) continue;
                        int cost =    GameController.queueCost[i];
                        int dxR = (GameController.searchX[i]
                                     - GameController.searchGoalX);
                        int dyR = (GameController.searchY[i]
                                     - GameController.searchGoalY);
                        int adx = dxR >= 0 ? dxR : -dxR;
                        int ady = dyR >= 0 ? dyR : -dyR;
                        // Cost so far plus Chebyshev distance to the goal, which suits eight-way
                        // moves.
                        int estimate  =  cost + (adx > ady ? adx : ady);
                        if (estimate < GameController.searchBest) {
                            GameController.searchBest   = estimate;
                            GameController.searchHead = i;
                        }
                    }

                    // Also stops once the search flags hold every bit of 0x1EF.
                    if ((GameController.searchFlags & 0x1EF) == 0x1EF) break;
                }
                GameController.searchDepth = GameController.queueCost[GameController.searchHead];

                // Pack the steps along the parent chain into searchPath[].
                GameController.searchEndX = srcX;
                // Walks parent links back from the chosen node and writes each step into
                // searchPath, last step first.
                GameController.searchEndY = srcY;
                int cur = GameController.searchHead;
                for (int i = GameController.searchDepth - 1; i >= 0; i--) {
                    int parent = GameController.searchParent[cur];
                    final int stepDx = GameController.searchX[cur]
                                    - GameController.searchX[parent];
                    final int stepDy = GameController.searchY[cur]
                                    - GameController.searchY[parent];
                    GameController.searchEndX += stepDx;
                    GameController.searchEndY += stepDy;
                    // Each step is packed as dx + 1 in the low nibble and dy + 1 in the next.
                    // Example: (+1, −1) packs to 2 and (−1, +1) to 32.
                    GameController.searchPath[i] = 1 + stepDx;
                    GameController.searchPath[i] = GameController.searchPath[i] | (1 + stepDy) << 4;
                    cur = parent;
                }

                if (GameController.searchDepth == 0) {
                    return -2;
                }
                // Up to 6 steps are copied into attrs[11..16], and attrs[17] holds how many.
                attrs[17] =
                    (GameController.searchDepth < 6) ? GameController.searchDepth : 6;
                System.arraycopy(GameController.searchPath, 0,
                                       attrs, 11, attrs[17]);
            } else {
                // At the goal, or with no goal, there is nothing to do.
                if ((posX == attrs[22]
                     && posY == attrs[23])
                        || attrs[22] == -1) {
                    return -3;
                }
            }
        }

        // Take the next step of the current path.
        if (attrs[17] != 0) {
            int packed = attrs[11 + attrs[10]];
            // Unpacks the step, the inverse of the packing above.
            stepDirX = (packed & 0xF) - 1;
            stepDirY = ((packed & 0xF0) >> 4) - 1;
            int nextX = attrs[18] + stepDirX;
            int nextY = attrs[19] + stepDirY;

            // Grid to tile: the sum and difference of the grid coordinates, halved, shifted by 500
            // in each axis.
            int tileX = ((nextX + nextY) >> 1) - 500;
            int tileY = ((nextY - nextX) >> 1) + 500;
            int ofs   = tileX + tileY * GameController.mapCols;
            int rowParity    = nextY & 1;
            int occ = -1;
            if (!GameEngine.isOutOfBounds(tileX, tileY)) {
                if (ofs >= 0 && ofs < GameController.tileData.length) {
                    // Each tileData word holds two 15-bit occupant ids, chosen by the grid row
                    // parity; 0x7fff means empty.
                    int id  = (GameController.tileData[ofs] >> (rowParity == 0 ? 0 : 15))
                              & 0x7fff;
                    if (id != 0x7fff) occ = id;
                }
            }
            // Blocked: the step counter goes back so the same step is tried again next time.
            if (occ != -1) {
                --attrs[10];
                return -4;
            }

            // The occupancy mark moves from the old cell to the new one.
            if (occupyCells) setCellOccupied(false);
            attrs[18] = nextX;
            attrs[19] = nextY;
            if (occupyCells) setCellOccupied(true);
        }

        // Start the motion leg towards the next waypoint.
        if (attrs[10] == 0 && attrs[17] > 1) {
            // The first step of a new plan walks to the centre of the current grid cell.
            moveTo((attrs[18] + attrs[19] << 11) - 2046976,
                                   (attrs[19] - attrs[18] << 10) + 1024512,
                                   true,
                                   false);
        } else if (attrs[18] == attrs[24]
                   && attrs[19] == attrs[25]) {
            // On the goal cell the last leg goes to the goal point itself.
            moveTo(
                attrs[22], attrs[23], true,
                false);
        } else {
            // One grid step is 2048 per unit of dx + dy in x and 1024 per unit of dy − dx in y,
            // the same scale as the tile centre formula.
            final int rx = (stepDirX + stepDirY << 11);
            final int ry = (stepDirY - stepDirX << 10);
            moveTo(
                posX + rx, posY + ry,
                true, false);
        }
        return -1;
    }

    /**
     * Starts a leg between two road nodes; instant places the sprite on the first node before
     * moving.
     */
    private void setTargets(int fromNode, int toNode, boolean instant) {
        Sprite fromUnit = GameController.units[fromNode],
             toUnit = GameController.units[toNode];
        if (instant) {
            posX = fromUnit.posX;
            posY = fromUnit.posY;
        }
        attrs[8] = fromNode;
        attrs[9] = toNode;
        moveTo(toUnit.posX, toUnit.posY, true, false);
    }

    private void applyGoal(
        int src, int tgt, int step, boolean instant)
    {
        // Stores start and goal; the final off-road tile comes from the last byte of the pathTable
        // entry.
        attrs[5] = src;
        attrs[6] = tgt;
        setGoalTile(GameController.pathTable
            [src * GameController.unitCount + tgt]
            [GameController.pathTable[src * GameController.unitCount + tgt].length - 1]);
        // attrs[10] points to the route entry checkArrival uses next.
        attrs[10] = step + 1;

        byte[] route = Screens.getRoute(src, tgt);
        byte fromNode = route[step];
        final byte toNode;
        // At the end of the route the node leads to itself, which gives a leg of length 0.
        if (step + 1 >= route.length) {
            toNode = fromNode;
        } else {
            toNode = route[step + 1];
        }
        setTargets(fromNode, toNode, instant);
    }

    /**
     * Stores the goal node and its position as the leg target.
     */
    private void setGoalTile(int t) {
        attrs[7] = t;
        attrs[22] =
            GameController.units[t].posX;
        attrs[23] =
            GameController.units[t].posY;
    }

    private void setCellOccupied(boolean occupied) {
        // Sprites in state 2 (off road) record the occupant id without setting the blocking bit.
        boolean block = occupied && attrs[0] != 2;
        int baseX = attrs[18];
        int baseY = attrs[19];
        // An occupied cell stores this sprite's tileIndex; clearing writes 0x7fff.
        int occupant = occupied ? tileIndex : -1;

        int tileX  = (baseX + baseY >> 1) - 500;
        int tileY = (baseY - baseX >> 1) + 500;
        int cell = tileX + tileY * GameController.mapCols;
        int bitIdx = baseY & 1;
        if (GameEngine.isOutOfBounds(tileX, tileY)) return;

        // Set or clear tile flag 4 + bitIdx on the terrain byte.
        int bit = 1 << (4 + bitIdx);
        // The blocking bit for this half of the cell is tile flag 4 or 5.
        GameController.tileFlags[cell] = (byte) (GameController.tileFlags[cell] & ~bit | (block ? bit : 0));

        if (cell < 0 || cell >= GameController.tileData.length) return;

        // Write the occupant (or 0x7fff for none) into its 15-bit half.
        int mask = 0x7fff;
        // Writes only the 15-bit half chosen by the row parity and leaves the other occupant
        // untouched.
        int bits = (occupant != -1) ? occupant : 0x7fff;
        if (bitIdx != 0) {
            mask = 0x7fff << 15;
            bits <<= 15;
        }
        GameController.tileData[cell] = GameController.tileData[cell] & ~mask | bits;
    }

    /**
     * Adds the facing to the base: 5 → +0, 7 → +1, 3 → +2, 1 → +3; any other value keeps the base.
     */
    private static int directionAnimation(int baseAnim, int dir) {
        if      (dir == 5) return baseAnim;
        else if (dir == 7) return baseAnim + 1;
        else if (dir == 3) return baseAnim + 2;
        else if (dir == 1) return baseAnim + 3;
        return baseAnim;
    }

    /** Drops a wisp on the tile under the given map position. */
    static void spawnWispAt(int x, int y) {
        // Turns the pixel position into tile coordinates with the same formula as setRoute;
        // impassable tiles get no wisp.
        int tileX = (x - -2049024 - (y - 1024512 << 1)) / 4096;
        int tileY = (x - -2049024 + (y - 1024512 << 1)) / 4096;
        if (!GameEngine.isTilePassable(tileX, tileY)) return;
        int cx = (tileX + tileY << 11) - 2046976;
        int cy = (tileY - tileX << 10) + 1024512;
        // only one wisp per tile
        for (int i = 0; i < GameController.itemCount; i++) {
            Sprite s = GameController.itemList[i];
            // A wisp already heading out (state 0) or revealing (1) within 16 pixels of this
            // tile's centre blocks a new one.
            if (s.kind == 30 && (s.attrs[2] == 0 || s.attrs[2] == 1)
                    && GameController.isqrt((long) (cx - s.attrs[30]) * (cx - s.attrs[30])
                        + (long) (cy - s.attrs[31]) * (cy - s.attrs[31])) < 4096) {
                return;
            }
        }
        // A free wisp (state 0 in attrs[0]) is needed, and wispsLeft must be positive.
        int ent = Screens.findListItem(30, -1);
        if (GameController.wispsLeft > 0 && ent != -1) {
            Sprite wisp = GameController.itemList[ent];
            wisp.attrs[30] = cx;
            wisp.attrs[31] = cy;
            wisp.attrs[24] = tileX;
            wisp.attrs[25] = tileY;
            wisp.setWispState(0);
            // One unit of resource 2 is taken if available; the wisp is sent either way.
            if (GameController.resources[2] >= 1) {
                GameController.cursorSprite.drawEffect(2, -1);
                GameController.resources[2]--;
            }
            GameController.wispsLeft--;
            Screens.playSound(0, 13, 1);
            // The marker entity has typeCode + 4000; it is moved to the tile centre in pixels and
            // shown.
            Sprite marker = GameController.spriteTable[Screens.findEntityByType(wisp.typeCode + 4000)];
            marker.dispatch(32, cx >> 8, cy >> 8);
            marker.dispatch(13, -1, -1);
        }
    }

    /**
     * Wisp states: 0 head out, 1 reveal, 2 return to the road, 3 done.
     */
    private void setWispState(int state) {
        attrs[2] = state;
        attrs[35] = 0;
        if (state == 0) {
            // travel from the base towards the target tile
            int home = playerBase.tileIndex;
            // The target tile centre, worked out with the same formula as setRoute.
            int tileX = attrs[24];
            int tileY = attrs[25];
            int cx = (tileX + tileY << 11) - 2046976;
            int cy = (tileY - tileX << 10) + 1024512;
            int nearest = 0;
            int bestDist = 100000000;
            // Picks the node nearest the target; nodes of kind 6 are skipped, and node 0 is the
            // default.
            for (int i = 0; i < GameController.unitCount; i++) {
                Sprite u = GameController.units[i];
                int dist;
                if (u.kind != 6 && (dist = GameController.isqrt((long) ((cx >> 8) - (u.posX >> 8))
                        * ((cx >> 8) - (u.posX >> 8))
                        + (long) ((cy >> 8) - (u.posY >> 8)) * ((cy >> 8) - (u.posY >> 8)))) < bestDist) {
                    nearest = i;
                    bestDist = dist;
                }
            }
            // When the nearest node is not home, the wisp rides the road and leaves it at the node
            // that costs least to walk from.
            if (home != nearest) {
                // leave the road at the cheapest clear node
                byte[] path = Screens.getRoute(home, nearest);
                byte exit = path[path.length - 1];
                int exitCost = -1;
                // Index 0 (the state byte) and index 1 (home) are never chosen as the exit node. If
                // no node is clear, the wisp leaves the road at the last one.
                for (int i = path.length - 1; i > 1; i--) {
                    // Nodes on an empty tile are tried from the far end back; with <=, the node
                    // nearest home wins a tie.
                    int nx = GameController.units[path[i]].posX;
                    int ny = GameController.units[path[i]].posY;
                    if (GameEngine.isTileEmpty(nx / 16 >> 8, ny / 8 >> 8)) {
                        int cost;
                        // off tests whether the node and target lie on one 2:1 line. When they do
                        // not, the cost runs through a midpoint (mx, my), with the wisp walking
                        // two straight parts.
                        int off = cy - (ny - (128 * (nx - cx) >> 8));
                        if ((off >= 0 ? off : -off) != 0) {
                            int mx = nx + cx + (cy - ny << 8) / 128 >> 1;
                            int my = ny + cy + (128 * (cx - nx) >> 8) >> 1;
                            cost = GameController.isqrt((long) (cx - mx) * (cx - mx) + (long) (cy - my) * (cy - my))
                                    + GameController.isqrt((long) (mx - nx) * (mx - nx) + (long) (my - ny) * (my - ny));
                        } else {
                            cost = GameController.isqrt((long) (cx - nx) * (cx - nx) + (long) (cy - ny) * (cy - ny));
                        }
                        if (exitCost == -1 || cost <= exitCost) {
                            exitCost = cost;
                            exit = path[i];
                        }
                    }
                }
                // Road trip home → nearest with the goal tile moved to the exit node; attrs[28] =
                // 1 makes checkArrival continue off road.
                setTarget(home, nearest, true);
                setGoalTile(exit);
                attrs[28] = 1;
                return;
            }
            // Home is the nearest node, so the wisp goes straight off road.
            attrs[28] = 0;
            attrs[5] = home;
            attrs[6] = nearest;
            setRoute(attrs[24], attrs[25], true);
            return;
        }
        if (state == 1) {
            // Reveal: wait 28 ticks, count reveals from 0 and hide the marker.
            attrs[0] = 4;
            setAnimation(pickWispAnimation());
            attrs[32] = 28;
            attrs[33] = 0;
            GameEngine.dispatchEntityCommand(typeCode + 4000, 14, -1, -1);
            return;
        }
        if (state == 2) {
            // head back to the road node it left from
            Sprite home = GameController.units[attrs[7]];
            // The wisp walks back to goal node attrs[7] as an off-road leg; attrs[28] is set after
            // checkArrival so its arrival resumes the road part.
            int hx = home.posX;
            int hy = home.posY;
            attrs[0] = 2;
            attrs[28] = 0;
            attrs[22] = hx;
            attrs[23] = hy;
            attrs[24] = (hx - -2049024 - (hy - 1024512 << 1)) / 4096;
            attrs[25] = (hx - -2049024 + (hy - 1024512 << 1)) / 4096;
            resetMotion();
            checkArrival();
            attrs[28] = 1;
            return;
        }
        if (state == 3) {
            attrs[0] = 0;
            // Done: idle again, and the wisp counts as available.
            GameController.wispsLeft++;
        }
    }

    /**
     * Revealing uses animation 12; moving uses the four-way walk animations.
     */
    private int pickWispAnimation() {
        if (attrs[0] == 4)
            return 12;
        return directionAnimation(0, attrs[3]);
    }

    /**
     * Bit 0x1000, which runLogic requires before any trigger test.
     */
    final boolean isArmed() {
        return (flags & 0x1000) != 0;
    }
    /**
     * Bit 0x4000, which blocks fireTrigger until dispatch 5 or 11 clears it.
     */
    final boolean hasFired() {
        return (flags & 0x4000) != 0;
    }

    private void fireTrigger() {
        if (hasFired()) return;
        // Counts passes: a counter of 2 returns on the first pass and fires on the second.
        --attrs[3];
        if (attrs[3] > 0) return;
        flags |= 0x4000;
        // One-shot triggers (0x2000) disarm once they fire.
        if ((flags & 0x2000) != 0)
            flags &= ~0x1000;

        int idx;
        // In mark mode a tracked entry is marked once: timer from sheet 62 animation 4 for the
        // main entry, 5 for others.
        if (GameController.markMode != 0
                && (idx = Screens.findSlot(indexOfTrackedByType(typeCode))) != -1
                && (GameController.listFlags[idx] & 1) == 0) {
            GameController.listFlags[idx] |= 1;
            if (Screens.isMainEntry(idx)) {
                GameController.markTimers[idx] = GameController.sheets[62].frameCount(4);
            } else {
                GameController.markTimers[idx] = GameController.sheets[62].frameCount(5);
            }
            GameController.markPending = true;
            GameController.lastMark  = idx;
        }

        // Runs the records keyed by attrs[0], attrs[1] and attrs[2]; keys that are not found run
        // nothing.
        for (int i = 0; i < 3; i++) {
            int t = attrs[0 + i];
            runRecord(indexOfRecord(t));
        }
    }

    /**
     * Slot 4, which triggers use as their count operand.
     */
    final int getCount() {
        return attrs[4];
    }

    /**
     * Linear search over tracked sprites by typeCode; it returns -1 when none matches.
     */
    static int indexOfTrackedByType(int typeCode) {
        for (int i = 0; i < GameController.trackedCount; i++) {
            if (GameController.trackedList[i].typeCode == typeCode) return i;
        }
        return -1;
    }

    /**
     * Returns the cached bounds in fixed point unless bit 0x200000 marks them stale. Stale bounds
     * are filled from the current frame in pixels, converted to fixed point, and the frame offset
     * removed.
     */
    final int[] getBounds() {
        if ((flags & 0x200000) == 0) return bounds;

        if (animSet != -1) {
            if (frameTick >= 0) {
                animSets[animSet]
                    .fillFrame(bounds, animId, frameIndex,
                                     posX >> 8, posY >> 8,
                                     flags & ~0x10000);
            } else {
                if (animId >= 0) {
                    animSets[animSet]
                        .fillFrame(bounds, animId, 0,
                                        posX >> 8, posY >> 8,
                                        flags & ~0x10000);
                } else if (frameIndex >= 0) {
                    animSets[animSet]
                        .fillFrameOnly(bounds, frameIndex,
                                             posX >> 8, posY >> 8,
                                             flags & ~0x10000);
                }
            }
            bounds[0] = (bounds[0] << 8) - offsetX;
            bounds[1] = (bounds[1] << 8) - offsetY;
            bounds[2] = (bounds[2] << 8) - offsetX;
            bounds[3] = (bounds[3] << 8) - offsetY;
            flags &= ~0x200000;     // bounds are fresh
        }
        return bounds;
    }

    /** Refresh the bounds unless they are frozen. */
    final void updateBounds() {
        // Bit 0x100000 keeps the last bounds.
        if ((flags & 0x100000) != 0) return;
        getBounds();
    }

    /**
     * Script command handler.
     */
    final void dispatch(int op, int p, int q) {
        // Script command switch: flag changes, state changes, moves, saving and restoring.
        switch (op) {
        // 5 re-fires a trigger, 11 arms it again, 12 disarms, 13 shows, 14 hides, 15 freezes and
        // 16 unfreezes.
        case 5:
            flags &= ~0x4000;
            fireTrigger();
            return;

        case 11:
            flags |= 0x1000;
            flags &= ~0x4000;
            return;

        case 12:
            flags &= ~0x1000;
            return;

        case 13:
            flags &= ~0x800000;
            return;

        case 14:
            flags |= 0x800000;
            return;

        case 15:
            flags |= 0x80000;
            return;

        case 16:
            flags &= ~0x80000;
            return;

        // 18 stores the script slot number.
        case 18: {
            slot = p;
            return;
        }

        case 19: {
            // start tearing the building down
            if (kind != 2
                    && (kind != 5 || attrs[0] != 6)) {
                // Switches to the construction animation while the building comes down.
                final short[] rec = unitTypes[attrs[1]];
                setAnimation(rec[20] + attrs[17]);

                int progress = 0;
                if (attrs[0] == 3) {
                    // Teardown takes 70 ticks minus the share of build time still left. Example:
                    // build time 70 with 35 left gives 35 ticks; a finished building takes 70.
                    progress = attrs[24] * 70 / rec[0];
                }
                attrs[22] = 70 - progress;
                // The old state is kept so teardown can tell whether finishBuild had counted the
                // building.
                attrs[23] = attrs[0];

                attrs[0] = 6;
                // The assigned worker is released, and its timer cleared if it was in state 4.
                if (attrs[28] != -1) {
                    Sprite worker =
                        GameController.itemList[attrs[28]];
                    if (worker.attrs[0] == 4) {
                        worker.attrs[35] = 0;
                    }
                    worker.clearTargetTask();
                    attrs[28] = -1;
                }
                if (attrs[29] != -1
                        && Screens.isSourceClaimed(attrs[29])) {
                    Screens.resetEntity(
                        attrs[29]);
                }
                Screens.playSound(0, -1, 1);
                GameEngine.removeObject(typeCode);
            }
            return;
        }

        // 20 and 21 force the working and finished states.
        case 20:
            attrs[0] = 4;
            return;

        case 21:
            attrs[0] = 5;
            return;

        case 28:
        {
            // Save this sprite's state into its slot of the save buffer.
            Sprite t = this;
            // Record layout: 2-byte length, 2-byte typeCode, a kind byte, 4-byte flags, eight
            // 2-byte fields, then every attrs entry as 4 bytes. With 8 attrs the length is 25 + 32
            // = 57.
            int recordPos = Screens.findRecordOffset(typeCode, GameController.saveBuffer, GameController.saveOffset);
            int oldLen = GameController.readShort(GameController.saveBuffer, recordPos);
            // A record not written before raises the record count in saveOffset.
            if (oldLen == 0) ++GameController.saveOffset;
            byte[] saveBuffer = GameController.saveBuffer;
            int pos = recordPos;
            pos += 2;
            pos = GameController.writeShort(saveBuffer, pos, (short) t.typeCode);
            saveBuffer[pos++] = (byte) t.kind;
            pos = GameController.writeInt(saveBuffer, pos, t.flags);
            pos = GameController.writeShort(saveBuffer, pos, (short) (t.posX >> 8));
            pos = GameController.writeShort(saveBuffer, pos, (short) (t.posY >> 8));
            pos = GameController.writeShort(saveBuffer, pos, (short) t.animId);
            pos = GameController.writeShort(saveBuffer, pos, (short) t.frameIndex);
            pos = GameController.writeShort(saveBuffer, pos, (short) t.frameTick);
            pos = GameController.writeShort(saveBuffer, pos, (short) t.pauseTicks);
            pos = GameController.writeShort(saveBuffer, pos, (short) t.slot);
            pos = GameController.writeShort(saveBuffer, pos, (short) t.animSet);
            if (t.attrs != null) {
                for (int i = 0; i < t.attrs.length; i++) {
                    pos = GameController.writeInt(saveBuffer, pos, t.attrs[i]);
                }
            }
            // The length written at the start is the byte span from recordPos to the end of this
            // record.
            GameController.writeShort(saveBuffer, recordPos, (short) (pos - recordPos));
            return;
        }

        case 29:
        {
            // Restore this sprite's state if the save buffer holds it.
            Sprite t = this;
            int recordPos = Screens.findRecordOffset(typeCode, GameController.saveBuffer, GameController.saveOffset);
            // An empty record (length 0) leaves the sprite as it is.
            if (GameController.readShort(GameController.saveBuffer, recordPos) > 0) {
                byte[] saveBuffer = GameController.saveBuffer;
                int pos = recordPos;
                // The length and the stored typeCode are skipped; the sprite keeps its own
                // typeCode.
                pos += 4;                 // length and type code
                t.kind = saveBuffer[pos++];
                t.flags = GameController.readInt(saveBuffer, pos); pos += 4;
                // Positions are stored in whole pixels, so restoring drops the fraction bits.
                t.posX     = GameController.readShort(saveBuffer, pos) << 8; pos += 2;
                t.posY     = GameController.readShort(saveBuffer, pos) << 8; pos += 2;
                t.animId  = GameController.readShort(saveBuffer, pos); pos += 2;
                t.frameIndex     = GameController.readShort(saveBuffer, pos); pos += 2;
                t.frameTick      = GameController.readShort(saveBuffer, pos); pos += 2;
                t.pauseTicks       = GameController.readShort(saveBuffer, pos); pos += 2;
                t.slot        = GameController.readShort(saveBuffer, pos); pos += 2;
                t.animSet = GameController.readShort(saveBuffer, pos); pos += 2;
                if (t.attrs != null) {
                    for (int i = 0; i < t.attrs.length; i++) {
                        t.attrs[i] = GameController.readInt(saveBuffer, pos);
                        pos += 4;
                    }
                }
            }
            return;
        }

        case 32: {
            // 32 moves the sprite to a pixel position and marks the bounds stale.
            posX = p << 8;
            posY = q << 8;
            flags |= 0x200000;
            return;
        }

        case 33:
            setAnimation(p);
            return;

        // 34 sets and 35 clears arbitrary flag bits from p.
        case 34:
            flags |= p;
            return;

        case 35:
            flags &= ~p;
            break;

        // 39 and 40 force states 7 and 3.
        case 39:
            attrs[0] = 7;
            return;

        case 40:
            attrs[0] = 3;
            return;

        case 41:
        {
            // 41 and 42 hide a plot into state 1 or 0; a found plot (state 2) is removed from the
            // found count.
            if (!(attrs[0] == 1))
            {
                if (attrs[0] == 2) {
                    Screens.decrementPlotsFound();
                }
                attrs[0] = 1;
                flags |= 0x800000;
                GameEngine.removeObject(typeCode);
                return;
            }
            break;
        }

        case 42:
        {
            if (!(attrs[0] == 0))
            {
                if (attrs[0] == 2) {
                    Screens.decrementPlotsFound();
                }
                attrs[0] = 0;
                flags |= 0x800000;
                GameEngine.removeObject(typeCode);
                return;
            }
            break;
        }

        case 43:
        {
            // 43 reveals a plot as found and registers its animation; type 10 plots ignore the
            // level offset.
            if (!(attrs[0] == 2)) {
                attrs[0] = 2;
                Screens.incrementPlotsFound();
                flags &= ~0x800000;
                int levelOffset = (attrs[1] == 10) ? 0 : attrs[17];
                GameEngine.addObject(
                    typeCode, animSet, getPlotValue(1) + levelOffset,
                    posX >> 8, posY >> 8);
                return;
            }
            break;
        }

        // 46 changes walker state, and 47 resets a spawner to row p.
        case 46: {
            changeState(p);
            return;
        }

        case 47:
            resetAttrs(p);
            return;

        // 49 releases and 50 halts a spawner.
        case 49:
            flags &= ~0x400000;
            return;

        case 50:
            flags |= 0x400000;
            return;

        default:
            break;
        }
    }

    /**
     * Snaps to the centre of the 16 by 8 pixel cell: pixel x 37 becomes 40 and pixel y 13 becomes
     * 12.
     */
    final void snapToCell() {
        // Snap the logical position to the centre of the current cell.
        posX = ((((posX >> 8) / 16) << 4) + 8) << 8;
        posY = ((((posY >> 8) / 8)  << 3) + 4) << 8;
    }

    private void setRouteTo(
        int fromTile, int toTile, int carryType, int carryAmount,
        int returnType, int returnAmount, int job, boolean unused)
    {
        // The job goes in attrs[2], the load carried there in attrs[30..31] and the return load in
        // attrs[32..33]; checkArrival reads them by op.
        attrs[2]  = job;
        attrs[30]  = carryType;
        attrs[31]  = carryAmount;
        attrs[32] = returnType;
        attrs[33]  = returnAmount;
        setTarget(fromTile, toTile, false);
    }

    /**
     * Back to idle and unassigned, so buildPath and the spawner can claim this sprite again.
     */
    private void clearTargetTask() {
        attrs[0] = 0;
        attrs[1] = 0;
    }

    /**
     * Returns v unchanged.
     */
    static final int identity(int v) {
        return 0 + v;
    }

    /**
     * Play a one-shot effect animation at a map position, using the
     * first pool sprite that is not already showing one.
     */
    private static void spawnEffect(int effectSet, int newAnimId, int x, int y) {
        // Takes the first pool sprite whose kind is not 32; when all ten are in use, the effect is
        // dropped.
        int i;
        for (i = 0; i < 10; i++) {
            if (spritePool[i].kind != 32) break;
        }
        if (i == 10) {
            i = -1;
        }
        if (i != -1) {
            Sprite e = spritePool[i];
            e.kind = 32;
            e.animSet = 48;
            e.posX = x;
            e.posY = y;
            e.setAnimation(newAnimId);
        }
    }

    // Pool of 10 sprites used for one-shot effects.
    private static Sprite[] spritePool;

    static void initPool() {
        // initPool must run before spawnEffect is used.
        spritePool = new Sprite[10];
        for (int i = 0; i < 10; i++) {
            // Kind 0 takes the default branch of the constructor, so each pool sprite starts with
            // no attrs and animSet -1.
            spritePool[i] = new Sprite(0, null, -1, -1, -1, 0);
        }
    }
}
