package app.ui

import geometry.Offsets
import kotlin.jvm.internal.Ref
import units.Velocity

/** The receiver of [FlingController.scroll]'s blocks. */
class ScrollDelegate(val controller: FlingController) {

    fun scrollBy(offset: Long, source: Int): Long =
        FlingController.computeScrollDelta(controller, controller.pendingScroll, offset, source)
}

/** Makes the target's scope the controller's pending scroll, then runs [block] on its delegate. */
class ScrollBlockWrapper(
    val controller: FlingController,
    val block: suspend ScrollDelegate.() -> Unit,
) : suspend (ScrollScope) -> Unit {

    override suspend fun invoke(scope: ScrollScope) {
        controller.pendingScroll = scope
        controller.scrollDelegate.block()
    }
}

/** Runs the controller's fling through the delegate and writes the velocity left into [remaining]. */
class FlingScrollBlock(
    val controller: FlingController,
    val remaining: Ref.LongRef,
    val velocity: Long,
) : suspend (ScrollDelegate) -> Unit {

    override suspend fun invoke(delegate: ScrollDelegate) {
        val scope = object : ScrollScope {
            override fun scrollBy(pixels: Float): Float {
                val consumed = delegate.scrollBy(controller.reverseOffset(controller.packAxisValue(pixels)), 2)
                return controller.reverseFloat(controller.mainAxisComponent(consumed))
            }
        }
        val left = controller.flingBehavior.performFling(
            scope,
            controller.reverseFloat(controller.mainAxisComponent(velocity)),
        )
        remaining.element = controller.reverseOffset(controller.packAxisValue(left))
    }
}

/** Flings the controller and returns the consumed [Velocity]. */
class FlingAction(
    val controller: FlingController,
) : suspend (Long) -> Any? {

    override suspend fun invoke(velocity: Long): Any? =
        Velocity(Offsets.minus(velocity, controller.performFling(velocity).packedValue))
}

/** Scrolls the controller's delegate by a delta and returns what was consumed. */
class ControllerCallback(val controller: FlingController) : (Long) -> Long {

    override fun invoke(delta: Long): Long = controller.scrollDelegate.scrollBy(delta, controller.latestScrollSource)
}
