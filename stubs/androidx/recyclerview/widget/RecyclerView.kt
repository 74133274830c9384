// Stand-in for androidx RecyclerView, which no registry here serves: only the members this
// project calls, written from those calls.
package androidx.recyclerview.widget

import android.content.Context
import android.view.View
import android.view.ViewGroup

open class RecyclerView(context: Context) : ViewGroup(context) {

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    }

    /** Called when [child] is about to be detached from this list. */
    open fun onChildDetachedFromWindow(child: View) {
    }

    companion object {

        /** Tells the list that holds [child] that the child is being detached. */
        @JvmStatic
        fun dispatchChildDetached(child: View) {
            (child.parent as? RecyclerView)?.onChildDetachedFromWindow(child)
        }
    }
}
