/*
 * Shows a stored PDF one page at a time. onCreate gets the file path for the book id from BookDb,
 * opens it read-only and builds a PdfRenderer. The prev and next buttons change the shared page
 * index and call render, and onDestroy releases the renderer and its descriptor.
 */
package online.synolio.app;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class PdfReaderActivity extends AppCompatActivity {
    /**
     * page is zero-based. renderer stays null if opening fails, and render and the next button
     * check for that.
     */
    private ImageView image; private TextView label; private Button prev,next; private PdfRenderer renderer; private ParcelFileDescriptor fd; private int page=0;
    /**
     * A missing book_id falls back to 0. Any failure while opening only sets the label text and
     * leaves no page shown.
     */
    @Override protected void onCreate(Bundle b){super.onCreate(b); setContentView(R.layout.activity_pdf_reader); int id=getIntent().getIntExtra("book_id",0); ((TextView)findViewById(R.id.pdfTitle)).setText(getIntent().getStringExtra("title")); image=findViewById(R.id.pdfPage); label=findViewById(R.id.pageLabel); prev=findViewById(R.id.prevPage); next=findViewById(R.id.nextPage); findViewById(R.id.pdfBack).setOnClickListener(v->finish()); prev.setOnClickListener(v->{if(page>0){page--;render();}}); next.setOnClickListener(v->{if(renderer!=null&&page<renderer.getPageCount()-1){page++;render();}}); try{String path=new BookDb(this).getPdfPath(id); fd=ParcelFileDescriptor.open(new File(path),ParcelFileDescriptor.MODE_READ_ONLY); renderer=new PdfRenderer(fd); render();}catch(Exception e){label.setText("Unable to open offline PDF");}}
    /**
     * Draws at twice the page size, so a 612×792 page becomes a 1224×1584 bitmap. The page is
     * closed before returning because the renderer allows one open page at a time.
     */
    private void render(){if(renderer==null)return; PdfRenderer.Page p=renderer.openPage(page); int w=Math.max(1,p.getWidth()*2),h=Math.max(1,p.getHeight()*2); Bitmap bm=Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888); p.render(bm,null,null,PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY); p.close(); image.setImageBitmap(bm); label.setText((page+1)+" / "+renderer.getPageCount()); prev.setEnabled(page>0); next.setEnabled(page<renderer.getPageCount()-1);}
    /**
     * Closes the renderer before its descriptor. Exceptions are ignored, so super.onDestroy still
     * runs.
     */
    @Override protected void onDestroy(){try{if(renderer!=null)renderer.close(); if(fd!=null)fd.close();}catch(Exception ignored){} super.onDestroy();}
}
