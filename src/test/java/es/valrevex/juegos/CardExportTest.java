/*
 * Follows a save from the page to a written file: Page.save is posted to the UI thread, CardExport
 * opens a create-document picker, and the result the picker hands back reaches export.finish
 * through onActivityResult. Picked locations are content URIs that the test Files provider maps
 * onto a temporary folder, so the test can read the written bytes back from disk and check the
 * toast that reports the outcome.
 */
package es.valrevex.juegos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CardExportTest {
    /**
     * A 40-byte card whose first eight bytes are set and the rest zero;
     * refusedRequestsOpenNoPicker expects 40 zero bytes alone to be refused.
     */
    private static final byte[] CARD = new byte[40];
    static { System.arraycopy(new byte[] {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A}, 0, CARD, 0, 8); }

    @Rule public TemporaryFolder temporary = new TemporaryFolder();
    private MainActivity activity;

    @Before public void start() {
        // Points the provider at this test's own empty folder before the activity starts, so each
        // test writes into a fresh place.
        es.valrevex.juegos.Files.serve(temporary.getRoot());
        activity = App.start(null).get();
    }

    private ShadowActivity.IntentForResult save(JSONObject request) {
        App.page(activity).save(request.toString());
        // Lets any work the call posted run before checking; a null result means no picker was
        // started.
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void pick(ShadowActivity.IntentForResult picker, String name) throws Exception {
        // receiveResult goes through onActivityResult with the picker's request code, which
        // MainActivity routes to export.finish.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
            new Intent().setData(es.valrevex.juegos.Files.uri(name)));
        // Waits for any toast, then requires the success text, so a failure toast fails here
        // instead of timing out.
        App.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Archivo guardado.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void aCardAndTheSiteFileAreWrittenWhereTheUserPicks() throws Exception {
        ShadowActivity.IntentForResult card = save(new JSONObject()
            .put("data", "data:image/png;base64," + Base64.encodeToString(CARD, Base64.NO_WRAP)).put("name", "Mi tarjeta.png"));
        // Without CardExport.SAVE as the request code, onActivityResult would not route the result
        // to export.finish.
        assertEquals(CardExport.SAVE, card.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, card.intent.getAction());
        assertEquals("image/png", card.intent.getType());
        assertEquals("Mi tarjeta.png", card.intent.getStringExtra(Intent.EXTRA_TITLE));
        pick(card, "card.png");
        assertArrayEquals(CARD, Files.readAllBytes(new File(temporary.getRoot(), "card.png").toPath()));

        // Cleared so pick waits for this second save's toast instead of seeing the first one.
        ShadowToast.reset();
        // For a url request the test expects type and title to follow the file name in the URL and
        // the saved text to be that file's contents.
        ShadowActivity.IntentForResult file = save(new JSONObject().put("url", "https://web.example/reglas.txt"));
        assertEquals("text/plain", file.intent.getType());
        assertEquals("reglas.txt", file.intent.getStringExtra(Intent.EXTRA_TITLE));
        pick(file, "reglas.txt");
        assertEquals("Reglas de Valrevex: juega limpio y diviértete.\n",
            Files.readString(new File(temporary.getRoot(), "reglas.txt").toPath()));
    }

    @Test public void refusedRequestsOpenNoPicker() throws Exception {
        // Same length as CARD but all zeros, and no picker opens, so the test expects the bytes
        // themselves to be checked, not only the data URL form.
        assertNull(save(new JSONObject().put("data", "data:image/png;base64," + Base64.encodeToString(new byte[40], Base64.NO_WRAP))));
        assertNull(save(new JSONObject().put("url", "https://web.example/index.html")));
        assertEquals("Este archivo está disponible en la web.", ShadowToast.getTextOfLatestToast());
        // Broken JSON throws JSONException inside Page.save, whose catch shows the failure toast.
        App.page(activity).save("{");
        ShadowLooper.idleMainLooper();
        assertEquals("No se pudo preparar el archivo.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void aWaitingRequestBlocksAnotherUntilThePickEnds() throws Exception {
        JSONObject file = new JSONObject().put("url", "https://web.example/reglas.txt");
        ShadowActivity.IntentForResult picker = save(file);
        // While a picker is still open, a second request opens nothing.
        assertNull(save(file));
        // A cancelled pick shows no toast and frees the export, so the next save opens a picker
        // again.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(CardExport.SAVE, save(file).requestCode);
    }
}
