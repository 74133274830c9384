/*
 * A task that can be marked canceled; only cancel sets the flag, and nothing here clears it.
 */
package fragment

class CancelableTask {

    var isCanceled: Boolean = false
        private set

    fun cancel() {
        isCanceled = true
    }
}
