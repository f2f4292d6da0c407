/*
 * Drives the field's main menu with the companion present, sharing one game across the tests. The
 * @Before starts that game only once. Each test backs out to state 0, so the next one opens the
 * menu from the field. Stats and item counts are read fresh from the canvas before each test.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class MainMenuTest {

    private short[] stats;
    private byte[] counts;

    @Before
    public void withTheCompanion() {
        // Game.canvas is static, so a game started by an earlier test class is reused as that
        // class left it.
        if (Game.canvas == null) {
            Game.field();
            Game.set("partyStage", Byte.valueOf((byte) 2));
        }
        stats = Game.stats();
        counts = (byte[]) Game.get("itemCounts");
    }

    /**
     * SOFT_RIGHT opens the menu in state 2, and DOWN pressed index times moves to that entry
     * before FIRE.
     */
    private static void entry(int index) {
        Game.press(Game.SOFT_RIGHT);
        assertEquals(2, Game.num("state"));
        Game.press(Game.DOWN, index);
        Game.press(Game.FIRE);
    }

    /**
     * Each SOFT_RIGHT backs out one level, so times must equal the depth reached for the state to
     * end at 0.
     */
    private static void back(int times) {
        Game.press(Game.SOFT_RIGHT, times);
        assertEquals(0, Game.num("state"));
    }

    @Test
    public void statusAndEquipmentPagesShowEachHero() {
        entry(0);
        assertEquals(3, Game.num("state"));
        Game.press(Game.DOWN);
        assertEquals(1, Game.num("menuCursor"));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(0, Game.num("menuCursor"));
        Game.press(Game.DOWN, 2);
        Game.press(Game.FIRE);
        assertEquals(11, Game.num("state"));
        Game.press(Game.DOWN);
        assertEquals(1, Game.num("menuCursor"));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(2, Game.num("menuCursor"));
        back(1);
    }

    @Test
    public void aMedicineHealsTheChosenHeroUpToTheMaximum() {
        // Two medicines and 25 HP: bar entry 3 is used on the first hero, which fills HP to its
        // maximum and leaves one medicine.
        counts[1] = 2;
        stats[2] = 25;
        entry(1);
        assertEquals(4, Game.num("state"));
        Game.press(Game.RIGHT, 3);
        assertEquals(3, MenuBar.selected);
        Game.press(Game.FIRE);
        assertEquals(5, Game.num("state"));
        Game.press(Game.FIRE);
        assertEquals(stats[1], stats[2]);
        assertEquals(1, counts[1]);
        back(3);
    }

    @Test
    public void equippingSwapsTheChosenHerosSlotAndFiguresOnly() {
        byte[] equipped = (byte[]) Game.get("equipped");
        // The companion wears item 43 (+40 max HP); item 41 (+20) is in the bag.
        equipped[5] = 43;
        // Max HP of 42 plus the worn item's 40; after the swap only the new item's 20 is added.
        stats[11] = 42 + 40;
        counts[41] = 1;
        short heroMax = stats[1];
        entry(1);
        Game.press(Game.RIGHT, 2);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        // DOWN moves the target to the companion, 1.
        assertEquals(1, MainCanvas.targetSel);
        Game.press(Game.FIRE);
        assertEquals(41, equipped[5]);
        assertEquals(0, counts[41]);
        assertEquals(1, counts[43]);
        assertEquals(42 + 20, stats[11]);
        // The hero's max HP is unchanged because only the chosen hero's figures change.
        assertEquals(heroMax, stats[1]);
        assertEquals(4, Game.num("state"));
        back(2);
    }

    @Test
    public void aHealingSpellHealsAndTakesTheCastersMp() {
        ((byte[]) Game.get("learnedSkills"))[10] = 1;
        // The companion casts skill 10 from 42 MP. The heal adds a fifth of the hero's max HP, so
        // a max of 30 turns 10 HP into 16, and the spell costs 20 MP.
        stats[2] = 10;
        stats[14] = 42;
        entry(3);
        assertEquals(6, Game.num("state"));
        Game.press(Game.RIGHT);
        Game.press(Game.DOWN);
        assertEquals(10, Game.num("selectedItem"));
        Game.press(Game.FIRE);
        assertEquals(7, Game.num("state"));
        Game.press(Game.FIRE);
        assertEquals(10 + stats[1] * 4 / 20, stats[2]);
        assertEquals(42 - 20, stats[14]);
        assertEquals(6, Game.num("state"));

        // With 19 MP, one short of the cost, FIRE leaves the state at 6 without casting.
        stats[14] = 19;
        Game.press(Game.FIRE);
        assertEquals(6, Game.num("state"));
        back(2);
    }
}
