/*
 * Opens screen 13 from the title's third entry, then sends key code 35, the '#' character,
 * straight to keyPressed and expects the MIDlet to be destroyed.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PoundKeyTest {

    @Test
    public void poundEndsTheMidletFromAnyScreen() {
        Game.title();
        Game.press(Game.DOWN, 2);
        Game.press(Game.FIRE);
        assertEquals(13, MainCanvas.screenId);
        Game.canvas.keyPressed(35);
        Game.waitFor("the MIDlet to end", Game::midletDestroyed);
    }
}
