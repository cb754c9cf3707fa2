/*
 * Starts MainActivity under Robolectric and drives its WebView by hand, since no real web engine
 * runs here. start builds the launch intent, web finds the WebView in the content view, and loaded
 * and page read what it loaded and the object it exposes to scripts. serve and click call the
 * installed client's intercept and override hooks with a hand-made request, as the WebView would
 * while loading. await lets a test wait for results that a background thread posts to the main
 * thread.
 */
package es.valrevex.juegos;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test helpers: starts MainActivity as Android would and plays the WebView's part. */
final class App {
    static ActivityController<MainActivity> start(String link) {
        // A null link gives a plain ACTION_MAIN launch; otherwise the link travels as the intent's
        // data, which is what MainActivity.open reads.
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // setup drives the activity through creation and resume, so onCreate has already called
        // open and loaded a URL when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static WebView web(MainActivity activity) {
        // MainActivity hands the WebView straight to setContentView, so it is the first child of
        // the content frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static String loaded(MainActivity activity) { return shadowOf(web(activity)).getLastLoadedUrl(); }

    static MainActivity.Page page(MainActivity activity) {
        // Gets the object MainActivity registered under the script name "Valrevex".
        return (MainActivity.Page) shadowOf(web(activity)).getJavascriptInterface("Valrevex");
    }

    static WebResourceRequest request(String url, boolean mainFrame, String method) {
        // Only the URL, the main-frame flag and the method vary; the request is never a redirect,
        // always has a gesture and carries no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static WebResourceResponse serve(MainActivity activity, String url, boolean mainFrame, String method) {
        WebView web = web(activity);
        // Calls the client onCreate installed, so the result is what LocalSite.serve returns; null
        // means the WebView would load the request itself.
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url, mainFrame, method));
    }

    static boolean click(MainActivity activity, String url) {
        WebView web = web(activity);
        // True means the activity dealt with the link and the WebView stays on its page; false
        // lets the WebView load it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url, true, "GET"));
    }

    /** Runs the main looper until the condition holds, for work that a background thread posts. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds of 25 ms bound the wait at about ten seconds; each round idles the main
        // looper so runnables the background thread posted with runOnUiThread actually run.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked again after the loop, so a condition that became true in the last round still
        // passes.
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
