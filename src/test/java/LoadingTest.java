/*
 * Runs a single type 1 group holding action 24 with arguments 2, 0, 3, 6. The test expects scene 2
 * to load onto the field with the player at (3, 6) and the map's x origin at 3.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoadingTest {

    @Test
    public void chapterActionLoadsASceneAtAGivenTile() {
        Game.title();
        Game.set("tileMaps", new TileMap[] {TestMap.build(4, 4, new int[0][], new int[0][],
                new int[][] {{24, 2, 0, 3, 6}}, new int[][][] {{{1}, {}, {0}}}, "")});
        Game.canvas.activeGroup = 0;
        MainCanvas.actionIndex = 0;
        Game.call("runEvents", 0, Boolean.FALSE);
        assertEquals(1, MainCanvas.screenId);
        assertEquals(2, Game.num("sceneIndex"));
        assertEquals(3, Game.canvas.playerX);
        assertEquals(6, Game.canvas.playerY);
        assertEquals(3, Game.map().originX);
    }
}
