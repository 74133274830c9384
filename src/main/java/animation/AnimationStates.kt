/*
 * The mutable value and velocity that a fling animation reads and updates each frame.
 */
package animation

class AnimationStates(var value: Float, var velocity: Float)
