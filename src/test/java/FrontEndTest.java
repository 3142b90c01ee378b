/*
 * Boots once to the main menu and checks each front-end item. backToMainMenu waits up to a minute
 * after every test for screen 0, so each test must end by getting back there. Items are found in
 * menuItems by their code in the low 11 bits, and their flags are read from the high bits. The
 * new-game test plays level index 0 and then leaves it, so a game is in progress from then on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menus before play: sound, help, about, extra, new game and progress, MIDlet pause. */
public class FrontEndTest
{
    @BeforeClass
    public static void start()
    {
        Game.toMainMenu();
    }

    @After
    public void backToMainMenu()
    {
        Game.waitFor("the main menu", () -> Game.onScreen(0), 60000);
    }

    /**
     * Scans from index 1 up to two entries before the end and returns the whole entry, flags
     * included; a missing code gives -1, whose bits are all set, so a flag test on it reads as
     * set.
     */
    private static int item(int code)
    {
        for (int i = 1; i < GameController.menuItems.length - 2; i++)
        {
            if ((GameController.menuItems[i] & 2047) == code)
            {
                return GameController.menuItems[i];
            }
        }
        return -1;
    }

    @Test
    public void soundAnswerAndMenuSwitchIt()
    {
        // The sound question was answered No at boot, so sound starts off, and item 20 flips it
        // each time.
        assertFalse(GameController.soundOn);
        Game.select(20);
        assertTrue(GameController.soundOn);
        Game.select(20);
        assertFalse(GameController.soundOn);
    }

    @Test
    public void helpTurnsItsPagesAndGoesBack()
    {
        Game.select(19);
        Game.waitFor("help topics", () -> Game.onScreen(14), 5000);
        Game.select(142);
        Game.waitFor("a help page", () -> Game.onScreen(15), 5000);
        assertEquals(1, GameController.pageIndex);
        Game.key(Game.DOWN);
        // A single DOWN is expected to bring the scroll to 49 - 18 = 31.
        assertEquals("the page scrolls", 49 - 18, GameController.menuScroll);
        Game.key(Game.LEFT_SOFT);
        assertEquals(2, GameController.pageIndex);
        Game.key(Game.RIGHT_SOFT);
        Game.waitFor("help topics", () -> Game.onScreen(14), 5000);
        Game.key(Game.RIGHT_SOFT);
    }

    @Test
    public void aboutShowsTheTextGroupWithTheVersion()
    {
        Game.select(17);
        Game.waitFor("about", () -> Game.onScreen(2), 5000);
        assertEquals(1, GameController.aboutFirst);
        assertEquals(11, GameController.aboutEnd);
        Game.key(Game.RIGHT_SOFT);
    }

    @Test
    public void extraOpensItsLinkAndLosesTheBadge()
    {
        assertEquals(0, GameController.extraOpened);
        Game.select(16);
        Game.waitFor("the badge to go", () -> GameController.extraOpened == 1, 5000);
    }

    @Test
    public void newGameAsksBeforeErasingAGameInProgress()
    {
        // Bit 14 (0x4000) hides item 15, and it is set while no game is in progress.
        assertTrue("continue is hidden without a game", (item(15) & 0x4000) != 0);
        Game.select(14);
        Game.waitFor("level select", () -> Game.onScreen(1), 5000);
        assertEquals(39, GameController.menuItems[1] & 2047);
        // The mask 0xffff drops the sign extension of the short entry, leaving code 45 with bits
        // 15 and 13 (0xa000).
        assertEquals(45 | 0xa000, GameController.menuItems[2] & 0xffff);
        Game.key(Game.FIRE);
        Game.play();
        // Leave the level for the main menu: a game is now in progress.
        Game.leaveLevel();
        assertEquals(0, item(15) & 0x4000);
        assertEquals(0, GameController.currentLevel);
        Game.select(14);
        Game.waitFor("the erase question", () -> GameController.screenState == 6 && GameController.questionId == 24, 5000);
        Game.key(Game.LEFT_SOFT);
        Game.waitFor("level select", () -> Game.onScreen(1), 5000);
        assertEquals(6, GameController.currentLevel);
        Game.key(Game.RIGHT_SOFT);
    }

    @Test
    public void midletPauseStopsTheLoopAndResumeRepaints()
    {
        GloftSETT.instance.pauseApp();
        int frames = GameController.frameCount;
        Game.sleep(500);
        assertEquals(frames, GameController.frameCount);
        GloftSETT.instance.startApp();
        // Resuming must restart the loop, so frameCount rises again within two seconds.
        Game.waitFor("the loop", () -> GameController.frameCount > frames, 2000);
    }
}
