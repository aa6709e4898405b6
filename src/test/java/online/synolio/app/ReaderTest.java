/*
 * Tests the two reader activities against a BookDb seeded before each test. The seed holds a text
 * book with two chapters, a text book with none, and a PDF book with no stored path. Each reader
 * is opened with the book_id and title extras MainActivity sends. The text reader is checked for
 * chapter switching, font-size bounds and its empty message. The PDF reader is checked for paging
 * through a two-page file written with PDFBox, and for its label when the file is missing or not a
 * PDF.
 */
package online.synolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    private BookDb db;

    @Before public void store() throws Exception {
        db = new BookDb(RuntimeEnvironment.getApplication());
        db.applyManifest(new JSONObject("{books:[{id:1,title:'Tales',file_type:'text',chapters:"
                + "[{title:'One',content:'First text'},{title:'Two',content:'Second text'}]},"
                + "{id:2,title:'Empty',file_type:'text'},{id:3,title:'Atlas',file_type:'pdf'}]}"));
    }

    /**
     * Builds the launching intent with both extras, then runs the lifecycle through resume.
     */
    private static <T extends Activity> T open(Class<T> type, int id, String title) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("book_id", id).putExtra("title", title);
        return Robolectric.buildActivity(type, i).setup().get();
    }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test public void readsChaptersWithinFontBounds() {
        OfflineReaderActivity a = open(OfflineReaderActivity.class, 1, "Tales");
        assertEquals("Tales", text(a, R.id.bookTitle));
        Spinner picker = a.findViewById(R.id.chapterSpinner);
        // The spinner has one entry per chapter, and the first chapter shows as title, a blank
        // line, then content.
        assertEquals(2, picker.getCount());
        assertEquals("One\n\nFirst text", text(a, R.id.contentText));
        picker.setSelection(1);
        // The new selection is only seen by the activity after the main looper runs its pending
        // messages.
        ShadowLooper.idleMainLooper();
        assertEquals("Two\n\nSecond text", text(a, R.id.contentText));

        TextView content = a.findViewById(R.id.contentText);
        // Dividing the text size in pixels by scaledDensity gives the size in sp.
        float sp = a.getResources().getDisplayMetrics().scaledDensity;
        // Presses repeat past each end, so the size must pin at the bounds: 14 sp at the bottom,
        // 30 sp at the top.
        for (int i = 0; i < 10; i++) a.findViewById(R.id.fontMinus).performClick();
        assertEquals(14f, content.getTextSize() / sp, 0.01);
        for (int i = 0; i < 20; i++) a.findViewById(R.id.fontPlus).performClick();
        assertEquals(30f, content.getTextSize() / sp, 0.01);

        // A book with no chapters shows the fallback message instead of content.
        OfflineReaderActivity empty = open(OfflineReaderActivity.class, 2, "Empty");
        assertEquals("This book has no cached reading content yet. Connect and Sync again.", text(empty, R.id.contentText));
    }

    @Test public void pagesThroughAPdf() throws Exception {
        // Writes a real two-page PDF: the first page is 200 × 300 points, the second A5.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "atlas.pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage(new PDRectangle(200, 300)));
            doc.addPage(new PDPage(PDRectangle.A5));
            doc.save(file);
        }
        db.setPdfPath(3, file.getPath());
        PdfReaderActivity a = open(PdfReaderActivity.class, 3, "Atlas");
        assertEquals("Atlas", text(a, R.id.pdfTitle));
        // The label reads current page over page count.
        assertEquals("1 / 2", text(a, R.id.pageLabel));
        Bitmap page = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.pdfPage)).getDrawable()).getBitmap();
        // The 200 × 300 point page comes back as a 400 × 600 bitmap, twice its size in points.
        assertEquals(400, page.getWidth());
        assertEquals(600, page.getHeight());
        // Previous is disabled on page 1 and next on the last page. A further click on next still
        // leaves page 2 shown.
        assertFalse(a.findViewById(R.id.prevPage).isEnabled());
        a.findViewById(R.id.nextPage).performClick();
        assertEquals("2 / 2", text(a, R.id.pageLabel));
        assertFalse(a.findViewById(R.id.nextPage).isEnabled());
        a.findViewById(R.id.nextPage).performClick();
        assertEquals("2 / 2", text(a, R.id.pageLabel));
        a.findViewById(R.id.prevPage).performClick();
        assertEquals("1 / 2", text(a, R.id.pageLabel));
    }

    @Test public void reportsAPdfThatCannotOpen() throws Exception {
        // Book 3 has no path at first. A file holding plain text gives the same label as a missing
        // one.
        assertEquals("Unable to open offline PDF", text(open(PdfReaderActivity.class, 3, "Atlas"), R.id.pageLabel));
        File notPdf = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.pdf");
        Files.writeString(notPdf.toPath(), "not a pdf");
        db.setPdfPath(3, notPdf.getPath());
        assertEquals("Unable to open offline PDF", text(open(PdfReaderActivity.class, 3, "Atlas"), R.id.pageLabel));
    }
}
