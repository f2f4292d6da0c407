import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WalkTest {

    private static void assertAt(int x, int y) {
        assertEquals(x, Game.canvas.playerX);
        assertEquals(y, Game.canvas.playerY);
    }

    @Test
    public void eachDirectionMovesOneTileAndBlocksAndEdgesStop() {
        Game.field();
        Game.press(Game.UP);
        assertAt(5, 4);
        assertEquals(2, MainCanvas.facingDir);
        Game.press(Game.DOWN);
        assertAt(5, 5);
        Game.press(Game.LEFT);
        assertAt(4, 5);
        Game.press(Game.RIGHT);
        assertAt(5, 5);
        // 1/3/7/9 are left, up, down and right.
        Game.walk(49, 51, 55, 57);
        assertAt(5, 5);

        // The villager's tile at (8,4) blocks.
        Game.walk(Game.UP, Game.RIGHT, Game.RIGHT, Game.RIGHT);
        assertAt(7, 4);
        assertEquals(4, MainCanvas.facingDir);

        // The room of map 1 has no wall: its edge stops the hero.
        Game.walk(Game.UP, Game.UP, Game.RIGHT, Game.RIGHT, Game.RIGHT);
        assertEquals(1, Game.num("currentMap"));
        assertAt(2, 4);
        Game.walk(Game.UP, Game.UP, Game.UP, Game.UP);
        assertAt(2, 0);
        Game.press(Game.UP);
        assertAt(2, 0);
    }
}
