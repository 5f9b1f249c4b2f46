package com.google.android.libraries.places.widget

import android.text.style.ClickableSpan
import android.view.View
import com.google.android.libraries.places.api.model.Place

class PlaceClickableSpan internal constructor(
    private val fragment: PlaceDetailsCompactFragment,
    private val place: Place
) : ClickableSpan() {

    /**
     * Opens the place link first, then records the click for analytics.
     */
    override fun onClick(view: View) {
        fragment.openPlaceLink(fragment.createPlaceLink(place))
        val placeDetailsUiAnalyticsReporter = fragment.analyticsReporter
        placeDetailsUiAnalyticsReporter.reportLinkClick()
    }
}
