package oracle.imaging;

/**
 * Base class of the checked exceptions raised by the imaging server.
 */
public class ImagingException extends Exception {
    private static final long serialVersionUID = 1L;

    public ImagingException(String message, Throwable cause) {
        super(message, cause);
    }
}
