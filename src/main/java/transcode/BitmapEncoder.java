/*
 * Compresses a bitmap resource into a byte resource, as JPEG at quality 100 unless a format and
 * quality are given. The bitmap is written to an in-memory stream, the input resource is recycled,
 * and the stream's bytes become a new BytesResource.
 */
package transcode;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bytes.BytesResource;

import java.io.ByteArrayOutputStream;

public class BitmapEncoder implements ResourceTranscoder {

    private final Bitmap.CompressFormat format;
    private final int quality;

    public BitmapEncoder() {
        this(Bitmap.CompressFormat.JPEG, 100);
    }

    public BitmapEncoder(Bitmap.CompressFormat format, int quality) {
        this.format = format;
        this.quality = quality;
    }

    @Override
    public Resource transcode(Resource resource, Options options) {

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Bitmap bitmap = (Bitmap) resource.get();
        bitmap.compress(format, quality, os);
        // Recycling comes after compress, since the bitmap must be intact while it is written;
        // callers must not use the input resource afterwards.
        resource.recycle();

        return new BytesResource(os.toByteArray());
    }

}
