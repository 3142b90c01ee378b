import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: boots the real MIDlet headless in this JVM (one game per test class, see the
 * surefire settings) and drives it through the canvas's own key handlers.
 */
final class Game
{
    /**
     * The soft key codes, as passed to the canvas's keyPressed.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = Canvas.KEY_NUM5;
    static final int UP = Canvas.KEY_NUM2;
    static final int DOWN = Canvas.KEY_NUM8;
    static final int LEFT = Canvas.KEY_NUM4;
    static final int RIGHT = Canvas.KEY_NUM6;

    static void boot()
    {
        Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--usesystemclassloader",
            "--propertiesjad", "target/GloftSETT.jad", "--resizableDevice", "128", "160", "GloftSETT"}));
        host.setDaemon(true);
        host.start();
        waitFor("the controller", () -> GloftSETT.gameController != null, 10000);
        // The sound question (22) is the first screen after boot. The waits allow for a slow start
        // of the emulator.
        waitFor("the sound question", () -> GameController.screenState == 6 && GameController.questionId == 22, 20000);
    }

    // Boots, answers the sound question with No, and leaves the title screen for the main menu.
    static void toMainMenu()
    {
        toMainMenu(0);
    }

    // The same with progress as saved after winning the levels before "unlocked" (0 to 5).
    static void toMainMenu(int unlocked)
    {
        boot();
        if (unlocked > 0)
        {
            // Progress is set while the sound question is still up, before any menu is shown.
            GameController.maxUnlocked = unlocked;
            GameController.currentLevel = unlocked;
        }
        key(RIGHT_SOFT);
        waitFor("the title screen", () -> onScreen(3), 5000);
        key(FIRE);
        waitFor("the main menu", () -> onScreen(0), 5000);
    }

    // From the main menu: New game, then the level (0 to 5) on the level select screen.
    static void startLevel(int level)
    {
        select(14);
        waitFor("level select", () -> onScreen(1), 5000);
        // Item 1 is level 0, so level n sits at index n + 1.
        while (GameController.selectedIndex != level + 1)
        {
            key(GameController.selectedIndex > level + 1 ? UP : DOWN);
        }
        key(FIRE);
        play();
    }

    // Waits for play, closing the welcome screen and paging the level's story texts.
    static void play()
    {
        // This requires the level to show at least one story text. Without one, the loop only ends
        // by failing after 40 s.
        long end = System.currentTimeMillis() + 40000;
        boolean story = false;
        do
        {
            assertTrue("the level did not start", System.currentTimeMillis() < end);
            story |= GameController.screenState == 8 && GameController.dialogTextId >= 0;
            // FIRE closes the welcome screen (state 9) and pages story texts, and it is sent only
            // once a text has been seen in play.
            if (GameController.screenState == 9 || story && GameController.dialogTextId >= 0)
            {
                key(FIRE);
            }
            sleep(300);
        }
        while (!story || GameController.screenState != 8 || GameController.levelPhase != 0 || GameController.dialogTextId >= 0);
    }

    // Leaves the level for the main menu, from the pause menu.
    static void leaveLevel()
    {
        key(RIGHT_SOFT);
        waitFor("the pause menu", () -> onScreen(6), 5000);
        select(32);
        key(LEFT_SOFT);
        waitFor("the title screen", () -> onScreen(3), 10000);
        key(FIRE);
        waitFor("the main menu", () -> onScreen(0), 5000);
    }

    // Restarts the level being played, from the pause menu.
    static void restart()
    {
        reload();
        play();
    }

    // Chooses Restart in the pause menu and waits for the level to reload.
    static void reload()
    {
        settle();
        key(RIGHT_SOFT);
        waitFor("the pause menu", () -> onScreen(6), 5000);
        select(31);
        key(LEFT_SOFT);
        // State 4 is the level reload.
        waitFor("the reload", () -> GameController.screenState == 4, 5000);
    }

    // Builds on this plot the unit type its build menu starts on, and waits until it works.
    static Sprite build(int plotCode, int type)
    {
        open(plotCode, 8);
        // Item 1 of the build menu is type 0, so type n sits at index n + 1.
        org.junit.Assert.assertEquals(type, GameController.selectedIndex - 1);
        return buildSelected(plotCode);
    }

    // Builds this unit type on a plot whose build menu starts on another, and waits until it works.
    static Sprite buildInstead(int plotCode, int type)
    {
        open(plotCode, 8);
        for (int i = 0; GameController.selectedIndex != type + 1; i++)
        {
            assertTrue("type " + type + " not in the build menu", i < 20);
            key(DOWN);
        }
        return buildSelected(plotCode);
    }

    private static Sprite buildSelected(int plotCode)
    {
        key(FIRE);
        Sprite site = GameController.spriteTable[Screens.findEntityByType(plotCode)];
        // A site is kind 5 with state 3 while it is built, then state 4 once it works, which can
        // take up to a minute.
        waitFor("the construction", () -> site.kind == 5 && site.attrs[0] == 3, 5000);
        waitFor("the building", () -> site.attrs[0] == 4, 60000);
        return site;
    }

    // Lets a frame or two pass, closes the objectives if they opened, and waits for play.
    static void settle()
    {
        sleep(800);
        // The objectives screen (10) can open on its own after a building is finished.
        if (onScreen(10))
        {
            fire();
        }
        waitFor("play", () -> GameController.screenState == 8, 10000);
    }

    // Opens the menu of the sprite with this type code with FIRE.
    static void open(int typeCode, int screen)
    {
        pointAt(typeCode);
        key(FIRE);
        waitFor("screen " + screen, () -> onScreen(screen), 5000);
    }

    static boolean onScreen(int id)
    {
        // Menus show in state 5 or 9, and they take keys only once the hold timer has run out.
        return (GameController.screenState == 5 || GameController.screenState == 9) && GameController.screenId == id && GameController.holdTimer == 0;
    }

    // Moves the menu cursor to the item with this code and fires it.
    static void select(int code)
    {
        // Matches on the low 11 bits and gives up after 20 DOWN presses.
        for (int i = 0; (GameController.menuItems[GameController.selectedIndex] & 2047) != code; i++)
        {
            assertTrue("item " + code + " not on screen " + GameController.screenId, i < 20);
            key(DOWN);
        }
        fire();
    }

    // Moves the map cursor until it points at the sprite with this type code.
    static Sprite pointAt(int typeCode)
    {
        int spriteIndex = Screens.findEntityByType(typeCode);
        Sprite target = GameController.spriteTable[spriteIndex];
        for (int i = 0; i < 40; i++)
        {
            Sprite now = GameEngine.getEntity(Sprite.targetIndex);
            if (now == target)
            {
                return target;
            }
            // Distances are in whole units after >> 8. The dead zone is 8 across and 4 down, so dx
            // = 20 and dy = -2 gives h = 1, v = 0 and the key RIGHT.
            int dx = target.posX - GameController.cursorSprite.posX >> 8;
            int dy = target.posY - GameController.cursorSprite.posY >> 8;
            int h = dx > 8 ? 1 : dx < -8 ? -1 : 0;
            int v = dy > 4 ? 1 : dy < -4 ? -1 : 0;
            int[][] keys = {{Canvas.KEY_NUM1, UP, Canvas.KEY_NUM3}, {LEFT, 0, RIGHT}, {Canvas.KEY_NUM7, DOWN, Canvas.KEY_NUM9}};
            // Inside both dead zones with no target, no key would move the cursor.
            assertTrue("cursor stuck next to " + typeCode, h != 0 || v != 0);
            key(keys[v + 1][h + 1]);
        }
        throw new AssertionError("cursor did not reach " + typeCode);
    }

    // FIRE on a menu item, which acts once its hold mark has shown.
    static void fire()
    {
        key(FIRE);
        waitFor("the item's action", () -> GameController.holdTimer == 0, 3000);
    }

    // Presses and releases a device key within one frame, then lets a frame pass.
    static void key(int keyCode)
    {
        GloftSETT.gameController.keyPressed(keyCode);
        sleep(20);
        GloftSETT.gameController.keyReleased(keyCode);
        sleep(300);
    }

    static void waitFor(String what, BooleanSupplier done, long ms)
    {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean())
        {
            assertTrue("timed out waiting for " + what + " in state " + GameController.screenState + ", screen " + GameController.screenId
                + ", phase " + GameController.levelPhase + ", text " + GameController.dialogTextId, System.currentTimeMillis() < end);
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
            // Wrapped so the helpers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
