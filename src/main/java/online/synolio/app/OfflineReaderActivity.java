/*
 * Shows the stored chapters of one non-PDF book, read once from BookDb at start-up using the
 * book_id extra. A spinner picks which chapter is displayed. Two buttons change the text size one
 * step at a time between 14 and 30, starting from 19.
 */
package online.synolio.app;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The database is closed right after loading because the chapter list stays in memory. Spinner
 * position n shows chapter n's title, a blank line and its content, and the bounds check ignores
 * positions outside the list. A missing book_id defaults to 0, which finds no chapters, so the
 * placeholder message is shown.
 */
public class OfflineReaderActivity extends AppCompatActivity { private TextView content; private float font=19f; private List<BookDb.ChapterRow> chapters; @Override protected void onCreate(Bundle state){super.onCreate(state); setContentView(R.layout.activity_offline_reader); int id=getIntent().getIntExtra("book_id",0); ((TextView)findViewById(R.id.bookTitle)).setText(getIntent().getStringExtra("title")); content=findViewById(R.id.contentText); Spinner spinner=findViewById(R.id.chapterSpinner); Button back=findViewById(R.id.backButton); Button minus=findViewById(R.id.fontMinus); Button plus=findViewById(R.id.fontPlus); back.setOnClickListener(v->finish()); minus.setOnClickListener(v->{font=Math.max(14,font-1); content.setTextSize(font);}); plus.setOnClickListener(v->{font=Math.min(30,font+1); content.setTextSize(font);}); BookDb db=new BookDb(this); chapters=db.getChapters(id); db.close(); ArrayList<String> names=new ArrayList<>(); for(BookDb.ChapterRow c:chapters) names.add(c.title); spinner.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,names)); spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){ @Override public void onItemSelected(AdapterView<?> p,View v,int pos,long i){ if(pos>=0&&pos<chapters.size()){ BookDb.ChapterRow c=chapters.get(pos); content.setText(c.title+"\n\n"+c.content);} } @Override public void onNothingSelected(AdapterView<?> p){}}); if(chapters.isEmpty()) content.setText("This book has no cached reading content yet. Connect and Sync again."); }
}
