package oracle.imaging.rendering.surfaces;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Collections;

import oracle.external.annots.ImagingBaseAnnot;
import oracle.external.annots.ImagingBaseAnnot.SecurityLevel;
import oracle.imaging.rendering.annotation.RenderSession;
import oracle.imaging.rendering.surfaces.annotations.base.AnnotationBase;
import oracle.imaging.viewer.cache.TestStore;

import org.junit.Test;

public class ImagingGraphicsTest {

    @Test
    public void rotationNinetyTurnsPageAndAnnotationsClockwise() {
        // a 40x20 page with a black square top left; a red annotation bottom left, at 96 DPI on a 192 DPI page
        BufferedImage page = TestStore.page(40, 20);
        // The 40x20 page turned a quarter gives a 20x40 surface.
        BufferedImage surface = new BufferedImage(20, 40, BufferedImage.TYPE_INT_RGB);
        // A density adjustment of 2 doubles the 96 DPI annotation. Rectangle (0,5,5,5) covers x
        // 0..9 and y 10..19 of the page, its bottom-left 10x10 block.
        ImagingGraphics graphics = new ImagingGraphics(surface, 2.0F);
        Container backBuffer = new Container();
        backBuffer.setSize(40, 20);
        graphics.setImage(new RenderSession(), page, backBuffer);
        graphics.setCurrentRotation(90);

        graphics.drawImage();
        graphics.drawAnnotaions(Collections.singletonList(
            new AnnotationBase(new ImagingBaseAnnot(1, SecurityLevel.STANDARD, new Rectangle(0, 5, 5, 5), Color.RED))));
        graphics.drawComplete();

        // the top left of the page is now top right, its bottom left top left
        assertEquals(Color.BLACK.getRGB(), surface.getRGB(15, 5));
        assertEquals(Color.RED.getRGB(), surface.getRGB(5, 5));
        assertEquals(Color.WHITE.getRGB(), surface.getRGB(5, 15));
        assertEquals(Color.WHITE.getRGB(), surface.getRGB(15, 35));
    }
}
