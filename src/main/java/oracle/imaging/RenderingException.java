package oracle.imaging;

import java.util.Arrays;
import java.util.Locale;

/**
 * Exception raised by the viewer cache and the rendering code.  It carries a
 * TCM-927xx error code and the parameters of the error, both named in its message.
 */
public class RenderingException extends ImagingException {
    private static final long serialVersionUID = 1L;

    private String exceptionCode;

    public RenderingException(Locale locale, String code, Object[] params) {
        this(locale, null, code, params);
    }

    public RenderingException(Locale locale, Throwable cause, String code, Object[] params) {
        super(params == null || params.length == 0 ? code : code + " " + Arrays.toString(params), cause);
        exceptionCode = code;
    }

    public String getExceptionCode() {
        return exceptionCode;
    }
}
