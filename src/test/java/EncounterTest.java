/*
 * Sets the step counter to 100 on scene 0 and takes one step, expecting a battle. The level and
 * start frame must come as a pair: level 1 with frame 0, or level 2 with frame 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EncounterTest {

    @Test
    public void stepsOnAMapWithEncountersStartABattleOfOneOfItsLevels() {
        Game.field();
        Game.set("stepCounter", Byte.valueOf((byte) 100));
        Game.press(Game.UP);
        assertEquals(2, MainCanvas.screenId);
        int level = Game.num("currentLevel");
        int frame = Game.num("battleStartPos");
        assertTrue(level == 1 && frame == 0 || level == 2 && frame == 3);
    }
}
