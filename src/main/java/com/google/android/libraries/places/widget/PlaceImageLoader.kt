package com.google.android.libraries.places.widget

import android.graphics.Bitmap
import com.google.android.libraries.places.internal.PlaceDetailsViewModel
import com.google.android.libraries.places.internal.UriPlaceImage

internal object PlaceImageLoader {
    /**
     * The cast fails for any image that is not a URI image.
     */
    suspend fun loadPlaceImage(fragment: PlaceDetailsCompactFragment, placeImage: PlaceDetailsViewModel.PlaceImage) {
        val dependencies = fragment.viewModel.dependencies
        // Without dependencies no bitmap can be fetched and the image is cleared
        val bitmap: Bitmap? = if (dependencies != null) {
            dependencies.imageFetcher.fetchBitmap((placeImage as UriPlaceImage).uri)
        } else {
            null
        }
        // A null bitmap clears any previously shown image.
        fragment.image.setImageBitmap(bitmap)
    }
}
