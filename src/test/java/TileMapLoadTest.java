import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TileMapLoadTest {

    @Test
    public void loadReadsEverySection() {
        TileMap map = new TestMap()
                // 3x2 tiles, two per byte: rows 1 2 3 / 4 5 7, the second row starting mid-byte.
                .bytes(3, 2, 0x12, 0x34, 0x57)
                // one object
                .bytes(1, 2, 1, 8, 1, 0)
                // conditions: type 1 has no parameter; flag A for both, B and C for the first only
                .bytes(2, 2, 1, 1, 1, 11, 12, 13, 3, 4, 21)
                // actions: types 1 and 16 have no parameter; text index for the first two only
                .bytes(3, 2, 0, 0, 1, 5, 16, 6, 7, 9)
                // one group: type 1, conditions {0, 1}, actions {2}
                .bytes(1, 1, 2, 0, 1, 1, 2)
                .text("ab||c")
                // encounters (level, frame)
                .bytes(2, 3, 0, 4, 3)
                .load();

        assertEquals(3, map.width);
        assertEquals(2, map.height);
        assertArrayEquals(new byte[] {1, 4}, map.tiles[0]);
        assertArrayEquals(new byte[] {2, 5}, map.tiles[1]);
        assertArrayEquals(new byte[] {3, 7}, map.tiles[2]);
        assertTrue(map.canWalk(1, 1));
        assertFalse(map.canWalk(2, 1));
        assertFalse(map.canWalk(3, 0));
        assertFalse(map.canWalk(0, -1));

        assertEquals(8, map.objectSprite[0]);
        assertEquals(1, map.objectActive[0]);

        assertArrayEquals(new byte[] {1, 3}, map.conditionType);
        assertArrayEquals(new byte[] {0, 4}, map.conditionParam);
        assertArrayEquals(new byte[] {11, 21}, map.conditionArgA);
        assertArrayEquals(new byte[] {12}, map.conditionArgB);
        assertArrayEquals(new byte[] {13}, map.conditionArgC);

        assertArrayEquals(new byte[] {1, 16, 7}, map.actionType);
        assertArrayEquals(new byte[] {0, 0, 9}, map.actionParam);
        assertArrayEquals(new byte[] {5, 6}, map.actionArgA);

        assertArrayEquals(new byte[] {0, 1}, map.groupConditions[0]);
        assertArrayEquals(new byte[] {2}, map.groupActions[0]);

        String[] segments = {"ab", "", "c"};
        for (int i = 0; i < segments.length; i++) {
            assertEquals(segments[i], map.textData.substring(map.textStart[i], map.textEnd[i] + 1));
        }
        assertEquals(2, map.encounterCount);
        assertArrayEquals(new byte[] {3, 4}, map.encounterLevels);
        assertArrayEquals(new byte[] {0, 3}, map.encounterFrames);
    }
}
