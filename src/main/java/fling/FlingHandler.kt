/*
 * A fling's result, the distance still remaining and the final state, returned by a generic fling
 * handler.
 */
package fling

import animation.AnimationStates
import app.ui.ScrollScope

class FlingResult(val remaining: Float, val state: AnimationStates)

interface FlingHandler<T> {

    suspend fun fling(scope: ScrollScope, distance: T, velocity: T, onUpdate: (T) -> Unit): FlingResult
}
