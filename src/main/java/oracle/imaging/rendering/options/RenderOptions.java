package oracle.imaging.rendering.options;

import java.awt.Rectangle;
import java.io.Serializable;

/**
 * How a page is rendered: which page, how it is fitted or scaled, its rotation, and whether
 * the annotations that the user may leave out are left out.
 */
public class RenderOptions implements Serializable {
    private static final long serialVersionUID = 1L;

    /** FITSCALE applies the scale factor; the others fit the page into the bound rectangle. */
    public enum FitMode { FITSCALE, FITBEST, FITWIDTH, FITHEIGHT }

    /** Clockwise rotation of the page; PAGE turns a landscape page upright. */
    public enum RotationStop { ZERO, NINETY, ONE_EIGHTY, TWO_SEVENTY, PAGE }

    private int pageNumber = 1;
    private FitMode fitMode = FitMode.FITSCALE;
    private int scaleFactor = 100;
    private RotationStop rotation = RotationStop.ZERO;
    private Rectangle boundRect;
    private boolean withAnnotations = true;

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public FitMode getFitMode() {
        return fitMode;
    }

    public void setFitMode(FitMode fitMode) {
        this.fitMode = fitMode;
    }

    public int getScaleFactor() {
        return scaleFactor;
    }

    /**
     * Sets the scale factor in percent, and the fit mode to FITSCALE.
     */
    public void setScaleFactor(int scaleFactor) {
        setScaleFactor(scaleFactor, true);
    }

    /**
     * Sets the scale factor in percent; the fit mode becomes FITSCALE only when fitScale is true.
     */
    public void setScaleFactor(int scaleFactor, boolean fitScale) {
        this.scaleFactor = scaleFactor;
        if (fitScale) {
            this.fitMode = FitMode.FITSCALE;
        }
    }

    public RotationStop getRotation() {
        return rotation;
    }

    public void setRotation(RotationStop rotation) {
        this.rotation = rotation;
    }

    public Rectangle getBoundRect() {
        return boundRect;
    }

    public void setBoundRect(Rectangle boundRect) {
        this.boundRect = boundRect;
    }

    public boolean getWithAnnotations() {
        return withAnnotations;
    }

    public void setWithAnnotations(boolean withAnnotations) {
        this.withAnnotations = withAnnotations;
    }
}
