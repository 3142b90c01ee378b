import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class BootTest
{
    @BeforeClass
    public static void start()
    {
        Game.boot();
    }

    @Test
    public void loadsThenAsksForSoundAndSeesTheAnswer()
    {
        Game.waitFor("the sound question", () -> GameController.screenState == 6 && GameController.navPage == 22, 20000);
        assertTrue(GameController.sheets[4] != null && GameController.sheets[68] != null);
        assertEquals(172, GameController.texts.length);
        Game.key(Game.LEFT_SOFT);
        Game.waitFor("the title screen", () -> GameController.screenState == 5 && GameController.screenId == 3, 5000);
        assertTrue(GameController.soundOn);
    }
}
