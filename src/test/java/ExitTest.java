/*
 * Checks that item 18 asks question 23. RIGHT_SOFT returns to the main menu with the players kept,
 * while LEFT_SOFT sets players to null, after which frameCount stays fixed for half a second
 * because the loop has stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest
{
    @Test
    public void exitAsksThenEndsTheMidlet()
    {
        Game.toMainMenu();
        Game.select(18);
        Game.waitFor("the quit question", () -> GameController.screenState == 6 && GameController.questionId == 23, 5000);
        Game.key(Game.RIGHT_SOFT);
        Game.waitFor("the main menu", () -> Game.onScreen(0), 5000);
        assertNotNull(GameController.players);
        Game.select(18);
        Game.key(Game.LEFT_SOFT);
        Game.waitFor("the players to be released", () -> GameController.players == null, 5000);
        int frames = GameController.frameCount;
        Game.sleep(500);
        assertEquals("the loop has ended", frames, GameController.frameCount);
    }
}
