/*
 * Extends a view's saved state with a map from String keys to Bundles. writeToParcel and the
 * private Parcel constructor must keep one order: parent state, entry count, key array, then
 * Bundle array. CREATOR sends unparceling to that constructor, with a class loader when one is
 * given.
 */
package app.state;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;

import androidx.customview.view.AbsSavedState;

public class ExtendableSavedState extends AbsSavedState {

    /**
     * Keys must be Strings and values Bundles; writeToParcel casts each entry and throws
     * ClassCastException otherwise.
     */
    public final SimpleArrayMap states;



    @Override
    public String toString() {
        return "ExtendableSavedState{" +
                Integer.toHexString(System.identityHashCode(this)) +
                " states=" + states +
                "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Example: entries a and b write 2, then the array [a, b], then their two Bundles in the
        // same index order, so keys[i] pairs with values[i].
        final int N = states.size();
        dest.writeInt(N);
        String[] keys= new String[N];
        Bundle[] values = new Bundle[N];
        for (int i = 0; i < N; i++) {
            keys[i]=(String) states.keyAt(i);
            values[i] = (Bundle) states.valueAt(i);
        }
        dest.writeStringArray(keys);
        dest.writeTypedArray(values, 0);
    }

    /**
     * Called from {@link #CREATOR}.
     */
    private ExtendableSavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
        final int N = source.readInt();
        String[] keys =new String[N];
        // Both arrays are sized from the count read first, so their lengths match the arrays that
        // were written.
        source.readStringArray(keys);
        Bundle[] values = new Bundle [N];
        source.readTypedArray(values, Bundle.CREATOR);
        states =new SimpleArrayMap(N);
        for (int i=0; i<N; i++) {
            states.put(keys[i], values[i]);
        }
    }

    public ExtendableSavedState(Parcelable superState) {
        super(superState);
        this.states=new SimpleArrayMap();
    }

    public static final Parcelable.Creator<ExtendableSavedState> CREATOR
            = new Parcelable.ClassLoaderCreator<ExtendableSavedState>() {
        @Override
        public ExtendableSavedState createFromParcel(Parcel source) {
            // The plain variant passes a null loader to the parent constructor.
            return new ExtendableSavedState(source,null);
        }

        @Override
        public ExtendableSavedState createFromParcel(Parcel source, ClassLoader loader) {
            return new ExtendableSavedState(source,loader);
        }

        @Override
        public ExtendableSavedState[] newArray(int size) {
            return new ExtendableSavedState[size];
        }
    };

}
