package oracle.external.annots;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.Serializable;

/**
 * One annotation of a document: the page it is on, its security level, and the rectangle it
 * fills with its colour, in page coordinates at 96 DPI.
 */
public class ImagingBaseAnnot implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Who may see the annotation, and remove it from a rendered page. */
    public enum SecurityLevel { STANDARD, RESTRICTED, HIDDEN }

    private int page;
    private SecurityLevel securityLevel;
    private Rectangle bounds;
    private Color color;

    public ImagingBaseAnnot(int page, SecurityLevel securityLevel, Rectangle bounds, Color color) {
        this.page = page;
        this.securityLevel = securityLevel;
        this.bounds = bounds;
        this.color = color;
    }

    public int getPage() {
        return page;
    }

    public SecurityLevel getSecurityLevel() {
        return securityLevel;
    }

    public Rectangle getBounds() {
        return bounds;
    }

    public Color getColor() {
        return color;
    }
}
