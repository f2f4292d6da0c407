/*
 * Walks the field's system menu through continue, save, music and the way back to screen 11, and
 * checks the record stores that the save and music entries write.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SystemMenuTest {

    /**
     * Opens the menu with SOFT_LEFT, which starts the cursor on the first entry, then confirms the
     * entry that index DOWN presses reach.
     */
    private static void entry(int index) {
        Game.press(Game.SOFT_LEFT);
        assertEquals(1, Game.num("state"));
        Game.press(Game.DOWN, index);
        Game.press(Game.FIRE);
    }

    @Test
    public void continueSaveMusicAndBackToTheTitle() throws Exception {
        Game.field();
        entry(0);
        assertEquals(0, Game.num("state"));

        entry(1);
        assertEquals(0, Game.num("state"));
        RecordStore store = RecordStore.openRecordStore("dwtyRMS", false);
        assertEquals(4, store.getNumRecords());
        assertEquals(0, store.getRecord(1)[0]);
        store.closeRecordStore();

        entry(2);
        assertFalse(MainCanvas.soundOn);
        assertEquals(null, MainCanvas.bgmPlayer);
        store = RecordStore.openRecordStore("sound", false);
        assertEquals(0, store.getRecord(1)[0]);
        store.closeRecordStore();
        // FIRE on the music screen turns sound back on before SOFT_RIGHT backs out.
        Game.press(Game.FIRE);
        assertTrue(MainCanvas.soundOn);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(0, Game.num("state"));

        Game.press(Game.SOFT_LEFT);
        // UP from the first entry selects the one that leaves for screen 11.
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(11, MainCanvas.screenId);
    }
}
