/*
 * Checks that BitmapEncoder turns a Glide bitmap resource into JPEG bytes and recycles the source
 * into its pool, and that UnitTranscoder returns the resource it is given.
 */
package transcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapEncoderTest {

    @Test
    public void encodesTheBitmapAsJpegAndRecyclesTheSource() {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // 1 << 20 gives the pool 1,048,576 bytes, room for the recycled 8×8 ARGB_8888 bitmap of 8
        // × 8 × 4 = 256 bytes.
        LruBitmapPool pool = new LruBitmapPool(1 << 20);

        Resource bytes = new BitmapEncoder().transcode(BitmapResource.obtain(bitmap, pool), new Options());

        byte[] data = (byte[]) bytes.get();
        assertTrue(data.length > 2);
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the first two bytes prove the format.
        assertEquals((byte) 0xFF, data[0]);
        assertEquals((byte) 0xD8, data[1]);
        // Recycling a BitmapResource hands its bitmap back to the pool.
        assertEquals(bitmap.getAllocationByteCount(), pool.getCurrentSize());
    }

    @Test
    public void unitTranscoderHandsTheResourceBack() {
        Resource resource = BitmapResource.obtain(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888),
                new LruBitmapPool(1024));
        assertEquals(resource, UnitTranscoder.get().transcode(resource, new Options()));
    }
}
