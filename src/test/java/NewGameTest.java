/*
 * Starts a new game on the first difficulty and checks that the choice is stored as 0 in record 1
 * of the "difficult" store. Scene 0 must begin at (5, 5) facing 6. The opening dialog must page
 * through before its group ends, and the quest text it sets must be what the menu's last entry
 * shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void difficultyFireStoresItAndStartsSceneZeroThenTheEntryDialogPagesThrough() throws Exception {
        Game.newGame();
        RecordStore store = RecordStore.openRecordStore("difficult", false);
        assertEquals(0, store.getRecord(1)[0]);
        store.closeRecordStore();
        assertEquals(0, Game.num("sceneIndex"));
        assertEquals(0, Game.num("currentMap"));
        assertEquals(5, Game.canvas.playerX);
        assertEquals(5, Game.canvas.playerY);
        assertEquals(6, MainCanvas.facingDir);

        // The hero's dialog: pages of two rows, the speaker's name counted in.
        TileMap map = Game.map();
        String text = map.textData.substring(map.textStart[0], map.textEnd[0] + 1);
        // For example, 40 characters at 10 per line give (40 + 4) / 20 = 2 pages after the first.
        int lastPage = (text.length() + 4) / (2 * MainCanvas.charsPerLine);
        assertTrue(lastPage >= 1);
        for (int page = 1; page <= lastPage; page++) {
            Game.press(Game.FIRE);
            // targetSel counts the page shown while the group stays active.
            assertEquals(page, MainCanvas.targetSel);
            assertEquals(0, Game.canvas.activeGroup);
        }
        Game.press(Game.FIRE);
        assertEquals(-1, Game.canvas.activeGroup);

        // Then the quest text, shown by the main menu's last entry.
        String quest = map.textData.substring(map.textStart[1], map.textEnd[1] + 1);
        assertEquals(quest, Game.get("questText"));
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(8, Game.num("state"));
    }
}
