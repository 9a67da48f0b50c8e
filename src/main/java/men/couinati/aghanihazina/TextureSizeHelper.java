package men.couinati.aghanihazina;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Keeps the largest bitmap size the screen can draw, and sets backgrounds within it.
 */
final class TextureSizeHelper {
    /** The largest bitmap width and height, 0 until known. */
    static int maxWidth;
    static int maxHeight;

    private TextureSizeHelper() {
    }

    /**
     * Decodes the drawable and sets it on the view, sampled down to fit within the largest size
     * when that is known.
     */
    static void applyBackground(final ImageView view, final Resources resources, final int resId) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        if (maxWidth > 0 && maxHeight > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(resources, resId, options);
            int sampleSize = 1;
            while (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
        }
        view.setImageBitmap(BitmapFactory.decodeResource(resources, resId, options));
    }
}
