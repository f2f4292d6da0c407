/*
 * Checks each trigger condition type through MainCanvas.groupMatches on one installed map. The map
 * has six groups that each hold one condition and a seventh that needs conditions 1 and 2
 * together. standAt sets the current and last tile alike, so the player counts as at rest. Tests
 * put the player back at (0, 0) and clear firstFrame, so later tests start from the same state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConditionTest {

    @BeforeClass
    public static void installMap() {
        Game.title();
        // Five-int conditions; the tests below show that type 2 covers the rectangle x 2..3, y
        // 4..5, type 3 the faced tile (6, 7), type 4 switch 12, type 5 level 7 and type 6 flag 20
        // equal to 3.
        int[][] conditions = {{1, 0, 0, 0, 0}, {2, 2, 4, 3, 5}, {3, 6, 7, 0, 0}, {4, 12, 1, 0, 0},
            {5, 7, 0, 0, 0}, {6, 20, 3, 0, 0}};
        int[][][] groups = new int[7][][];
        for (int i = 0; i < 6; i++) {
            // Group i has type 1 and condition i alone, so matches(i) tests condition i by itself.
            groups[i] = new int[][] {{1}, {i}, {}};
        }
        // Group 6 combines conditions 1 and 2, so it holds only when the player stands at rest in
        // the rectangle and faces (6, 7).
        groups[6] = new int[][] {{1}, {1, 2}, {}};
        Game.set("tileMaps", new TileMap[] {TestMap.build(8, 8, new int[0][], conditions, new int[0][], groups, "")});
        // firstFrame is cleared so condition type 1 fails unless a test sets it.
        Game.set("firstFrame", Boolean.FALSE);
        standAt(0, 0);
    }

    private static void standAt(int x, int y) {
        Game.canvas.playerX = MainCanvas.lastPlayerX = (byte) x;
        Game.canvas.playerY = MainCanvas.lastPlayerY = (byte) y;
    }

    private static boolean matches(int group) {
        return ((Boolean) Game.call("groupMatches", 0, (byte) group)).booleanValue();
    }

    @Test
    public void type1HoldsOnlyOnTheFirstFrame() {
        assertFalse(matches(0));
        Game.set("firstFrame", Boolean.TRUE);
        assertTrue(matches(0));
        Game.set("firstFrame", Boolean.FALSE);
    }

    @Test
    public void type2PutsThePlayerInsideTheRectangleAtRest() {
        standAt(2, 4);
        assertTrue(matches(1));
        standAt(3, 5);
        assertTrue(matches(1));
        standAt(4, 5);
        assertFalse(matches(1));
        standAt(2, 3);
        assertFalse(matches(1));
        standAt(2, 4);
        // A last position that differs from the current one means the player is moving, so the
        // rectangle condition fails even inside it.
        MainCanvas.lastPlayerX = 1;
        assertFalse(matches(1));
        standAt(0, 0);
    }

    @Test
    public void type3MatchesTheFacedTileAndAllConditionsMustHold() {
        Game.set("faceX", Byte.valueOf((byte) 6));
        Game.set("faceY", Byte.valueOf((byte) 7));
        assertTrue(matches(2));
        // At (0, 0) the rectangle part fails, so group 6 only matches once the player stands on
        // (3, 4).
        assertFalse(matches(6));
        standAt(3, 4);
        assertTrue(matches(6));
        Game.set("faceY", Byte.valueOf((byte) 8));
        assertFalse(matches(2));
        standAt(0, 0);
    }

    @Test
    public void type4MatchesASwitch() {
        boolean[] switches = (boolean[]) Game.get("switches");
        switches[12] = true;
        assertTrue(matches(3));
        switches[12] = false;
        assertFalse(matches(3));
    }

    @Test
    public void type5MatchesTheLevelOfTheBattleJustWon() {
        Game.set("triggerId", Byte.valueOf((byte) 7));
        assertTrue(matches(4));
        Game.set("triggerId", Byte.valueOf((byte) 3));
        assertFalse(matches(4));
    }

    @Test
    public void type6MatchesAFlag() {
        byte[] flags = (byte[]) Game.get("eventFlags");
        flags[20] = 3;
        assertTrue(matches(5));
        flags[20] = 4;
        assertFalse(matches(5));
        // Checking conditions leaves the screen on the title, 11.
        assertEquals(11, MainCanvas.screenId);
    }
}
