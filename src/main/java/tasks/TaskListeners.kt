/*
 * Separate callbacks for a task's success with a result, its failure, or its cancellation.
 */
package tasks

interface SuccessListener<T> {

    fun onSuccess(result: T)
}

interface FailureListener {

    fun onFailure(e: Exception)
}

interface CanceledListener {

    fun onCanceled()
}
