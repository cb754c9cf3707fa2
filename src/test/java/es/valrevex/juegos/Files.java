package es.valrevex.juegos;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;

/** The documents and photos that a picker hands the app: content://es.valrevex.juegos.files/<name> in a folder. */
public class Files extends ContentProvider {
    /**
     * Static because Robolectric creates the provider instance itself, so the folder cannot be
     * given to it directly.
     */
    private static File folder;

    /** Serves the files of the folder from now on. */
    static void serve(File folder) {
        Files.folder = folder;
        Robolectric.setupContentProvider(Files.class, "es.valrevex.juegos.files");
    }

    static Uri uri(String name) { return Uri.parse("content://es.valrevex.juegos.files/" + name); }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the last path segment is used, so the file is always looked up directly in the
        // folder; the mode string such as "r" or "w" becomes the matching open flags.
        return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        // Any name not ending in .png or .jpg is reported as text/plain, as for notas.txt in
        // ClubPhotoTest.
        return name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "text/plain";
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
