package transcode;

import android.graphics.Bitmap;

import f5.g_2;
import i5.c_2;
import p5.b_2;

import java.io.ByteArrayOutputStream;

public class BitmapEncoder implements ResourceTranscoder {

    private final Bitmap.CompressFormat format;
    private final int quality;

    /**
     * Defaults to JPEG at quality 100.
     */
    public BitmapEncoder() {
        this(Bitmap.CompressFormat.JPEG, 100);
    }

    public BitmapEncoder(Bitmap.CompressFormat format, int quality) {
        this.format = format;
        this.quality = quality;
    }

    @Override
    public c_2 transcode(c_2 resource, g_2 options) {

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Bitmap bitmap = (Bitmap) resource.get();
        // The compressed bytes land in os, so the bitmap must still be usable here.
        bitmap.compress(format, quality, os);
        // The source is released only after compression, since afterwards its bitmap may be reused
        // or recycled.
        resource.a();

        return new b_2(os.toByteArray());
    }

}
