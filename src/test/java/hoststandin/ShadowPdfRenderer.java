package hoststandin;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Host stand-in for the device's PDF renderer (android.graphics.pdf.PdfRenderer, whose pdfium
 * library the Robolectric host lacks): it hands on to Apache PDFBox. Registered in
 * robolectric.properties; the app's own code runs unchanged over it.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject PdfRenderer real;
    PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
            document = Loader.loadPDF(in.readAllBytes());
        }
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
    }

    /** A page in points, as the device's renderer reports it. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        ShadowPdfRenderer renderer;
        int index;

        @Implementation
        protected void __constructor__(PdfRenderer owner, int index) {
            renderer = Shadow.extract(owner);
            this.index = index;
        }

        PDRectangle box() {
            return renderer.document.getPage(index).getCropBox();
        }

        @Implementation
        protected int getWidth() {
            return (int) box().getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) box().getHeight();
        }

        /** Scales the page to the whole bitmap and draws it over what the bitmap holds. */
        @Implementation
        protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) throws IOException {
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            // PDFBox clears to the background first, so the page is drawn on a clear layer
            BufferedImage page = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = page.createGraphics();
            g.setBackground(new Color(0, true));
            new PDFRenderer(renderer.document).renderPageToGraphics(index, g,
                    w / box().getWidth(), h / box().getHeight());
            g.dispose();
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, w, h, pixels, 0, w);
            g = image.createGraphics();
            g.drawImage(page, 0, 0, null);
            g.dispose();
            image.getRGB(0, 0, w, h, pixels, 0, w);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        }

        @Implementation
        protected void close() {
        }
    }
}
