package transcode;

import java.nio.ByteBuffer;

import b6.a_2;
import f5.g_2;
import i5.c_2;
import p5.b_2;

public class GifDrawableBytesTranscoder implements ResourceTranscoder {
    @Override
    public c_2 transcode(c_2 toTranscode, g_2 options) {
        // The resource must hold an s5.c_2; any other content fails the cast.
        s5.c_2 gifData = (s5.c_2) toTranscode.get();
        ByteBuffer byteBuffer = gifData.c();

        // The buffer's contents are turned into a byte array and wrapped as a bytes resource.
        return new b_2(a_2.d(byteBuffer));
    }
}
