/*
 * Walks a new game's hero along a fixed path into an area whose group 4 starts a level 3 battle
 * with cannotEscape set. Choosing escape, at cursor 3 reached with LEFT, then only sets
 * escapeFailed and leaves the battle screen up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AreaBattleTest {

    @Test
    public void theAreaStartsABattleThatCannotBeFled() {
        Game.field();
        Game.walk(Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN);
        assertEquals(4, Game.canvas.activeGroup);
        Game.press(Game.FIRE);
        assertEquals(2, MainCanvas.screenId);
        assertEquals(3, Game.num("currentLevel"));
        assertTrue(Game.canvas.cannotEscape);
        Game.press(Game.LEFT);
        assertEquals(3, Game.num("uiCursor"));
        Game.press(Game.FIRE);
        assertTrue(Game.canvas.escapeFailed);
        assertEquals(2, MainCanvas.screenId);
    }
}
