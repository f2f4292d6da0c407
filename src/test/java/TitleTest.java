/*
 * Checks that FIRE cuts the title's dice intro short, and that the title cursor skips the continue
 * entry and wraps at both ends while no save store exists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTest {

    @Test
    public void fireSkipsTheDiceIntroAndTheCursorWrapsPastContinue() {
        Game.start();
        Game.waitScreen(11);
        // Waits until the key carried over from the splash is handled, so the FIRE below acts on
        // the title. An animFrame under 120 shows the intro is still playing.
        Game.waitFor("the splash key handled", () -> Game.num("pendingKey") == -1000);
        assertTrue(Game.num("animFrame") < 120);
        Game.press(Game.FIRE);
        assertTrue(Game.num("animFrame") > 120);
        assertNull(Game.canvas.diceAnimation);
        assertEquals(11, MainCanvas.screenId);

        // No "dwtyRMS" store yet, so "continue" (1) is skipped both ways.
        int[] down = {2, 3, 4, 0};
        for (int expected : down) {
            Game.press(Game.DOWN);
            assertEquals(expected, Game.num("titleIndex"));
        }
        int[] up = {4, 3, 2, 0};
        for (int expected : up) {
            Game.press(Game.UP);
            assertEquals(expected, Game.num("titleIndex"));
        }
    }
}
