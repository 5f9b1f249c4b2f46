package transcode;

import f5.g_2;
import i5.c_2;

/**
 * An interface for transcoding one type of resource to another.
 *
 */
public interface ResourceTranscoder {
    /**
     * Returns the converted resource; a null return means this transcoder cannot handle the input.
     */
    c_2 transcode(c_2 resource, g_2 options);
}
