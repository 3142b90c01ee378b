/*
 * Drives level 1 through the Game helper and checks its economy by reading the controller's static
 * arrays: resources, reserved costs, type counts, trade step and search state. start boots once
 * for the class and enters level index 0. freshLevel restarts that level through the pause menu
 * before each test, so every test begins from a reloaded level rather than from what the previous
 * test built. Most tests build with Game.build, which waits until the site's attrs[0] reaches 4,
 * then open that sprite's menu and pick items by code. The path search test pauses the MIDlet to
 * call engine methods directly, and restores the map byte it changed before resuming.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Level 1's economy: build, produce and deliver, manage, upgrade, trade, explore, objectives. */
public class EconomyTest
{
    /**
     * Runs once; freshLevel needs a level in play, because Game.restart first settles into play
     * and then opens the pause menu.
     */
    @BeforeClass
    public static void start()
    {
        Game.toMainMenu();
        Game.startLevel(0);
    }

    @Before
    public void freshLevel()
    {
        // restart is reload followed by play, so each test starts after the story texts have been
        // paged away.
        Game.restart();
    }

    @Test
    public void aWoodcutterIsBuiltWithGoodsCarriedFromTheBase()
    {
        // Game.build returns only once the site reaches attrs[0] 4, so by then the reserved
        // amounts of resources 0 and 1 are expected to be back to zero.
        Game.build(3, 0);
        assertEquals(1, Sprite.typeCounts[0]);
        assertEquals("every cost was carried", 0, GameController.reserved[0] + GameController.reserved[1]);
    }

    @Test
    public void aQuarryDeliversStoneToTheBase()
    {
        // Read before building so the wait passes only on a delivery made after the quarry stands;
        // the lambda also needs this effectively final copy.
        int stone = GameController.resources[1];
        Game.build(4, 1);
        Game.waitFor("stone at the base", () -> GameController.resources[1] > stone, 60000);
    }

    @Test
    public void aBuildingStopsAndResumes()
    {
        Sprite woodcutter = Game.build(3, 0);
        // settle closes the objectives screen (10) if the build opened it, so open starts from
        // play.
        Game.settle();
        // Screen 9 is the menu of a finished building, while a plot's build menu is screen 8.
        Game.open(3, 9);
        // Item 118 sets attrs[0] to 5, and item 119 sets it back to 4, the value buildSelected
        // waited for.
        Game.select(118);
        assertEquals(5, woodcutter.attrs[0]);
        Game.select(119);
        assertEquals(4, woodcutter.attrs[0]);
        // Closes the menu; otherwise the next freshLevel's settle, which waits for state 8, could
        // time out.
        Game.key(Game.RIGHT_SOFT);
    }

    @Test
    public void aBuildingIsDemolishedAfterAsking()
    {
        Sprite woodcutter = Game.build(3, 0);
        Game.settle();
        Game.open(3, 9);
        Game.select(117);
        // Item 117 does not act at once but raises question 134 in state 6; LEFT_SOFT answers it,
        // and the teardown is done when the sprite's kind turns to 2.
        Game.waitFor("the question", () -> GameController.screenState == 6 && GameController.questionId == 134, 5000);
        Game.key(Game.LEFT_SOFT);
        Game.waitFor("the teardown", () -> woodcutter.kind == 2, 30000);
        assertEquals(0, Sprite.typeCounts[0]);
    }

    @Test
    public void aTowerIsUpgradedFromItsTree()
    {
        // The building is still found under type code 6, so open(6, 9) reaches its menu.
        Sprite tower = Game.build(6, 10);
        Game.settle();
        Game.open(6, 9);
        Game.select(120);
        // Item 120 opens screen 11 with focus on node 0, and DOWN moves the focus to node 1.
        Game.waitFor("the upgrade tree", () -> Game.onScreen(11), 5000);
        assertEquals(0, GameController.focusNode);
        Game.key(Game.DOWN);
        assertEquals(1, GameController.focusNode);
        // Read just before the purchase, so the assert checks that node 1 costs exactly 2 of
        // resource 2.
        int gold = GameController.resources[2];
        Game.key(Game.LEFT_SOFT);
        // attrs[1] becomes 12, which is also the index whose type count then reads 1.
        Game.waitFor("the archer tower", () -> tower.attrs[1] == 12, 5000);
        assertEquals(gold - 2, GameController.resources[2]);
        assertEquals(1, Sprite.typeCounts[12]);
    }

    @Test
    public void theBaseTradesByTheRateOfTheGoods()
    {
        // Each fire on screen 7 advances tradeStep from 0 to 1 and then to 2; the third fire
        // completes the trade and returns it to 0.
        Game.open(2, 7);
        int wood = GameController.resources[0];
        int stone = GameController.resources[1];
        Game.fire();
        assertEquals(1, GameController.tradeStep);
        Game.key(Game.RIGHT);
        Game.fire();
        assertEquals(2, GameController.tradeStep);
        Game.key(Game.RIGHT);
        Game.key(Game.RIGHT);
        Game.fire();
        assertEquals(0, GameController.tradeStep);
        // The trade is expected to raise wood by 2 and lower stone by 2 * 2, that is 4.
        assertEquals(wood + 2, GameController.resources[0]);
        assertEquals(stone - 2 * 2, GameController.resources[1]);
        Game.key(Game.RIGHT_SOFT);
        // With no wood to trade, the screen opens on stone.
        GameController.resourceSeen[0] = 0;
        // Once resourceSeen[0] is zeroed, hoveredSlot starts at 1, and RIGHT steps it to slot 2.
        Game.open(2, 7);
        assertEquals(1, GameController.hoveredSlot);
        Game.key(Game.RIGHT);
        assertEquals(2, GameController.hoveredSlot);
        Game.key(Game.RIGHT_SOFT);
    }

    @Test
    public void aWispFindsTheHiddenPlot()
    {
        Sprite hidden = aimBelowTheQuarry();
        // FIRE on open ground sends a wisp, and wispsLeft drops to 2.
        Game.key(Game.FIRE);
        assertEquals(2, GameController.wispsLeft);
        Game.waitFor("the plot", () -> hidden.attrs[0] == 2, 60000);
        // Level 1 loads with 6 plots found, as LevelTest checks, so finding the hidden one makes
        // 7.
        assertEquals(7, GameController.plotsFound);
    }

    @Test
    public void aWispLeavesTheRoadAtItsLastNodeWhenNoneIsClear()
    {
        Sprite hidden = aimBelowTheQuarry();
        // Carriers stand on every road node.
        byte[] flags = GameController.tileFlags.clone();
        for (int i = 0; i < GameController.unitCount; i++)
        {
            Sprite node = GameController.units[i];
            // Position divided by 16 (x) or 8 (y) and then shifted right by 8 gives the tile; for
            // example posX 40960 gives 2560 and then column 10, and posY 20480 gives row 10, so
            // the cell is 10 + 10 * 24 = 250 on level 1's 24 columns.
            GameController.tileFlags[(node.posX / 16 >> 8) + (node.posY / 8 >> 8) * GameController.mapCols] |= 0x10;
        }
        Game.key(Game.FIRE);
        System.arraycopy(flags, 0, GameController.tileFlags, 0, flags.length);
        Game.waitFor("the plot", () -> hidden.attrs[0] == 2, 60000);
    }

    // Moves the cursor to open ground below the quarry's plot, near the hidden plot it returns.
    private static Sprite aimBelowTheQuarry()
    {
        // Its attrs[0] must still be 0 so that the wait for 2 proves that the wisp found it.
        Sprite hidden = GameController.spriteTable[Screens.findEntityByType(8)];
        assertEquals(0, hidden.attrs[0]);
        Game.pointAt(4);
        // KEY_NUM7 moves the cursor down and to the left, as in pointAt's key table; the loop
        // stops once the cursor points at no target (-1) and its row, posY >> 8, is at least 220.
        while (GameController.cursorSprite.getTargetType() != -1 || GameController.cursorSprite.posY >> 8 < 220)
        {
            Game.key(javax.microedition.lcdui.Canvas.KEY_NUM7);
        }
        return hidden;
    }

    @Test
    public void aMetObjectiveIsMarked()
    {
        // Meeting the first objective opens screen 10, sets bit 0 of its listFlags entry, and
        // lists a second objective.
        assertEquals(1, GameController.listCount);
        Game.build(3, 0);
        Game.waitFor("the objectives", () -> Game.onScreen(10), 5000);
        assertEquals(1, GameController.listFlags[0] & 1);
        assertEquals(2, GameController.listCount);
        Game.fire();
    }

    @Test
    public void theObjectivesOpenAfterARestart()
    {
        Game.build(3, 0);
        Game.settle();
        Game.restart();
        // After the restart, LEFT_SOFT reopens the objectives with only one listed, so the
        // objective met before does not carry over.
        Game.key(Game.LEFT_SOFT);
        Game.waitFor("the objectives", () -> Game.onScreen(10), 5000);
        assertEquals(1, GameController.listCount);
        Game.settle();
    }

    @Test
    public void theBuildListHidesLaterTypesAndMarksWhatCannotBePaid()
    {
        Game.open(3, 8);
        short[] items = GameController.menuItems;
        // Menu entries carry the item code in the low 11 bits (mask 2047, as in Game.select) and
        // flags in bits 11 to 15; at first, item 1 has no flags.
        assertEquals(0, items[1] & 0xf800);
        assertEquals("the mill comes later", 0x6000, items[5] & 0x6000);
        assertEquals("towers need a hill plot", 0x6000, items[11] & 0x6000);
        assertEquals("upgrades are not built", 0x6000, items[13] & 0x6000);
        Game.key(Game.RIGHT_SOFT);
        // Spend the wood on stone at the base, then the woodcutter cannot be paid.
        Game.open(2, 7);
        // RIGHT, fire, LEFT, fire reaches step 2, and after four RIGHT presses the completed trade
        // leaves resources[0] at 0.
        Game.key(Game.RIGHT);
        Game.fire();
        Game.key(Game.LEFT);
        Game.fire();
        assertEquals(2, GameController.tradeStep);
        for (int i = 0; i < 4; i++)
        {
            Game.key(Game.RIGHT);
        }
        Game.fire();
        assertEquals(0, GameController.tradeStep);
        assertEquals(0, GameController.resources[0]);
        Game.key(Game.RIGHT_SOFT);
        Game.open(3, 8);
        // Without wood, item 1 carries only bit 11 (0x800) of the flag bits.
        assertEquals(0x800, GameController.menuItems[1] & 0xf800);
        Game.key(Game.RIGHT_SOFT);
    }

    @Test
    public void tradeRatesFollowTheValueOfTheGoods()
    {
        assertEquals(6, Screens.getExchangeRate(2, 0));
        assertEquals(3, Screens.getExchangeRate(1, 0));
        assertEquals(2, Screens.getExchangeRate(0, 2));
    }

    @Test
    public void pathSearchSkipsABlockedCellAndStopsAtTheGoal()
    {
        // Pausing stops the game loop, so no frame touches the search globals while relaxNode
        // runs; startApp resumes the loop at the end.
        GloftSETT.instance.pauseApp();
        // Search cells (tile coordinates) near the base, and the map cell of the one to block.
        int x = 980;
        int y = 32;
        // Converts the search cell (x + 1, y + 1) to a map cell: (1014 >> 1) - 500 = 7 and (-948
        // >> 1) + 500 = 26, so the cell is 7 + 26 * 24 = 631 on level 1.
        int cell = (((x + 1 + y + 1) >> 1) - 500) + (((y + 1 - x - 1) >> 1) + 500) * GameController.mapCols;
        byte flags = GameController.tileFlags[cell];
        // (y + 1) & 1 is 1 for y = 32, so bit 5 (0x20) is set; the parity of the row chooses the
        // bit.
        GameController.tileFlags[cell] |= 1 << (4 + ((y + 1) & 1));
        GameController.searchGoalX = x + 2;
        GameController.searchGoalY = y;
        // Zeroed so that the asserted counts and flags come only from the calls below.
        GameController.searchFlags = 0;
        GameController.searchCount = 0;
        GameController.avoidBlocked = true;
        GameEngine.enqueueNode(x, y, 0, 0, 0);
        // The blocked neighbour is not queued, so searchCount stays 1 after the start node, yet
        // relaxNode sets bit 2 of searchFlags.
        assertFalse(GameEngine.relaxNode(x + 1, y + 1, 1, 0));
        assertEquals("a blocked cell is not queued", 1, GameController.searchCount);
        assertEquals("but marked next to the goal", 1 << 2, GameController.searchFlags);
        assertFalse(GameEngine.relaxNode(x + 1, y, 1, 0));
        assertEquals(2, GameController.searchCount);
        // relaxNode returns true on reaching the goal (x + 2, y), and leaves searchHead at 2.
        assertTrue(GameEngine.relaxNode(x + 2, y, 2, 1));
        assertEquals("the search ends on the goal node", 2, GameController.searchHead);
        // Restores the single map byte before the loop resumes.
        GameController.tileFlags[cell] = flags;
        GloftSETT.instance.startApp();
        Game.key(Game.RIGHT_SOFT);
    }
}
