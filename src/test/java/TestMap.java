import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** Writes maps in the layout TileMap.load reads, for the tests' own small maps. */
final class TestMap {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    TestMap bytes(int... values) {
        for (int v : values) {
            out.write(v);
        }
        return this;
    }

    /** The text section: separator count, byte length, UTF-16BE characters. */
    TestMap text(String text) {
        int separators = text.length() - text.replace("|", "").length();
        bytes(separators, text.length() * 2 >> 8, text.length() * 2 & 0xFF);
        for (char c : text.toCharArray()) {
            bytes(c >> 8, c & 0xFF);
        }
        return this;
    }

    /**
     * A w x h map of floor tile 0 with objects {x, y, sprite, active, visible}, conditions
     * {type, param, a, b, c} and actions {type, param, text, flag, value} that carry every field,
     * groups {{type}, {conditions...}, {actions...}}, the given text and no encounters.
     */
    static TileMap build(int w, int h, int[][] objects, int[][] conditions, int[][] actions, int[][][] groups,
            String text) {
        TestMap m = new TestMap().bytes(w, h).bytes(new int[(w * h + 1) / 2]).bytes(objects.length);
        for (int[] o : objects) {
            m.bytes(o);
        }
        records(m, conditions, 1, 1);
        records(m, actions, 1, 16);
        m.bytes(groups.length);
        for (int[][] g : groups) {
            m.bytes(g[0][0], g[1].length).bytes(g[1]).bytes(g[2].length).bytes(g[2]);
        }
        return m.text(text).bytes(0).load();
    }

    private static void records(TestMap m, int[][] records, int noParamA, int noParamB) {
        int n = records.length;
        m.bytes(n, n, n, n);
        for (int[] r : records) {
            m.bytes(r[0]);
            if (r[0] != noParamA && r[0] != noParamB) {
                m.bytes(r[1]);
            }
            m.bytes(r[2], r[3], r[4]);
        }
    }

    TileMap load() {
        TileMap map = new TileMap();
        try {
            map.load(new ByteArrayInputStream(out.toByteArray()), (byte) 9);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return map;
    }
}
