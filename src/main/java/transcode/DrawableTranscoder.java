/*
 * Chooses the work by the drawable's runtime class: a BitmapDrawable's bitmap is wrapped as a
 * pooled bitmap resource for the bitmap transcoder, a GifDrawable's resource goes unchanged to the
 * GIF transcoder, and any other drawable yields null. The pool and both transcoders are fixed at
 * construction.
 */
package transcode;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;

/**
 * An {@link ResourceTranscoder} that transcodes {@link Drawable}s by delegating
 * to one of two transcoders, depending on the drawable's type.
 *
*/
public final class DrawableTranscoder implements ResourceTranscoder {
    private final BitmapPool bitmapPool;
    private final ResourceTranscoder bitmapTranscoder;
    private final ResourceTranscoder gifTranscoder;

    public DrawableTranscoder(BitmapPool bitmapPool,
                              ResourceTranscoder bitmapTranscoder,
                              ResourceTranscoder gifTranscoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapTranscoder = bitmapTranscoder;
        this.gifTranscoder = gifTranscoder;
    }

    @Override
    public Resource transcode(Resource toTranscode, Options options) {
        Drawable drawable = (Drawable) toTranscode.get();
        if (drawable instanceof BitmapDrawable) {
            // BitmapResource.obtain pairs the extracted bitmap with the pool, so the new resource
            // can hand the bitmap back to the pool when recycled.
            return bitmapTranscoder.transcode(BitmapResource.obtain(((BitmapDrawable) drawable).getBitmap(), bitmapPool),
                    options);
        } else if (drawable instanceof GifDrawable) {
            // identity returns its argument, so the GIF transcoder gets the same resource object
            // that came in.
            return gifTranscoder.transcode(identity(toTranscode), options);
        } else {
            // Callers must handle null, because neither transcoder runs for other drawable types.
            return null;
        }
    }

    private static Resource identity(Resource resource) {
        return resource;
    }
}
