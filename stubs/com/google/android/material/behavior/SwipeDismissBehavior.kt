// Stand-in for Material's SwipeDismissBehavior, which no registry here serves: only the members
// this project calls, written from those calls.
package com.google.android.material.behavior

import android.view.View

open class SwipeDismissBehavior<V : View> {

    @JvmField
    var swipeDirection: Int = SWIPE_DIRECTION_ANY

    /** Whether [view] may be swiped away. */
    open fun canSwipeDismissView(view: View): Boolean = true

    companion object {
        const val SWIPE_DIRECTION_START_TO_END = 0
        const val SWIPE_DIRECTION_END_TO_START = 1
        const val SWIPE_DIRECTION_ANY = 2
    }
}
