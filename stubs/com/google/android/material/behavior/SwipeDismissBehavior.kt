// Stand-in for Material's SwipeDismissBehavior, which no registry here serves: only the members
// this project calls, written from those calls.
package com.google.android.material.behavior

import android.view.View

open class SwipeDismissBehavior<V : View> {

    /** The swipe direction: 0 start to end, 1 end to start, 2 either. */
    @JvmField
    var d: Int = 2

    /** Whether [view] may be swiped away. */
    open fun r(view: View): Boolean = true
}
