package animation

class AnimationStates(var value: Float, var velocity: Float) {

    companion object {

        /** [mask] marks the caller's defaulted arguments; none is used here. */
        fun create(value: Float, velocity: Float, mask: Int) = AnimationStates(value, velocity)
    }
}
