package lists

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

/** The layout manager of [list]; its size, padding and children come from the list. */
open class LayoutManagerBase(val list: ViewGroup) {

    val width: Int
        get() = list.width

    fun getPaddingLeft(): Int = list.paddingLeft

    fun getPaddingRight(): Int = list.paddingRight

    fun getChildAt(index: Int): View = list.getChildAt(index)
}

class RecyclerLayoutParams(width: Int, height: Int) : ViewGroup.MarginLayoutParams(width, height) {

    val decorInsets = Rect()
}
