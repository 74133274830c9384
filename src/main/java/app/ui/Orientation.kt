/*
 * The choice of scroll axis, vertical or horizontal, and a holder for a density value.
 */
package app.ui

enum class Orientation {
    Vertical,
    Horizontal,
}

class ScrollDensity(val density: Float)
