/*
 * Checks the canvas's lifecycle callbacks. hideNotify releases the music player, and showNotify
 * makes a new one in the started state. A pause followed by startApp must leave the same canvas
 * current on screen 13, reached through the title's third entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class NotifyTest {

    @Test
    public void hidingReleasesTheMusicAndShowingRestartsIt() {
        MainCanvas canvas = Game.title();
        assertNotNull(MainCanvas.bgmPlayer);
        canvas.hideNotify();
        assertNull(MainCanvas.bgmPlayer);
        canvas.showNotify();
        assertEquals(Player.STARTED, MainCanvas.bgmPlayer.getState());
    }

    @Test
    public void startAppAfterPauseAppKeepsTheScreen() throws Exception {
        MainCanvas canvas = Game.title();
        Game.press(Game.DOWN, 2);
        Game.press(Game.FIRE);
        MIDletAccess access = MIDletBridge.getMIDletAccess(RPGMIDlet.instance);
        access.pauseApp();
        access.startApp();
        assertSame(canvas, Display.getDisplay(RPGMIDlet.instance).getCurrent());
        assertSame(canvas, MainCanvas.activeCanvas);
        assertEquals(13, MainCanvas.screenId);
        Game.press(Game.SOFT_RIGHT);
    }
}
