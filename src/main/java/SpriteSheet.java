import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Byte 0 is the frame count, then a 12-byte record per frame from offset 1, then a 2-byte shared
 * length at 12*count + 1 and the shared block at 12*count + 3.
 */
public final class SpriteSheet {

    private Image[] images;

    private int cacheMode;

    private byte[] data;

    private int pixelDataLength;

    private static final byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10,
        0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0};

    private static final byte[] pngTrailer = {0, 0, 0, 0, 73, 69, 78, 68, -82,
        66, 96, -126};

    private int clipWidth;
    private int clipHeight;

    public static SpriteSheet lastInstance;

    /**
     * cacheMode 0 keeps built images; an empty sheet leaves images null and pixelDataLength 0.
     */
    public SpriteSheet(final int cacheMode, final InputStream inputStream, final int clipWidth, final int clipHeight)
            throws IOException {
        this.cacheMode = cacheMode;
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;
        data = readAll(inputStream);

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

    public final void unloadImage(final int n) {
        if (cacheMode == 0) {
            images[n] = null;
        }
    }

    public final void loadImage(final int n) {
        if (cacheMode == 0) {
            images[n] = buildImage(n);
        }
    }

    /**
     * Builds a PNG from the fixed header, record bytes 8-11, the shared block, the frame's own
     * block (offset in record bytes 2-3, length in 4-5) and the trailer. Record bytes 0 and 1 go
     * to header positions 19 and 23.
     */
    public final Image buildImage(final int n) {
        int n2 = 0;
        final int n3 = 12 * n + 1;
        final int n4 = data[n3 + 4] << 8 | (data[n3 + 5] & 0xFF);
        final byte[] array = new byte[pngHeader.length + 4 + pixelDataLength
                + n4 + pngTrailer.length];
        System.arraycopy(pngHeader, 0, array, 0, pngHeader.length);
        n2 = pngHeader.length;
        System.arraycopy(data, n3 + 8, array, n2, 4);
        n2 += 4;
        System.arraycopy(data, 12 * data[0] + 3, array, n2, pixelDataLength);
        n2 += pixelDataLength;

        final int n5 = data[n3 + 2] << 8 | (data[n3 + 3] & 0xFF);

        System.arraycopy(data, n5, array, n2, n4);
        System.arraycopy(pngTrailer, 0, array, n2 + n4, pngTrailer.length);

        array[19] = data[n3];
        array[23] = data[n3 + 1];

        return Image.createImage(array, 0, array.length);
    }

    /**
     * True when the offset sprite box overlaps [n4, n6] x [n5, n7], not only when contained. Frame
     * indexes past the count never fit.
     */
    public final boolean fitsWithin(final int n, final int n2, final int n3,
            final int n4, final int n5, final int n6, final int n7) {
        if (n >= data[0]) {
            return false;
        }

        // Without the +1, n8 + 1 and n8 + 2 are record bytes 0 and 1 (width, height) and n8 + 7,
        // n8 + 8 bytes 6 and 7 (signed draw offsets).
        final int n8 = 12 * n;
        final byte b = data[n8 + 7];
        final byte b2 = data[n8 + 8];

        return n2 + b <= n6
                && n3 + b2 <= n7
                && n2 + b + (data[n8 + 1] & 0xFF) > n4
                && n3 + b2 + (data[n8 + 2] & 0xFF) > n5;
    }

    public final boolean isOutside(final int n, final int n2, final int n3,
            final int n4, final int n5, final int n6, final int n7) {
        final int n8 = 12 * n;
        final byte b = data[n8 + 7];
        final byte b2 = data[n8 + 8];

        return n2 + b > n4 && n3 + b2 > n5 && n2 + b + (data[n8 + 1] & 0xFF) <= n6
                && n3 + b2 + (data[n8 + 2] & 0xFF) <= n7;
    }

    /**
     * With b set, frames not overlapping the clip box are skipped and record offsets are added.
     */
    public final void drawFrame(final Graphics graphics, final int n,
            final int n2, final int n3, final int n4, final boolean b) {
        if (!b || fitsWithin(n, n2, n3, 0, 0, clipWidth, clipHeight)) {
            if (cacheMode == 0 && images[n] == null) {
                images[n] = buildImage(n);
            }
            // Other cache modes keep nothing and build the frame for each draw.
            final Image image = cacheMode == 0 ? images[n] : buildImage(n);

            if (b) {
                final int n5 = 12 * n;
                graphics.drawImage(image, n2 + data[n5 + 7], n3
                        + data[n5 + 8], n4);
            } else {
                graphics.drawImage(image, n2, n3, n4);
            }
        }
    }

    /**
     * Any exception, such as a bad frame index, is swallowed; the frame simply does not appear.
     */
    public final void draw(final Graphics graphics, final int n,
            final int n2, final int n3) {
        try {
            drawFrame(graphics, n, n2, n3, 20, true);

        } catch (Exception ex) {
        }
    }

    private static byte[] readAll(final InputStream inputStream)
            throws IOException {
        final int available = inputStream.available();
        // available() is only a hint. The extra byte keeps the buffer non-empty, since a
        // zero-length read returns 0 and the loop would never end.
        byte[] array = new byte[available + 1];
        int n2 = 0;
        int read;

        while ((read = inputStream.read(array, n2, array.length - n2)) != -1) {
            if ((n2 += read) == array.length) {
                final byte[] array2 = new byte[array.length + 4096];

                System.arraycopy(array, 0, array2, 0, n2);
                array = array2;
            }
        }

        final byte[] array3 = new byte[n2];

        System.arraycopy(array, 0, array3, 0, n2);

        return array3;
    }
}
