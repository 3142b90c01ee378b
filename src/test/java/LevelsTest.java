import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Levels 2 to 5 load with their own text group, objective, raiders and lives; new types are announced, and
 * output goes to the nearest building that uses it.
 */
public class LevelsTest
{
    @Test
    public void eachLevelLoadsItsOwnTextObjectiveAndLives()
    {
        // Levels 0 to 4 count as won, so levels 1 to 4 can be chosen with Continue.
        Game.toMainMenu(5);
        String first = null;
        for (int level = 1; level <= 4; level++)
        {
            Game.select(15);
            Game.waitFor("level select", () -> Game.onScreen(1), 5000);
            while (GameController.selectedIndex != level + 1)
            {
                Game.key(Game.UP);
            }
            Game.key(Game.FIRE);
            Game.play();
            assertEquals(level, GameController.currentLevel);
            // Each level's first objective text must differ from the previous level's.
            String label = new String(GameController.textChunks[GameController.listIds[0]]);
            assertTrue(label, label.length() > 0 && !label.equals(first));
            first = label;
            assertEquals(1, GameController.listCount);
            Sprite lives = GameController.spriteTable[Screens.findEntityByType(49)];
            assertEquals(26, lives.kind);
            assertTrue(lives.isArmed());
            // The type 30 sprite carries the level number in attrs[2].
            assertEquals(level, GameController.spriteTable[Screens.findEntityByType(30)].attrs[2]);
            if (level == 1)
            {
                // The smithy of level 2 is announced once a woodcutter and a quarry stand.
                assertEquals(2, GameController.typeStatus[6]);
                Sprite woodcutter = Game.buildInstead(7, 0);
                Game.settle();
                Game.build(4, 1);
                Game.waitFor("the new building", () -> Game.onScreen(12), 5000);
                assertEquals(6, GameController.announcedType);
                Game.fire();
                assertEquals(1, GameController.typeStatus[6]);
                Game.settle();
                // Wood goes to the smithy, which is nearer the woodcutter than the base. The base is kept
                // out of wood, as the smithy may otherwise fill up from it each time before the woodcutter ships.
                Sprite smithy = Game.buildInstead(3, 6);
                Game.waitFor("wood carried to the smithy", () -> {
                    GameController.resources[0] = 0;
                    return carried(0, woodcutter, smithy);
                }, 60000);
                Game.settle();
            }
            if (level == 2)
            {
                // The smithy, known since level 2, waits for a woodcutter and a quarry.
                Game.open(3, 8);
                // Flag 0x1000 shows the smithy as known but still waiting on its conditions.
                assertEquals(0x1000, GameController.menuItems[7] & 0x7800);
                Game.key(Game.RIGHT_SOFT);
                Game.settle();
            }
            Game.leaveLevel();
        }
    }

    // True while a carrier takes this resource from one building's output to another building.
    private static boolean carried(int resource, Sprite from, Sprite to)
    {
        for (int i = 0; i < GameController.itemCount; i++)
        {
            Sprite carrier = GameController.itemList[i];
            // A carrier is kind 29, state 4 while carrying, with its resource in attrs[30] and its
            // source and destination tile indexes in attrs[5] and attrs[6].
            if (carrier.kind == 29 && carrier.attrs[2] == 4 && carrier.attrs[30] == resource && carrier.attrs[5] == from.tileIndex
                && carrier.attrs[6] == to.tileIndex)
            {
                return true;
            }
        }
        return false;
    }
}
