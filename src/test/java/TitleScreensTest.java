/*
 * Opens title entries 0, 2 and 3 and checks the difficulty, music and help screens, each of which
 * returns to screen 11 on SOFT_RIGHT. openEntry brings the game to the title with the cursor on
 * the wanted entry, whatever screen an earlier test left open. soundRecord reads back the byte the
 * music toggle stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class TitleScreensTest {

    private static int soundRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("sound", false);
        // The finally block closes the store even when reading the record throws.
        try {
            return store.getRecord(1)[0];
        } finally {
            store.closeRecordStore();
        }
    }

    private static void openEntry(int index) {
        // The game state is static and shared across tests, so a screen left open by an earlier
        // test is backed out of first.
        if (Game.canvas != null && MainCanvas.screenId != 11) {
            Game.press(Game.SOFT_RIGHT);
        }
        Game.title();
        // DOWN wraps past the last entry, so any reachable index is found from any starting
        // position.
        while (Game.num("titleIndex") != index) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    @Test
    public void musicToggleRewritesTheSoundStore() throws Exception {
        openEntry(2);
        assertEquals(16, MainCanvas.screenId);
        assertTrue(MainCanvas.soundOn);
        Game.press(Game.FIRE);
        assertFalse(MainCanvas.soundOn);
        assertEquals(0, soundRecord());
        Game.press(Game.FIRE);
        assertTrue(MainCanvas.soundOn);
        assertEquals(1, soundRecord());
        Game.press(Game.SOFT_RIGHT);
        assertEquals(11, MainCanvas.screenId);
    }

    @Test
    public void helpSwitchesTabsAndScrollsBetweenItsEnds() {
        openEntry(3);
        assertEquals(13, MainCanvas.screenId);
        assertEquals(0, MenuBar.selected);
        Game.press(Game.RIGHT);
        assertEquals(1, MenuBar.selected);
        Game.press(Game.RIGHT, 2);
        assertEquals(2, MenuBar.selected);
        int lines = ((String[]) Game.get("helpLines")).length;
        // A page shows 165 / (fontHeight + 6) − 1 lines. For example, fontHeight 14 gives 165 / 20
        // − 1 = 7, so 20 help lines make the last cursor row 13.
        int last = Math.max(0, lines - (165 / (MainCanvas.fontHeight + 6) - 1));
        assertTrue("help text longer than a page", last > 0);
        // Two presses past each end show that the cursor clamps rather than wraps.
        Game.press(Game.DOWN, last + 2);
        assertEquals(last, Game.num("listCursor"));
        Game.press(Game.UP, last + 2);
        assertEquals(0, Game.num("listCursor"));
        Game.press(Game.LEFT, 3);
        assertEquals(0, MenuBar.selected);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(11, MainCanvas.screenId);
    }

    @Test
    public void difficultyOpensFromTheFirstEntryAndToggles() {
        openEntry(0);
        assertEquals(99, MainCanvas.screenId);
        assertFalse(MainCanvas.hardMode);
        Game.press(Game.LEFT);
        assertTrue(MainCanvas.hardMode);
        Game.press(Game.RIGHT);
        assertFalse(MainCanvas.hardMode);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(11, MainCanvas.screenId);
    }
}
