/*
 * Saves a card image or a bundled site file to a document the user picks. create checks either a
 * PNG data URL or an asset URL, stores the bytes in pending and opens the system create-document
 * picker. finish takes the picker's result, writes those bytes to the chosen content URI on a
 * background thread and reports through owner.notice. The two calls must alternate, since pending
 * links them and only one export can be waiting.
 */
package es.valrevex.juegos;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.json.JSONObject;

final class CardExport {
    /**
     * Request code sent with the picker intent, so the activity can route its result to finish.
     */
    static final int SAVE = 401;
    private static final String PNG = "data:image/png;base64,";
    private static final byte[] PNG_HEADER = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};

    private final MainActivity owner;
    private byte[] pending;

    CardExport(MainActivity owner) { this.owner = owner; }

    void create(JSONObject request) throws IOException {
        // An export is already waiting for the picker, so any new request is dropped until finish
        // clears pending.
        if (pending != null) return;
        String data = request.optString("data", "");
        byte[] bytes; String name; String type;
        // The length cap on the encoded string bounds the decoded image; any other input is
        // treated as a site URL.
        if (data.startsWith(PNG) && data.length() < 7_200_000) {
            bytes = Base64.decode(data.substring(PNG.length()), Base64.DEFAULT);
            // Rejects payloads shorter than 32 bytes (the 8 header bytes plus 24) or whose leading
            // bytes differ from PNG_HEADER.
            if (bytes.length < PNG_HEADER.length + 24 || !Arrays.equals(Arrays.copyOfRange(bytes, 0, PNG_HEADER.length), PNG_HEADER)) return;
            name = request.optString("name", "Valrevex.png");
            if (!name.matches("[a-zA-Z0-9_ -]{1,96}\\.png")) name = "Valrevex.png";
            type = "image/png";
        } else {
            // Only paths that LocalSite.downloadable accepts are exported; LocalSite.read throws
            // IOException past its size cap, which reaches the caller while pending is still null.
            String asset = LocalSite.downloadable(Uri.parse(request.optString("url", "")));
            if (asset == null) { owner.notice("Este archivo está disponible en la web."); return; }
            name = asset.substring(asset.lastIndexOf('/') + 1);
            bytes = LocalSite.read(owner.getAssets().open(asset));
            type = LocalSite.mime(asset);
        }
        try {
            // Set before launching so finish finds the bytes, and cleared again if no picker can
            // start.
            pending = bytes;
            owner.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType(type)
                .putExtra(Intent.EXTRA_TITLE, name), SAVE);
        } catch (RuntimeException ignored) {
            pending = null;
            owner.notice("No se pudo abrir el selector de archivos.");
        }
    }

    void finish(int result, Intent intent) {
        // Taken and cleared first, so a cancelled or failed pick also releases the bytes and
        // unblocks create.
        byte[] bytes = pending; pending = null;
        if (result != Activity.RESULT_OK || intent == null || intent.getData() == null) return;
        Uri uri = intent.getData();
        if (bytes == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            owner.notice("Vuelve a elegir la imagen para guardarla.");
            return;
        }
        new Thread(() -> {
            try {
                // Mode "wt" truncates an existing document, so a shorter file leaves no old tail
                // behind.
                try (OutputStream out = owner.getContentResolver().openOutputStream(uri, "wt")) {
                    if (out == null) throw new IOException("Destino");
                    out.write(bytes);
                }
                owner.runOnUiThread(() -> owner.notice("Archivo guardado."));
            } catch (IOException | RuntimeException ignored) {
                owner.runOnUiThread(() -> owner.notice("No se pudo guardar. Prueba en otra carpeta."));
            }
        }, "Valrevex-exportar").start();
    }
}
