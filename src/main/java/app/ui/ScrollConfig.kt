package app.ui

import animation.AnimationStates
import animation.DecaySpec
import fling.FlingAnimations

/** The controller's fling behaviour. */
class ScrollConfig(val decay: DecaySpec) {

    /** Flings [scope] from [velocity] and returns the velocity left when it stopped. */
    suspend fun performFling(scope: ScrollScope, velocity: Float): Float {
        val state = AnimationStates(0.0f, velocity)
        FlingAnimations.animate(scope, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, state, decay) {}
        return state.velocity
    }
}
