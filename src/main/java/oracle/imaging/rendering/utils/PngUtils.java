package oracle.imaging.rendering.utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import oracle.imaging.viewer.cache.cachedobject.PageInfo;

/**
 * Reads page information straight from the chunks of a PNG stream, without decoding the image.
 */
public class PngUtils {
    private static final long PNG_SIGNATURE = 0x89504E470D0A1A0AL;
    private static final int DEFAULT_DPI = 96;
    private static final double METERS_PER_INCH = 0.0254;

    /**
     * @return the size in pixels (IHDR chunk) and the density (pHYs chunk, else 96 DPI) of the PNG
     * @throws IOException when the stream is not a PNG or ends early
     */
    public static PageInfo getPageInfoOfStream(InputStream stream, int pageNumber) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        if (in.readLong() != PNG_SIGNATURE) {
            throw new IOException("The stream is not a PNG image");
        }

        int width = 0;
        int height = 0;
        int horizontalDpi = DEFAULT_DPI;
        int verticalDpi = DEFAULT_DPI;
        // the header and the density both come before the image data
        while (true) {
            int length = in.readInt();
            byte[] type = new byte[4];
            in.readFully(type);
            String chunk = new String(type, "US-ASCII");
            if (chunk.equals("IDAT") || chunk.equals("IEND")) {
                break;
            }
            if (chunk.equals("IHDR")) {
                width = in.readInt();
                height = in.readInt();
                length -= 8;
            } else if (chunk.equals("pHYs")) {
                long pixelsPerUnitX = in.readInt() & 0xFFFFFFFFL;
                long pixelsPerUnitY = in.readInt() & 0xFFFFFFFFL;
                // unit 1 is the meter, 0 gives the aspect ratio only
                if (in.readByte() == 1) {
                    horizontalDpi = (int)Math.round(pixelsPerUnitX * METERS_PER_INCH);
                    verticalDpi = (int)Math.round(pixelsPerUnitY * METERS_PER_INCH);
                }
                length -= 9;
            }
            // skip the rest of the chunk and its CRC
            in.skipNBytes(length + 4);
        }
        return new PageInfo(pageNumber, width, height, horizontalDpi, verticalDpi);
    }
}
