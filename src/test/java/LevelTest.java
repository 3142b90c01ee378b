/*
 * Boots once into level index 0 and checks the loaded data and play: map size, unit, source and
 * item lists, the route table, the intro script, script stepping, a trigger, and the menus opened
 * by FIRE and RIGHT_SOFT. Nothing restarts the level between tests, so they share one running
 * level. Most tests close the screens they open to return to play.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Loading level 1 and playing it: map, sprite lists, HUD, cursor, camera, story text, menus. */
public class LevelTest
{
    @BeforeClass
    public static void start()
    {
        Game.toMainMenu();
        Game.startLevel(0);
    }

    @Test
    public void levelOneLoadsWithItsMapSpritesAndHudAndTheCursorMoves()
    {
        assertEquals(24, GameController.mapCols);
        assertEquals(40, GameController.mapRows);
        assertEquals(10, GameController.unitCount);
        assertEquals(6, GameController.plotsFound);
        assertEquals(4, GameController.sourcesFound);
        assertEquals(12, GameController.resources[0]);
        // The map cursor starts on the player base.
        assertEquals(Sprite.playerBase, GameEngine.getEntity(Sprite.targetIndex));
        int x = GameController.cursorSprite.posX;
        int camera = GameController.viewpoint.posX;
        Game.key(javax.microedition.lcdui.Canvas.KEY_NUM3);
        Game.key(Game.RIGHT);
        assertTrue(GameController.cursorSprite.posX > x);
        // The camera keeps its x as a negative offset, so following the cursor to the right lowers
        // viewpoint.posX.
        assertTrue("the map follows the cursor", GameController.viewpoint.posX < camera);
    }

    @Test
    public void spritesAreListedWhereTheCodeLooksForThem()
    {
        for (int i = 0; i < GameController.unitCount; i++)
        {
            // Each unit's tileIndex equals its slot in units.
            assertEquals(i, GameController.units[i].tileIndex);
        }
        assertEquals(5, GameController.sourceCount);
        assertEquals(18, GameController.spriteTable[GameController.sourceIndices[4]].kind);
        assertEquals(5, GameController.trackedCount);
        assertEquals(25, GameController.itemCount);
        assertTrue("wisp marks are found by type", Screens.findEntityByType(4200) >= 0);
        assertTrue("triggers are found by type", Screens.findEntityByType(43) >= 0);
        // Routes follow the road links: the raiders' camp reaches the base by the hill plot.
        assertArrayEquals(new byte[] {1, 5, 8, 0}, java.util.Arrays.copyOfRange(GameController.pathTable[1 * 10 + 0], 1, 5));
        assertEquals(1, GameController.pathTable[1 * 10 + 1][1]);
    }

    @Test
    public void theIntroScriptRunsToItsEndAndItsTextPagesWithFire()
    {
        // reload does not call play, so the intro script is watched from its start.
        Game.reload();
        Game.waitFor("the first text", () -> GameController.screenState == 8 && GameController.dialogTextId == 0, 30000);
        assertEquals("a camera script runs", 1, GameController.levelPhase);
        // This is a ceiling division of pageCount - 1 rows by rowsPerPage; for example, 13 and 4
        // give (12 + 3) / 4 = 3 pages.
        int pages = (GameController.pageCount - 1 + GameController.rowsPerPage - 1) / GameController.rowsPerPage;
        assertTrue(pages > 1);
        // Each FIRE before the last page only turns the page, and dialogTextId stays 0; the last
        // FIRE closes the text.
        for (int page = 1; page < pages; page++)
        {
            Game.key(Game.FIRE);
            assertEquals(0, GameController.dialogTextId);
        }
        Game.key(Game.FIRE);
        Game.waitFor("the first text to close", () -> GameController.dialogTextId != 0, 2000);
        Game.play();
        // Script 0 ends with scriptPos -1 and bit value 4 of its flags cleared.
        assertEquals(-1, GameController.scriptPos[0]);
        assertEquals(0, GameController.scriptFlags[0] & 4);
        // (192 - 64) << 8 is 32768, so the camera ends at posX -32768.
        assertEquals("the camera ends on the base", -((192 - 64) << 8), GameController.viewpoint.posX);
    }

    @Test
    public void aStepSkipsTheArgumentsOfACameraOpOutsideTheCameraPhase()
    {
        // Pausing keeps the running script from stepping while its data is swapped; every saved
        // field is restored before startApp.
        GloftSETT.instance.pauseApp();
        byte[] data = GameController.scriptData;
        int[] offsets = GameController.scriptOffsets;
        short pos = GameController.scriptPos[0];
        short counter = GameController.scriptCounters[0];
        // A step at frame 0 with op 15 (camera to the sprite of type 2) and op 0, then a step at frame 9.
        GameController.scriptData = new byte[] {0, 0, 2, 15, 0, 2, 0, 0, 9, 1, 0};
        GameController.scriptOffsets = new int[] {0, 11};
        GameController.scriptPos[0] = 0;
        GameController.scriptCounters[0] = -1;
        GameEngine.stepScript(0);
        // Skipping op 15's argument bytes and reading op 0 ends the first step at byte 7, where
        // the step at frame 9 begins.
        assertEquals("the next step", 7, GameController.scriptPos[0]);
        GameController.scriptData = data;
        GameController.scriptOffsets = offsets;
        GameController.scriptPos[0] = pos;
        GameController.scriptCounters[0] = counter;
        GloftSETT.instance.startApp();
        Game.key(Game.RIGHT_SOFT);
    }

    @Test
    public void aTriggerOnADyingItemWaitsWhenItWatchesNone()
    {
        // Armed, two firings left, watched type code 0.
        Sprite trigger = new Sprite(24, new int[] {1, 0, 0, 0, 2, 0, 0, 0}, -1, 0, 0, 990);
        // After one logic step, attrs[3] is expected to keep the value 2.
        trigger.updateAttributes();
        trigger.runLogic();
        assertEquals(2, trigger.attrs[3]);
    }

    @Test
    public void fireOpensTheMenusOfBasePlotAndBuildingAndASoftKeyPauses()
    {
        // The base (code 2) opens screen 7 and the plot (code 3) opens build screen 8, and
        // RIGHT_SOFT closes each; in play, RIGHT_SOFT opens pause screen 6 and closes it again.
        Game.open(2, 7);
        Game.key(Game.RIGHT_SOFT);
        Game.open(3, 8);
        Game.key(Game.RIGHT_SOFT);
        Game.waitFor("play", () -> GameController.screenState == 8, 5000);
        Game.key(Game.RIGHT_SOFT);
        Game.waitFor("pause", () -> Game.onScreen(6), 5000);
        Game.key(Game.RIGHT_SOFT);
        Game.waitFor("play", () -> GameController.screenState == 8, 5000);
    }
}
