package oracle.imaging.rendering.surfaces.annotations.base;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import oracle.external.annots.ImagingBaseAnnot;
import oracle.external.annots.RotationAnnot;
import oracle.imaging.rendering.annotation.AnnotationSet;
import oracle.imaging.rendering.annotation.RenderSession;

/**
 * A drawable annotation: the rectangle of an annotation filled with its colour.
 */
public class AnnotationBase implements Annotation {
    private ImagingBaseAnnot annot;

    public AnnotationBase(ImagingBaseAnnot annot) {
        this.annot = annot;
    }

    /**
     * @return one drawable annotation for each annotation of the set that is drawn; rotations
     * turn the page and are not drawn
     */
    public static List<Annotation> generateAnnotationsFromManager(RenderSession session, AnnotationSet annotSet) {
        List<Annotation> drawable = new ArrayList<Annotation>();
        for (ImagingBaseAnnot annot : annotSet.getAnnotationList()) {
            if (!(annot instanceof RotationAnnot)) {
                drawable.add(new AnnotationBase(annot));
            }
        }
        return drawable;
    }

    @Override
    public void draw(Graphics2D graphics, float densityScaleAdjustment) {
        Rectangle bounds = annot.getBounds();
        graphics.setColor(annot.getColor());
        graphics.fill(new Rectangle2D.Float(bounds.x * densityScaleAdjustment, bounds.y * densityScaleAdjustment,
                                            bounds.width * densityScaleAdjustment, bounds.height * densityScaleAdjustment));
    }
}
