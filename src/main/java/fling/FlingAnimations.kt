package fling

import animation.AnimationStates
import animation.DecaySpec
import app.ui.ScrollScope
import kotlin.math.abs

object FlingAnimations {

    private const val FRAME_MS = 16L

    /**
     * Runs the decay from [state] in frames, scrolling [scope] by each frame's change. Stops once
     * the value reaches [cancelOffset] (held there), when a step is not consumed, or when the
     * decay ends.
     */
    suspend fun animate(
        scope: ScrollScope,
        targetOffset: Float,
        cancelOffset: Float,
        state: AnimationStates,
        spec: DecaySpec,
        onUpdate: (Float) -> Unit,
    ): FlingResult {
        val start = state.value
        val startVelocity = state.velocity
        var time = 0L
        while (abs(state.velocity) > spec.threshold) {
            time += FRAME_MS
            var value = start + spec.offsetAt(startVelocity, time)
            val reachedCancel = abs(value) >= abs(cancelOffset)
            if (reachedCancel) value = cancelOffset
            val delta = value - state.value
            state.value = value
            state.velocity = spec.velocityAt(startVelocity, time)
            val consumed = scope.scrollBy(delta)
            onUpdate(consumed)
            if (reachedCancel || abs(delta - consumed) > 0.5f) break
        }
        return FlingResult(targetOffset - state.value, state)
    }
}
