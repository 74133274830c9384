/*
 * A wall-clock time source in milliseconds that subclasses may override.
 */
package time

open class Clock {

    open fun now(): Long = System.currentTimeMillis()
}
