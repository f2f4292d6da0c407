/*
 * Checks game rules against the live canvas or on standalone objects: sprite frames and box tests,
 * text wrapping, packed equipment bonuses, level-up growth, hard-mode monster figures, menu bar
 * bounds and the dice path. Game.call finds a method by name and argument count only. Boxed
 * arguments must match the declared types, because Method.invoke will not narrow an Integer to a
 * byte parameter.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {

    @BeforeClass
    public static void startGame() {
        Game.title();
    }

    @Test
    public void spriteSheetBuildsFramesAndTestsBoxesAtTheirEdges() throws Exception {
        SpriteSheet man = new SpriteSheet(0, getClass().getResourceAsStream("/man.dz"), 176, 208);
        Image frame = man.buildImage(9);
        // Frame 9 of man.dz builds into a 32x48 image.
        assertEquals(32, frame.getWidth());
        assertEquals(48, frame.getHeight());

        // One 10x8 frame drawn at offset (-2, 3): at (0, 0) its box is x -2..7, y 3..10.
        SpriteSheet sheet = new SpriteSheet(1, new ByteArrayInputStream(
                new byte[] {1, 10, 8, 0, 0, 0, 0, -2, 3, 0, 0, 0, 0, 0, 0}), 176, 208);
        // The last four arguments are a box's inclusive corners. The frame's corner (7, 10) still
        // overlaps, a box starting at x 8 or y 11 misses, a box ending at x -3 misses, and frame 1
        // does not exist in this one-frame sheet.
        assertTrue(sheet.overlaps(0, 0, 0, 7, 10, 100, 100));
        assertFalse(sheet.overlaps(0, 0, 0, 8, 0, 100, 100));
        assertFalse(sheet.overlaps(0, 0, 0, 0, 11, 100, 100));
        assertTrue(sheet.overlaps(0, 0, 0, -50, -50, -2, 3));
        assertFalse(sheet.overlaps(0, 0, 0, -50, -50, -3, 100));
        assertFalse(sheet.overlaps(1, 0, 0, -50, -50, 100, 100));
        // liesWithin needs the box to reach past the frame on all four sides. With the frame at
        // -2..7 and 3..10, a box of -3, 2, 8, 11 passes, and moving any single edge onto the frame
        // fails.
        assertTrue(sheet.liesWithin(0, 0, 0, -3, 2, 8, 11));
        assertFalse(sheet.liesWithin(0, 0, 0, -2, 2, 8, 11));
        assertFalse(sheet.liesWithin(0, 0, 0, -3, 3, 8, 11));
        assertFalse(sheet.liesWithin(0, 0, 0, -3, 2, 7, 11));
        assertFalse(sheet.liesWithin(0, 0, 0, -3, 2, 8, 10));

        Image image = Image.createImage(20, 20);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 20, 20);
        // Frame index 99 draws nothing, so every pixel stays white.
        man.draw(g, 99, 0, 0);
        int[] pixels = new int[400];
        image.getRGB(pixels, 0, 20, 0, 0, 20, 20);
        for (int p : pixels) {
            assertEquals(0xFFFFFF, p & 0xFFFFFF);
        }

        // A sheet that keeps no images builds the frame for each draw.
        new SpriteSheet(1, getClass().getResourceAsStream("/man.dz"), 176, 208).drawFrame(g, 9, 0, 0, 20, false);
        image.getRGB(pixels, 0, 20, 0, 0, 20, 20);
        // The top-left pixel is no longer white, so the frame was drawn.
        assertNotEquals(0xFFFFFF, pixels[0] & 0xFFFFFF);
    }

    private static String[] wrap(String s, int width) {
        return (String[]) Game.call("wrapText", s, width, MainCanvas.font, '\n');
    }

    @Test
    public void wrapTextSplitsAtSeparatorsAndWidth() {
        // Empty input gives no lines, and each separator starts a line even when that line is
        // empty. A width of four 'a's splits ten into 4, 4 and 2, and a width narrower than one
        // character still places one character per line, so wrapping always advances.
        assertEquals(0, wrap("", 100).length);
        assertArrayEquals(new String[] {"", "ab", "", "cd"}, wrap("\nab\n\ncd", 1000));
        Font font = MainCanvas.font;
        assertArrayEquals(new String[] {"aaaa", "aaaa", "aa"}, wrap("aaaaaaaaaa", font.charWidth('a') * 4));
        assertArrayEquals(new String[] {"a", "a"}, wrap("aa", 1));
    }

    private static int bonus(int item, int field) {
        // The item is passed as a byte, and the method returns a Short.
        return ((Short) Game.call("equipBonus", (byte) item, field)).intValue();
    }

    @Test
    public void equipBonusReadsEachPackedField() {
        assertEquals(10, bonus(1, 1));
        assertEquals(300, bonus(4, 2));
        assertEquals(10, bonus(5, 3));
        assertEquals(300, bonus(10, 4));
        assertEquals(2, bonus(11, 5));
        assertEquals(3, bonus(26, 6));
        assertEquals(4, bonus(19, 7));
        assertEquals(6, bonus(37, 7));
        assertEquals(15, bonus(31, 8));
        assertEquals(10, bonus(35, 9));
        // Item 22 gives -3 in field 9, so the packed fields are signed; item 0 gives 0.
        assertEquals(-3, bonus(22, 9));
        assertEquals(0, bonus(0, 5));
    }

    @Test
    public void levelUpGrowsEachHerosFiguresAndStopsAtTwenty() {
        short[] stats = Game.stats();
        // Two heroes of ten stats each. Index 0 is the level, and pairs of max and current values
        // follow.
        short[] start = {1, 30, 30, 38, 38, 25, 40, 45, 10, 25, 1, 42, 42, 42, 42, 42, 93, 45, 98, 25};
        System.arraycopy(start, 0, stats, 0, 20);
        Game.call("levelUp", (byte) 0);
        Game.call("levelUp", (byte) 1);
        short[] hero = new short[10];
        short[] companion = new short[10];
        System.arraycopy(stats, 0, hero, 0, 10);
        System.arraycopy(stats, 10, companion, 0, 10);
        // Growth differs per hero: at level 2 the hero's max HP goes from 30 to 43 and the
        // companion's from 42 to 76, and each current value rises with its maximum.
        assertArrayEquals(new short[] {2, 43, 43, 54, 54, 39, 54, 72, 37, 27}, hero);
        assertArrayEquals(new short[] {2, 76, 76, 71, 71, 67, 118, 80, 133, 27}, companion);
        // At level 20, levelUp leaves the level and max HP as they are.
        stats[0] = 20;
        Game.call("levelUp", (byte) 0);
        assertEquals(20, stats[0]);
        assertEquals(43, stats[1]);
    }

    @Test
    public void hardModeStrengthensTheFirstMonster() {
        short[] stats = Game.stats();
        // The same level is started in both modes to compare them; hardMode is static, so it is
        // reset before the asserts and later tests see normal mode.
        MainCanvas.hardMode = false;
        Game.call("startLevel", (byte) 5, (byte) 0);
        short[] normal = stats.clone();
        MainCanvas.hardMode = true;
        Game.call("startLevel", (byte) 5, (byte) 0);
        MainCanvas.hardMode = false;
        // The level number 5 is stored at index 20, and in hard mode index 22 starts equal to the
        // raised index 21.
        assertEquals(5, stats[20]);
        assertEquals(normal[21] + 100, stats[21]);
        assertEquals(stats[21], stats[22]);
        assertEquals(normal[25] + 10, stats[25]);
        assertEquals(normal[26] + 20, stats[26]);
        assertEquals(normal[27], stats[27]);
        Game.call("showTitle");
    }

    @Test
    public void menuBarSelectionStopsAtBothEnds() {
        // In these checks key 2 moves left and key 5 moves right. handleKey returns false when the
        // selection cannot move past an end, and also for key 6.
        MenuBar.setup(0, new String[] {"a", "b", "c"}, null, 0);
        assertFalse(MenuBar.handleKey(2));
        assertTrue(MenuBar.handleKey(5));
        assertTrue(MenuBar.handleKey(5));
        assertEquals(2, MenuBar.selected);
        assertFalse(MenuBar.handleKey(5));
        assertFalse(MenuBar.handleKey(6));
        assertTrue(MenuBar.handleKey(2));
        assertEquals(1, MenuBar.selected);
    }

    @Test
    public void diceVelocityFollowsTheLongerAxisToTheNextWaypoint() throws Exception {
        DiceAnimation dice = new DiceAnimation(176, 208);
        // In these cases the longer axis gets 9 times the last argument in the direction of
        // travel, such as 45 for 5. A shorter axis of half the length gets 20, and equal lengths,
        // even zero, get equal magnitudes.
        assertArrayEquals(new int[] {45, 20}, dice.computeVelocity(0, 0, 20, 10, 5));
        assertArrayEquals(new int[] {-20, -45}, dice.computeVelocity(10, 20, 0, 0, 5));
        assertArrayEquals(new int[] {-45, 45}, dice.computeVelocity(10, 0, 0, 10, 5));
        assertArrayEquals(new int[] {9, 9}, dice.computeVelocity(3, 3, 3, 3, 1));

        // From the first waypoint (0, 180) the die heads for the next, (40, 124): 14 frames of (3, -4).
        Graphics g = Image.createImage(176, 208).getGraphics();
        for (int i = 0; i < 14; i++) {
            dice.render(g);
        }
        // x and y are private, so they are read by reflection.
        Field x = DiceAnimation.class.getDeclaredField("x");
        Field y = DiceAnimation.class.getDeclaredField("y");
        x.setAccessible(true);
        y.setAccessible(true);
        // 14 frames × 3 = 42 across, and 180 − 14 × 4 = 124 ends exactly on the waypoint's y.
        assertEquals(42, x.getInt(dice));
        assertEquals(124, y.getInt(dice));
    }
}
