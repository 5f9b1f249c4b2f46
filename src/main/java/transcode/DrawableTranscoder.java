package transcode;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import f5.g_2;
import i5.c_2;
import j5.d_2;

/**
 * An {@link ResourceTranscoder} that transcodes {@link Drawable}s by delegating
 * to one of two transcoders, depending on the drawable's type.
 *
*/
public final class DrawableTranscoder implements ResourceTranscoder {
    private final d_2 bitmapPool;
    private final ResourceTranscoder bitmapTranscoder;
    private final ResourceTranscoder gifTranscoder;

    public DrawableTranscoder(d_2 bitmapPool,
                              ResourceTranscoder bitmapTranscoder,
                              ResourceTranscoder gifTranscoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapTranscoder = bitmapTranscoder;
        this.gifTranscoder = gifTranscoder;
    }

    @Override
    public c_2 transcode(c_2 toTranscode, g_2 options) {
        // Routes by the drawable's runtime class; only the two known types are handled.
        Drawable drawable = (Drawable) toTranscode.get();
        if (drawable instanceof BitmapDrawable) {
            // Only the bitmap is kept and rewrapped with the pool, so the bitmap transcoder sees a
            // bitmap resource rather than the drawable.
            return bitmapTranscoder.transcode(com.bumptech.glide.load.resource.bitmap.f_2.d(((BitmapDrawable) drawable).getBitmap(), bitmapPool),
                    options);
        } else if (drawable instanceof s5.c_2) {
            // The original resource is passed through unchanged, so the gif transcoder gets the
            // gif drawable itself.
            return gifTranscoder.transcode(identity(toTranscode), options);
        } else {
            // Any other drawable type cannot be transcoded, so callers must handle null.
            return null;
        }
    }

    private static c_2 identity(c_2 resource) {
        return resource;
    }
}
