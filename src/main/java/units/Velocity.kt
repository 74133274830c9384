package units

/** A velocity packed like an offset: x in the high 32 bits, y in the low 32. */
class Velocity(val packedValue: Long) {

    companion object {

        /**
         * Replaces x with [x] unless mask bit 1 is set, and y with [y] unless bit 2 is set; the
         * masked components keep the velocity's own value.
         */
        fun copy(velocity: Long, x: Float, y: Float, mask: Int): Long {
            val high = if (mask and 1 != 0) velocity ushr 32 else x.toRawBits().toLong() and 0xffffffffL
            val low = if (mask and 2 != 0) velocity and 0xffffffffL else y.toRawBits().toLong() and 0xffffffffL
            return (high shl 32) or low
        }
    }
}
