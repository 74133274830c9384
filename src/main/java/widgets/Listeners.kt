/*
 * Callbacks for a selected position and for a change of state code.
 */
package widgets

interface SelectionListener {

    fun onSelected(position: Int)
}

interface PresenterCallback {

    fun onStateChanged(state: Int)
}
