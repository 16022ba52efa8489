/*
 * Parses a document's stored annotation XML into an AnnotationSet, in document order. Each element
 * under the root becomes a RotationAnnot when its tag is rotation, and otherwise an
 * ImagingBaseAnnot built from its rectangle, security level and colour. Any failure, whether a
 * parse error, a missing or malformed attribute, or an unknown level or stop, turns into one
 * RenderingException TCM-92711, so no partial set is ever returned.
 */
package oracle.imaging.rendering.annotation;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.InputStream;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.external.annots.ImagingBaseAnnot;
import oracle.external.annots.ImagingBaseAnnot.SecurityLevel;
import oracle.external.annots.RotationAnnot;
import oracle.imaging.RenderingException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the stored annotation XML of a document:
 * <pre>
 * &lt;annotations&gt;
 *   &lt;annotation page="1" security="standard|restricted|hidden" x="10" y="10" width="100" height="40" color="#FF0000"/&gt;
 *   &lt;rotation page="2" stop="90"/&gt;
 * &lt;/annotations&gt;
 * </pre>
 * Coordinates are in pixels at 96 DPI; a rotation stop is 0, 90, 180 or 270 degrees clockwise.
 */
public class AnnotSerializer {

    public AnnotationSet deserializeAnnotationStream(InputStream annotStream) throws RenderingException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // A document that declares a DOCTYPE fails to parse and so ends in TCM-92711.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = factory.newDocumentBuilder().parse(annotStream).getDocumentElement();
            AnnotationSet annotSet = new AnnotationSet();
            // "*" matches every descendant, not just the root's children, so nested elements are
            // read as annotations too.
            NodeList nodes = root.getElementsByTagName("*");
            for (int index = 0; index < nodes.getLength(); index++) {
                Element node = (Element)nodes.item(index);
                // A missing attribute reads as "", which parseInt rejects, failing the whole
                // stream.
                int page = Integer.parseInt(node.getAttribute("page"));
                if (node.getTagName().equals("rotation")) {
                    annotSet.getAnnotationList().add(new RotationAnnot(page, rotationStop(node.getAttribute("stop"))));
                } else {
                    Rectangle bounds = new Rectangle(Integer.parseInt(node.getAttribute("x")), Integer.parseInt(node.getAttribute("y")),
                                                     Integer.parseInt(node.getAttribute("width")), Integer.parseInt(node.getAttribute("height")));
                    // Locale.ROOT makes "restricted" become RESTRICTED under any default locale;
                    // an unknown value throws.
                    SecurityLevel level = SecurityLevel.valueOf(node.getAttribute("security").toUpperCase(Locale.ROOT));
                    // Color.decode reads "#FF0000" as red 255, green 0, blue 0.
                    annotSet.getAnnotationList().add(new ImagingBaseAnnot(page, level, bounds, Color.decode(node.getAttribute("color"))));
                }
            }
            return annotSet;
        } catch (Exception e) {
            throw new RenderingException(Locale.getDefault(), e, "TCM-92711", new Object[0]);
        }
    }

    private RotationAnnot.RotationStop rotationStop(String degrees) {
        for (RotationAnnot.RotationStop stop : RotationAnnot.RotationStop.values()) {
            // This compares text, so "90" gives NINETY, but "090" or " 90" matches no stop.
            if (String.valueOf(stop.value()).equals(degrees)) {
                return stop;
            }
        }
        throw new IllegalArgumentException("Not a rotation stop: " + degrees);
    }
}
