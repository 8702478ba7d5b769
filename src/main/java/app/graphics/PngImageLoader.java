/*
 * Writes Glide's combined GIF-or-bitmap resources: bitmaps as PNG at quality 100, and GIFs through
 * an encoder that uses the shared Glide bitmap pool for the given context.
 */
package app.graphics;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifResourceEncoder;

public final class PngImageLoader extends com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapperResourceEncoder {

    public PngImageLoader(final Context context) {
        super(new com.bumptech.glide.load.resource.bitmap.BitmapEncoder(Bitmap.CompressFormat.PNG, 100), new GifResourceEncoder(Glide.get(context).getBitmapPool()));
    }
}
