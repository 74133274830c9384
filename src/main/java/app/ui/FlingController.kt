package app.ui

import geometry.Offsets
import kotlin.jvm.internal.Ref
import nested.NestedDispatcher
import nested.NestedNode
import nodes.NodeTree
import scrolling.OverscrollHandler
import scrolling.ScrollPriority
import units.Velocity

/**
 * Scrolls and flings a [ScrollTarget] along one [Orientation]. The parent nested-scroll node
 * gets a chance to consume each delta before and after this controller does.
 */
class FlingController(
    var scrollableState: ScrollTarget,
    var overscrollEffect: OverscrollHandler?,
    var flingBehavior: ScrollConfig,
    var orientation: Orientation,
    var reverseDirection: Boolean,
    var scrollNode: NestedDispatcher,
    val scrollDensity: ScrollDensity,
) {

    /** True while a fling started by [performFling] is running. */
    var isAnimating: Boolean = false

    var latestScrollSource: Int = 1

    var pendingScroll: ScrollScope = IdleScrollScope.instance

    val scrollDelegate = ScrollDelegate(this)

    val performScrollForOverscroll = ControllerCallback(this)

    suspend fun performFling(velocity: Long): Velocity {
        // The fling block writes the velocity that is left over into this reference.
        val remaining = Ref.LongRef()
        // Starts at the full velocity; whatever this holds when scroll returns is reported as left
        // over.
        remaining.element = velocity
        isAnimating = true
        try {
            scroll(ScrollPriority.Default, FlingScrollBlock(this, remaining, velocity))
        } finally {
            isAnimating = false
        }
        return Velocity(remaining.element)
    }

    suspend fun flingWithOverscroll(velocity: Long, skipFling: Boolean) {
        if (skipFling) return
        // Keep only the main-axis component of the velocity.
        val axisVelocity = Velocity.copy(velocity, 0.0f, 0.0f, if (orientation == Orientation.Horizontal) 1 else 2)
        val action: suspend (Long) -> Any? = FlingAction(this)
        val overscroll = overscrollEffect
        // The overscroll handler only sees the fling when the target can move in at least one
        // direction. Otherwise the action gets the velocity directly.
        if (overscroll != null && (scrollableState.canScrollForward() || scrollableState.canScrollBackward())) {
            overscroll.applyToFling(axisVelocity, action)
        } else {
            action(axisVelocity)
        }
    }

    fun reverseFloat(value: Float) = if (reverseDirection) value * -1 else value

    fun reverseOffset(offset: Long) = if (reverseDirection) Offsets.times(offset, -1.0f) else offset

    suspend fun scroll(
        scrollPriority: ScrollPriority,
        scrollBlock: suspend ScrollDelegate.() -> Unit,
    ) {
        scrollableState.scroll(scrollPriority, ScrollBlockWrapper(this, scrollBlock))
    }

    /**
     * An offset packs two float bit patterns: horizontal in the high 32 bits, vertical in the low
     * 32. packAxisValue builds the same layout, so horizontal 2.5f becomes the bits of 2.5f
     * shifted left by 32.
     */
    fun mainAxisComponent(offset: Long): Float =
        Float.fromBits(
            (if (orientation == Orientation.Horizontal) offset shr 32 else offset and 0xffffffffL).toInt(),
        )

    /** Packs [value] into the main axis of an offset; the cross axis is zero. */
    fun packAxisValue(value: Float): Long {
        // 0.0f and -0.0f both compare equal here, so either one packs to 0L.
        if (value == 0.0f) return 0L
        val low: Long
        val high: Long
        if (orientation == Orientation.Horizontal) {
            val bits = value.toRawBits().toLong()
            low = 0.0f.toRawBits().toLong()
            high = bits shl 32
        } else {
            val bits = 0.0f.toRawBits().toLong()
            low = value.toRawBits().toLong()
            high = bits shl 32
        }
        // Masking the low half is required because toRawBits().toLong() sign-extends. Without it,
        // a negative float in the low half would set all 32 high bits and overwrite the other
        // axis.
        return high or (low and 0xffffffffL)
    }

    companion object {

        /**
         * Offers [delta] to the parent's pre-scroll, scrolls [scope] by the main-axis part of what
         * is left, then offers the rest to the parent's post-scroll.
         * Returns the total offset consumed.
         */
        @JvmStatic
        fun computeScrollDelta(
            controller: FlingController, scope: ScrollScope, delta: Long, source: Int,
        ): Long {
            val node = controller.scrollNode.node
            val parent = if (node != null && node.isAttached) {
                NodeTree.findAncestor(node) as NestedNode?
            } else {
                null
            }
            // With no attached node or no ancestor, nothing is pre- or post-consumed and the scope
            // gets the whole main-axis delta.
            val preConsumed = parent?.preScroll(source, delta) ?: 0L
            val available = Offsets.minus(delta, preConsumed)
            // The delta is reversed before scrollBy and the result is reversed back. The scope
            // works in unreversed direction, while the parent and the caller see the reported
            // direction. Only the main axis reaches scrollBy, so the cross axis of consumed is
            // always zero.
            val consumed = controller.reverseOffset(
                controller.packAxisValue(
                    scope.scrollBy(
                        controller.mainAxisComponent(
                            controller.reverseOffset(
                                Offsets.keepAxis(
                                    if (controller.orientation == Orientation.Horizontal) 1 else 2,
                                    available,
                                ),
                            ),
                        ),
                    ),
                ),
            )
            val left = Offsets.minus(available, consumed)
            // The ancestor is looked up again instead of reused, so post-scroll goes to whichever
            // ancestor is attached after scrollBy has run.
            val node2 = controller.scrollNode.node
            val parent2 = if (node2 != null && node2.isAttached) {
                NodeTree.findAncestor(node2) as NestedNode?
            } else {
                null
            }
            val postConsumed = parent2?.postScroll(consumed, left, source) ?: 0L
            return Offsets.plus(Offsets.plus(preConsumed, consumed), postConsumed)
        }
    }
}
