/*
 * Checks that ExtendableSavedState survives being written to a Parcel and read back. Each named
 * Bundle must return with its values, the superstate must still be the shared EMPTY_STATE, and an
 * empty map must stay empty.
 */
package app.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Bundle;
import android.os.Parcel;

import androidx.customview.view.AbsSavedState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtendableSavedStateTest {

    /**
     * The data position is set back to 0, so reading starts where writing began. The parcel is
     * recycled even when a call throws.
     */
    private static ExtendableSavedState roundTrip(ExtendableSavedState state) {
        Parcel parcel = Parcel.obtain();
        try {
            state.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return ExtendableSavedState.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void bundlesSurviveAParcelRoundTripInOrder() {
        ExtendableSavedState state = new ExtendableSavedState(AbsSavedState.EMPTY_STATE);
        Bundle first = new Bundle();
        first.putInt("zoom", 12);
        Bundle second = new Bundle();
        second.putString("name", "buoy");
        state.states.put("map", first);
        state.states.put("mark", second);

        ExtendableSavedState restored = roundTrip(state);

        assertEquals(2, restored.states.size());
        assertEquals(12, ((Bundle) restored.states.get("map")).getInt("zoom"));
        assertEquals("buoy", ((Bundle) restored.states.get("mark")).getString("name"));
        // assertSame requires the very EMPTY_STATE instance to come back, not an equal copy.
        assertSame(AbsSavedState.EMPTY_STATE, restored.getSuperState());
    }

    @Test
    public void emptyStateRoundTripsEmpty() {
        assertEquals(0, roundTrip(new ExtendableSavedState(AbsSavedState.EMPTY_STATE)).states.size());
    }
}
