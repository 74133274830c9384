/*
 * A callback that receives one result of type T.
 */
package result

interface ResultCallback<T> {

    fun onResult(result: T)
}
