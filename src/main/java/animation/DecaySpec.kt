package animation

import kotlin.math.exp

/**
 * Exponential decay: the velocity falls by a factor of e^friction each second, and the decay ends
 * once it is at most [threshold].
 */
class DecaySpec(val friction: Float = 4.2f, val threshold: Float = 0.1f) {

    /** The distance covered [timeMs] after starting at [startVelocity]. */
    fun offsetAt(startVelocity: Float, timeMs: Long): Float =
        startVelocity / friction * (1 - exp(-friction * timeMs / 1000f))

    fun velocityAt(startVelocity: Float, timeMs: Long): Float =
        startVelocity * exp(-friction * timeMs / 1000f)
}
