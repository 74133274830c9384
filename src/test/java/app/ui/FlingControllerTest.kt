/*
 * Checks FlingController's scrolling and flinging against a nested parent that takes a quarter of
 * each offer before and after the child, with ScrollTarget as the bounded state and DecaySpec's
 * default values. Every controller shares the test's node and OverscrollHandler. JUnit makes a
 * fresh test instance for each method, so detaching the node or swapping its parent affects only
 * that one test. The last test checks TaggedHolder's own fling over a set distance.
 */
package app.ui

import animation.DecaySpec
import geometry.Offsets
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import nested.NestedDispatcher
import nested.NestedNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import scrolling.OverscrollHandler
import scrolling.ScrollPriority

class FlingControllerTest {

    /** A parent that consumes a quarter of what it is offered, before and after the child. */
    private class QuarterParent : NestedNode() {
        override fun preScroll(source: Int, delta: Long) = Offsets.times(delta, 0.25f)
        override fun postScroll(consumed: Long, available: Long, source: Int) = Offsets.times(available, 0.25f)
    }

    private val node = NestedNode().apply {
        isAttached = true
        parent = QuarterParent().apply { isAttached = true }
    }

    private val overscroll = OverscrollHandler()

    /**
     * Every controller gets the shared handler and node, density 1.0f, and a ScrollConfig whose
     * DecaySpec has friction 4.2 and threshold 0.1.
     */
    private fun controller(
        target: ScrollTarget,
        orientation: Orientation = Orientation.Vertical,
        reverse: Boolean = false,
    ) = FlingController(
        target, overscroll, ScrollConfig(DecaySpec()), orientation, reverse,
        NestedDispatcher().apply { node = this@FlingControllerTest.node }, ScrollDensity(1.0f),
    )

    /** Scrolls by [delta] on the main axis and returns the main axis of what was consumed. */
    private fun FlingController.scrollMain(delta: Float): Float {
        var consumed = 0L
        // Source 1 is passed here, unlike the 2 that FlingScrollBlock passes for fling steps;
        // runBlocking lets the suspend scroll finish before the result is read.
        runBlocking { scroll(ScrollPriority.Default) { consumed = scrollBy(packAxisValue(delta), 1) } }
        return mainAxisComponent(consumed)
    }

    @Test
    fun scrollOffersTheParentPreAndPostShares() {
        val target = ScrollTarget(50.0f)
        // Pre 25, target 50 of the 75 left, post a quarter of the 25 still left.
        assertEquals(81.25f, controller(target).scrollMain(100.0f), 0.001f)
        assertEquals(50.0f, target.value, 0.0f)

        val reversed = ScrollTarget(1000.0f).apply { value = 500.0f }
        // Reversed, the parent takes 25 and the target moves 75 backwards, from 500 to 425, which
        // leaves nothing for the post share, so all 100 counts as consumed.
        assertEquals(100.0f, controller(reversed, reverse = true).scrollMain(100.0f), 0.001f)
        assertEquals(425.0f, reversed.value, 0.001f)

        val horizontal = ScrollTarget(1000.0f)
        controller(horizontal, Orientation.Horizontal).scrollMain(100.0f)
        // On the horizontal axis the parent still takes 25, which leaves 75 for the target.
        assertEquals(75.0f, horizontal.value, 0.001f)

        // With the controller's own node detached, the test expects the parent to get no share at
        // all.
        node.isAttached = false
        val whole = ScrollTarget(1000.0f)
        assertEquals(100.0f, controller(whole).scrollMain(100.0f), 0.001f)
        assertEquals(100.0f, whole.value, 0.0f)
    }

    @Test
    fun performFlingLeavesTheVelocityThatWasNotUsed() = runBlocking {
        val open = ScrollTarget(10000.0f)
        val died = controller(open).let { it.mainAxisComponent(it.performFling(it.packAxisValue(1000.0f)).packedValue) }
        // A full decay from 1000 covers about 1000 / 4.2 ≈ 238 px, so the target passes 100 even
        // after the parent's shares, and the fling runs until the velocity is under the 0.1
        // threshold.
        assertTrue(open.value > 100.0f)
        assertEquals(0.0f, died, 0.1f)

        val short = ScrollTarget(10.0f)
        val stopped = controller(short).let { it.mainAxisComponent(it.performFling(it.packAxisValue(2000.0f)).packedValue) }
        assertEquals(10.0f, short.value, 0.0f)
        // The first 16 ms frame asks for about 2000 / 4.2 × (1 − e^−0.0672) ≈ 31 px, more than can
        // be consumed once the target hits 10, so the fling stops with about 2000 × e^−0.0672 ≈
        // 1870 left.
        assertTrue(stopped > 1500.0f)
    }

    @Test
    fun aCancelledFlingIsNoLongerAnimating() = runBlocking {
        // A new touch cancels the fling while the parent is offered its first step.
        node.parent = object : NestedNode() {
            override fun preScroll(source: Int, delta: Long): Long = throw CancellationException("touch")
        }.apply { isAttached = true }
        val c = controller(ScrollTarget(1000.0f))
        // The parent's CancellationException escapes performFling, and isAnimating is expected to
        // be cleared on that path too.
        assertThrows(CancellationException::class.java) { runBlocking { c.performFling(c.packAxisValue(1000.0f)) } }
        assertFalse(c.isAnimating)
    }

    @Test
    fun flingWithOverscrollHandsTheEdgeVelocityToTheHandler() = runBlocking {
        val target = ScrollTarget(10.0f)
        val c = controller(target)
        // The test expects true to leave the target at 0, and false to carry it to its 10 px end
        // with the handler holding velocity minus FlingAction's consumed, about the 1870 left
        // after the first frame.
        c.flingWithOverscroll(c.packAxisValue(2000.0f), true)
        assertEquals(0.0f, target.value, 0.0f)
        c.flingWithOverscroll(c.packAxisValue(2000.0f), false)
        assertEquals(10.0f, target.value, 0.0f)
        assertTrue(c.mainAxisComponent(overscroll.absorbed) > 1500.0f)

        // The reset means any value seen below comes from the stuck controller alone; with max 0
        // the test expects no velocity to be recorded.
        overscroll.absorbed = 0L
        val stuck = controller(ScrollTarget(0.0f))
        stuck.flingWithOverscroll(stuck.packAxisValue(2000.0f), false)
        assertEquals(0L, overscroll.absorbed)
    }

    @Test
    fun taggedHolderFlingStopsAtTheDistance() = runBlocking {
        val target = ScrollTarget(1000.0f)
        // A decay from 2000 would cover about 476 px, so the test expects it held at the 120
        // distance with nothing remaining.
        val result = TaggedHolder(0, DecaySpec()).fling(target, 120.0f, 2000.0f) {}
        assertEquals(0.0f, result.remaining, 0.0f)
        assertEquals(120.0f, target.value, 0.001f)

        val still = ScrollTarget(1000.0f)
        // A zero velocity is already under DecaySpec's 0.1 threshold, so the target stays at 0.
        assertEquals(0.0f, TaggedHolder(0, DecaySpec()).fling(still, 120.0f, 0.0f) {}.remaining, 0.0f)
        assertEquals(0.0f, still.value, 0.0f)
    }
}
