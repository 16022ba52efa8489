/*
 * Checks how annotation XML is read into an AnnotationSet and split up by page and by kind. Each
 * test parses a string through the read helper. The shared XML holds five entries: three
 * annotations and a rotation on page 1, and one annotation on page 2. Counts and list indexes
 * below follow that document order. Each extract call removes what it returns, so the order of the
 * calls within a test matters.
 */
package oracle.imaging.rendering.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import oracle.external.annots.ImagingBaseAnnot;
import oracle.external.annots.ImagingBaseAnnot.SecurityLevel;
import oracle.external.annots.RotationAnnot;
import oracle.imaging.RenderingException;

import org.junit.Test;

public class AnnotationSetTest {
    private static final String XML = "<annotations>"
        + "<annotation page=\"1\" security=\"standard\" x=\"1\" y=\"2\" width=\"3\" height=\"4\" color=\"#FF0000\"/>"
        + "<annotation page=\"1\" security=\"restricted\" x=\"0\" y=\"0\" width=\"5\" height=\"5\" color=\"#00FF00\"/>"
        + "<annotation page=\"1\" security=\"hidden\" x=\"0\" y=\"0\" width=\"5\" height=\"5\" color=\"#0000FF\"/>"
        + "<rotation page=\"1\" stop=\"270\"/>"
        + "<annotation page=\"2\" security=\"hidden\" x=\"0\" y=\"0\" width=\"5\" height=\"5\" color=\"#0000FF\"/>"
        + "</annotations>";

    /**
     * Turns the XML into UTF-8 bytes so the serializer reads it as a stream, as it would read a
     * stored annotations file.
     */
    private static AnnotationSet read(String xml) throws RenderingException {
        return new AnnotSerializer().deserializeAnnotationStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readsTheAnnotationsOfEachPage() throws Exception {
        // The rotation element counts as one of the five entries.
        AnnotationSet all = read(XML);
        assertEquals(5, all.getCount());

        AnnotationSet page1 = all.getAnnotationsForPage(1);
        assertEquals(4, page1.getCount());
        // Selecting a page leaves the full set unchanged, so it still holds five.
        assertEquals(5, all.getCount());
        ImagingBaseAnnot first = page1.getAnnotationList().get(0);
        assertEquals(SecurityLevel.STANDARD, first.getSecurityLevel());
        assertEquals(new java.awt.Rectangle(1, 2, 3, 4), first.getBounds());
        assertEquals(Color.RED, first.getColor());
        // The rotation is the fourth entry on page 1, index 3, just as it appears in the XML.
        assertEquals(270, ((RotationAnnot)page1.getAnnotationList().get(3)).getRotationStop().value());
        assertEquals(SecurityLevel.HIDDEN, all.getAnnotationsForPage(2).getAnnotationList().get(0).getSecurityLevel());
    }

    @Test
    public void eachExtractRemovesExactlyWhatItNames() throws Exception {
        AnnotationSet page = read(XML).getAnnotationsForPage(1);

        // The hidden entry is the blue one, and taking it out leaves three of the four.
        assertEquals(Color.BLUE, page.extractHiddenAnnotations().get(0).getColor());
        assertEquals(3, page.getCount());
        assertTrue(page.extractRotationAnnotations().get(0) instanceof RotationAnnot);
        assertEquals(2, page.getCount());
        assertEquals(Color.GREEN, page.extractRestrictedAnnotations().get(0).getColor());
        assertEquals(1, page.getCount());
        assertEquals(Color.RED, page.extractStandardAnnotations().get(0).getColor());
        assertEquals(0, page.getCount());
    }

    @Test
    public void rotationsAreNotExtractedAsStandardAnnotations() throws Exception {
        AnnotationSet page = read("<annotations><rotation page=\"1\" stop=\"90\"/></annotations>");

        // The rotation is neither returned nor removed, so the set still holds its one entry.
        assertEquals(0, page.extractStandardAnnotations().size());
        assertEquals(1, page.getCount());
    }

    @Test
    public void unreadableXmlFails() {
        try {
            read("<annotations><rotation page=\"1\" stop=\"45\"/></annotations>");
        } catch (RenderingException e) {
            assertEquals("TCM-92711", e.getExceptionCode());
            return;
        }
        // Reached only when the read returns normally; any exception other than RenderingException
        // propagates and fails the test on its own.
        throw new AssertionError("a rotation of 45 degrees is not a rotation stop");
    }
}
