/*
 * Builds a throwaway environment for the tests: a temporary directory that holds a settings file,
 * a document store and a cache path, plus helpers that encode pages as PNG and TIFF bytes. Writing
 * the settings also sets the system property that IpmSystemConfig uses to find the file. A later
 * call to writeSettings therefore replaces the configuration for every reader after it.
 */
package oracle.imaging.viewer.cache;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import oracle.imaging.config.IpmSystemConfig;

/**
 * A temporary settings file, document store and cache, and the documents the tests put in it.
 */
public class TestStore {
    /**
     * A new temporary directory for each instance; nothing in this class deletes it.
     */
    public final File root;
    /**
     * Only the path is set here; this class never creates the cache directory.
     */
    public final File cache;

    public TestStore(String... settings) throws IOException {
        root = Files.createTempDirectory("viewer-cache").toFile();
        cache = new File(root, "cache");
        writeSettings(settings);
    }

    /** Writes the settings file, with the given extra lines, and points the cache at it. */
    public void writeSettings(String... settings) throws IOException {
        File file = new File(root, "ipm.properties");
        // Each call rewrites the whole file, so lines passed in an earlier call are lost unless
        // passed again. The viewer user may see standard annotations and admin all three levels,
        // which the rendering tests depend on.
        String text = "cache.path=" + cache + "\ndocument.store=" + new File(root, "store") + "\npreferred.dpi=96\n"
            + "viewer.cache.timeout=30000\nannotation.security.viewer=standard\n"
            + "annotation.security.admin=hidden,restricted,standard\n" + String.join("\n", settings) + "\n";
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // This is a JVM-wide property, so it outlives this instance, and any TestStore created
        // later points it at its own file.
        System.setProperty(IpmSystemConfig.CONFIG_FILE_PROPERTY, file.getPath());
    }

    public void addDocument(String documentId, long version, byte[] document, String annotations) throws IOException {
        // Documents live under store/<id>/<version>, the store path written into the settings;
        // mkdirs also creates the store directory itself on first use.
        File dir = new File(root, "store/" + documentId + "/" + version);
        dir.mkdirs();
        Files.write(new File(dir, "document").toPath(), document);
        // A null annotations string writes no annotations.xml at all, whereas an empty string
        // writes an empty file.
        if (annotations != null) {
            Files.write(new File(dir, "annotations.xml").toPath(), annotations.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A white page with a black square of 10 pixels in its top left corner. */
    public static BufferedImage page(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        // On a page smaller than 10 pixels, only the part of the square that fits is drawn.
        g.fillRect(0, 0, 10, 10);
        g.dispose();
        return image;
    }

    public static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A multi-page TIFF; with a dpi above 0 its pages carry that resolution. */
    public static byte[] tiff(int dpi, BufferedImage... pages) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            // ImageWriter requires prepareWriteSequence before the first writeToSequence and
            // endWriteSequence after the last; each page between them becomes one image of the
            // same file.
            writer.prepareWriteSequence(null);
            for (BufferedImage page : pages) {
                IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(page), param);
                // At a dpi of 0 or below, no Dimension node is merged, so the pages carry no
                // resolution.
                if (dpi > 0) {
                    IIOMetadataNode dimension = new IIOMetadataNode("Dimension");
                    for (String size : new String[] {"HorizontalPixelSize", "VerticalPixelSize"}) {
                        IIOMetadataNode node = new IIOMetadataNode(size);
                        // The standard metadata format gives pixel size in millimetres, so 25.4 /
                        // dpi converts: at 300 DPI a pixel is about 0.0847 mm.
                        node.setAttribute("value", Double.toString(25.4 / dpi));
                        dimension.appendChild(node);
                    }
                    IIOMetadataNode tree = new IIOMetadataNode("javax_imageio_1.0");
                    tree.appendChild(dimension);
                    metadata.mergeTree("javax_imageio_1.0", tree);
                }
                writer.writeToSequence(new IIOImage(page, null, metadata), param);
            }
            writer.endWriteSequence();
        }
        return bytes.toByteArray();
    }
}
