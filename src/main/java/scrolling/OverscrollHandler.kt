package scrolling

import geometry.Offsets
import units.Velocity

/** Takes in the part of a fling's velocity that hit an edge, for the edge effect to show. */
class OverscrollHandler {

    var absorbed: Long = 0L

    suspend fun applyToFling(velocity: Long, performFling: suspend (Long) -> Any?) {
        val consumed = performFling(velocity) as Velocity
        absorbed = Offsets.minus(velocity, consumed.packedValue)
    }
}
