/*
 * Tests BookDb on Robolectric's application context. The first test applies two manifests in a row
 * and checks three things: book rows and chapters are refreshed, a recorded PDF path survives, and
 * the last-sync value follows server_time. The second test writes a version-one schema by hand,
 * then checks that opening BookDb accepts it and stores updated_at.
 */
package online.synolio.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookDbTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void syncRefreshesRowsAndKeepsDownloads() throws Exception {
        BookDb db = new BookDb(context);
        // The first manifest holds a PDF book (id 1, version 1) and a text book (id 2) with two
        // titled chapters.
        db.applyManifest(new JSONObject("{server_time:'t1',books:[{id:1,title:'Atlas',file_type:'pdf',version:'1'},"
                + "{id:2,title:'Tales',file_type:'text',chapters:[{title:'One',content:'a'},{title:'Two',content:'b'}]}]}"));
        // Records a finished download, so the second manifest must leave this path in place.
        db.setPdfPath(1, "/files/book_1_1.pdf");
        // The second manifest renames book 1, bumps its version from 1 to 2, and replaces book 2's
        // chapters with one untitled chapter.
        db.applyManifest(new JSONObject("{server_time:'t2',books:[{id:1,title:'Atlas II',file_type:'pdf',version:'2'},"
                + "{id:2,title:'Tales',file_type:'text',chapters:[{content:'only'}]}]}"));

        // The path outlives the version change from 1 to 2.
        assertEquals("/files/book_1_1.pdf", db.getPdfPath(1));
        // "Atlas II" comes first in the list, ahead of "Tales".
        BookDb.BookRow atlas = db.getBooks().get(0);
        assertEquals("Atlas II", atlas.title);
        assertEquals("2", atlas.version);
        List<BookDb.ChapterRow> chapters = db.getChapters(2);
        // The old two chapters are replaced, not merged, so only one remains.
        assertEquals(1, chapters.size());
        // A chapter without a title is named from its 1-based position.
        assertEquals("Section 1", chapters.get(0).title);
        assertEquals("only", chapters.get(0).content);
        assertEquals("t2", db.getLastSync());
    }

    @Test public void upgradesAVersionOneDatabase() throws Exception {
        // Creates the database file under the name BookDb opens, before BookDb exists.
        // Try-with-resources closes it so BookDb can reopen the same file.
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("synolio_offline.db"), null)) {
            // The version-one books table has no updated_at column, yet the last assertion needs
            // one.
            old.execSQL("CREATE TABLE books(id INTEGER PRIMARY KEY,title TEXT,author TEXT,description TEXT,file_type TEXT,version TEXT,cover_url TEXT,pdf_url TEXT,pdf_path TEXT)");
            old.execSQL("CREATE TABLE chapters(id INTEGER PRIMARY KEY AUTOINCREMENT,book_id INTEGER,ord INTEGER,title TEXT,content TEXT,UNIQUE(book_id,ord))");
            old.execSQL("CREATE TABLE state(k TEXT PRIMARY KEY,v TEXT)");
            old.setVersion(1);
        }
        BookDb db = new BookDb(context);
        // Nothing is stored in state yet, so the last sync reads "Never".
        assertEquals("Never", db.getLastSync());
        // This manifest has no server_time, and updated_at is the value under test.
        db.applyManifest(new JSONObject("{books:[{id:1,title:'Atlas',file_type:'pdf',updated_at:'2026-12-01'}]}"));
        assertEquals("2026-12-01", db.getBooks().get(0).updatedAt);
    }
}
