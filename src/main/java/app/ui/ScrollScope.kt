package app.ui

interface ScrollScope {

    /** Scrolls by [pixels] and returns how much was consumed. */
    fun scrollBy(pixels: Float): Float
}

/** The scope in place while no scroll runs; it consumes nothing. */
class IdleScrollScope private constructor() : ScrollScope {

    override fun scrollBy(pixels: Float): Float = 0.0f

    companion object {
        val instance = IdleScrollScope()
    }
}
