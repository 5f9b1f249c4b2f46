package transcode;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;

/**
 * An interface for transcoding one type of resource to another.
 *
 */
public interface ResourceTranscoder {
    /**
     * Returns the converted resource; a null return means this transcoder cannot handle the input.
     */
    Resource transcode(Resource resource, Options options);
}
