/*
 * Holds a sprite sheet read whole from a stream and turns each frame into an Image on demand. Byte
 * 0 is the frame count, 12-byte frame records follow from byte 1, then a two-byte length and the
 * data all frames share. buildImage joins a fixed header, four record bytes, the shared data, the
 * frame's own bytes and a fixed trailer, and hands them to Image.createImage; drawFrame and draw
 * place the result using each record's signed offsets. Cache mode 0 keeps built frames in images,
 * other modes rebuild per draw.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    private Image[] images;

    private int cacheMode;

    /**
     * Whole stream contents; every record index and offset used below points into this array.
     */
    private byte[] data;

    private int pixelDataLength;

    private static final byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10,
        0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0};

    private static final byte[] pngTrailer = {0, 0, 0, 0, 73, 69, 78, 68, -82,
        66, 96, -126};

    private int clipWidth;
    private int clipHeight;

    public static SpriteSheet lastInstance;

    public SpriteSheet(final int cacheMode, final InputStream inputStream, final int clipWidth, final int clipHeight)
            throws IOException {
        this.cacheMode = cacheMode;
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;
        data = readAll(inputStream);

        // A count of 0 or below leaves pixelDataLength at 0 and images null. Example: with 3
        // frames the records fill bytes 1 to 36, the shared length is read from bytes 37 and 38,
        // and shared data starts at byte 39.
        if (data[0] > 0) {
            pixelDataLength = data[12 * data[0] + 1] << 8 | (data[12 * data[0] + 2] & 0xFF);

            if (cacheMode == 0) {
                images = new Image[data[0]];
            }
        }
        lastInstance = this;
    }

    public final int getCount() {
        return data[0];
    }

    public final void unloadImage(final int frame) {
        if (cacheMode == 0) {
            images[frame] = null;
        }
    }

    public final void loadImage(final int frame) {
        if (cacheMode == 0) {
            images[frame] = buildImage(frame);
        }
    }

    public final Image buildImage(final int frame) {
        int pos = 0;
        final int record = 12 * frame + 1;
        // Record layout: bytes 0 and 1 width and height, 2 and 3 the offset in data of this
        // frame's own bytes, 4 and 5 their length, 6 and 7 signed draw offsets, 8 to 11 copied
        // right after the header. Two-byte values are read big-endian.
        final int ownLength = data[record + 4] << 8 | (data[record + 5] & 0xFF);
        final byte[] png = new byte[pngHeader.length + 4 + pixelDataLength
                + ownLength + pngTrailer.length];
        System.arraycopy(pngHeader, 0, png, 0, pngHeader.length);
        pos = pngHeader.length;
        System.arraycopy(data, record + 8, png, pos, 4);
        pos += 4;
        System.arraycopy(data, 12 * data[0] + 3, png, pos, pixelDataLength);
        pos += pixelDataLength;

        final int ownOffset = data[record + 2] << 8 | (data[record + 3] & 0xFF);

        System.arraycopy(data, ownOffset, png, pos, ownLength);
        System.arraycopy(pngTrailer, 0, png, pos + ownLength, pngTrailer.length);

        // Indexes 19 and 23 of the copied header take the record's width and height bytes; the
        // static pngHeader array itself is left unchanged.
        png[19] = data[record];
        png[23] = data[record + 1];

        return Image.createImage(png, 0, png.length);
    }

    /**
     * True when the offset sprite box overlaps [left, right] x [top, bottom], not only when
     * contained. Frame indexes past the count never overlap.
     */
    public final boolean overlaps(final int frame, final int x, final int y,
            final int left, final int top, final int right, final int bottom) {
        if (frame >= data[0]) {
            return false;
        }

        // Without the +1, base + 1 and base + 2 are record bytes 0 and 1 (width, height) and
        // base + 7, base + 8 bytes 6 and 7 (signed draw offsets).
        final int base = 12 * frame;
        final byte offsetX = data[base + 7];
        final byte offsetY = data[base + 8];

        // Example: x 50, offsetX -10 and width 20 give a box from 40 up to 60, so with left 0 and
        // right 175 the horizontal test passes.
        return x + offsetX <= right
                && y + offsetY <= bottom
                && x + offsetX + (data[base + 1] & 0xFF) > left
                && y + offsetY + (data[base + 2] & 0xFF) > top;
    }

    /**
     * Unlike overlaps there is no frame count check, and the box must start strictly after left
     * and top but may end exactly on right and bottom.
     */
    public final boolean liesWithin(final int frame, final int x, final int y,
            final int left, final int top, final int right, final int bottom) {
        final int base = 12 * frame;
        final byte offsetX = data[base + 7];
        final byte offsetY = data[base + 8];

        return x + offsetX > left && y + offsetY > top
                && x + offsetX + (data[base + 1] & 0xFF) <= right
                && y + offsetY + (data[base + 2] & 0xFF) <= bottom;
    }

    /**
     * With withOffsets set, frames not overlapping the clip box are skipped and record offsets are
     * added.
     */
    public final void drawFrame(final Graphics graphics, final int frame,
            final int x, final int y, final int anchor, final boolean withOffsets) {
        // clipWidth and clipHeight serve as the right and bottom of the visibility box; overlaps
        // adds the record offsets itself, so the raw x and y are passed.
        if (!withOffsets || overlaps(frame, x, y, 0, 0, clipWidth, clipHeight)) {
            if (cacheMode == 0 && images[frame] == null) {
                images[frame] = buildImage(frame);
            }
            // Other cache modes keep nothing and build the frame for each draw.
            final Image image = cacheMode == 0 ? images[frame] : buildImage(frame);

            if (withOffsets) {
                final int base = 12 * frame;
                graphics.drawImage(image, x + data[base + 7], y
                        + data[base + 8], anchor);
            } else {
                graphics.drawImage(image, x, y, anchor);
            }
        }
    }

    /**
     * Anchor 20 is Graphics.TOP | Graphics.LEFT. Any exception, such as a frame index past the
     * array, is swallowed, so that frame is simply not drawn.
     */
    public final void draw(final Graphics graphics, final int frame,
            final int x, final int y) {
        try {
            drawFrame(graphics, frame, x, y, 20, true);

        } catch (Exception ex) {
        }
    }

    private static byte[] readAll(final InputStream inputStream)
            throws IOException {
        // The buffer always has a free slot before each read: it starts one byte larger than
        // available() and grows by 4096 as soon as it fills, so read is never asked for zero
        // bytes. The result is trimmed to the bytes actually read.
        final int available = inputStream.available();
        byte[] buffer = new byte[available + 1];
        int length = 0;
        int read;

        while ((read = inputStream.read(buffer, length, buffer.length - length)) != -1) {
            if ((length += read) == buffer.length) {
                final byte[] larger = new byte[buffer.length + 4096];

                System.arraycopy(buffer, 0, larger, 0, length);
                buffer = larger;
            }
        }

        final byte[] result = new byte[length];

        System.arraycopy(buffer, 0, result, 0, length);

        return result;
    }
}
