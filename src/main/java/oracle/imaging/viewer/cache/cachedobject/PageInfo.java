package oracle.imaging.viewer.cache.cachedobject;

import java.io.Serializable;

/**
 * Size in pixels and density of one cached page.  The ".info" file of a document version
 * holds these objects one after another, as an ObjectOutputStream writes them.
 */
public class PageInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int pageNumber;
    private int width;
    private int height;
    private int horizontalDpi;
    private int verticalDpi;

    public PageInfo(int pageNumber, int width, int height, int horizontalDpi, int verticalDpi) {
        this.pageNumber = pageNumber;
        this.width = width;
        this.height = height;
        this.horizontalDpi = horizontalDpi;
        this.verticalDpi = verticalDpi;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getHorizontalDpi() {
        return horizontalDpi;
    }

    public int getVerticalDpi() {
        return verticalDpi;
    }

    @Override
    public String toString() {
        return "page " + pageNumber + ": " + width + "x" + height + " pixels, " + horizontalDpi + "x" + verticalDpi + " dpi";
    }
}
