/*
 * Changes many kinds of saved state on map 1, saves, returns to the title and continues. It then
 * expects every change back: scene, map and position, stats, item counts, money, a switch, a flag,
 * a map tile and the quest text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void continueRestoresWhatWasSaved() {
        Game.field();
        Game.walk(Game.UP, Game.UP, Game.UP, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.UP);
        short[] stats = Game.stats();
        stats[5] = 1234;
        // 28000 exercises a value far beyond a byte, so the stat must be kept in full to pass.
        stats[50] = 28000;
        stats[51] = 77;
        ((byte[]) Game.get("itemCounts"))[3] = 7;
        ((byte[]) Game.get("itemCounts"))[40] = 2;
        Game.set("money", Short.valueOf((short) 777));
        ((boolean[]) Game.get("switches"))[5] = true;
        ((byte[]) Game.get("eventFlags"))[30] = 9;
        Game.map().tiles[0][0] = 3;
        Game.set("questText", "q");
        // Save, then back to the title.
        Game.press(Game.SOFT_LEFT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_LEFT);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(11, MainCanvas.screenId);

        // The title's second entry, index 1, continues from the save.
        Game.press(Game.DOWN);
        assertEquals(1, Game.num("titleIndex"));
        Game.press(Game.FIRE);
        Game.waitScreen(1);
        // Read again after loading so the assertions see the array the canvas holds now.
        stats = Game.stats();
        assertEquals(0, Game.num("sceneIndex"));
        // The player is back at (2, 3) on map 1, where the walk above stopped.
        assertEquals(1, Game.num("currentMap"));
        assertEquals(2, Game.canvas.playerX);
        assertEquals(3, Game.canvas.playerY);
        assertEquals(1234, stats[5]);
        assertEquals(28000, stats[50]);
        assertEquals(77, stats[51]);
        assertEquals(7, ((byte[]) Game.get("itemCounts"))[3]);
        assertEquals(2, ((byte[]) Game.get("itemCounts"))[40]);
        assertEquals(777, Game.num("money"));
        assertTrue(((boolean[]) Game.get("switches"))[5]);
        assertEquals(9, ((byte[]) Game.get("eventFlags"))[30]);
        assertEquals(3, Game.map().tiles[0][0]);
        assertEquals("q", Game.get("questText"));
    }
}
