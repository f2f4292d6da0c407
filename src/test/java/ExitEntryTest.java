/*
 * Moves the title cursor up onto the exit entry and expects FIRE, not the move itself, to destroy
 * the MIDlet.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitEntryTest {

    @Test
    public void theExitEntryEndsTheMidlet() {
        Game.title();
        Game.press(Game.UP);
        assertFalse(Game.midletDestroyed());
        Game.press(Game.FIRE);
        Game.waitFor("the MIDlet to end", Game::midletDestroyed);
    }
}
