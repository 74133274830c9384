/*
 * Runs under Robolectric and checks the roles TaggedHolder takes on. Each role is picked by which
 * constructor is called and with what tag. The roles are a protobuf-style writer over a byte array
 * or ByteBuffer with size and UTF-8 helpers, a copying header map, a ContentInfo wrapper, compat
 * and setup objects, and a latch released by task callbacks. The rest are list bounds, view
 * removal and swipe dismissal, a package-name provider, a clock, a cancel listener and a
 * permission-result router. Most checks read holder.value or call the role's own methods.
 */
@file:Suppress("DEPRECATION")

package app.ui

import android.app.Fragment
import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import android.os.CancellationSignal
import android.view.ContentInfo
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.internal.clearcut.OutOfSpaceException
import com.google.android.material.behavior.SwipeDismissBehavior
import com.web2native.MainActivity
import compat.WindowControllerApi35
import fragment.CancelableTask
import fragment.FragmentManagerState
import fragment.PermissionRequest
import inputcontent.InputContentApi25
import lists.LayoutManagerBase
import lists.RecyclerLayoutParams
import network.HeaderSet
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import provider.Provider
import push.PushSetup
import state.States
import time.Clock
import web.PushConfig
import java.nio.ByteBuffer
import java.nio.ReadOnlyBufferException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class TaggedHolderTest {

    /**
     * Robolectric's application context; its package name, com.web2native, is what the provider
     * test expects.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Takes Ints so that values above 0x7F can be written; toByte keeps the low eight bits, so
     * 0xAC becomes -84.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /** What [write] puts into the array a tag-22 holder wraps. */
    private fun written(write: TaggedHolder.() -> Unit): ByteArray {
        // The longest write checked through this helper, a ten-byte varint, fits in these 16
        // bytes.
        val array = ByteArray(16)
        val holder = TaggedHolder(16, array)
        holder.write()
        // The ByteBuffer's position counts the bytes written, so the copy keeps just those.
        return array.copyOf((holder.value as ByteBuffer).position())
    }

    @Test
    fun fieldWriterWritesKeysVarintsAndStrings() {
        // A key is field << 3 | wire type, here 1 << 3 | 2 = 0x0A.
        assertArrayEquals(bytes(0x0A), written { writeTag(1, 2) })
        // 300 = 2 × 128 + 44: the low seven bits, 44 (0x2C), go first with the continuation bit
        // set, making 0xAC, and then comes 2.
        assertArrayEquals(bytes(0xAC, 0x02), written { writeRawVarint32(300) })
        // -1 as a 64-bit value has all bits set, and 64 bits in 7-bit groups need 10 bytes.
        assertEquals(10, written { writeRawVarint64(-1) }.size)
        // The key is 2 << 3 | 2 = 0x12, followed by the length 2 and then the two bytes.
        assertArrayEquals(bytes(0x12, 2, 7, 8), written { writeByteArray(2, bytes(7, 8)) })
        // The length is 3 because it counts UTF-8 bytes, one for h and two (0xC3 0xA9) for é,
        // though the string has two chars.
        assertArrayEquals(bytes(0x0A, 3, 0x68, 0xC3, 0xA9), written { writeString(1, "hé") })

        val array = ByteArray(4)
        // The test expects a tag-1 holder over this 4-byte array to take just one byte: the second
        // write throws and leaves the other three bytes zero.
        val full = TaggedHolder(1, array)
        full.writeRawByte(5)
        assertThrows(OutOfSpaceException::class.java) { full.writeRawByte(6) }
        assertArrayEquals(bytes(5, 0, 0, 0), array)
        // The field would need 7 bytes (key, length and five letters), yet the tag-4 holder over 8
        // bytes is expected to refuse it.
        assertThrows(OutOfSpaceException::class.java) { TaggedHolder(4, ByteArray(8)).writeString(1, "hello") }
    }

    @Test
    fun sizesAndUtf8() {
        // A 1-byte key, a 1-byte length and 2 bytes of text make 4.
        assertEquals(4, TaggedHolder.computeStringFieldSize(1, "hi"))
        // -1 taken as 32 bits has all bits set, and 32 bits in 7-bit groups need 5 bytes.
        assertEquals(5, TaggedHolder.computeVarint32Size(-1))
        // Long.MIN_VALUE sets the top bit, so all ten 7-bit groups are needed.
        assertEquals(10, TaggedHolder.computeVarint64Size(Long.MIN_VALUE))
        // A valid surrogate pair is one code point and takes 4 UTF-8 bytes, though it is two
        // chars.
        assertEquals(4, TaggedHolder.computeUtf8Length("\uD83D\uDE00"))
        // A high surrogate followed by b is unpaired, so it has no UTF-8 length.
        assertThrows(IllegalArgumentException::class.java) { TaggedHolder.computeUtf8Length("a\uD83Db") }

        // One char each of 1, 2 and 3 UTF-8 bytes plus a 4-byte pair make 10 bytes, which fit both
        // 16-byte buffers.
        val text = "aé€\uD83D\uDE00"
        for (buffer in listOf(ByteBuffer.allocate(16), ByteBuffer.allocateDirect(16))) {
            TaggedHolder.encodeUtf8(text, buffer)
            val encoded = ByteArray(buffer.position())
            // encodeUtf8 leaves the position after the last byte; flip moves the limit there and
            // the position to 0, so get reads exactly the encoded bytes.
            buffer.flip().get(encoded)
            assertArrayEquals(text.toByteArray(Charsets.UTF_8), encoded)
        }
        assertThrows(ReadOnlyBufferException::class.java) {
            // Writing into a read-only buffer is expected to raise ReadOnlyBufferException, as
            // ByteBuffer puts do.
            TaggedHolder.encodeUtf8("a", ByteBuffer.allocate(4).asReadOnlyBuffer())
        }
    }

    @Test
    fun headersAreCopiedAndCacheControlReplaced() {
        val accept = mutableListOf("text/html")
        // The accept list is mutable so that, if it were shared rather than copied, the holder's
        // add would show in it.
        val holder = TaggedHolder(HeaderSet(mapOf("accept" to accept, "cache-control" to listOf("no-store", "no-cache"))))
        @Suppress("UNCHECKED_CAST")
        val headers = holder.value as Map<String, MutableList<String>>
        headers.getValue("accept").add("image/png")
        // The caller's list still holds only text/html, so the holder keeps its own copy.
        assertEquals(listOf("text/html"), accept)
        holder.setCacheControl("max-age=60")
        // Both old cache-control values are replaced by the single one given.
        assertEquals(listOf("max-age=60"), headers["cache-control"])
    }

    @Test
    fun contentInfoComesFromTheWrappedInfo() {
        val clip = ClipData.newPlainText("label", "text")
        val info = ContentInfo.Builder(clip, ContentInfo.SOURCE_CLIPBOARD)
            .setFlags(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT).build()
        val holder = TaggedHolder(info)
        // Each getter passes through to the wrapped ContentInfo and returns the same clip and info
        // objects.
        assertSame(clip, holder.getClip())
        assertEquals(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT, holder.getFlags())
        assertEquals(ContentInfo.SOURCE_CLIPBOARD, holder.getSource())
        assertSame(info, holder.getWrapped())
        // toString wraps the platform object's own text in ContentInfoCompat{...}.
        assertEquals("ContentInfoCompat{$info}", holder.toString())
    }

    @Test
    fun rolesAreChosenWhenBuilt() {
        // setup() takes the activity through create, start and resume, so it has a real window.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // For this window the holder is expected to build the most specific controller,
        // WindowControllerApi35.
        assertTrue(TaggedHolder(activity.window, View(activity)).value is WindowControllerApi35)
        val uri = Uri.parse("content://com.web2native/image.png")
        val input = TaggedHolder(uri, ClipDescription("image", arrayOf("image/png")), null).value
        // With a null link URI the value is an InputContentApi25 whose platform info keeps the
        // same content URI.
        assertEquals(uri, (input as InputContentApi25).info.contentUri)

        assertNull(TaggedHolder(9).value)
        assertTrue(TaggedHolder(15).value is ConcurrentHashMap<*, *>)
        assertTrue(TaggedHolder(19).value is HashSet<*>)
        assertTrue(TaggedHolder(23).value is CountDownLatch)
        assertEquals(false, (TaggedHolder(4).value as States<*>).value)

        // The six-argument form builds a PushSetup that keeps the app id as given.
        val push = TaggedHolder(activity, "app-id", null, PushConfig(), null, true).value as PushSetup
        assertEquals("app-id", push.oneSignalAppId)
        assertTrue(TaggedHolder(EditText(activity)).value is EditTextController)
    }

    @Test
    fun firstTaskOutcomeReleasesTheWaiter() {
        // Each outcome runs on a fresh tag-23 holder, so each one must release the latch alone;
        // onSuccess accepts null.
        val outcomes = listOf<TaggedHolder.() -> Unit>({ onSuccess(null) }, { onFailure(Exception()) }, { onCanceled() })
        for (outcome in outcomes) {
            val holder = TaggedHolder(23)
            // The waiter blocks on the holder's latch until an outcome counts it down.
            val waiter = thread { (holder.value as CountDownLatch).await() }
            holder.outcome()
            // join waits up to 5 s; a waiter still alive after that means the outcome did not
            // release the latch.
            waiter.join(5000)
            assertFalse(waiter.isAlive)
        }
    }

    @Test
    fun listBoundsIncludeInsetsMarginsAndPadding() {
        val list = RecyclerView(context).apply { setPadding(10, 0, 20, 0) }
        val child = View(context)
        // Margins of 4 and decor insets of 8 on each side widen the child's bounds by 12 each way.
        val params = RecyclerLayoutParams(100, 10).apply {
            leftMargin = 4
            rightMargin = 4
            decorInsets.set(8, 0, 8, 0)
        }
        list.addView(child, params)
        list.layout(0, 0, 300, 50)
        // The child is laid out by hand at 100..200 after the list, so its bounds are fixed.
        child.layout(100, 0, 200, 10)
        val holder = TaggedHolder(0, LayoutManagerBase(list))
        // Start is 100 − 4 − 8 = 88 and end is 200 + 4 + 8 = 212.
        assertEquals(88, holder.getChildStart(child))
        assertEquals(212, holder.getChildEnd(child))
        // Parent start is the left padding, 10; parent end is 300 − 20 = 280.
        assertEquals(10, holder.getParentStart())
        assertEquals(280, holder.getParentEnd())
        assertSame(child, holder.getChildAt(0))
    }

    @Test
    fun removeViewAtRemovesTheChildAndItsAnimation() {
        val list = RecyclerView(context)
        // An animation is set so that its clearing can be checked after removal.
        val child = View(context).apply { animation = AlphaAnimation(0.0f, 1.0f) }
        list.addView(child)
        TaggedHolder(0, list).removeViewAt(0)
        assertEquals(0, list.childCount)
        assertNull(child.animation)
    }

    @Test
    fun dismissMovesTheViewByItsWidthTowardTheDirection() {
        // Builds a 100-wide view at x 0, dismisses it in the given direction and returns it so the
        // caller can check where it went.
        fun dismiss(rtl: Boolean, direction: Int, canDismiss: Boolean = true): View {
            val view = object : View(context) {
                // Overriding getLayoutDirection gives RTL without changing the locale.
                override fun getLayoutDirection() = if (rtl) LAYOUT_DIRECTION_RTL else LAYOUT_DIRECTION_LTR
            }
            view.layout(0, 0, 100, 10)
            val behavior = object : SwipeDismissBehavior<View>() {
                override fun canSwipeDismissView(view: View) = canDismiss
            }
            behavior.swipeDirection = direction
            assertEquals(canDismiss, TaggedHolder(0, behavior).perform(view))
            return view
        }
        // In SwipeDismissBehavior, direction 1 is end to start; in LTR that moves the view left by
        // its width to −100 and fades it to alpha 0.
        val left = dismiss(false, 1)
        assertEquals(-100, left.left)
        assertEquals(0.0f, left.alpha, 0.0f)
        // Direction 0 is start to end, which in RTL also points left.
        assertEquals(-100, dismiss(true, 0).left)
        // Direction 2 is any; in LTR the view goes right, to 100.
        assertEquals(100, dismiss(false, 2).left)
        // When the behavior refuses, perform returns false and the view stays in place and opaque.
        val kept = dismiss(false, 1, false)
        assertEquals(0, kept.left)
        assertEquals(1.0f, kept.alpha, 0.0f)
    }

    @Test
    fun packageNameComesFromTheProvidedContext() {
        assertEquals("com.web2native", TaggedHolder(0, Provider { context }).get())
        val nameless = object : ContextWrapper(context) {
            // A context with no package name is expected to make get throw NullPointerException.
            override fun getPackageName(): String? = null
        }
        assertThrows(NullPointerException::class.java) { TaggedHolder(0, Provider { nameless }).get() }
    }

    @Test
    fun clockGivesTheCurrentTime() {
        val before = System.currentTimeMillis()
        // The time read lies between two System.currentTimeMillis calls.
        val now = TaggedHolder(0, Clock()).currentTime()
        assertTrue(now in before..System.currentTimeMillis())
    }

    @Test
    fun cancellationSignalCancelsTheTask() {
        val task = CancelableTask()
        val signal = CancellationSignal()
        signal.setOnCancelListener(TaggedHolder(0, task))
        // CancellationSignal.cancel calls the registered listener, which is expected to cancel the
        // task.
        signal.cancel()
        assertTrue(task.isCanceled)
    }

    class RecordingFragment : Fragment() {
        /**
         * Holds the last permission result as code, permissions and grant results; null means none
         * arrived.
         */
        var delivered: List<Any>? = null

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            delivered = listOf(requestCode, permissions.toList(), grantResults.toList())
        }
    }

    @Test
    fun permissionResultsReachThePendingFragment() {
        val state = FragmentManagerState()
        val fragment = RecordingFragment()
        // The fragment is stored under id f1, which only the last request names.
        state.store.fragments["f1"] = fragment
        val holder = TaggedHolder(0, state)
        val results = linkedMapOf("a" to true, "b" to false)
        // With no request pending, the results go nowhere.
        holder.onResult(results)
        state.pendingRequests.add(PermissionRequest("unknown", 1))
        // A request for an id that is not in the store delivers nothing.
        holder.onResult(results)
        assertNull(fragment.delivered)
        state.pendingRequests.add(PermissionRequest("f1", 7))
        holder.onResult(results)
        // Keys keep the linkedMapOf order, and true and false become 0 and −1, the platform's
        // granted and denied codes.
        assertEquals(listOf(7, listOf("a", "b"), listOf(0, -1)), fragment.delivered)
    }
}
