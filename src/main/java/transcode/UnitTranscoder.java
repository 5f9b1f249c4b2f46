/*
 * Returns each resource unchanged, for places where no conversion is needed; get always hands out
 * the one shared instance.
 */
package transcode;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;

public class UnitTranscoder implements ResourceTranscoder {

    private static final UnitTranscoder INSTANCE = new UnitTranscoder();

    public static ResourceTranscoder get() {
        return INSTANCE;
    }

    @Override
    public Resource transcode(Resource toTranscode, Options options) {
        return toTranscode;
    }

}
