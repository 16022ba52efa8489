package oracle.imaging.rendering.annotation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import oracle.external.annots.ImagingBaseAnnot;
import oracle.external.annots.ImagingBaseAnnot.SecurityLevel;
import oracle.external.annots.RotationAnnot;

/**
 * The annotations of a document, or of one of its pages.  The extract methods remove the
 * annotations they name from the set and return them.
 */
public class AnnotationSet {
    private List<ImagingBaseAnnot> annotations = new ArrayList<ImagingBaseAnnot>();

    public List<ImagingBaseAnnot> getAnnotationList() {
        return annotations;
    }

    public int getCount() {
        return annotations.size();
    }

    /**
     * @return a new set holding the annotations of the page
     */
    public AnnotationSet getAnnotationsForPage(int page) {
        AnnotationSet pageSet = new AnnotationSet();
        for (ImagingBaseAnnot annot : annotations) {
            if (annot.getPage() == page) {
                pageSet.annotations.add(annot);
            }
        }
        return pageSet;
    }

    public List<ImagingBaseAnnot> extractHiddenAnnotations() {
        return extractDrawn(SecurityLevel.HIDDEN);
    }

    public List<ImagingBaseAnnot> extractStandardAnnotations() {
        return extractDrawn(SecurityLevel.STANDARD);
    }

    public List<ImagingBaseAnnot> extractRestrictedAnnotations() {
        return extractDrawn(SecurityLevel.RESTRICTED);
    }

    public List<ImagingBaseAnnot> extractRotationAnnotations() {
        return extract(annot -> annot instanceof RotationAnnot);
    }

    // the security levels apply to the drawn annotations; rotations are extracted on their own
    private List<ImagingBaseAnnot> extractDrawn(SecurityLevel level) {
        return extract(annot -> !(annot instanceof RotationAnnot) && annot.getSecurityLevel() == level);
    }

    private List<ImagingBaseAnnot> extract(Predicate<ImagingBaseAnnot> selected) {
        List<ImagingBaseAnnot> extracted = new ArrayList<ImagingBaseAnnot>();
        for (ImagingBaseAnnot annot : annotations) {
            if (selected.test(annot)) {
                extracted.add(annot);
            }
        }
        annotations.removeAll(extracted);
        return extracted;
    }
}
