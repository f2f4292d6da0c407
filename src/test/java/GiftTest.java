/*
 * Walks to the girl and talks to her. Group 3 runs and adds one herb, 200 money and the companion,
 * with party stage 2. The group is spent after that, so a second FIRE starts nothing and the money
 * stays at 200.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GiftTest {

    @Test
    public void theGirlGivesAHerbAndMoneyAndJoins() {
        Game.field();
        Game.walk(Game.LEFT, Game.LEFT, Game.DOWN, Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(3, Game.canvas.activeGroup);
        Game.press(Game.FIRE);
        assertEquals(-1, Game.canvas.activeGroup);
        assertEquals(1, ((byte[]) Game.get("itemCounts"))[1]);
        assertEquals(200, Game.num("money"));
        assertEquals(1, MainCanvas.heroineId);
        assertEquals("\u5173\u94c3", MainCanvas.companionName);
        assertEquals(2, Game.num("partyStage"));
        // Once only.
        Game.press(Game.FIRE);
        assertEquals(-1, Game.canvas.activeGroup);
        assertEquals(200, Game.num("money"));
    }
}
