/*
 * Turns a picked image into a small square thumbnail encoded as text. thumbnail checks the content
 * URI and MIME type, and decode loads a size-limited bitmap. The centre square is then drawn onto
 * a white SIDE×SIDE canvas, and its pixels are packed as RGB and Base64 encoded. Every failure
 * yields the string "error" instead of an exception.
 */
package es.valrevex.juegos;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import java.io.InputStream;

final class ClubPhoto {
    /**
     * Request code for the image picker whose result is expected to feed thumbnail.
     */
    static final int PICK = 424;
    private static final int SIDE = 96;

    /**
     * Returns a bitmap of about 960 px per side at most on API 28+, or about 1024 px below that.
     * The older path returns null for bad or oversized bounds, and both paths refuse images over
     * 46,000,000 pixels.
     */
    private static Bitmap decode(ContentResolver resolver, Uri source) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.Source photo = ImageDecoder.createSource(resolver, source);
            return ImageDecoder.decodeBitmap(photo, (decoder, info, ignored) -> {
                int width = info.getSize().getWidth(), height = info.getSize().getHeight();
                // Throwing here aborts the decode, and the catch in thumbnail turns it into
                // "error".
                if ((long) width * height > 46_000_000L) throw new IllegalArgumentException();
                // Software memory keeps the bitmap drawable onto the software-backed Canvas in
                // thumbnail.
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                int greatest = Math.max(width, height);
                // Scales the longer side to 960 and keeps the ratio, e.g. 4000×3000 becomes
                // 960×720.
                if (greatest > 960) decoder.setTargetSize(
                    Math.max(1, width * 960 / greatest),
                    Math.max(1, height * 960 / greatest));
            });
        }

        // Reached only below API 28. The first pass reads the dimensions without allocating
        // pixels, and the stream is reopened for the real decode.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = resolver.openInputStream(source)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 ||
                (long) bounds.outWidth * bounds.outHeight > 46_000_000L) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side fits 1024, e.g. a width of 4000 gives
        // 4000, then 2000, then 1000 at inSampleSize 4.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1024) {
            options.inSampleSize *= 2;
        }
        try (InputStream input = resolver.openInputStream(source)) {
            return BitmapFactory.decodeStream(input, null, options);
        }
    }

    // Raw RGB bytes of a centred square crop scaled to SIDE x SIDE, Base64 encoded.
    static String thumbnail(ContentResolver resolver, Uri source) {
        try {
            if (source == null || !ContentResolver.SCHEME_CONTENT.equals(source.getScheme())) return "error";
            String type = resolver.getType(source);
            if (type == null || !type.startsWith("image/")) return "error";
            Bitmap original = decode(resolver, source);
            if (original == null) return "error";
            int width = original.getWidth(), height = original.getHeight();
            // Centre crop: for 1000×600 the edge is 600 and the crop is (200, 0, 800, 600).
            int edge = Math.min(width, height);

            Bitmap out = Bitmap.createBitmap(SIDE, SIDE, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            // The white fill shows under any transparent pixels, since alpha is dropped below.
            canvas.drawColor(Color.WHITE);
            Rect crop = new Rect((width - edge) / 2, (height - edge) / 2,
                (width + edge) / 2, (height + edge) / 2);
            canvas.drawBitmap(original, crop, new Rect(0, 0, SIDE, SIDE), new Paint(Paint.FILTER_BITMAP_FLAG));
            original.recycle();

            int[] pixels = new int[SIDE * SIDE];
            out.getPixels(pixels, 0, SIDE, 0, 0, SIDE, SIDE);
            out.recycle();
            // 96×96 pixels give 27,648 bytes in red, green, blue order; each cast keeps only the
            // low byte of its shift.
            byte[] rgb = new byte[pixels.length * 3];
            for (int i = 0, p = 0; i < pixels.length; i++, p += 3) {
                rgb[p] = (byte) (pixels[i] >> 16);
                rgb[p + 1] = (byte) (pixels[i] >> 8);
                rgb[p + 2] = (byte) pixels[i];
            }
            return Base64.encodeToString(rgb, Base64.NO_WRAP);
        } catch (Exception ignored) {
            return "error";
        }
    }
}
