/*
 * Turns a GIF drawable resource into a byte resource holding the contents of the drawable's
 * buffer, read out with ByteBufferUtil.toBytes.
 */
package transcode;

import java.nio.ByteBuffer;

import com.bumptech.glide.util.ByteBufferUtil;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bytes.BytesResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;

public class GifDrawableBytesTranscoder implements ResourceTranscoder {
    @Override
    public Resource transcode(Resource toTranscode, Options options) {
        // The resource must hold a GifDrawable; any other content fails the cast.
        GifDrawable gifData = (GifDrawable) toTranscode.get();
        // The input resource is not recycled here, unlike in BitmapEncoder.
        ByteBuffer byteBuffer = gifData.getBuffer();

        return new BytesResource(ByteBufferUtil.toBytes(byteBuffer));
    }
}
