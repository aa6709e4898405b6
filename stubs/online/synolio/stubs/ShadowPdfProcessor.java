package online.synolio.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's PDF engine under Robolectric: a shadow of PdfProcessor, which PdfRenderer and
 * PdfRenderer.Page call on SDK 35 and whose native side Robolectric lacks. Apache PDFBox reads the document,
 * gives the page count and page sizes in points, and draws a page scaled to fill the bitmap.
 */
@Implements(value = PdfProcessor.class, minSdk = 35)
public class ShadowPdfProcessor {
    private PDDocument doc;

    @Implementation protected void __constructor__() {}

    @Implementation protected void create(ParcelFileDescriptor fd, LoadParams params) throws IOException {
        ensurePdfDestroyed();
        // The descriptor stays open: its owner closes it
        doc = Loader.loadPDF(new FileInputStream(fd.getFileDescriptor()).readAllBytes());
    }

    @Implementation protected int getNumPages() { return doc.getNumberOfPages(); }

    @Implementation protected int getPageWidth(int page) { return (int) size(page, true); }

    @Implementation protected int getPageHeight(int page) { return (int) size(page, false); }

    private float size(int index, boolean width) {
        PDPage page = doc.getPage(index);
        boolean turned = page.getRotation() % 180 != 0;
        return width != turned ? page.getCropBox().getWidth() : page.getCropBox().getHeight();
    }

    @Implementation protected void retainPage(int page) {}

    @Implementation protected void releasePage(int page) {}

    @Implementation
    protected void renderPage(int page, Bitmap bitmap, Rect destClip, Matrix transform, RenderParams params, boolean forms)
            throws IOException {
        BufferedImage img = new PDFRenderer(doc).renderImage(page, bitmap.getWidth() / size(page, true));
        int w = Math.min(img.getWidth(), bitmap.getWidth()), h = Math.min(img.getHeight(), bitmap.getHeight());
        int[] pixels = img.getRGB(0, 0, w, h, null, 0, w);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    @Implementation protected void ensurePdfDestroyed() throws IOException {
        if (doc != null) doc.close();
        doc = null;
    }
}
