/*
 * Keeps a local SQLite copy of a book library that arrives as a JSON manifest, in three tables:
 * books, chapters for non-PDF books, and a key-value state table that records the last sync time.
 * applyManifest writes one whole manifest inside a single transaction. setPdfPath later records
 * where a downloaded PDF was stored. The reader screens read back through getBooks, getChapters,
 * getPdfPath and getLastSync, and each call gets the database from the helper.
 */
package online.synolio.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookDb extends SQLiteOpenHelper {
    /**
     * Schema version 2; raising this number makes existing installs run onUpgrade with their old
     * version.
     */
    public BookDb(Context c) { super(c, "synolio_offline.db", null, 2); }
    @Override public void onCreate(SQLiteDatabase db) {
        // The id column takes the manifest's own book id rather than an autoincrement value, so
        // manifest ids and row ids are the same.
        db.execSQL("CREATE TABLE books(id INTEGER PRIMARY KEY,title TEXT,author TEXT,description TEXT,file_type TEXT,version TEXT,cover_url TEXT,pdf_url TEXT,pdf_path TEXT,updated_at TEXT)");
        // UNIQUE(book_id,ord) rejects a second chapter at the same position in a book, which is
        // why applyManifest deletes a book's chapters before it inserts them again as 1..n.
        db.execSQL("CREATE TABLE chapters(id INTEGER PRIMARY KEY AUTOINCREMENT,book_id INTEGER,ord INTEGER,title TEXT,content TEXT,UNIQUE(book_id,ord))");
        db.execSQL("CREATE TABLE state(k TEXT PRIMARY KEY,v TEXT)");
    }
    /**
     * Databases at version 1 have no updated_at column; the exception is swallowed so that an
     * already existing column cannot abort the upgrade.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int o, int n) { if (o < 2) try { db.execSQL("ALTER TABLE books ADD COLUMN updated_at TEXT"); } catch(Exception ignore){} }
    public synchronized void applyManifest(JSONObject root) throws Exception {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction(); try {
            // A manifest without a books array commits an empty transaction and returns early, so
            // last_sync keeps its previous value.
            JSONArray books = root.optJSONArray("books"); if (books == null) { db.setTransactionSuccessful(); return; }
            for(int i=0;i<books.length();i++) {
                // getInt throws when id is missing; the exception leaves the method before
                // setTransactionSuccessful, so endTransaction rolls back the whole manifest.
                // optString gives an empty string for absent fields, so a missing field overwrites
                // the stored value with "".
                JSONObject b=books.getJSONObject(i); int id=b.getInt("id"); ContentValues cv=new ContentValues();
                cv.put("id",id); cv.put("title",b.optString("title")); cv.put("author",b.optString("author")); cv.put("description",b.optString("description"));
                cv.put("file_type",b.optString("file_type")); cv.put("version",b.optString("version")); cv.put("cover_url",b.optString("cover_url")); cv.put("pdf_url",b.optString("pdf_url")); cv.put("updated_at",b.optString("updated_at"));
                // Insert the row if it is new, then refresh it; keeps the stored pdf_path intact
                db.insertWithOnConflict("books", null, cv, SQLiteDatabase.CONFLICT_IGNORE); db.update("books", cv, "id=?", new String[]{String.valueOf(id)});
                // For PDF books the chapters table is not touched at all.
                if (!"pdf".equalsIgnoreCase(b.optString("file_type"))) {
                    db.delete("chapters", "book_id=?", new String[]{String.valueOf(id)}); JSONArray ch=b.optJSONArray("chapters");
                    // ord is the 1-based array position, so the third entry gets ord 3, and if it
                    // has no title it is stored as "Section 3".
                    if(ch!=null) for(int j=0;j<ch.length();j++){ JSONObject c=ch.getJSONObject(j); ContentValues cc=new ContentValues(); cc.put("book_id",id); cc.put("ord",j+1); cc.put("title",c.optString("title","Section "+(j+1))); cc.put("content",c.optString("content","")); db.insert("chapters", null, cc); }
                }
            }
            // CONFLICT_REPLACE keeps exactly one last_sync row; a manifest without server_time
            // stores an empty string.
            ContentValues s=new ContentValues(); s.put("k","last_sync"); s.put("v", root.optString("server_time")); db.insertWithOnConflict("state", null, s, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }
    /**
     * Rows come back sorted by title; description, cover_url and pdf_url are not read here.
     */
    public List<BookRow> getBooks(){ ArrayList<BookRow> out=new ArrayList<>(); try(Cursor c=getReadableDatabase().rawQuery("SELECT id,title,author,file_type,version,pdf_path,updated_at FROM books ORDER BY title",null)){ while(c.moveToNext()) out.add(new BookRow(c.getInt(0),c.getString(1),c.getString(2),c.getString(3),c.getString(4),c.getString(5),c.getString(6))); } return out; }
    public List<ChapterRow> getChapters(int id){ ArrayList<ChapterRow> out=new ArrayList<>(); try(Cursor c=getReadableDatabase().rawQuery("SELECT ord,title,content FROM chapters WHERE book_id=? ORDER BY ord",new String[]{String.valueOf(id)})){ while(c.moveToNext()) out.add(new ChapterRow(c.getInt(0),c.getString(1),c.getString(2))); } return out; }
    /**
     * Returns null when the book id is unknown or no PDF location has been recorded for it yet.
     */
    public String getPdfPath(int id){ try(Cursor c=getReadableDatabase().rawQuery("SELECT pdf_path FROM books WHERE id=?",new String[]{String.valueOf(id)})){ return c.moveToFirst()?c.getString(0):null; } }
    public void setPdfPath(int id,String path){ ContentValues cv=new ContentValues(); cv.put("pdf_path",path); getWritableDatabase().update("books",cv,"id=?",new String[]{String.valueOf(id)}); }
    /**
     * Returns "Never" until a manifest containing books has been committed.
     */
    public String getLastSync(){ try(Cursor c=getReadableDatabase().rawQuery("SELECT v FROM state WHERE k='last_sync'",null)){ return c.moveToFirst()?c.getString(0):"Never"; } }
    public static class BookRow { public final int id; public final String title,author,type,version,pdfPath,updatedAt; public BookRow(int i,String t,String a,String ty,String v,String p,String u){id=i;title=t;author=a;type=ty;version=v;pdfPath=p;updatedAt=u;} }
    public static class ChapterRow { public final int ord; public final String title,content; public ChapterRow(int o,String t,String c){ord=o;title=t;content=c;} }
}
