package oracle.imaging.rendering.surfaces;

import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;

import oracle.imaging.rendering.annotation.RenderSession;
import oracle.imaging.rendering.surfaces.annotations.base.Annotation;

/**
 * Draws a page and its annotations onto a surface image.  The page is drawn turned clockwise
 * by the current rotation, and the annotations, whose coordinates are at 96 DPI, are scaled
 * by the density adjustment and turned with it.
 */
public class ImagingGraphics {
    private BufferedImage surface;
    private float densityScaleAdjustment;
    private RenderSession session;
    private BufferedImage image;
    private Container backBuffer;
    private int currentRotation = 0;
    private int scrollOffsetX = 0;
    private int scrollOffsetY = 0;
    private Graphics2D graphics;

    public ImagingGraphics(BufferedImage surface, Float densityScaleAdjustment) {
        this.surface = surface;
        this.densityScaleAdjustment = densityScaleAdjustment;
    }

    public boolean getHasImage() {
        return image != null;
    }

    /**
     * @param backBuffer holds the size of the unrotated page
     */
    public void setImage(RenderSession session, BufferedImage image, Container backBuffer) {
        this.session = session;
        this.image = image;
        this.backBuffer = backBuffer;
    }

    /**
     * @param rotation clockwise rotation in degrees: 0, 90, 180 or 270
     */
    public void setCurrentRotation(int rotation) {
        this.currentRotation = rotation;
    }

    public void setScrollOffsetX(int scrollOffsetX) {
        this.scrollOffsetX = scrollOffsetX;
    }

    public void setScrollOffsetY(int scrollOffsetY) {
        this.scrollOffsetY = scrollOffsetY;
    }

    public void drawImage() {
        getGraphics().drawImage(image, 0, 0, null);
    }

    public void drawAnnotaions(List<Annotation> annotations) {
        for (Annotation annotation : annotations) {
            annotation.draw(getGraphics(), densityScaleAdjustment);
        }
    }

    /**
     * Releases the drawing context once the page and its annotations are drawn.
     */
    public void drawComplete() {
        if (graphics != null) {
            graphics.dispose();
            graphics = null;
        }
    }

    // page coordinates to surface coordinates: turn clockwise about the origin, then move the
    // turned page back onto the surface
    private Graphics2D getGraphics() {
        if (graphics == null) {
            graphics = surface.createGraphics();
            graphics.setRenderingHints(session.getRenderingHints());
            graphics.translate(-scrollOffsetX, -scrollOffsetY);
            int pageWidth = backBuffer.getWidth();
            int pageHeight = backBuffer.getHeight();
            if (currentRotation == 90) {
                graphics.translate(pageHeight, 0);
            } else if (currentRotation == 180) {
                graphics.translate(pageWidth, pageHeight);
            } else if (currentRotation == 270) {
                graphics.translate(0, pageWidth);
            }
            graphics.rotate(Math.toRadians(currentRotation));
        }
        return graphics;
    }
}
