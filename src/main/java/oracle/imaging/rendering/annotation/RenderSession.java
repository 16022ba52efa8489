package oracle.imaging.rendering.annotation;

import java.awt.RenderingHints;

/**
 * The drawing session of a rendered page: the quality settings with which the page and its
 * annotations are drawn.
 */
public class RenderSession {
    private RenderingHints renderingHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    public RenderSession() {
        renderingHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        renderingHints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    }

    public RenderingHints getRenderingHints() {
        return renderingHints;
    }
}
