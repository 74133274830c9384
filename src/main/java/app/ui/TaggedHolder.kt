/*
 * Holds one value whose kind is fixed by tag, and each constructor picks the tag and builds that
 * value, while every method casts value to the type it needs and so works only on a holder built
 * with a matching value. Tag 22 turns the holder into a field-tagged writer over a little-endian
 * ByteBuffer. writeTag and the varint writers emit keys and lengths, and writeString and
 * writeByteArray emit the tag, then the length, then the payload. The companion computes exact
 * encoded sizes and UTF-8 bytes for these writers. Tag 23 wraps a one-count latch that the
 * success, failure and cancel callbacks all release.
 */
package app.ui

import accessibility.ViewCommand
import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.ContentInfo
import android.view.View
import android.view.Window
import android.view.autofill.AutofillManager
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import animation.AnimationStates
import animation.DecaySpec
import callbacks.Listener
import com.google.android.gms.internal.clearcut.OutOfSpaceException
import com.google.android.material.behavior.SwipeDismissBehavior
import com.web2native.MainActivity
import compat.ContentInfoView
import compat.ContentUriInfo
import compat.WindowControllerApi26
import compat.WindowControllerApi30
import compat.WindowControllerApi35
import compat.WindowControllerBase
import factory.Factory
import fling.FlingAnimations
import fling.FlingHandler
import fling.FlingResult
import fragment.CancelableTask
import fragment.FragmentManagerState
import fragment.PermissionRequest
import inputcontent.InputContentApi25
import keyboard.KeyboardController
import lists.BoundsCallback
import lists.LayoutManagerBase
import lists.RecyclerLayoutParams
import network.HeaderSet
import pager.PageChangeListener
import provider.Provider
import push.PushSetup
import result.ResultCallback
import shell.Navigator
import signals.CancelListener
import state.States
import tasks.CanceledListener
import tasks.FailureListener
import tasks.SuccessListener
import time.Clock
import web.PushConfig
import web.WebFragment
import widgets.PresenterCallback
import widgets.SelectionListener
import java.nio.Buffer
import java.nio.BufferOverflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ReadOnlyBufferException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch

/**
 * Holds one of several unrelated values, chosen by [tag]:
 *
 * 1 = [ContentInfo]
 *
 * 2 = window insets controller
 *
 * 5 = input content info
 *
 * 7 = [PushSetup]
 *
 * 11 = [EditTextController]
 *
 * 15 = [ConcurrentHashMap]
 *
 * 16 = header map
 *
 * 19 = [HashSet]
 *
 * 22 = little-endian [ByteBuffer]
 *
 * 23 = [CountDownLatch]
 */
open class TaggedHolder(
    val tag: Int,
    var value: Any?
) :
    ContentInfoView,
    ViewCommand,
    FlingHandler<Float>,
    PageChangeListener,
    ResultCallback<Any?>,
    Factory<Any>,
    BoundsCallback,
    FailureListener,
    SuccessListener<Any?>,
    CanceledListener,
    PresenterCallback,
    CancelListener,
    SelectionListener {

    /**
     * Every header value must be a Collection. Each one is copied into a new list, so changes here
     * leave headers.data untouched.
     */
    constructor(headers: HeaderSet) : this(16, null) {
        val map = LinkedHashMap<Any?, Any?>()
        for (entry in headers.data.entries) {
            // The LinkedHashMap keeps the entry order of headers.data, and keys are stored exactly
            // as they arrive there.
            map[entry.key] = (entry.value as Collection<*>).toMutableList()
        }
        value = map
    }

    constructor(
        activity: MainActivity,
        oneSignalAppId: String,
        essential: Listener?,
        payload: PushConfig,
        notify: Listener?,
        items: Boolean?
    ) : this(7, PushSetup(
        activity,
        oneSignalAppId,
        essential,
        payload,
        notify,
        items
    ))

    constructor(input: ContentInfo) :
        this(1, input)

    /**
     * Window controllers for tag 2.
     */
    constructor(w: Window, view: View) : this(2, null) {
        val controller = KeyboardController(view)
        val sdk = Build.VERSION.SDK_INT
        // SDK levels are checked from highest to lowest, so the first match wins. For example, SDK
        // 31 fails the VANILLA_ICE_CREAM check and takes WindowControllerApi30. Every branch
        // shares the one KeyboardController built from view.
        value = when {
            sdk >= Build.VERSION_CODES.VANILLA_ICE_CREAM -> WindowControllerApi35(w, controller)
            sdk >= Build.VERSION_CODES.R -> WindowControllerApi30(w, controller)
            sdk >= Build.VERSION_CODES.O -> WindowControllerApi26(w, controller)
            else -> WindowControllerBase(w, controller)
        }
    }

    constructor(
        input: EditText
    ) : this(11, EditTextController(input))

    constructor(
        contentUri: Uri,
        description: ClipDescription,
        link: Uri?
    ) : this(5, when {
        // Devices at N_MR1 (API 25) or newer get InputContentApi25. Older ones get ContentUriInfo
        // with the same three values plus the extra argument 2.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 -> InputContentApi25(
            contentUri,
            description,
            link
        )
        else -> ContentUriInfo(
            contentUri,
            description,
            link,
            2
        )
    })

    /**
     * The buffer covers bytes[0, length) and writes go straight into bytes. Writing past length
     * throws OutOfSpaceException.
     */
    constructor(length: Int, bytes: ByteArray) : this(22, ByteBuffer.wrap(bytes, 0, length)) {
        (value as ByteBuffer).order(ByteOrder.LITTLE_ENDIAN)
    }

    /**
     * Only tags 9, 15, 19 and 23 get a specific value. Any other tag, including 15's neighbours,
     * gets a mutable state that starts at false.
     */
    constructor(tag: Int) : this(tag, when (tag) {
        9 -> null
        // A ConcurrentHashMap with initial capacity 16.
        15 -> ConcurrentHashMap<Any?, Any?>(16)
        19 -> HashSet<Any?>()
        // The latch count is 1, so a single countDown from onSuccess, onFailure or onCanceled
        // releases every waiter.
        23 -> CountDownLatch(1)
        else -> States.mutableOf(false)
    })

    /**
     * Works only when value is a Navigator. Any other value throws ClassCastException at the cast.
     */
    fun selectPosition(position: Int) {
        (value as Navigator).select(position)
    }

    /**
     * Only tag 1 wraps the ContentInfo's own text in braces. Every other tag uses the default
     * Object text.
     */
    override fun toString(): String = when (tag) {
        1 -> "ContentInfoCompat{" +
                (value as ContentInfo) +
                "}"
        else -> super.toString()
    }

    /**
     * Parent end is the manager's width minus its right padding. For example, width 400 with
     * padding 16 gives 384. Start is the left padding alone.
     */
    override fun getParentEnd(): Int {
        val manager = value as LayoutManagerBase
        return manager.width - manager.getPaddingRight()
    }

    override fun getParentStart(): Int {
        return (value as LayoutManagerBase).getPaddingLeft()
    }

    override fun getChildAt(index: Int): View = (value as LayoutManagerBase).getChildAt(index)

    override fun getClip(): ClipData {
        return (value as ContentInfo).clip
    }

    override fun getFlags(): Int {
        return (value as ContentInfo).flags
    }

    override fun getSource(): Int {
        return (value as ContentInfo).source
    }

    override fun getWrapped(): ContentInfo {
        return value as ContentInfo
    }

    /**
     * The child's start is moved left past its decoration inset and left margin. For example, left
     * 100, inset 8 and margin 4 give 88.
     */
    override fun getChildStart(view: View): Int {
        val layoutParams = view.layoutParams as RecyclerLayoutParams
        return view.left -
                layoutParams.decorInsets.left -
                layoutParams.leftMargin
    }

    /**
     * The mirror of getChildStart: right edge plus right inset plus right margin.
     */
    override fun getChildEnd(view: View): Int {
        val layoutParams = view.layoutParams as RecyclerLayoutParams
        return view.right +
                layoutParams.decorInsets.right +
                layoutParams.rightMargin
    }

    @Throws(OutOfSpaceException::class)
    fun writeTag(
        fieldNumber: Int,
        type: Int
    ) {
        // shl and or share one precedence and group left to right, so the key is (fieldNumber <<
        // 3) | type. For example, field 1 with type 2 gives 10, written as one byte. Field 16
        // gives 130, written as two bytes.
        this.writeRawVarint32(
            value = fieldNumber shl
                    3 or type
        )
    }

    @Throws(OutOfSpaceException::class)
    fun writeRawByte(
        value: Int
    ) {
        val buffer = this.value as ByteBuffer
        // When the buffer is full, OutOfSpaceException is thrown and nothing is written. Only the
        // low 8 bits of value are kept.
        if (
            !buffer.hasRemaining()
        ) throw OutOfSpaceException(
            buffer.position(),
            buffer.limit())
        buffer.put(value.toByte())
    }

    @Throws(OutOfSpaceException::class)
    fun writeRawVarint32(value: Int) {
        // Writes 7 bits per byte, low bits first, and sets the top bit on every byte except the
        // last. For example, 300 becomes 0xAC then 0x02. ushr shifts zeros into negative ints, so
        // the loop ends after five bytes.
        var remaining = value
        while ((remaining and 0x7f.inv()) != 0) {
            writeRawByte(remaining and 0x7f or 0x80)
            remaining = remaining ushr 7
        }
        writeRawByte(remaining)
    }

    fun removeViewAt(
        index: Int
    ) {
        val recyclerView = value as RecyclerView
        // The child can be null for an index with no view, and then only the detach steps are
        // skipped. The child is reported detached and its animation cleared before removeViewAt
        // runs.
        val child = recyclerView.getChildAt(index)
        if (
            child !== null
        ) {
            RecyclerView.dispatchChildDetached(child)
            child.clearAnimation()
        }
        recyclerView.removeViewAt(index)
    }

    override fun perform(view: View): Boolean {
        val behavior = value as SwipeDismissBehavior<*>
        // When the view can be swiped away, it moves by its full width and turns transparent.
        // It moves left when the swipe runs start to end under RTL, or end to start under LTR;
        // otherwise it moves right.
        val canDismiss = behavior.canSwipeDismissView(view)
        if (canDismiss) {
            val isRtl = view.layoutDirection == View.LAYOUT_DIRECTION_RTL
            val direction = behavior.swipeDirection
            view.offsetLeftAndRight(
                if (direction == SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END && isRtl ||
                    direction == SwipeDismissBehavior.SWIPE_DIRECTION_END_TO_START && !isRtl
                ) -view.width else view.width
            )
            view.alpha = 0f
            return true
        }
        return false
    }

    override fun get(): Any {
        // Works only when value is a Provider whose get() returns a Context. A null package name
        // throws NullPointerException instead of being returned.
        val packageName: String? = ((value as Provider<*>).get() as Context).packageName
        if (packageName == null) {
            throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
        }
        return packageName
    }

    fun currentTime(): Long = (value as Clock).now()

    fun loadUrl(url: String) {
        val fragment = value as WebFragment
        // When the fragment is not ready, the url is dropped and not queued. URLs with the given
        // scheme prefix go to Navigator.openAppLink instead of the web view, and a null webView
        // ignores the url.
        if (fragment.state.isReady()) {
            if (url.startsWith("w2n://")) {
                Navigator.openAppLink(fragment, url)
                return
            }
            val webView = fragment.webView
            webView?.loadUrl(url)
        }
    }

    fun notifyVisibilityChanged(view: View, virtualId: Int, isVisible: Boolean) {
        // Below API 27 this does nothing, because notifyViewVisibilityChanged with a virtual id is
        // only called from O_MR1 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            (value as AutofillManager).notifyViewVisibilityChanged(view, virtualId, isVisible)
        }
    }

    fun setCacheControl(headerValue: String) {
        @Suppress("UNCHECKED_CAST")
        val headers = value as LinkedHashMap<String, Any?>
        // The key is lowercased with Locale.ROOT so the result does not depend on the device
        // locale. Any list already stored under that exact key is replaced by a one-element list.
        val key = "Cache-Control".lowercase(Locale.ROOT)
        headers[key] = mutableListOf(headerValue)
    }

    override fun onCancel() {
        (value as CancelableTask).cancel()
    }

    override fun onResult(
        result: Any?
    ) {
        @Suppress("UNCHECKED_CAST")
        val map = result as Map<String, Boolean>
        val manager = value as FragmentManagerState
        // Keys and values come from the same map, so index i of permissions and index i of
        // grantResults describe the same permission. true maps to PERMISSION_GRANTED and false to
        // PERMISSION_DENIED.
        val permissions = map.keys.toTypedArray()
        val results = ArrayList(map.values)
        val grantResults = IntArray(results.size)
        for (i in 0 until results.size) {
            grantResults[i] = if (results[i]) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        // Requests are answered oldest first. The request is removed from the queue before its
        // fragment is looked up, so it is consumed even when no fragment is found.
        val request = manager.pendingRequests.pollFirst() as PermissionRequest?
        if (request == null) {
            Log.w("FragmentManager", "No permissions were requested for $this")
            return
        }
        val who = request.fragmentId
        val fragment = manager.store.findFragment(who)
        if (fragment == null) {
            Log.w("FragmentManager", "Permission request result delivered for unknown Fragment $who")
            return
        }
        fragment.onRequestPermissionsResult(request.requestCode, permissions, grantResults)
    }

    /**
     * Success, failure and cancel all count the same latch down, so a waiter wakes on whichever
     * outcome comes first.
     */
    override fun onCanceled(
    ) {
        (value as CountDownLatch)
            .countDown()
    }

    override fun onStateChanged(state: Int) {
    }

    override fun onSelected(position: Int) {
    }

    override fun onScrolled(
        position: Int,
        offset: Float
    ) {
    }

    override suspend fun fling(
        scope: ScrollScope,
        distance: Float,
        velocity: Float,
        onUpdate: (Float) -> Unit
    ): FlingResult {
        // The animation starts at 0 with the given velocity. Its target takes its size from
        // distance but its sign from velocity. For example, distance -50 with velocity 200 gives
        // target 50, and velocity 0 gives target 0.
        val state = AnimationStates(0.0f, velocity)
        val speed = Math.abs(distance)
        return FlingAnimations.animate(
            scope,
            Math.signum(velocity) * speed,
            distance,
            state,
            value as DecaySpec,
            onUpdate
        )
    }

    override fun onFailure(
        e: Exception
    ) {
        (value as CountDownLatch)
            .countDown()
    }

    override fun onSuccess(
        result: Any?
    ) {
        (value as CountDownLatch)
            .countDown()
    }

    @Throws(OutOfSpaceException::class)
    fun writeByteArray(
        fieldNumber: Int,
        value: ByteArray
    ) {
        // Wire type 2 marks a length-delimited field: the key, then a varint byte count, then the
        // raw bytes.
        this.writeTag(
            fieldNumber = fieldNumber,
            type = 2
        )
        this.writeRawVarint32(
            value = value.size
        )
        val buffer = this.value as ByteBuffer
        // Room is checked before the payload is written, so an oversize array writes no payload
        // bytes. The key and length written just before remain in the buffer.
        if (
            buffer.remaining() <
            value.size
        ) throw OutOfSpaceException(
            buffer.position(),
            buffer.limit()
        )
        buffer.put(
            value,
            0,
            value.size
        )
    }

    @Throws(OutOfSpaceException::class)
    fun writeString(fieldNumber: Int, text: String) {
        val buffer = this.value as ByteBuffer
        // The key is written first. Both paths below then write a varint byte count followed by
        // the UTF-8 bytes.
        writeTag(fieldNumber, 2)
        try {
            // Each UTF-16 char encodes to 1 to 3 bytes, and a surrogate pair encodes to 4 bytes
            // for 2 chars. The byte count therefore lies between length and 3 × length. For
            // example, with 10 chars both bounds fit one varint byte. With 50 chars, 50 takes one
            // byte but 150 takes two.
            val lengthSize = computeVarint32Size(text.length)
            // When the length prefix size is known up front, encode in place and backfill it.
            if (lengthSize == computeVarint32Size(text.length * 3)) {
                val position = buffer.position()
                // The reserved prefix gap must fit before position jumps past it. Otherwise the
                // error reports where the gap would end.
                if (buffer.remaining() < lengthSize) {
                    throw OutOfSpaceException(position + lengthSize, buffer.limit())
                }
                (buffer as Buffer).position(position + lengthSize)
                encodeUtf8(text, buffer)
                val end = buffer.position()
                (buffer as Buffer).position(position)
                // The count lies between the two bounds, so its varint takes exactly lengthSize
                // bytes. It fills the reserved gap without touching the text.
                writeRawVarint32(end - position - lengthSize)
                (buffer as Buffer).position(end)
                return
            }
            // On this path the exact UTF-8 length is computed first, so the prefix can be written
            // before the text.
            writeRawVarint32(computeUtf8Length(text))
            encodeUtf8(text, buffer)
        } catch (e: BufferOverflowException) {
            // Overflow from encodeUtf8 or buffer.put is rethrown as OutOfSpaceException with the
            // current position and limit, keeping the original as the cause.
            val error = OutOfSpaceException(buffer.position(), buffer.limit())
            error.initCause(e)
            throw error
        }
    }

    @Throws(OutOfSpaceException::class)
    fun writeRawVarint64(
        value: Long
    ) {
        // Same 7-bit groups as writeRawVarint32. The loop stops once no bits above the low 7
        // remain. A negative long keeps its sign bit until shifted down, so it always takes ten
        // bytes.
        var remaining = value
        while (true) {
            if (
                (remaining and
                        (0L.inv() shl 7)
                        ) ==
                0L
            ) {
                this.writeRawByte(
                    value = remaining.toInt()
                )
                return
            } else {
                this.writeRawByte(
                    ((remaining and 0x7F) or 0x80)
                        .toInt()
                )
            }
            remaining = remaining ushr 7
        }
    }

    companion object {

        /**
         * Returns the exact byte size of a serialized string field, including the key and
         * the length prefix.
         */
        @JvmStatic
        fun computeStringFieldSize(
            fieldNumber: Int,
            value: String
        ): Int {
            // Key size, then length-prefix size, then payload size. For example, field 1 with "hi"
            // gives 1 + 1 + 2 = 4.
            val key =
                computeTagSize(
                    fieldNumber =
                        fieldNumber)
            val valueSize =
                computeUtf8Length(
                    sequence =
                        value
                )
            val valueLengthSize =
                computeVarint32Size(
                    value =
                        valueSize)
            return key +
                    valueLengthSize +
                    valueSize
        }

        @JvmStatic
        fun computeTagSize(
            fieldNumber: Int
        ): Int {
            // Field numbers up to 15 give keys below 128 and so take one byte. Field 16 shifts to
            // 128 and takes two.
            return computeVarint32Size(
                value = fieldNumber shl
                        3
            )
        }

        @JvmStatic
        fun computeVarint64Size(
            value: Long
        ): Int {
            // Each test checks that no bits remain above the next 7-bit group. Any negative value
            // reaches the final return of 10.
            if ((value and (0L.inv() shl 7)) == 0L) return 1
            if ((value and (0L.inv() shl 14)) == 0L) return 2
            if ((value and (0L.inv() shl 21)) == 0L) return 3
            if ((value and (0L.inv() shl 28)) == 0L) return 4
            if ((value and (0L.inv() shl 35)) == 0L) return 5
            if ((value and (0L.inv() shl 42)) == 0L) return 6
            if ((value and (0L.inv() shl 49)) == 0L) return 7
            if ((value and (0L.inv() shl 56)) == 0L) return 8
            if ((value and (1L shl 63)) == 0L) return 9
            return 10
        }

        @JvmStatic
        fun computeVarint32Size(
            value: Int
        ): Int {
            // The same idea in 7-bit steps: for example, 127 gives 1 and 128 gives 2. The fourth
            // test masks the top four bits, so any negative int returns 5.
            if ((value and 0x7f.inv()) == 0) return 1
            if ((value and 0x3fff.inv()) == 0) return 2
            if ((0x1fffff.inv() and value) == 0) return 3
            if ((value and 0xf0000000.toInt()) == 0) return 4
            return 5
        }

        @JvmStatic
        fun encodeUtf8(
            sequence: CharSequence,
            buffer: ByteBuffer
        ) {
            // A read-only buffer is rejected before any byte is written.
            if (buffer.isReadOnly) throw ReadOnlyBufferException()
            val hasArray = buffer.hasArray()
            var i = 0
            // With a backing array, bytes are written straight into it, which skips put() for each
            // byte. Any out-of-range index is turned into BufferOverflowException below.
            if (hasArray) {
                try {
                    val bytes = buffer.array()
                    // Indices here are absolute in the backing array, hence arrayOffset plus the
                    // buffer position. limit is the first index past the writable space.
                    val offset = buffer.arrayOffset() + buffer.position()
                    val remaining = buffer.remaining()
                    val length = sequence.length
                    val limit = remaining + offset
                    // ASCII prefix, one byte per char.
                    while (i < length) {
                        val index = i + offset
                        if (index >= limit) break
                        val c = sequence[i]
                        if (c >= '\u0080') break
                        bytes[index] = c.code.toByte()
                        i++
                    }
                    // position is an absolute array index here. Before returning it becomes a
                    // buffer position again by subtracting arrayOffset.
                    var position: Int
                    if (i == length) {
                        position = offset + length
                    } else {
                        position = offset + i
                        while (i < length) {
                            val c = sequence[i]
                            // When space runs out, no branch that writes can match. The char falls
                            // to the last branch, where the 4-byte check throws and ends the
                            // encoding as an overflow.
                            if (c < '\u0080' && position < limit) {
                                bytes[position] = c.code.toByte()
                                position++
                            } else if (c < '\u0800' && position <= limit - 2) {
                                val next = position + 1
                                bytes[position] = (c.code ushr 6 or 0x3c0).toByte()
                                position += 2
                                bytes[next] = (c.code and 0x3f or 0x80).toByte()
                            } else {
                                // Surrogates need 4 bytes and are checked for a valid pair. Any
                                // other char reaches this branch with fewer than 3 bytes left, so
                                // the same size check throws.
                                if (c >= '\ud800' && '\udfff' >= c || position > limit - 3) {
                                    if (position > limit - 4) {
                                        throw ArrayIndexOutOfBoundsException("Failed writing $c at index $position")
                                    }
                                    val next = i + 1
                                    if (next != sequence.length) {
                                        val low = sequence[next]
                                        if (Character.isSurrogatePair(c, low)) {
                                            val codePoint = Character.toCodePoint(c, low)
                                            bytes[position] = (codePoint ushr 18 or 0xf0).toByte()
                                            bytes[position + 1] = (codePoint ushr 12 and 0x3f or 0x80).toByte()
                                            val last = position + 3
                                            bytes[position + 2] = (codePoint ushr 6 and 0x3f or 0x80).toByte()
                                            position += 4
                                            bytes[last] = (codePoint and 0x3f or 0x80).toByte()
                                            i = next + 1
                                            continue
                                        }
                                        i = next
                                    }
                                    i--
                                    throw IllegalArgumentException("Unpaired surrogate at index $i")
                                }
                                // 3-byte form: 0x1e0 truncates to the 1110 lead bits, followed by
                                // two 10-prefixed continuation bytes.
                                bytes[position] = (c.code ushr 12 or 0x1e0).toByte()
                                val last = position + 2
                                bytes[position + 1] = (c.code ushr 6 and 0x3f or 0x80).toByte()
                                position += 3
                                bytes[last] = (c.code and 0x3f or 0x80).toByte()
                            }
                            i++
                        }
                    }
                    (buffer as Buffer).position(position - buffer.arrayOffset())
                    return
                } catch (e: ArrayIndexOutOfBoundsException) {
                    val overflow = BufferOverflowException()
                    overflow.initCause(e)
                    throw overflow
                }
            }
            // Without a backing array, each byte goes through put(). A full buffer throws
            // BufferOverflowException directly, after the bytes already written.
            val length = sequence.length
            while (i < length) {
                var c = sequence[i].code
                if (c >= 128) {
                    if (c >= 2048) {
                        if (c >= Character.MIN_SURROGATE.code && Character.MAX_SURROGATE.code >= c) {
                            val next = i + 1
                            if (next != sequence.length) {
                                val low = sequence[next]
                                if (Character.isSurrogatePair(c.toChar(), low)) {
                                    val codePoint = Character.toCodePoint(c.toChar(), low)
                                    buffer.put((codePoint ushr 18 or 0xf0).toByte())
                                    buffer.put((codePoint ushr 12 and 0x3f or 0x80).toByte())
                                    buffer.put((codePoint ushr 6 and 0x3f or 0x80).toByte())
                                    buffer.put((codePoint and 0x3f or 0x80).toByte())
                                    i = next + 1
                                    continue
                                }
                                i = next
                            }
                            i--
                            throw IllegalArgumentException("Unpaired surrogate at index $i")
                        }
                        // Non-surrogate chars from U+0800 upward take three bytes, and i then
                        // advances by one.
                        buffer.put((c ushr 12 or 0x1e0).toByte())
                        buffer.put((c ushr 6 and 0x3f or 0x80).toByte())
                        buffer.put((c and 0x3f or 0x80).toByte())
                        i++
                        continue
                    }
                    // Chars from U+0080 to U+07FF write their lead byte here, and the shared put
                    // below writes the continuation byte.
                    buffer.put((c ushr 6 or 0x3c0).toByte())
                    c = c and 0x3f or 0x80
                }
                buffer.put(c.toByte())
                i++
            }
        }

        @JvmStatic
        fun computeUtf8Length(
            sequence: CharSequence
        ): Int {
            // The total starts at one byte per char, and every wider char adds its extra bytes.
            // The ASCII prefix is skipped because it adds nothing.
            val length = sequence.length
            var extra = 0
            var i = 0
            while (i < length && sequence[i] < '\u0080') {
                i++
            }
            var total = length
            while (i < length) {
                val c = sequence[i]
                if (c < '\u0800') {
                    // For c up to 127, 127 - c is non-negative and the shift gives 0. For larger c
                    // it is negative and gives 1. For example, é (233) adds 1 for 2 bytes in
                    // total.
                    total += (127 - c.code) ushr 31
                    i++
                    continue
                }
                // From the first char at or above U+0800, every remaining char is counted in this
                // inner loop, and the outer loop then stops. For example, "a€" gives 2 + 2 = 4.
                while (i < length) {
                    val c1 = sequence[i]
                    if (c1 < '\u0800') {
                        extra += (127 - c1.code) ushr 31
                    } else {
                        // 3-byte chars add 2. A valid surrogate pair also adds 2 and skips the low
                        // half, giving 4 bytes for 2 chars. A broken pair gives a code point
                        // below the supplementary range.
                        extra += 2
                        if ('\ud800' <= c1 && c1 <= '\udfff') {
                            if (Character.codePointAt(sequence, i) < Character.MIN_SUPPLEMENTARY_CODE_POINT) {
                                throw IllegalArgumentException("Unpaired surrogate at index $i")
                            }
                            i++
                        }
                    }
                    i++
                }
                total += extra
                break
            }
            // A total below the char count can only come from int overflow in the additions, which
            // is reported as an error.
            if (total < length) {
                throw IllegalArgumentException("UTF-8 length does not fit in int: " + (total + 4294967296L))
            }
            return total
        }
    }
}
