/*
 * Shows the website in a WebView and builds an offline library from it. Each time a page finishes
 * loading while a network is available, triggerSync runs a fetch inside the page so the site's
 * cookies are sent. The response comes back through the SyncBridge JavaScript interface, which on
 * one background thread writes the manifest into BookDb and then downloads the PDF files. The
 * screen switches between the WebView and an offline panel that lists the stored books and opens
 * them in PdfReaderActivity or OfflineReaderActivity. isOnline decides whether loading, refreshing
 * and syncing go ahead.
 */
package online.synolio.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Loaded at launch and again by showOnline when the WebView has never loaded a page.
     */
    private static final String HOME = "https://bookshelf.example/";
    /**
     * A single-thread executor runs sync jobs one at a time, in the order the bridge receives
     * them; onDestroy shuts it down.
     */
    private WebView webView; private SwipeRefreshLayout swipeRefresh; private ProgressBar progressBar; private View offlinePanel; private LinearLayout offlineList; private TextView syncStatus; private BookDb db; private final ExecutorService executor=Executors.newSingleThreadExecutor();
    @Override protected void onCreate(Bundle state){ super.onCreate(state); setContentView(R.layout.activity_main); db=new BookDb(this); webView=findViewById(R.id.webView); swipeRefresh=findViewById(R.id.swipeRefresh); progressBar=findViewById(R.id.progressBar); offlinePanel=findViewById(R.id.offlinePanel); offlineList=findViewById(R.id.offlineList); syncStatus=findViewById(R.id.syncStatus); Button onlineButton=findViewById(R.id.onlineButton); Button offlineButton=findViewById(R.id.offlineButton); Button syncButton=findViewById(R.id.syncButton);
        // The bridge is registered as SynolioBridge, the exact name the injected script in
        // triggerSync calls, so renaming either side breaks sync.
        WebSettings s=webView.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setDatabaseEnabled(true); s.setAllowFileAccess(true); s.setAllowContentAccess(true); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true); webView.addJavascriptInterface(new SyncBridge(), "SynolioBridge");
        // Progress 100 hides the bar and also stops the pull-to-refresh spinner.
        webView.setWebChromeClient(new WebChromeClient(){ @Override public void onProgressChanged(WebView v,int newProgress){ progressBar.setProgress(newProgress); progressBar.setVisibility(newProgress<100?View.VISIBLE:View.GONE); if(newProgress==100) swipeRefresh.setRefreshing(false); }});
        // Links outside the site open in an external app
        webView.setWebViewClient(new WebViewClient(){ @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r){ Uri u=r.getUrl(); String host=u.getHost()==null?"":u.getHost(); if(host.equals("bookshelf.example")||host.endsWith(".bookshelf.example")) return false; try{startActivity(new Intent(Intent.ACTION_VIEW,u));}catch(Exception ignore){} return true;} @Override public void onPageFinished(WebView v,String url){ swipeRefresh.setRefreshing(false); if(isOnline()) triggerSync(); }});
        // With no network a reload would only fail, so the pull gesture just cancels its spinner.
        swipeRefresh.setOnRefreshListener(() -> { if(isOnline()) webView.reload(); else swipeRefresh.setRefreshing(false); });
        // The sync button shows the WebView first because the fetch path in triggerSync is
        // relative and resolves against the page the WebView currently shows.
        onlineButton.setOnClickListener(v -> showOnline()); offlineButton.setOnClickListener(v -> showOffline()); syncButton.setOnClickListener(v -> { if(isOnline()){ showOnline(); triggerSync(); } else Toast.makeText(this,"Connect to the internet to sync.",Toast.LENGTH_SHORT).show(); });
        // Back first closes the offline panel, then steps back through web history, and only then
        // finishes the activity.
        getOnBackPressedDispatcher().addCallback(this,new OnBackPressedCallback(true){ @Override public void handleOnBackPressed(){ if(offlinePanel.getVisibility()==View.VISIBLE) showOnline(); else if(webView.canGoBack()) webView.goBack(); else finish(); }});
        // A saved WebView state takes priority over a fresh load; starting without a network opens
        // the offline panel directly.
        if(state!=null) webView.restoreState(state); else if(isOnline()){ webView.loadUrl(HOME); syncStatus.setText("Online"); } else { showOffline(); syncStatus.setText("Offline"); }
    }
    /**
     * getUrl is null only when nothing has been loaded, for example after starting offline, so an
     * existing page is not reloaded.
     */
    private void showOnline(){ offlinePanel.setVisibility(View.GONE); swipeRefresh.setVisibility(View.VISIBLE); if(isOnline() && webView.getUrl()==null) webView.loadUrl(HOME); syncStatus.setText(isOnline()?"Online":"No connection"); }
    private void showOffline(){ swipeRefresh.setVisibility(View.GONE); offlinePanel.setVisibility(View.VISIBLE); renderOfflineLibrary(); syncStatus.setText("Offline • last sync "+db.getLastSync()); }
    /**
     * Rebuilds the whole list from BookDb on each call. An empty library shows a hint and returns
     * before any cards are built, and each card's button captures its own BookRow.
     */
    private void renderOfflineLibrary(){ offlineList.removeAllViews(); offlineList.addView(makeText("Offline Library",26,true)); TextView sub=makeText("Books saved on this device are updated whenever you are signed in and SYNOLIO is online.",14,false); sub.setTextColor(getColor(R.color.synolio_muted)); offlineList.addView(sub); List<BookDb.BookRow> books=db.getBooks(); if(books.isEmpty()){ offlineList.addView(makeText("\nNo offline books yet.\n\nConnect to the internet, log in to SYNOLIO, then tap Sync.",16,false)); return; } for(BookDb.BookRow b:books){ LinearLayout card=new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(16),dp(14),dp(16),dp(14)); card.setBackgroundColor(Color.WHITE); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); lp.setMargins(0,dp(12),0,0); card.setLayoutParams(lp); card.addView(makeText(b.title,19,true)); TextView meta=makeText(b.author+" • "+b.type.toUpperCase(),13,false); meta.setTextColor(getColor(R.color.synolio_muted)); card.addView(meta); Button read=new Button(this); read.setText("Read Offline"); read.setAllCaps(false); read.setOnClickListener(v->openOfflineBook(b)); card.addView(read); offlineList.addView(card);} }
    /**
     * dp scales by screen density and truncates, so on a density of 2.0 dp(16) gives 32 pixels,
     * and on 1.5 dp(5) gives 7.
     */
    private TextView makeText(String text,int sp,boolean bold){TextView tv=new TextView(this);tv.setText(text);tv.setTextSize(sp);tv.setTextColor(getColor(R.color.synolio_text));if(bold)tv.setTypeface(Typeface.DEFAULT,Typeface.BOLD);tv.setPadding(0,dp(5),0,dp(5));return tv;} private int dp(int v){return(int)(v*getResources().getDisplayMetrics().density);}
    /**
     * A PDF is opened only if the stored path is set and the file is still on disk; otherwise the
     * user is told to sync. Every other type goes to the chapter reader, and both readers get
     * book_id and title as extras.
     */
    private void openOfflineBook(BookDb.BookRow b){ if("pdf".equalsIgnoreCase(b.type)){ String path=db.getPdfPath(b.id); if(path==null||!new File(path).exists()){ Toast.makeText(this,"This PDF has not finished downloading yet. Connect to the internet and Sync.",Toast.LENGTH_LONG).show(); return;} Intent i=new Intent(this,PdfReaderActivity.class); i.putExtra("book_id",b.id); i.putExtra("title",b.title); startActivity(i);} else { Intent i=new Intent(this,OfflineReaderActivity.class); i.putExtra("book_id",b.id); i.putExtra("title",b.title); startActivity(i);} }
    // Fetches the manifest inside the page so the session cookies are used; the result comes back through SyncBridge
    private void triggerSync(){ if(!isOnline()) return; syncStatus.setText("Syncing…"); String js="(function(){fetch('/api/offline-sync.php',{credentials:'include',cache:'no-store'}).then(function(r){if(!r.ok)throw new Error('login');return r.text();}).then(function(t){SynolioBridge.receiveSync(t);}).catch(function(){SynolioBridge.syncNeedsLogin();});})();"; webView.evaluateJavascript(js,null); }
    /**
     * JavaScript interface methods run on a WebView background thread, so the work is handed to
     * the executor and the UI is updated through runOnUiThread. applyManifest commits before
     * downloadPdfs starts, so the rows that setPdfPath updates already exist, and a failed
     * download shows "Sync error" while the new metadata stays stored. The injected script calls
     * syncNeedsLogin for any non-OK HTTP status or failed fetch.
     */
    public class SyncBridge{@JavascriptInterface public void receiveSync(String json){ executor.execute(()->{ try{ JSONObject root=new JSONObject(json); db.applyManifest(root); downloadPdfs(root); runOnUiThread(()->{syncStatus.setText("Synced"); if(offlinePanel.getVisibility()==View.VISIBLE) renderOfflineLibrary(); Toast.makeText(MainActivity.this,"SYNOLIO offline library updated.",Toast.LENGTH_SHORT).show();}); }catch(Exception e){runOnUiThread(()->syncStatus.setText("Sync error"));} }); } @JavascriptInterface public void syncNeedsLogin(){ runOnUiThread(()->syncStatus.setText("Log in to sync")); } }
    // PDF files are named by book id and version once complete, so an existing file means that version is already downloaded
    private void downloadPdfs(JSONObject root) throws Exception { JSONArray books=root.optJSONArray("books"); if(books==null) return; for(int i=0;i<books.length();i++){ JSONObject b=books.getJSONObject(i); if(!"pdf".equalsIgnoreCase(b.optString("file_type"))) continue; int id=b.getInt("id"); String url=b.optString("pdf_url",""); if(url.isEmpty()) continue; String ver=b.optString("version","0").replaceAll("[^A-Za-z0-9._-]","_"); File dir=new File(getFilesDir(),"offline_pdfs"); if(!dir.exists()) dir.mkdirs(); File dest=new File(dir,"book_"+id+"_"+ver+".pdf"); String old=db.getPdfPath(id); if(dest.exists()) { db.setPdfPath(id,dest.getAbsolutePath()); continue; } if(old!=null){ try{new File(old).delete();}catch(Exception ignore){} } HttpURLConnection c=(HttpURLConnection)new URL(url).openConnection(); c.setConnectTimeout(20000); c.setReadTimeout(60000); String cookie=CookieManager.getInstance().getCookie(url); if(cookie!=null) c.setRequestProperty("Cookie",cookie); c.connect(); if(c.getResponseCode()==200){ File part=new File(dir,dest.getName()+".part"); try(InputStream in=c.getInputStream(); FileOutputStream out=new FileOutputStream(part)){ byte[] buf=new byte[16384]; int n; while((n=in.read(buf))>0) out.write(buf,0,n); } catch(Exception e){ part.delete(); throw e; } part.renameTo(dest); db.setPdfPath(id,dest.getAbsolutePath()); } c.disconnect(); } }
    /**
     * Counts any active network that reports internet capability as online, whether or not it has
     * actually reached the site.
     */
    private boolean isOnline(){ ConnectivityManager cm=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE); Network n=cm.getActiveNetwork(); if(n==null) return false; NetworkCapabilities caps=cm.getNetworkCapabilities(n); return caps!=null&&caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET); }
    /**
     * saveState writes into outState before super saves it. onDestroy stops the executor, which
     * interrupts any running sync, and then closes the database.
     */
    @Override protected void onSaveInstanceState(Bundle outState){webView.saveState(outState);super.onSaveInstanceState(outState);} @Override protected void onDestroy(){executor.shutdownNow();db.close();super.onDestroy();}
}
