/*
 * Plays real levels through simulated keys: raiders and towers, the pause menu, winning, losing,
 * saving progress, score tiers, packed stats and hit damage. The whole class shares one running
 * game, started at level 0 once, and before each test the state left by the previous test is
 * undone: a pending loss question is answered, a return to the title screen is followed by the
 * menus back into a level, and the level is restarted. Tests watch controller and sprite fields
 * and wait on them with timeouts, since the game runs on its own loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Raiders and towers, the pause menu, winning and losing, and the end of the last level. */
public class DefenceTest
{
    @BeforeClass
    public static void start()
    {
        Game.toMainMenu();
        Game.startLevel(0);
    }

    @Before
    public void freshLevel()
    {
        // Screen state 6 with question 27 is what the loss test waits for after three lives are
        // lost; the left soft key answers it and play resumes.
        if (GameController.screenState == 6 && GameController.questionId == 27)
        {
            Game.key(Game.LEFT_SOFT);
            Game.play();
        }
        // The pause test leaves the game on the title screen, so the way back runs through the
        // main menu, item 15 and level select, moving up until the selection is at index 1.
        if (Game.onScreen(3))
        {
            Game.key(Game.FIRE);
            Game.waitFor("the main menu", () -> Game.onScreen(0), 5000);
            Game.select(15);
            Game.waitFor("level select", () -> Game.onScreen(1), 5000);
            while (GameController.selectedIndex != 1)
            {
                Game.key(Game.UP);
            }
            Game.key(Game.FIRE);
            Game.play();
        }
        // Restarting here gives every test a fresh level whichever way it got back.
        Game.restart();
    }

    @Test
    public void aWaveIsFoughtOffByATower()
    {
        Game.build(6, 10);
        Game.settle();
        // The camp is found as the entity of type 30.
        Sprite camp = GameController.spriteTable[Screens.findEntityByType(30)];
        // attrs[1] turning positive marks a wave on its way; the waits allow up to 40 s for it and
        // then for the first kill.
        Game.waitFor("a wave", () -> camp.attrs[1] > 0, 40000);
        Game.waitFor("a raider shot down", () -> Sprite.killCount > 0, 40000);
        // Fewer than three lives lost keeps the level from the loss that aLossOffersARetry waits
        // for.
        assertTrue(Sprite.livesLost < 3);
    }

    @Test
    public void pauseResumesRestartsAndLeavesForTheMainMenu()
    {
        Game.key(Game.RIGHT_SOFT);
        Game.waitFor("the pause menu", () -> Game.onScreen(6), 5000);
        // Item 30 resumes, back to play state 8.
        Game.select(30);
        Game.waitFor("play", () -> GameController.screenState == 8, 5000);
        Game.restart();
        // A restart sets resource 0 back to 12.
        assertEquals(12, GameController.resources[0]);
        Game.key(Game.RIGHT_SOFT);
        Game.waitFor("the pause menu", () -> Game.onScreen(6), 5000);
        // Item 32 raises question 25; accepting it goes to the title screen and leaves mapCols at
        // -1.
        Game.select(32);
        Game.waitFor("the question", () -> GameController.screenState == 6 && GameController.questionId == 25, 5000);
        Game.key(Game.LEFT_SOFT);
        Game.waitFor("the title screen", () -> Game.onScreen(3), 10000);
        assertEquals(-1, GameController.mapCols);
    }

    @Test
    public void aWinUnlocksTheNextLevelAndIsSaved()
    {
        Game.build(3, 0);
        Game.settle();
        Game.build(6, 10);
        Game.settle();
        // The countdown starts before the win, seen as level phase 4, and then the result screen 5
        // appears.
        Game.waitFor("the countdown", () -> GameController.countdownEntity >= 0, 5000);
        Game.waitFor("the win", () -> GameController.levelPhase == 4, 40000);
        Game.waitFor("the result", () -> Game.onScreen(5), 10000);
        // One win unlocks level 1 and counts one win for level 0.
        assertEquals(1, GameController.maxUnlocked);
        assertEquals(1, GameEngine.getTimesWon(0));
        Game.fire();
        Game.waitFor("level select", () -> Game.onScreen(1), 5000);
        assertEquals(40, GameController.menuItems[2]);
        // The save record is read back by a new controller.
        GameController.maxUnlocked = 0;
        new GameController(GloftSETT.instance, Display.getDisplay(GloftSETT.instance));
        assertEquals(1, GameController.maxUnlocked);
        // A level is started again so the next test's setup finds the game in play.
        Game.key(Game.DOWN);
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        Game.play();
    }

    @Test
    public void aLossOffersARetry()
    {
        // With no tower built the raiders get through; up to 90 s are allowed for three lives to
        // be lost.
        Game.waitFor("the loss", () -> GameController.screenState == 6 && GameController.questionId == 27, 90000);
        assertTrue(Sprite.livesLost >= 3);
        Game.key(Game.LEFT_SOFT);
        Game.play();
        // A retry sets the lost lives back to 0.
        assertEquals(0, Sprite.livesLost);
    }

    @Test
    public void theRaidersWaitWhileAStoryTextIsOpen()
    {
        Game.reload();
        Game.waitFor("the first text", () -> GameController.screenState == 8 && GameController.dialogTextId == 0, 30000);
        Sprite camp = GameController.spriteTable[Screens.findEntityByType(30)];
        // The camp's clock is moved on to its first wave; the raiders need some 13 s to reach the base.
        camp.attrs[0] = Sprite.levelStats[camp.attrs[2] * 10] - 1;
        // Sleeping 16 s, longer than the walk, shows the raiders were held: no life lost and the
        // text still open.
        Game.sleep(16000);
        assertEquals(0, Sprite.livesLost);
        assertEquals(0, GameController.dialogTextId);
        // Closing the text lets the wave start within 5 s, with the game back in play state 8.
        Game.play();
        Game.waitFor("the wave", () -> camp.attrs[1] > 0, 5000);
        assertEquals(8, GameController.screenState);
    }

    @Test
    public void tiersFollowTheScoreBands()
    {
        // Bands: under 40 is tier 2, 40 to 74 tier 1, 75 and up tier 0.
        assertEquals(2, GameEngine.getTier(39));
        assertEquals(1, GameEngine.getTier(40));
        assertEquals(1, GameEngine.getTier(74));
        assertEquals(0, GameEngine.getTier(75));
        int ticks = GameController.timeAndStars[0];
        // 1260 ticks score 70 and 21000 ticks score 0; the real tick count is put back afterwards.
        GameController.timeAndStars[0] = 42 * 30;
        assertEquals(70, GameController.computeScore());
        GameController.timeAndStars[0] = 42 * 500;
        assertEquals(0, GameController.computeScore());
        GameController.timeAndStars[0] = ticks;
    }

    @Test
    public void statsPackTimesWonAndTier()
    {
        byte saved = GameController.stats[3];
        // The stats byte keeps the tier from bit 3 up and times won in the low three bits, so tier
        // 1 with a capped 7 gives 15.
        GameEngine.setBestTier(3, 1);
        GameEngine.setTimesWon(3, 9);
        assertEquals(1, GameEngine.getBestTier(3));
        assertEquals("times won are capped at 7", 7, GameEngine.getTimesWon(3));
        assertEquals(1 << 3 | 7, GameController.stats[3]);
        GameController.stats[3] = saved;
    }

    @Test
    public void hitsAreCutByDefenceAndShieldsAndKill() throws Exception
    {
        // takeHit is private, so it is called through reflection.
        Method hit = Sprite.class.getDeclaredMethod("takeHit", int.class, Sprite.class);
        hit.setAccessible(true);
        Sprite tower = new Sprite(7, new int[] {0, 10, 0, 0}, -1, 0, 0, 997);
        Sprite armoured = new Sprite(20, new int[] {2}, 11, 0, 0, 996);
        armoured.assignTask(-1, 1, 0, -1);
        hit.invoke(armoured, 10, tower);
        assertEquals("10 less 10 per cent, an eighth through the shield", 14, armoured.attrs[33]);
        assertEquals(2, armoured.attrs[32]);
        Sprite raider = new Sprite(20, new int[] {1}, 11, 0, 0, 995);
        raider.assignTask(-1, 1, 0, -1);
        hit.invoke(raider, 5, tower);
        assertEquals(7, raider.attrs[33]);
        // A hit of 9 with 7 left stops at 0 rather than going negative and puts the raider in
        // state 5.
        hit.invoke(raider, 9, tower);
        assertEquals(0, raider.attrs[33]);
        assertEquals("dying", 5, raider.attrs[0]);
    }
}
