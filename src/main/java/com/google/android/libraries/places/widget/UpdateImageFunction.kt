package com.google.android.libraries.places.widget

import com.google.android.libraries.places.internal.PlaceDetailsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class UpdateImageFunction(placeDetailsCompactFragment: PlaceDetailsCompactFragment) :
    FunctionReferenceImpl(
        1, placeDetailsCompactFragment, PlaceDetailsCompactFragment::class.java,
        "updateImage",
        "updateImage(Lcom/google/android/libraries/places/widget/internal/placedetails/PlaceDetailsViewModel\$PlaceImage;)V",
        0
    ), Function1<Any?, Any?> {

    /**
     * The image is shown on a later pass of the view's message queue, and requireView throws if
     * the fragment has no view yet.
     */
    override fun invoke(p1: Any?): Any? {
        val placeDetailsCompactFragment = receiver as PlaceDetailsCompactFragment
        val placeImage = p1 as PlaceDetailsViewModel.PlaceImage
        // Unused companion reference.
        val companion = PlaceDetailsCompactFragment.Companion
        placeDetailsCompactFragment.requireView().post {
            placeDetailsCompactFragment.showPlaceImage(placeImage)
        }
        return Unit
    }
}
