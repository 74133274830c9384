/*
 * A position held within 0..maxValue; scroll runs its block on this target at once, whatever the
 * priority.
 */
package app.ui

import scrolling.ScrollPriority

/** The scrollable state: a position [value] from 0 to [maxValue]. */
class ScrollTarget(val maxValue: Float) : ScrollScope {

    var value: Float = 0.0f

    override fun scrollBy(pixels: Float): Float {
        val old = value
        value = (value + pixels).coerceIn(0.0f, maxValue)
        // Returns the change actually made: at 40 of 50, scrollBy(30) gives 10.
        return value - old
    }

    fun canScrollForward() = value < maxValue

    fun canScrollBackward() = value > 0

    suspend fun scroll(priority: ScrollPriority, block: suspend ScrollScope.() -> Unit) {
        block(this)
    }
}
