package oracle.external.annots;

/**
 * The rotation that a user saved for a page: the page is shown turned clockwise by it.
 */
public class RotationAnnot extends ImagingBaseAnnot {
    private static final long serialVersionUID = 1L;

    public enum RotationStop {
        ZERO(0), NINETY(90), ONE_EIGHTY(180), TWO_SEVENTY(270);

        private int degrees;

        private RotationStop(int degrees) {
            this.degrees = degrees;
        }

        public int value() {
            return degrees;
        }
    }

    private RotationStop rotationStop;

    public RotationAnnot(int page, RotationStop rotationStop) {
        super(page, SecurityLevel.STANDARD, null, null);
        this.rotationStop = rotationStop;
    }

    public RotationStop getRotationStop() {
        return rotationStop;
    }
}
