/*
 * Loads a map from a binary stream into public arrays and draws it as an isometric scene with
 * script text, sharing state through MainCanvas statics. load must run before any other call;
 * canWalk, setTile and the drawing methods read or change what it fills. drawState uses the action
 * the active group has reached to decide whether to draw the scene, then any text box, message or
 * full-screen line. drawScene composes into MainCanvas.backBuffer, reuses MainCanvas.cachedImage
 * when the origin moved by at most one tile, refreshes that cache when the player is on the same
 * tile as last time, and copies the result to the given Graphics.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Map read from one binary stream: packed tiles, objects, conditions, actions, event groups,
 * '|'-separated text and encounters. Counts are signed bytes, so each must be 0 to 127; a negative
 * count makes array allocation throw.
 */
public final class TileMap {

    public static SpriteSheet sprites;
    /**
     * Set by load and compared with MainCanvas.cachedKey, so a cached picture taken under another
     * key is not reused.
     */
    private byte stateKey;
    public byte width;
    public byte height;
    public byte[][] tiles;
    public byte objectCount;
    public byte[] objectX;
    public byte[] objectY;
    public byte[] objectSprite;
    public byte[] objectActive;
    public byte[] objectVisible;
    /**
     * Map tile drawn at the screen anchor (73, 88); every tile and object position is projected
     * relative to it.
     */
    public byte originX;
    public byte originY;
    private byte conditionCount;
    public byte groupCount;
    public byte[][] groupConditions;
    public byte[][] groupActions;
    public byte[] groupType;
    public byte[] conditionType;
    public byte[] actionType;
    public byte[] conditionParam;
    public byte[] conditionArgA;
    public byte[] conditionArgB;
    public byte[] conditionArgC;
    public byte[] actionParam;
    public byte[] actionArgA;
    public byte[] actionArgB;
    public byte[] actionArgC;
    private byte actionCount;
    private byte textCount;
    public String textData;
    public short[] textStart;
    public short[] textEnd;
    public byte encounterCount;
    public byte choiceIndex;
    public byte[] encounterLevels;
    public byte[] encounterFrames;

    public final void load(final InputStream stream, final byte stateKey)
    throws IOException {
        this.stateKey = stateKey;
        final DataInputStream in = new DataInputStream(stream);

        width = in.readByte();
        height = in.readByte();
        tiles = new byte[width][height];
        // Two tiles per byte, high nibble first, so values are 0 to 15; the size rounds up.
        // Example: a 3 by 3 map needs 5 bytes and the last low nibble is ignored.
        final byte[] array = new byte[width * height + 1 >> 1];
        in.readFully(array);
        int n = 0;
        int n2 = 1;

        // The stream is row by row (y outer, x inner), while tiles is indexed [x][y].
        for (byte b = 0; b < height; ++b) {
            for (byte b2 = 0; b2 < width; ++b2) {
                tiles[b2][b] =
                        (n2 != 0) ? (byte) (array[n] >>> 4 & 0xF)
                                : (byte) (array[n] & 0xF);

                // n2 is 1 while the high nibble is next; the byte index advances only after a low
                // nibble has been used.
                if ((n2 = ((n2 == 0) ? 1 : 0)) != 0) {
                    n++;
                }
            }
        }

        objectCount = in.readByte();                 /* 对象 */
        objectX = new byte[objectCount];
        objectY = new byte[objectCount];
        objectSprite = new byte[objectCount];
        objectActive = new byte[objectCount];
        objectVisible = new byte[objectCount];

        // Each object is five bytes: x, y, sprite frame, active flag, visible flag.
        for (int i = 0; i < objectCount; i++) {
            objectX[i] = in.readByte();
            objectY[i] = in.readByte();
            objectSprite[i] = in.readByte();
            objectActive[i] = in.readByte();
            objectVisible[i] = in.readByte();
        }
        // The argument arrays may be shorter than conditionCount. Records are interleaved: each
        // condition reads type, parameter, then each argument only while its index is below that
        // argument's count.
        conditionCount = in.readByte();
        byte conditionArgACount = in.readByte();//条件
        byte conditionArgBCount = in.readByte();
        byte conditionArgCCount = in.readByte();
        conditionType = new byte[conditionCount];
        conditionParam = new byte[conditionCount];
        conditionArgA = new byte[conditionArgACount];
        conditionArgB = new byte[conditionArgBCount];
        conditionArgC = new byte[conditionArgCCount];

        for (byte b3 = 0; b3 < conditionCount; b3++) {
            conditionType[b3] = in.readByte();
            // Type 1 conditions store no parameter byte, so their conditionParam stays 0 and the
            // next read is the argument.
            if (conditionType[b3] != 1) {
                conditionParam[b3] = in.readByte();
            }

            if (b3 < conditionArgACount) {
                conditionArgA[b3] = in.readByte();
            }
            if (b3 < conditionArgBCount) {
                conditionArgB[b3] = in.readByte();
            }
            if (b3 < conditionArgCCount) {
                conditionArgC[b3] = in.readByte();
            }
        }
        actionCount = in.readByte();
        byte actionArgACount = in.readByte();//动作
        byte actionArgBCount = in.readByte();
        byte actionArgCCount = in.readByte();
        actionType = new byte[actionCount];
        actionParam = new byte[actionCount];
        actionArgA = new byte[actionArgACount];
        actionArgB = new byte[actionArgBCount];
        actionArgC = new byte[actionArgCCount];
        for (byte b5 = 0; b5 < actionCount; b5++) {
            actionType[b5] = in.readByte();
            // Types 1 and 16 carry no parameter byte, leaving actionParam at 0.
            if (actionType[b5] != 1 && actionType[b5] != 16) {
                actionParam[b5] = in.readByte();
            }

            if (b5 < actionArgACount) {
                actionArgA[b5] = in.readByte();
            }

            if (b5 < actionArgBCount) {
                actionArgB[b5] = in.readByte();
            }

            if (b5 < actionArgCCount) {
                actionArgC[b5] = in.readByte();
            }
        }

        groupCount = in.readByte();                 /* 动作组 */
        groupConditions = new byte[groupCount][];
        groupActions = new byte[groupCount][];
        groupType = new byte[groupCount];

        // Each group holds a condition list and an action list, each prefixed by its own length.
        // Condition entries index the condition arrays and action entries the action arrays (see
        // drawState).
        for (byte b6 = 0; b6 < groupCount; b6++) {
            groupType[b6] = in.readByte();

            byte subCount = in.readByte();
            groupConditions[b6] = new byte[subCount];

            for (byte b8 = 0; b8 < subCount; b8++) {
                groupConditions[b6][b8] = in.readByte();
            }

            subCount = in.readByte();
            groupActions[b6] = new byte[subCount];

            for (byte b9 = 0; b9 < subCount; b9++) {
                groupActions[b6][b9] = in.readByte();
            }
        }

        // Text block: a piece count, a big-endian byte length, then that many bytes holding
        // big-endian UTF-16 units.
        textCount = in.readByte();                 /* 文本 */

        final int n7;
        n7 = (in.readUnsignedByte() << 8) + in.readUnsignedByte();

        textStart = new short[textCount + 1];
        textEnd = new short[textCount + 1];

        final byte[] array3 = new byte[n7];
        in.readFully(array3);
        final StringBuffer sb = new StringBuffer();

        // The byte length must be even; an odd length reads past array3 and throws.
        for (int i3 = 0; i3 < n7; i3 += 2) {
            sb.append((char) (array3[i3] << 8 | (array3[i3 + 1] & 255)));
        }

        textData = new String(sb);

        byte b10 = 0;
        short n12 = -1;

        // Splits on '|' into inclusive [textStart, textEnd] ranges. Example: "ab|c" gives piece 0
        // as 0..1 and piece 1 as 3..3. The slot after the last separator holds the tail, so more
        // than textCount separators overflows the arrays and throws.
        for (short n11 = 0; n11 < n7 >> 1; n11 = (short) (n11 + 1)) {
            if (sb.charAt(n11) == '|') {
                textStart[b10] = (short) (n12 + 1);
                textEnd[b10] = (short) (n11 - 1);
                b10++;
                n12 = n11;
            }
        }

        textStart[b10] = (short) (n12 + 1);
        textEnd[b10] = (short) ((n7 >> 1) - 1);
        encounterCount = in.readByte();                 /* 遇敌 */

        // With no encounters, choiceIndex and both encounter arrays keep whatever they held before
        // this load.
        if (encounterCount > 0) {
            choiceIndex = 0;
            encounterLevels = new byte[encounterCount];
            encounterFrames = new byte[encounterCount];

            for (byte b13 = 0; b13 < encounterCount; b13++) {
                // Each encounter is two bytes: one for encounterLevels, then one for
                // encounterFrames.
                encounterLevels[b13] = in.readByte();
                encounterFrames[b13] = in.readByte();
            }
        }
    }

    /**
     * Only tile values 0 to 6 inside the map are walkable; off-map positions and values 7 and up
     * block. Example: tile 9 still draws frame 1 but cannot be entered.
     */
    public final boolean canWalk(int x, int y) {
        if (x >= 0 && y >= 0 && x < width && y < height) {
            return tiles[x][y] < 7;
        } else {
            return false;
        }
    }

    private void drawScene(final Graphics carrier, final int n, final int n2,
            final int n3) {
        // n5 and n6 are the screen point of the origin tile; n7 becomes 1 when the player is on
        // the same tile as MainCanvas.lastPlayerX/Y.
        int n5 = 73;
        int n6 = 88;
        int n7 = 0;

        // Otherwise the scene is moved half a tile step for direction n: 1 gives (-8, -4), 3 (+8,
        // -4), 5 (+8, +4), 7 (-8, +4); other values add nothing.
        if (MainCanvas.lastPlayerX == n2 && MainCanvas.lastPlayerY == n3) {
            n7 = 1;
        } else {
            n5 += ((n == 1 || n == 7) ? -8 : 0) + ((n == 3 || n == 5) ? 8 : 0);
            n6 += ((n == 1 || n == 3) ? -4 : 0) + ((n == 7 || n == 5) ? 4 : 0);
        }

        carrier.setColor(0);
        carrier.fillRect(0, 0, 176, 208);

        final Graphics graphics = MainCanvas.backBuffer.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);

        // Full redraw when there is no cache, it belongs to another map, or it was captured more
        // than one tile (Manhattan) from the current origin. cachedOriginX and cachedOriginY hold
        // the origin the cache was taken at.
        if (MainCanvas.cachedImage == null || MainCanvas.cachedKey != stateKey
                || Math.abs(MainCanvas.cachedOriginX - originX) + Math.abs(MainCanvas.cachedOriginY - originY) > 1) {
            // Isometric projection: a tile dx, dy from the origin lands at (n5 + 16(dx - dy), n6 +
            // 8(dx + dy)). Example: dx 1, dy 0 with no shift gives (89, 96). Tiles whose low three
            // bits are 7 are skipped, and active objects are drawn after all tiles, in list order.
            for (byte b = 0; b < width; ++b) {
                for (byte b2 = 0; b2 < height; ++b2) {
                    if ((tiles[b][b2] & 0x7) != 0x7) {
                        sprites
                                .draw(
                                graphics,
                                (tiles[b][b2]) & 0x7,
                                n5 + (b - originX << 4) - (b2 - originY << 4),
                                n6 + (b - originX << 3) + (b2 - originY << 3));
                    }
                }
            }

            for (byte b3 = 0; b3 < objectCount; ++b3) {
                if (objectActive[b3] > 0) {
                    sprites
                            .draw(
                            graphics,
                            objectSprite[b3],
                            n5
                            + (objectX[b3] - originX << 4)
                            - (objectY[b3] - originY << 4),
                            n6
                            + (objectX[b3] - originX << 3)
                            + (objectY[b3] - originY << 3));
                }
            }
        } else {
            int n9 = 0;
            int n10 = 0;

            // The cached picture is moved by the projected origin change. The Manhattan distance
            // is at most 1 here, so the move is (0, 0), (16, 8), (-16, -8), (-16, 8) or (16, -8);
            // example: cachedOriginX one greater than originX gives (16, 8).
            int n11 = (byte) ((MainCanvas.cachedOriginX - originX << 4)
                    - (MainCanvas.cachedOriginY - originY << 4));
            int n12 = (byte) ((MainCanvas.cachedOriginX - originX << 3)
                    + (MainCanvas.cachedOriginY - originY << 3));

            if (n7 == 0) {
                // When the player's tile differs from last time, the same half step as n5 and n6
                // is added, so the move stays within 24 by 12 pixels and fits the byte cast.
                n11 = (byte) (n11 - ((n == 1) ? 8 : 0)
                        - ((n == 7) ? 8 : 0) + ((n == 3) ? 8
                        : 0) + ((n == 5) ? 8 : 0));
                n12 = (byte) (n12 - ((n == 1) ? 4 : 0) + ((n == 7) ? 4
                        : 0) - ((n == 3) ? 4 : 0) + ((n == 5) ? 4 : 0));
            }

            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            graphics.drawImage(MainCanvas.cachedImage, n11, n12, 20);

            // Only a moved picture leaves uncovered areas to repaint.
            if (n11 != 0 || n12 != 0) {
                for (byte b4 = 0; b4 < width; ++b4) {
                    for (byte b5 = 0; b5 < height; ++b5) {
                        if ((tiles[b4][b5] & 0x7) != 0x7) {
                            final short n13 = (short) (n5 + (b4 - originX << 4)
                                    - (b5 - originY << 4));
                            final short n14 = (short) (n6 + (b4 - originX << 3)
                                    + (b5 - originY << 3));

                            // Each of the first four clauses holds outright unless the origin
                            // moved in its direction; then only tiles in a band along the matching
                            // screen edge pass. The last bounds drop tiles well off screen.
                            // Example: same origin but player on a new tile, all four clauses
                            // hold, so every tile within the bounds is redrawn.
                            if ((MainCanvas.cachedOriginX <= originX || n13 < 16
                                    || n14 < 8 || b4 == MainCanvas.cachedOriginX - 1)
                                    && (MainCanvas.cachedOriginY >= originY
                                    || n13 < 16 || n14 >= 182)
                                    && (MainCanvas.cachedOriginX >= originX
                                    || n13 >= 137 || n14 >= 182)
                                    && (MainCanvas.cachedOriginY <= originY
                                    || n13 >= 137 || n14 < 8)
                                    && n13 >= -30 && n13 <= 206
                                    && n14 >= -30 && n14 <= 238) {

                                sprites.draw(graphics, (tiles[b4][b5]) & 0x7,
                                        n13, n14);
                            }
                        }
                    }
                }
            }

            boolean b6 = false;

            // The cached picture already shows objects at the old origin; they are checked again
            // only when the origin or key differs.
            if (MainCanvas.cachedOriginX != originX || MainCanvas.cachedOriginY != originY ||
                    MainCanvas.cachedKey != stateKey) {

                for (byte b7 = 0; b7 < objectCount; ++b7) {
                    if (objectActive[b7] > 0) {
                        final short n15 = (short) (n5 + (objectX[b7] - originX)
                                * 16 - (objectY[b7] - originY) * 16);
                        final short n16 = (short) (n6 + (objectX[b7] - originX)
                                * 8 + (objectY[b7] - originY) * 8);

                        // liesWithin is true when the sprite box lies wholly inside the rectangle,
                        // so each clause picks objects reaching into the uncovered band for one
                        // direction. After one object is drawn, b6 makes every later active object
                        // draw too, repainting them over it in list order.
                        if (b6
                                || ((MainCanvas.cachedOriginX <= originX
                                || !sprites.liesWithin(objectSprite[b7], n15, n16, 16, 8, 175, 207))
                                && (MainCanvas.cachedOriginY >= originY
                                || !sprites.liesWithin(objectSprite[b7], n15, n16, 16, 0, 175, 191))
                                && (MainCanvas.cachedOriginX >= originX
                                || !sprites.liesWithin(objectSprite[b7], n15, n16, 0, 0, 145, 191))
                                && (MainCanvas.cachedOriginY <= originY
                                || !sprites.liesWithin(objectSprite[b7], n15, n16, 0, 8, 145, 207)))) {

                            sprites.draw(graphics, objectSprite[b7], n15, n16);
                            b6 = true;
                        }
                    }
                }
            }
        }

        // The cache is refreshed only when n7 is 1 and the origin or key changed; it is copied
        // from the back buffer before the player is drawn, so the copy holds no player or overlay.
        if (n7 != 0 && (MainCanvas.cachedOriginX != originX || MainCanvas.cachedOriginY != originY || MainCanvas.cachedKey != stateKey)) {
            MainCanvas.cachedKey = stateKey;
            MainCanvas.cachedOriginX = originX;
            MainCanvas.cachedOriginY = originY;

            carrier.drawImage(MainCanvas.backBuffer, 0, 0, 20);
            MainCanvas.cachedImage.getGraphics().drawImage(
                    MainCanvas.backBuffer, 0, 0, 20);
        }

        // The player is drawn from the fixed 73, 88 anchor, not the shifted n5 and n6, with frame
        // n; n of 8 or more, or a player off the map, skips both the player and the overlay.
        if (n2 >= 0 && n3 >= 0 && n2 < width && n3 < height && n < 8) {
            MainCanvas.manSprites.draw(graphics, n, 73 + (n2 - originX << 4) - (n3 - originY << 4), 88 + (n2 - originX << 3) + (n3 - originY << 3));

            // The overlay below is clipped to a 30 by 50 box at (73, 63).
            graphics.setClip(73, 63, 30, 50);

            for (byte i = 0; i < objectCount; i++) {
                // Objects with objectVisible set are repainted above the player. Other active
                // objects are repainted when their tile is at or past the player's current or last
                // tile in both coordinates, is neither of those tiles, and their sprite overlaps
                // the player's box widened by 10 pixels on every side.
                if (objectVisible[i] > 0) {
                    sprites
                            .draw(
                            graphics,
                            objectSprite[i],
                            n5
                            + (objectX[i] - originX << 4)
                            - (objectY[i] - originY << 4),
                            n6
                            + (objectX[i] - originX << 3)
                            + (objectY[i] - originY << 3));
                } else if (objectActive[i] > 0
                        && ((n2 <= objectX[i] && n3 <= objectY[i])
                        || (MainCanvas.lastPlayerX <= objectX[i] && MainCanvas.lastPlayerY <= objectY[i]))
                        && ((n2 != objectX[i] || n3 != objectY[i]) && (MainCanvas.lastPlayerX != objectX[i] || MainCanvas.lastPlayerY != objectY[i]))
                        && sprites
                        .overlaps(objectSprite[i], n5
                        + (objectX[i] - originX << 4)
                        - (objectY[i] - originY << 4), n6
                        + (objectX[i] - originX << 3)
                        + (objectY[i] - originY << 3), 73
                        + (n2 - originX << 4)
                        - (n3 - originY << 4) - 10, 63
                        + (n2 - originX << 3)
                        + (n3 - originY << 3) - 10, 102
                        + (n2 - originX << 4)
                        - (n3 - originY << 4) + 10, 112
                        + (n2 - originX << 3)
                        + (n3 - originY << 3) + 10)) {
                    sprites.draw(graphics, objectSprite[i], n5 + (objectX[i] - originX << 4) - (objectY[i] - originY << 4), n6 + (objectX[i] - originX << 3) + (objectY[i] - originY << 3));
                }
            }

            // Restores the full-screen clip for later drawing on the back buffer.
            graphics.setClip(0, 0, 176, 208);
        }

        carrier.drawImage(MainCanvas.backBuffer, 0, 0, 20);
    }

    /**
     * Draws the scene unless the current action is type 8, then any text for that action. Bad
     * indexes or text pages throw into the catch, which blanks the screen and sets screenId 15.
     */
    public final void drawState(final Graphics carrier, final int n,
            final int n2, final int n3) {

        try {
            // A negative actionIndex is clamped to 0 before it indexes the group's action list.
            if (MainCanvas.actionIndex < 0) {
                MainCanvas.actionIndex = 0;
            }

            // Type 8 blanks the whole screen itself, so the scene is skipped for it.
            if (MainCanvas.activeCanvas.activeGroup == -1
                    || actionType[groupActions[MainCanvas.activeCanvas.activeGroup][MainCanvas.actionIndex]] != 0x8) {
                drawScene(carrier, n, n2, n3);
            }

            if (MainCanvas.activeCanvas.activeGroup == -1) {
                return;
            }

            MainCanvas.statusLine = new StringBuffer()
                    .append("drawGame  RPGCanvas.Running_Action ").append(MainCanvas.actionIndex).toString();

            final int n5 = groupActions[MainCanvas.activeCanvas.activeGroup][MainCanvas.actionIndex];
            MainCanvas.statusLine = new StringBuffer().append("drawGame ca").append(n5).append(" RPGCanvas.Running_Action ").append(MainCanvas.actionIndex).toString();

            switch (actionType[n5]) {
                default: {
                    return;
                }

                case 6: {
                    int n6 = 0;

                    // Type 6 takes its text index from actionArgA; types 7 and 8 use actionParam
                    // instead.
                    final byte b = actionArgA[n5];
                    // textEnd is inclusive, hence the + 1.
                    String string = textData.substring(textStart[b], textEnd[b] + 1);

                    // actionParam 1 prepends MainCanvas.prefix, 2 a fixed literal; other values
                    // leave the text bare.
                    if (actionParam[n5] == 1) {
                        string = new StringBuffer(string).insert(0, MainCanvas.prefix).toString();
                    }

                    if (actionParam[n5] == 2) {
                        string = new StringBuffer(string)
                                .insert(0, "\u66f9\u6f9c\u743c\uff1a").toString();
                    }

                    MainCanvas.drawPanel(carrier, 0, 151, 174, 206, true);

                    // Each page holds two lines of charsPerLine characters and targetSel picks the
                    // page; the end is clamped to the text length. Example: charsPerLine 10 and
                    // targetSel 1 show characters 20 to 39. A page start past the end throws into
                    // the catch.
                    n6 = 2 * MainCanvas.targetSel * MainCanvas.charsPerLine;

                    final String substring = string.substring(n6, n6 + (MainCanvas.charsPerLine << 1) < string
                            .length() ? n6 + (MainCanvas.charsPerLine << 1)
                            : string.length());
                    carrier.setColor(2472947);

                    if (substring.length() > MainCanvas.charsPerLine) {

                        carrier.drawString(substring.substring(0, MainCanvas.charsPerLine),
                                176 - MainCanvas.charsPerLine * MainCanvas.font.charWidth('\u4e2d') >> 1,
                                (58 - 2 * MainCanvas.font.getHeight() - (MainCanvas.font.getHeight() >> 2) >> 1) + 150,
                                20);

                        carrier.drawString(substring.substring(MainCanvas.charsPerLine, substring.length()),
                                176 - MainCanvas.charsPerLine * MainCanvas.font.charWidth('\u4e2d') >> 1,
                                (58 - 2 * MainCanvas.font.getHeight() - (MainCanvas.font.getHeight() >> 2) >> 1) + 150 + MainCanvas.font.getHeight() + (MainCanvas.font.getHeight() >> 2),
                                20);
                    } else {
                        carrier.drawString(substring,
                                176 - MainCanvas.charsPerLine * MainCanvas.font.charWidth('\u4e2d') >> 1,
                                (58 - 2 * MainCanvas.font.getHeight() - (MainCanvas.font.getHeight() >> 2) >> 1) + 150,
                                20);
                    }

                    if (MainCanvas.targetSel == 0) {
                        carrier.setColor(16777215);
                        carrier.drawString((substring.substring(0, substring
                                .indexOf("\uff1a") + 1)),
                                176 - MainCanvas.charsPerLine * MainCanvas.font.charWidth('\u4e2d') >> 1, (58
                                - 2 * MainCanvas.font.getHeight() - (MainCanvas.font
                                .getHeight() >> 2) >> 1)
                                + 150, 20);
                    }

                    return;
                }

                case 7: {
                    final byte b2 = actionParam[n5];
                    // Type 7 passes the piece chosen by actionParam to MainCanvas.drawMessage over
                    // the scene.
                    MainCanvas.drawMessage(carrier,
                            textData.substring(textStart[b2], textEnd[b2] + 1));
                    return;
                }

                case 8: {
                    carrier.setColor(0);
                    carrier.fillRect(0, 0, 176, 208);
                    carrier.setColor(16777215);
                    final byte b3 = actionParam[n5];
                    // Anchor 65 is Graphics.HCENTER | Graphics.BASELINE, centring the line on x 88
                    // with its baseline at y 104.
                    carrier.drawString(
                            textData.substring(textStart[b3], textEnd[b3] + 1),
                            88, 104, 65);
                    return;
                }
            }
        } catch (Exception ex) {
            // Any exception blanks the screen and sets screenId 15 instead of propagating.
            carrier.setColor(0);
            carrier.fillRect(0, 0, 176, 220);
            MainCanvas.screenId = 15;
        }
    }

    public final void setTile(final int x, final int y, final int tile) {
        // No bounds check: positions outside the map throw, and only the low 8 bits of tile are
        // kept.
        tiles[x][y] = (byte) tile;
    }
}
