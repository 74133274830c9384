/*
 * A single-method supplier that can be written as a lambda, being a fun interface.
 */
package provider

fun interface Provider<T> {

    fun get(): T
}
