package state

/** A holder whose [value] can be read and set. */
class States<T>(var value: T) {

    companion object {
        fun <T> mutableOf(value: T) = States(value)
    }
}
