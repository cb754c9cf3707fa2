/*
 * Checks how MainActivity and LocalSite load and answer: which URL opens first, what the client
 * returns for each kind of request, which clicked links stay in the WebView or go to the browser,
 * and how incoming links are moved to the chosen host. Requests are replayed through App.serve and
 * App.click as the WebView would send them. Flags written to the coco-privacy preferences before
 * start choose the host (web-storage-v1) and mark pages (excluded).
 */
package es.valrevex.juegos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SiteTest {
    private static String body(WebResourceResponse response) throws Exception {
        // Reads the whole response body as UTF-8 text.
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void keepPrevious() {
        // commit writes at once, so the flag is in place before onCreate calls selectStorage; with
        // it, pages load from previous.example instead of web.example.
        RuntimeEnvironment.getApplication().getSharedPreferences("coco-privacy", Context.MODE_PRIVATE)
            .edit().putBoolean("web-storage-v1", true).commit();
    }

    @Test public void startOpensTheStartPageServedFromTheAssets() throws Exception {
        MainActivity activity = App.start(null).get();
        assertEquals("https://web.example/", App.loaded(activity));
        assertTrue(App.web(activity).getSettings().getJavaScriptEnabled());
        // A game path comes back as an HTML page with status 200 from the bundled assets.
        WebResourceResponse page = App.serve(activity, "https://web.example/jugar/torre-2", true, "GET");
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertTrue(body(page).contains("<html lang=\"es\">"));
    }

    @Test public void anUpdatedInstallKeepsThePreviousHost() {
        keepPrevious();
        assertEquals("https://previous.example/", App.loaded(App.start(null).get()));
    }

    @Test public void serveRules() throws Exception {
        MainActivity activity = App.start(null).get();
        // A host other than the site's is refused with 403.
        assertEquals(403, App.serve(activity, "https://otro.example/", true, "GET").getStatusCode());
        assertEquals(404, App.serve(activity, "https://web.example/nada", true, "GET").getStatusCode());
        // POST to a site page is refused, while POST to /api/club from a subframe returns null so
        // the WebView sends it to the network itself.
        assertEquals(403, App.serve(activity, "https://web.example/ayuda", true, "POST").getStatusCode());
        assertNull(App.serve(activity, "https://web.example/api/club", false, "POST"));
        // Mini pages and plain files are served inside a frame; the file carries no-sniff and
        // no-store headers.
        WebResourceResponse mini = App.serve(activity, "https://web.example/mini/dados", false, "GET");
        assertTrue(body(mini).contains("<title>Dados</title>"));
        WebResourceResponse file = App.serve(activity, "https://web.example/reglas.txt", false, "GET");
        assertEquals("text/plain", file.getMimeType());
        assertEquals("nosniff", file.getResponseHeaders().get("X-Content-Type-Options"));
        assertEquals("no-store", file.getResponseHeaders().get("Cache-Control"));
        // The same file asked for as the main frame is 404, so it can only be loaded from within a
        // page.
        assertEquals(404, App.serve(activity, "https://web.example/reglas.txt", true, "GET").getStatusCode());
    }

    @Test public void anExcludedInstallMarksItsPages() throws Exception {
        MainActivity activity = App.start(null).get();
        assertFalse(body(App.serve(activity, "https://web.example/", true, "GET")).contains("data-excluded"));
        // Set after the activity started, yet the next response already carries the mark, so the
        // flag is read when serving and not only at start.
        activity.getSharedPreferences("coco-privacy", Context.MODE_PRIVATE).edit().putBoolean("excluded", true).commit();
        assertTrue(body(App.serve(activity, "https://web.example/", true, "GET")).contains("<html data-excluded=\"1\" lang"));
    }

    @Test public void sitePagesStayAndPublicLinksGoToTheBrowser() {
        MainActivity activity = App.start(null).get();
        assertFalse(App.click(activity, "https://web.example/ayuda"));
        assertFalse(App.click(activity, "https://web.example/mini/dados"));
        // A public https link on another host returns true and starts a browser view of the same
        // URL.
        assertTrue(App.click(activity, "https://otro.example/noticias"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://otro.example/noticias"), browser.getData());
    }

    @Test public void refusedLinksStartNothing() {
        MainActivity activity = App.start(null).get();
        // Plain http and a non-default port are both kept from the WebView and start no activity.
        assertTrue(App.click(activity, "http://otro.example/"));
        assertTrue(App.click(activity, "https://otro.example:8443/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void incomingLinksOpenInTheApp() {
        keepPrevious();
        ActivityController<MainActivity> controller = App.start("https://web.example/ligas");
        // The incoming web.example link opens on the chosen host, previous.example.
        assertEquals("https://previous.example/ligas", App.loaded(controller.get()));
        assertFalse(App.click(controller.get(), "https://previous.example/ayuda"));
        // A site file clicked on the chosen host goes to the browser with its web.example address.
        assertTrue(App.click(controller.get(), "https://previous.example/reglas.txt"));
        assertEquals(Uri.parse("https://web.example/reglas.txt"), shadowOf(controller.get()).getNextStartedActivity().getData());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://web.example/jugar/dados")));
        assertEquals("https://previous.example/jugar/dados", App.loaded(controller.get()));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://web.example/desconocida")));
        // An unknown path is not a site page, so open loads the start page instead.
        assertEquals("https://previous.example/", App.loaded(controller.get()));
    }
}
