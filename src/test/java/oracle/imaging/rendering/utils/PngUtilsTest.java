/*
 * Checks that PngUtils reads a page's number, size and density from a PNG stream. One test writes
 * a PNG with a pHYs chunk through ImageIO. One uses a PNG without that chunk. One hands over TIFF
 * bytes, which must fail with an IOException.
 */
package oracle.imaging.rendering.utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import oracle.imaging.viewer.cache.TestStore;
import oracle.imaging.viewer.cache.cachedobject.PageInfo;

import org.junit.Test;

public class PngUtilsTest {

    @Test
    public void readsSizeAndDensityOfThePhysChunk() throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
        // Image type 1 is BufferedImage.TYPE_INT_RGB, the same type that TestStore.page draws.
        IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromBufferedImageType(1), null);
        IIOMetadataNode phys = new IIOMetadataNode("pHYs");
        // pHYs densities are per meter, as the PNG standard defines them: 11811 × 0.0254 is about
        // 300 DPI and 5906 × 0.0254 about 150, the two values asserted below.
        phys.setAttribute("pixelsPerUnitXAxis", "11811");
        phys.setAttribute("pixelsPerUnitYAxis", "5906");
        phys.setAttribute("unitSpecifier", "meter");
        IIOMetadataNode root = new IIOMetadataNode("javax_imageio_png_1.0");
        root.appendChild(phys);
        // Merging into the native PNG tree adds the pHYs chunk to the default metadata that the
        // writer uses.
        metadata.mergeTree("javax_imageio_png_1.0", root);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.write(new IIOImage(TestStore.page(70, 40), null, metadata));
        }

        // The page number is passed in rather than read from the stream, and it comes back
        // unchanged in the PageInfo.
        PageInfo info = PngUtils.getPageInfoOfStream(new ByteArrayInputStream(bytes.toByteArray()), 3);

        assertEquals(3, info.getPageNumber());
        assertEquals(70, info.getWidth());
        assertEquals(40, info.getHeight());
        assertEquals(300, info.getHorizontalDpi());
        assertEquals(150, info.getVerticalDpi());
    }

    @Test
    public void withoutPhysChunkTheDensityIs96Dpi() throws Exception {
        // ImageIO.write adds no pHYs chunk here, so the density is reported as 96.
        PageInfo info = PngUtils.getPageInfoOfStream(new ByteArrayInputStream(TestStore.png(TestStore.page(5, 8))), 1);

        assertEquals(8, info.getHeight());
        assertEquals(96, info.getHorizontalDpi());
    }

    @Test(expected = IOException.class)
    public void aStreamThatIsNotAPngFails() throws Exception {
        PngUtils.getPageInfoOfStream(new ByteArrayInputStream(TestStore.tiff(0, TestStore.page(5, 5))), 1);
    }
}
