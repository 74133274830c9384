/*
 * Supplies a parent's start and end bounds, its children, and each child's start and end edges.
 */
package lists

import android.view.View

interface BoundsCallback {

    fun getParentStart(): Int

    fun getParentEnd(): Int

    fun getChildAt(index: Int): View

    fun getChildStart(view: View): Int

    fun getChildEnd(view: View): Int
}
