package com.google.android.libraries.places.widget

import kotlin.jvm.internal.FunctionReferenceImpl

internal class PlaceLoadFailedFunction(placeDetailsCompactFragment: PlaceDetailsCompactFragment) :
    FunctionReferenceImpl(
        1, placeDetailsCompactFragment, PlaceDetailsCompactFragment::class.java,
        "onPlaceLoadFailed", "onPlaceLoadFailed(Ljava/lang/Exception;)V", 0
    ), Function1<Any?, Any?> {

    /**
     * Casts throw if the argument is not an Exception; the Unit return satisfies the generic
     * function type.
     */
    override fun invoke(p1: Any?): Any? {
        (receiver as PlaceDetailsCompactFragment).onPlaceLoadFailed(p1 as Exception)
        return Unit
    }
}
