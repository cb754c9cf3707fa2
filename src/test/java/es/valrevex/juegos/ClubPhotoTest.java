/*
 * Follows a club photo from the page to the thumbnail it receives: Page.photo opens an image
 * picker with ClubPhoto.PICK, the picked URI returns through onActivityResult, ClubPhoto.thumbnail
 * runs on a background thread, and its text comes back as a clubPhoto(...) script call. Native
 * graphics mode makes Bitmap really encode and decode pixels, so the tests can draw pictures and
 * check colours in what the page gets.
 */
package es.valrevex.juegos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClubPhotoTest {
    @Rule public TemporaryFolder temporary = new TemporaryFolder();
    private MainActivity activity;

    @Before public void start() {
        es.valrevex.juegos.Files.serve(temporary.getRoot());
        activity = App.start(null).get();
    }

    /** A picture of width × height: a red centre square between blue sides. */
    private void picture(String name, int width, int height, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        int edge = Math.min(width, height);
        Bitmap centre = Bitmap.createBitmap(edge, edge, Bitmap.Config.ARGB_8888);
        centre.eraseColor(Color.RED);
        // The square sits in the middle of the longer side: for 300 × 100, edge 100 is drawn at x
        // 100, leaving blue thirds left and right; for 120 × 480, edge 120 is drawn at y 180.
        new Canvas(bitmap).drawBitmap(centre, (width - edge) / 2f, (height - edge) / 2f, null);
        // Quality 100 still leaves JPEG lossy, which is why assertRed allows a difference of 16;
        // the file lands in the folder the Files provider serves.
        try (FileOutputStream out = new FileOutputStream(new File(temporary.getRoot(), name))) { bitmap.compress(format, 100, out); }
    }

    /** Picks the file through the page's interface and returns what the page was handed. */
    private String pick(String name) throws Exception {
        App.page(activity).photo();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ClubPhoto.PICK, picker.requestCode);
        assertEquals("image/*", picker.intent.getType());
        // An empty script resets the last evaluated JavaScript to "", so the wait below sees this
        // pick's call and not the one from an earlier pick.
        App.web(activity).evaluateJavascript("", null);
        // A null name plays a user backing out: a cancelled result with no data, which
        // MainActivity turns into a null Uri for thumbnail.
        shadowOf(activity).receiveResult(picker.intent, name == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
            name == null ? null : new Intent().setData(es.valrevex.juegos.Files.uri(name)));
        App.await(() -> !shadowOf(App.web(activity)).getLastEvaluatedJavascript().isEmpty());
        String call = shadowOf(App.web(activity)).getLastEvaluatedJavascript();
        // The argument was written with JSONObject.quote, so wrapping it in brackets gives a JSON
        // array whose one element is the text; clubPhoto("error") becomes ["error"] and then
        // error.
        return new JSONArray("[" + call.substring("clubPhoto(".length(), call.length() - 1) + "]").getString(0);
    }

    private static void assertRed(String text) {
        byte[] rgb = Base64.decode(text, Base64.NO_WRAP);
        // 36,864 base64 characters decode to 27,648 bytes, that is 96 × 96 pixels of three bytes
        // each, matching the 96-pixel rows the offsets below assume.
        assertEquals(36_864, text.length());
        // Probes (16,16), (48,48) and (80,80) on the diagonal; each must have red near 255 and
        // blue near 0, within 16.
        for (int p : new int[] {16 * 96 + 16, 48 * 96 + 48, 80 * 96 + 80}) {
            assertEquals("pixel " + p, 0xff, rgb[p * 3] & 0xff, 16);
            assertEquals("pixel " + p, 0, rgb[p * 3 + 2] & 0xff, 16);
        }
    }

    @Test public void aPickedPhotoReachesThePageAsItsCentreThumbnail() throws Exception {
        picture("wide.png", 300, 100, Bitmap.CompressFormat.PNG);
        // Both orientations must come back red at every probe, so the test expects the centre
        // square whichever side is longer.
        assertRed(pick("wide.png"));
        picture("tall.jpg", 120, 480, Bitmap.CompressFormat.JPEG);
        assertRed(pick("tall.jpg"));
    }

    @Test public void whatIsNotAnImageGivesError() throws Exception {
        Files.writeString(new File(temporary.getRoot(), "notas.txt").toPath(), "hola");
        // A file that does not decode as an image and a cancelled pick both hand the page the text
        // "error".
        assertEquals("error", pick("notas.txt"));
        assertEquals("error", pick(null));
    }
}
