/*
 * The one activity: shows the bundled web app in a WebView whose client answers every request
 * with LocalSite.serve, keeps site and mini pages inside and sends public links to the browser.
 * The page reaches CardExport, ClubPhoto and LeagueJob through the Page interface.
 */
package es.valrevex.juegos;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private WebView web;
    private CardExport export;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Chooses the in-app host before anything reads it.
        LocalSite.selectStorage(this);
        LeagueJob.restore(this);
        export = new CardExport(this);
        LocalSite site = new LocalSite(getAssets(), getSharedPreferences("coco-privacy", MODE_PRIVATE));
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) { return site.serve(request); }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return leave(request.getUrl()); }
        });
        web.addJavascriptInterface(new Page(), "Valrevex");
        setContentView(web);
        open(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        open(intent);
    }

    // An incoming link opens when it is a site page; anything else, a mini page too, since serve
    // gives mini pages only inside a frame, opens the start page.
    private void open(Intent intent) {
        Uri link = LocalSite.forApp(intent == null ? null : intent.getData());
        web.loadUrl(LocalSite.page(link) ? link.toString() : LocalSite.base() + "/");
    }

    // Site and mini pages stay in the WebView; public https links go to the browser; the rest go nowhere.
    private boolean leave(Uri uri) {
        if (LocalSite.page(uri) || LocalSite.mini(uri)) return false;
        Uri link = LocalSite.forBrowser(uri);
        if (LocalSite.publicWebLink(link)) {
            try { startActivity(new Intent(Intent.ACTION_VIEW, link)); } catch (ActivityNotFoundException ignored) {}
        }
        return true;
    }

    void notice(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        if (request == CardExport.SAVE) export.finish(result, data);
        else if (request == ClubPhoto.PICK) {
            Uri pick = result == RESULT_OK && data != null ? data.getData() : null;
            new Thread(() -> {
                String text = ClubPhoto.thumbnail(getContentResolver(), pick);
                runOnUiThread(() -> web.evaluateJavascript("clubPhoto(" + JSONObject.quote(text) + ")", null));
            }, "Valrevex-foto").start();
        }
    }

    final class Page {
        @JavascriptInterface public void save(String json) {
            runOnUiThread(() -> {
                try { export.create(new JSONObject(json)); }
                catch (IOException | JSONException ignored) { notice("No se pudo preparar el archivo."); }
            });
        }

        @JavascriptInterface public void photo() {
            runOnUiThread(() -> startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), ClubPhoto.PICK));
        }

        @JavascriptInterface public boolean leagueOn(String code, long first) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 0);
            return LeagueJob.enable(MainActivity.this, code, first);
        }

        @JavascriptInterface public boolean leagueEnabled() { return LeagueJob.enabled(MainActivity.this); }

        @JavascriptInterface public void leagueSeen(long latest) { LeagueJob.seen(MainActivity.this, latest); }

        @JavascriptInterface public void leagueOff() { LeagueJob.disable(MainActivity.this); }
    }
}
