package transcode;

import f5.g_2;
import i5.c_2;

public class UnitTranscoder implements ResourceTranscoder {

    /**
     * One shared instance is enough because the transcoder keeps no state.
     */
    private static final UnitTranscoder INSTANCE = new UnitTranscoder();

    public static ResourceTranscoder get() {
        return INSTANCE;
    }

    @Override
    public c_2 transcode(c_2 toTranscode, g_2 options) {
        // Returns the input unchanged, for when source and target types already match.
        return toTranscode;
    }

}
