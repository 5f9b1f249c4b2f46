package com.google.android.libraries.places.widget

import android.os.Parcel
import android.os.Parcelable

public data class ParcelableContentList(
    val content: List<PlaceDetailsCompactFragment.Content>
) : Parcelable {

    /**
     * No file descriptors are written, hence zero.
     */
    override fun describeContents(): Int = 0

    /**
     * Only each item's name and the list size are written, so the creator must read them back in
     * that order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        content.let { listItems ->
            parcel.writeInt(listItems.size)
            listItems.forEach { parcel.writeString(it.name) }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ParcelableContentList> = ParcelableContentListCreator()
    }
}
