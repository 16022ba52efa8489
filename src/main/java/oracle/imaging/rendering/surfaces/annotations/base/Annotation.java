package oracle.imaging.rendering.surfaces.annotations.base;

import java.awt.Graphics2D;

/**
 * An annotation that can be drawn on a page.
 */
public interface Annotation {

    /**
     * Draws the annotation in page coordinates, its own 96 DPI coordinates times the density adjustment.
     */
    public void draw(Graphics2D graphics, float densityScaleAdjustment);
}
