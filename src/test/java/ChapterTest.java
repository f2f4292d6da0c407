/*
 * Follows the exits between map 0 and map 1, then chains through chapter scenes 1 to 6 by walking
 * the same route in each one. After the last scene the game ends on title screen 11.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChapterTest {

    /**
     * Checks the map index and the player's tile together.
     */
    private static void assertAt(int map, int x, int y) {
        assertEquals(map, Game.num("currentMap"));
        assertEquals(x, Game.canvas.playerX);
        assertEquals(y, Game.canvas.playerY);
    }

    @Test
    public void exitsChangeMapAndChapterUpToTheEnd() {
        Game.field();
        Game.walk(Game.UP, Game.UP, Game.UP, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT);
        assertAt(1, 2, 4);
        Game.press(Game.LEFT);
        assertAt(0, 9, 2);
        Game.press(Game.RIGHT);
        assertAt(1, 2, 4);

        // The room's far corner: a message, then the next chapter.
        Game.walk(Game.UP, Game.UP, Game.UP, Game.RIGHT, Game.RIGHT);
        Game.press(Game.FIRE);
        // Each scene starts on map 0 at (4, 4); the step counter is reset to -128 so no random
        // battle interrupts the walk.
        for (int scene = 1; scene <= 6; scene++) {
            Game.waitScreen(1);
            Game.settle();
            assertEquals(scene, Game.num("sceneIndex"));
            assertAt(0, 4, 4);
            Game.set("stepCounter", Byte.valueOf((byte) -128));
            Game.walk(Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.DOWN, Game.DOWN, Game.DOWN);
            // Before scene 6, a further DOWN takes the exit that loads the next scene; after the
            // loop, DOWN from scene 6 ends on the title.
            if (scene < 6) {
                Game.press(Game.DOWN);
            }
        }
        Game.press(Game.DOWN);
        assertEquals(11, MainCanvas.screenId);
    }
}
