/*
 * Starts with saved progress through level 5, so the level select opens on entry 6, the last
 * level. Building on plots 6, 10 and 4 wins that level, and firing leads from the result screen
 * (5) to the ending (16) and then to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest
{
    @Test
    public void theLastLevelsWinLeadsToTheEnding()
    {
        Game.toMainMenu(5);
        Game.select(15);
        Game.waitFor("level select", () -> Game.onScreen(1), 5000);
        assertEquals(6, GameController.selectedIndex);
        Game.key(Game.FIRE);
        Game.play();
        for (int plot : new int[] {6, 10, 4})
        {
            Game.build(plot, plot == 4 ? 1 : 10);
            Game.settle();
        }
        Game.waitFor("the result", () -> Game.onScreen(5), 60000);
        Game.fire();
        Game.waitFor("the ending", () -> Game.onScreen(16), 5000);
        Game.fire();
        Game.waitFor("the main menu", () -> Game.onScreen(0), 5000);
    }
}
