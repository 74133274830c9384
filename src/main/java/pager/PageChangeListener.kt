/*
 * Callbacks for a pager's scroll progress, page selection and scroll state changes.
 */
package pager

interface PageChangeListener {

    fun onScrolled(position: Int, offset: Float)

    fun onSelected(position: Int)

    fun onStateChanged(state: Int)
}
