/*
 * Runs the event interpreter's actions by building a one-group test map and calling
 * MainCanvas.runEvents through reflection. The run helper replaces the game's map list on every
 * call, so each call starts from a fresh map. Switches, flags, stats and static canvas fields are
 * not reset, so they carry over between calls and between tests in the same JVM. Each action is a
 * five-int row, and the group's third list gives the order in which the rows run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ActionTest {

    /**
     * Holds the map built by the latest run, so assertions can read its tiles, objects and group
     * state after the actions have run.
     */
    private static TileMap map;

    @BeforeClass
    public static void startGame() {
        // Game.title starts the MIDlet once per JVM and reaches the title screen, which gives
        // runEvents a live canvas to act on.
        Game.title();
    }

    /** Installs a fresh map holding one group of the given actions and runs it. */
    private static boolean run(int groupType, int[]... actions) {
        // The indexes are 0..n-1, so the group runs every supplied action in the order given;
        // three actions give {0, 1, 2}.
        int[] indexes = new int[actions.length];
        for (int i = 0; i < actions.length; i++) {
            indexes[i] = i;
        }
        // Builds an 8x8 map with one object row, no conditions and a single group whose type is
        // the argument.
        map = TestMap.build(8, 8, new int[][] {{4, 5, 8, 1, 0}}, new int[0][], actions,
                new int[][][] {{{groupType}, {}, indexes}}, "");
        Game.set("tileMaps", new TileMap[] {map});
        // Making group 0 active and resetting actionIndex to 0 makes runEvents start at the
        // group's first action; otherwise an index left by an earlier run would resume partway
        // through the group.
        Game.canvas.activeGroup = 0;
        MainCanvas.actionIndex = 0;
        // The Boolean result tells a group that ran to its end apart from one that stopped, which
        // the pause test relies on.
        return ((Boolean) Game.call("runEvents", 0, Boolean.FALSE)).booleanValue();
    }

    @Test
    public void switchTileObjectFacingSkillAndFlagActionsSetTheirValues() {
        boolean[] switches = (boolean[]) Game.get("switches");
        byte[] flags = (byte[]) Game.get("eventFlags");
        // Flag 20 is cleared first because the expected value after the flag actions below depends
        // on the value it starts from.
        flags[20] = 0;
        assertTrue(run(0, new int[] {2, 12, 1, 0, 0}, new int[] {9, 1, 2, 8, 0}, new int[] {10, 0, 5, 0, 0},
                new int[] {11, 0, 0, 0, 0}, new int[] {18, 4, 0, 0, 0}, new int[] {20, 3, 0, 0, 0},
                new int[] {22, 20, 110, 0, 0}, new int[] {22, 20, 110, 0, 0}, new int[] {22, 20, 119, 0, 0},
                new int[] {25, 3, 3, 9, 0}));
        assertTrue(switches[12]);
        assertEquals(8, map.tiles[1][2]);
        assertEquals(5, map.objectSprite[0]);
        assertEquals(0, map.objectActive[0]);
        assertEquals(4, MainCanvas.facingDir);
        assertEquals(1, ((byte[]) Game.get("learnedSkills"))[3]);
        assertEquals(1, flags[20]);
        assertEquals(9, map.tiles[3][3]);
        // A type 0 group is spent once it completes.
        assertEquals(-1, map.groupType[0]);
        // Completing the group also clears the active group.
        assertEquals(-1, Game.canvas.activeGroup);

        // With a type 1 group, the switch is cleared and flag 20 is set to 5, and the group type
        // stays 1 because only type 0 is spent.
        run(1, new int[] {2, 12, 0, 0, 0}, new int[] {22, 20, 5, 0, 0});
        assertFalse(switches[12]);
        assertEquals(5, flags[20]);
        assertEquals(1, map.groupType[0]);
    }

    @Test
    public void walkAndCameraActionsMoveStepByStep() {
        // The current and last positions are set together so the player starts at rest on (1, 3).
        Game.canvas.playerX = MainCanvas.lastPlayerX = 1;
        Game.canvas.playerY = MainCanvas.lastPlayerY = 3;
        run(1, new int[] {4, 3, 1, 0, 0}, new int[] {5, 2, 6, 0, 0});
        assertEquals(3, Game.canvas.playerX);
        assertEquals(1, Game.canvas.playerY);
        assertEquals(3, MainCanvas.lastPlayerX);
        assertEquals(1, MainCanvas.lastPlayerY);
        assertEquals(2, MainCanvas.facingDir);
        assertEquals(2, map.originX);
        assertEquals(6, map.originY);

        // Parameter -1 centres on the object the text index names.
        run(1, new int[] {5, -1, 0, 0, 0});
        assertEquals(4, map.originX);
        assertEquals(5, map.originY);
    }

    @Test
    public void pauseActionStopsTheGroup() {
        boolean[] switches = (boolean[]) Game.get("switches");
        switches[12] = false;
        // run returns false because the pause action stops the group, so actionIndex stays 0, the
        // group stays active and the switch action after it never runs.
        assertFalse(run(1, new int[] {15, 0, 0, 0, 0}, new int[] {2, 12, 1, 0, 0}));
        assertEquals(0, MainCanvas.actionIndex);
        assertEquals(0, Game.canvas.activeGroup);
        assertFalse(switches[12]);
    }

    @Test
    public void statActionsLevelTheCompanionHealAndAdd() {
        // resetState gives known stats, so the level and HP results below are predictable.
        Game.call("resetState");
        short[] stats = Game.stats();
        stats[0] = 3;
        // With the hero at level 3, the test expects the companion's level at index 10 to become 3
        // and index 51 to become 60.
        run(1, new int[] {17, 99, 0, 0, 0});
        assertEquals(3, stats[10]);
        assertEquals(60, stats[51]);

        stats[2] = 1;
        stats[14] = 0;
        // Current HP and MP of both heroes are lowered first; afterwards each current value equals
        // its maximum, and index 5 ends 3 above the 999 the assertion implies it held before.
        run(1, new int[] {17, 2, 0, 0, 0}, new int[] {17, 5, 3, 0, 0});
        assertEquals(stats[1], stats[2]);
        assertEquals(stats[3], stats[4]);
        assertEquals(stats[11], stats[12]);
        assertEquals(stats[13], stats[14]);
        assertEquals(999 + 3, stats[5]);
    }
}
