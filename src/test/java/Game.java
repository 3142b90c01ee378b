import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: boots the real MIDlet headless in this JVM (one game per test class, see the
 * surefire settings) and drives it through the canvas's own key handlers.
 */
final class Game
{
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    static void boot()
    {
        Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--usesystemclassloader",
            "--propertiesjad", "target/GloftSETT.jad", "--resizableDevice", "128", "160", "GloftSETT"}));
        host.setDaemon(true);
        host.start();
        waitFor("the controller", () -> GloftSETT.gameController != null, 10000);
    }

    // Boots and answers the sound question, then leaves the title screen for the main menu.
    static void toMainMenu()
    {
        boot();
        waitFor("the sound question", () -> GameController.screenState == 6 && GameController.navPage == 22, 20000);
        key(RIGHT_SOFT);
        waitFor("the title screen", () -> GameController.screenState == 5 && GameController.screenId == 3, 5000);
        key(Canvas.KEY_NUM5);
        waitFor("the main menu", () -> GameController.screenId == 0 && GameController.holdTimer == 0, 5000);
    }

    // Main menu, New game, then level (0 to 5) on the level select screen, until it is played.
    static void startLevel(int level)
    {
        toMainMenu();
        select(14);
        waitFor("level select", () -> GameController.screenId == 1 && GameController.holdTimer == 0, 5000);
        while (GameController.selectedIndex != level + 1)
        {
            key(GameController.selectedIndex > level + 1 ? Canvas.KEY_NUM2 : Canvas.KEY_NUM8);
        }
        key(Canvas.KEY_NUM5);
        waitFor("the level", () -> GameController.screenState == 8 && GameController.levelPhase == 0 && GameController.currentSet < 0, 30000);
    }

    // Moves the menu cursor to the item with this code and fires it.
    static void select(int code)
    {
        for (int i = 0; (GameController.menuItems[GameController.selectedIndex] & 2047) != code; i++)
        {
            assertTrue("item " + code + " not on screen " + GameController.screenId, i < 20);
            key(Canvas.KEY_NUM8);
        }
        key(Canvas.KEY_NUM5);
    }

    // Presses and releases a device key, a frame apart.
    static void key(int keyCode)
    {
        GloftSETT.gameController.keyPressed(keyCode);
        sleep(200);
        GloftSETT.gameController.keyReleased(keyCode);
        sleep(200);
    }

    static void waitFor(String what, BooleanSupplier done, long ms)
    {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean())
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(50);
        }
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }
}
