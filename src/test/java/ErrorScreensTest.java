/*
 * Forces two failures and checks the screens they lead to. A bad action argument makes a repaint
 * fail and shows screen 15, whose SOFT_RIGHT returns to the title. A missing scene file leaves
 * loading screen 14, where the chapter pick moves within 0..4 before FIRE loads it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ErrorScreensTest {

    @Test
    public void aDrawThatFailsShowsTheErrorScreenWhoseBackReturnsToTheTitle() {
        Game.newGame();
        // 50 as the first action's argument is what makes the next draw fail.
        Game.map().actionArgA[0] = 50;
        // A key the paused dialog ignores still repaints.
        Game.press(Game.UP);
        assertEquals(15, MainCanvas.screenId);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(11, MainCanvas.screenId);
    }

    @Test
    public void aFailedChapterLoadLeavesTheLoadingScreenWhereAChapterCanBePicked() {
        Game.field();
        Game.walk(Game.UP, Game.UP, Game.UP, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT);
        Game.walk(Game.UP, Game.UP, Game.UP, Game.RIGHT, Game.RIGHT);
        String file = Game.canvas.sceneTable[1][0];
        Game.canvas.sceneTable[1][0] = "/missing.dz";
        Game.press(Game.FIRE);
        assertEquals(14, MainCanvas.screenId);
        // The real file name is restored so the chapter picked below can load.
        Game.canvas.sceneTable[1][0] = file;

        // Six presses each way show the pick stopping at 4 and at 0.
        Game.press(Game.RIGHT, 6);
        assertEquals(4, Game.canvas.saveSlot);
        Game.press(Game.LEFT, 6);
        assertEquals(0, Game.canvas.saveSlot);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(1, MainCanvas.screenId);
        assertEquals(1, Game.num("sceneIndex"));
    }
}
