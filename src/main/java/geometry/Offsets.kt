package geometry

/** Component-wise math on offsets packed as x in the high 32 bits and y in the low 32. */
object Offsets {

    private fun x(offset: Long) = Float.fromBits((offset shr 32).toInt())

    private fun y(offset: Long) = Float.fromBits(offset.toInt())

    private fun of(x: Float, y: Float) =
        (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xffffffffL)

    fun plus(a: Long, b: Long) = of(x(a) + x(b), y(a) + y(b))

    fun minus(a: Long, b: Long) = of(x(a) - x(b), y(a) - y(b))

    fun times(offset: Long, factor: Float) = of(x(offset) * factor, y(offset) * factor)

    /** Keeps x for axis 1 (horizontal) or y for axis 2, and zeroes the other. */
    fun keepAxis(axis: Int, offset: Long) = if (axis == 1) of(x(offset), 0.0f) else of(0.0f, y(offset))
}
