package transcode;

import android.content.res.Resources;

import b6.j_2;

import com.bumptech.glide.load.resource.bitmap.w_2;

import f5.g_2;
import i5.c_2;

public class BitmapDrawableTranscoder implements ResourceTranscoder {

    private final Resources resources;

    public BitmapDrawableTranscoder(Resources resources) {
        // The resources are checked once at construction, so transcode never runs without them.
        this.resources = j_2.d(resources);
    }

    @Override
    public c_2 transcode(c_2 resource, g_2 options) {
        // The bitmap resource is wrapped as a drawable backed by these resources.
        return w_2.d(resources, resource);
    }
}
