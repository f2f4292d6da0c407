/*
 * Checks that the game opens on screen 12 and reaches screen 11 with no key pressed.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SplashTest {

    @Test
    public void splashGivesWayToTheTitleByItself() {
        Game.start();
        assertEquals(12, MainCanvas.screenId);
        Game.waitScreen(11);
    }
}
