/*
 * Serves the bundled web app to a WebView under a fixed https origin and decides which URLs belong
 * to it. A static host, chosen once by selectStorage, is the origin that site matches. page, mini
 * and asset map URL paths to files in the APK assets, and serve answers each WebView request from
 * them. forApp and forBrowser move links between the in-app host and the public one, while
 * downloadable and read let other code export asset files with a size cap.
 */
package es.valrevex.juegos;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

final class LocalSite {
    static final String PUBLIC_HOST = "web.example", PUBLIC_BASE = "https://" + PUBLIC_HOST;
    private static final String PREVIOUS = "previous.example";
    /**
     * The current in-app origin. It stays PUBLIC_HOST until selectStorage runs, so site, base and
     * forApp depend on that call happening first.
     */
    private static String host = PUBLIC_HOST;
    private static final Set<String> PAGES = new HashSet<>(Arrays.asList(
        "/", "/juegos", "/torre", "/hoy", "/grupo", "/navidad", "/sobremesa", "/especial/muestra", "/ligas", "/progreso",
        "/compartir", "/colabora", "/empresas", "/boletines", "/ya", "/privacidad", "/fuentes", "/sobre",
        "/reto", "/sprint", "/ayuda", "/condiciones"));
    private static final Set<String> ENDPOINTS = new HashSet<>(Arrays.asList(
        "/api/apoyo", "/api/club", "/api/actividad", "/api/anuncios", "/api/ayuda", "/api/especial"));
    /**
     * Computed once at class load from Build strings; when true, served pages get a data-qa
     * attribute.
     */
    private static final boolean TEST_DEVICE = Build.HARDWARE.contains("ranchu") ||
        Build.MODEL.contains("sdk_gphone") || Build.HARDWARE.contains("goldfish");

    static String base() { return "https://" + host; }
    // Installs that have been updated since first install keep the previous host.
    static void selectStorage(Context context) {
        SharedPreferences privacy = context.getSharedPreferences("coco-privacy", Context.MODE_PRIVATE);
        // The choice is made only on the first run and then persisted, so the host never changes
        // for an install afterwards.
        if (!privacy.contains("web-storage-v1")) {
            boolean updated;
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // A lastUpdateTime later than firstInstallTime means an update has replaced the
                // first install; a failed lookup counts as updated.
                updated = info.firstInstallTime < info.lastUpdateTime;
            } catch (PackageManager.NameNotFoundException ignored) { updated = true; }
            privacy.edit().putBoolean("web-storage-v1", updated).apply();
        }
        host = privacy.getBoolean("web-storage-v1", true) ? PREVIOUS : PUBLIC_HOST;
    }
    static Uri forApp(Uri value) {
        // Only https links that point at either known host are rewritten to the current host;
        // anything else, null included, is returned unchanged.
        if (value == null || !"https".equals(value.getScheme())) return value;
        String server = value.getEncodedAuthority();
        return PREVIOUS.equals(server) || PUBLIC_HOST.equals(server)
            ? value.buildUpon().encodedAuthority(host).build() : value;
    }
    static Uri forBrowser(Uri value) {
        return site(value) ? value.buildUpon().encodedAuthority(PUBLIC_HOST).build() : value;
    }

    private final AssetManager assets;
    private final SharedPreferences privacy;

    LocalSite(AssetManager assets, SharedPreferences privacy) { this.assets = assets; this.privacy = privacy; }

    static boolean site(Uri uri) {
        return uri != null && "https".equals(uri.getScheme()) && host.equals(uri.getEncodedAuthority());
    }

    static boolean page(Uri uri) {
        // Links longer than 8,192 characters are refused; accepted pages are answered with
        // index.html in serve.
        if (!site(uri) || uri.toString().length() > 8192 || uri.getEncodedPath() == null) return false;
        String path = uri.getEncodedPath();
        return PAGES.contains(path) || path.matches("/jugar/[a-z0-9-]{1,60}");
    }

    static boolean mini(Uri uri) {
        // Matches /arcade/sprint or /mini/<slug>, each with or without .html.
        return site(uri) && uri.getEncodedPath() != null && uri.getEncodedPath().matches("/(?:arcade/sprint|mini/[a-z0-9-]{1,60})(?:\\.html)?");
    }

    static boolean publicWebLink(Uri uri) {
        // Accepts only https links with a dotted host name, no user info, no explicit port and at
        // most 8,192 characters.
        return uri != null && "https".equals(uri.getScheme()) && uri.getHost() != null && uri.getEncodedAuthority() != null &&
            uri.getUserInfo() == null && uri.getPort() == -1 && uri.toString().length() <= 8192 &&
            uri.getEncodedAuthority().matches("[a-zA-Z0-9][a-zA-Z0-9.-]{0,251}\\.[a-zA-Z]{2,63}");
    }

    private static String asset(Uri uri) {
        if (!site(uri)) return null;
        String path = uri.getEncodedPath();
        // Paths containing ".." or longer than 120 characters never map to an asset.
        if (path == null || path.contains("..") || path.length() > 120) return null;
        if (mini(uri)) {
            // Mini pages map to HTML files, e.g. /mini/dados becomes mini/dados.html.
            return path.substring(1) + (path.endsWith(".html") ? "" : ".html");
        }
        // Accepts a file at the root or inside one listed folder, with a first character that is
        // not a dot; e.g. /assets/app.js gives assets/app.js, while a nested folder gives null.
        return path.matches("/(?:(?:assets|fonts|qr|compartir|art|retos)/)?[a-zA-Z0-9_-][.a-zA-Z0-9_-]*\\.(?:png|jpeg|jpg|webp|svg|pdf|txt|css|js|woff2)")
            ? path.substring(1) : null;
    }

    /**
     * Unknown extensions fall back to text/plain.
     */
    static String mime(String name) {
        if (name.endsWith(".html")) return "text/html";
        if (name.endsWith(".js")) return "application/javascript";
        if (name.endsWith(".css")) return "text/css";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".webp")) return "image/webp";
        if (name.endsWith(".svg")) return "image/svg+xml";
        if (name.endsWith(".pdf")) return "application/pdf";
        if (name.endsWith(".woff2")) return "font/woff2";
        return "text/plain";
    }

    static String downloadable(Uri uri) {
        String asset = asset(uri);
        // Excludes everything under assets/ and every non-.txt file under fonts/; because of the
        // rules in asset, HTML can only come from mini paths.
        return asset != null && !asset.startsWith("assets/") && !(asset.startsWith("fonts/") && !asset.endsWith(".txt")) &&
            asset.matches(".*\\.(?:pdf|svg|png|jpg|jpeg|webp|html|txt)") ? asset : null;
    }

    static byte[] read(InputStream input) throws IOException {
        // Also closes the given stream. More than 5,600,000 bytes throws IOException, so callers
        // never get a truncated file.
        try (InputStream source = input; ByteArrayOutputStream bits = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16_384]; int read;
            while ((read = source.read(buffer)) != -1) {
                if (bits.size() + read > 5_600_000) throw new IOException("Tamaño");
                bits.write(buffer, 0, read);
            }
            return bits.toByteArray();
        }
    }

    static WebResourceResponse error(int status) {
        // The body is empty, and any status other than 404 gets the reason "Forbidden".
        return new WebResourceResponse("text/plain", "utf-8", status,
            status == 404 ? "Not Found" : "Forbidden", new HashMap<>(), new ByteArrayInputStream(new byte[0]));
    }

    WebResourceResponse serve(WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (!site(uri)) return error(403);
        // A non-main-frame GET or POST to a listed API path returns null, so the WebView sends it
        // to the network itself.
        if (!request.isForMainFrame() && ENDPOINTS.contains(uri.getEncodedPath()) &&
                ("GET".equals(request.getMethod()) || "POST".equals(request.getMethod()))) return null;
        if (!"GET".equals(request.getMethod())) return error(403);
        // A main-frame navigation must be a known page and always gets index.html; a main-frame
        // request for anything else is a 404.
        boolean route = request.isForMainFrame() && page(uri);
        String path = route ? "index.html" : asset(uri);
        if (path == null || request.isForMainFrame() && !route) return error(404);
        try {
            InputStream stream = assets.open(path, AssetManager.ACCESS_STREAMING);
            if (route) {
                String html = new String(read(stream), StandardCharsets.UTF_8);
                boolean internal = html.contains("data-interno=\"1\"");
                boolean excluded = privacy.getBoolean("excluded", false);
                // commit writes synchronously, so once an internal page is seen the exclusion flag
                // is stored before the page is served.
                if (internal && !excluded) privacy.edit().putBoolean("excluded", true).commit();
                String tags = (TEST_DEVICE ? "data-qa=\"1\" " : "") + (internal || excluded ? "data-excluded=\"1\" " : "");
                // String.replace rewrites every "<html " occurrence; a tag written without a
                // following space gets no attributes.
                stream = new ByteArrayInputStream(html.replace("<html ", "<html " + tags)
                    .getBytes(StandardCharsets.UTF_8));
            }
            String mime = mime(path);
            // A charset is given only for textual types; binary types get null.
            String charset = mime.startsWith("text/") || mime.equals("application/javascript") || mime.equals("image/svg+xml") ? "UTF-8" : null;
            HashMap<String, String> headers = new HashMap<>();
            headers.put("X-Content-Type-Options", "nosniff");
            headers.put("Cache-Control", "no-store");
            headers.put("Referrer-Policy", "no-referrer");
            return new WebResourceResponse(mime, charset, 200, "OK", headers, stream);
        } catch (IOException ignored) { return error(404); }
    }

}
