/*
 * Fights battles against the single monster set up by Game.battle and drives them with keys,
 * reading the shared stats array by index. As the first test shows, index 22 is the HP of the
 * monster being attacked. The @After method ends any battle still on screen, so the next test can
 * start a new one from the field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class BattleTest {

    @After
    public void leaveTheBattle() {
        if (MainCanvas.screenId == 2) {
            // showNoMana is cleared before endBattle runs; 2 is the result the escape test expects
            // for a fled battle.
            Game.set("showNoMana", Boolean.FALSE);
            Game.call("endBattle", 2);
        }
    }

    @Test
    public void anAttackLowersTheChosenMonstersHp() {
        Game.battle();
        short[] stats = Game.stats();
        // A very large monster HP keeps one hit from ending the fight, so the test can check that
        // the HP dropped without reaching 0.
        stats[22] = 10000;
        stats[29] = 0;
        Game.press(Game.FIRE);
        // The first FIRE picks the attack command and enters target mode 5 with slot 2
        // preselected; the second FIRE strikes and returns to mode 0.
        assertEquals(5, Game.num("uiMode"));
        assertEquals(2, Game.num("targetSlot"));
        Game.press(Game.FIRE);
        assertTrue(stats[22] < 10000);
        assertTrue(stats[22] > 0);
        assertEquals(0, Game.num("uiMode"));
    }

    @Test
    public void aSpellTakesItsMpAndWithoutItShowsTheNotice() {
        Game.battle();
        short[] stats = Game.stats();
        stats[22] = 10000;
        // RIGHT then FIRE opens the spell list in mode 1 with entry 1 picked; the next two FIREs
        // choose and cast the spell, taking 5 MP from the hero's 38.
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(1, Game.num("uiMode"));
        assertEquals(1, Game.num("pickedIndex"));
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(38 - 5, stats[4]);

        // With 4 MP, one less than the spell's cost of 5, casting shows the notice and leaves MP
        // unchanged; one more FIRE dismisses the notice.
        stats[4] = 4;
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertTrue(((Boolean) Game.get("showNoMana")).booleanValue());
        assertEquals(4, stats[4]);
        Game.press(Game.FIRE);
        assertFalse(((Boolean) Game.get("showNoMana")).booleanValue());
    }

    @Test
    public void anItemHealsTheChosenHeroAndIsUsedUp() {
        Game.battle();
        short[] stats = Game.stats();
        byte[] counts = (byte[]) Game.get("itemCounts");
        counts[1] = 2;
        stats[2] = 10;
        stats[22] = 10000;
        stats[25] = 0;
        // Two RIGHTs reach the item command, whose list opens with nothing picked (-1); after
        // that, FIREs choose the herb, then the hero in mode 3.
        Game.press(Game.RIGHT, 2);
        Game.press(Game.FIRE);
        assertEquals(-1, Game.num("pickedIndex"));
        Game.press(Game.FIRE);
        assertEquals(3, Game.num("uiMode"));
        Game.press(Game.FIRE);
        assertEquals(1, counts[1]);
        // +10 from the herb; the monster misses a hero of agility 999.
        assertEquals(20, stats[2]);
    }

    @Test
    public void escapeEndsAnOrdinaryBattle() {
        Game.battle();
        // LEFT from the first command selects escape.
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        assertEquals(1, MainCanvas.screenId);
        assertEquals(2, Game.num("battleResult"));
    }

    @Test
    public void winningShowsThePanelAndRaisesEachHeroBySkillsOfItsOwnLevel() {
        Game.battle();
        // The setup places the experience values so that a won level 1 or 2 battle carries the
        // hero to level 2 and the companion from 2 to 3; the monster at 1 HP falls to the first
        // attack.
        Game.set("partyStage", Byte.valueOf((byte) 2));
        Game.set("companionCount", Byte.valueOf((byte) 1));
        short[] stats = Game.stats();
        byte[] skills = (byte[]) Game.get("learnedSkills");
        int level = Game.num("currentLevel");
        stats[22] = 1;
        stats[29] = 0;
        stats[50] = 19;
        stats[10] = 2;
        stats[51] = 59;
        int money = Game.num("money");
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);

        assertEquals(4, Game.num("uiMode"));
        assertEquals(0, Game.num("battleResult"));
        int exp = level;
        // The coin reward uses integer division: 660 / 320 = 2 at level 1, and 984 / 320 = 3
        // otherwise.
        int coins = (level == 1 ? 660 : 984) / 320;
        assertEquals(19 + exp, stats[50]);
        assertEquals(money + coins, Game.num("money"));
        String[] lines = (String[]) Game.get("resultLines");
        int count = Game.num("resultLineCount");
        assertTrue(lines[0].contains(String.valueOf(exp)));
        assertTrue(lines[count - 1].contains(String.valueOf(coins)));
        // Four result lines, with experience on the first and coins on the last.
        assertEquals(4, count);

        assertEquals(2, stats[0]);
        assertEquals(3, stats[10]);
        // Each hero learns only the skills of its new level: the hero gets index 2 but not 3, and
        // the companion gets 8 but not 9.
        assertEquals(1, skills[2]);
        assertEquals(0, skills[3]);
        assertEquals(1, skills[8]);
        assertEquals(0, skills[9]);

        Game.press(Game.FIRE);
        assertEquals(1, MainCanvas.screenId);
    }

    @Test
    public void theHerosHpAtZeroShowsTheDefeatNoticeThenTheTitle() {
        Game.battle();
        short[] stats = Game.stats();
        // Leaves the hero with 1 HP and sets indexes 9 and 25 so that the monster's turn takes
        // that last point; the test expects HP 0, battle result 1 and the retry notice.
        stats[2] = 1;
        stats[9] = 0;
        stats[22] = 30000;
        stats[25] = 500;
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(0, stats[2]);
        assertEquals(1, Game.num("battleResult"));
        assertTrue(((Boolean) Game.get("showRetryMessage")).booleanValue());
        // After the defeat notice the game ends on title screen 11.
        Game.waitScreen(11);
    }
}
