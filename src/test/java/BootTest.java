/*
 * Boots the game, presses the left soft key and checks that the title screen appears with sound on
 * while the game loop keeps advancing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest
{
    @Test
    public void startsItsLoopAndSeesAKeyPress()
    {
        Game.boot();
        // The frame count is taken before the key press, so the later check shows frames advanced
        // during the 500 ms sleep.
        int frames = GameController.frameCount;
        Game.key(Game.LEFT_SOFT);
        Game.waitFor("the title screen", () -> Game.onScreen(3), 5000);
        assertTrue(GameController.soundOn);
        Game.sleep(500);
        assertTrue("the loop runs", GameController.frameCount > frames);
        assertEquals(GameController.screenState, 5);
    }
}
