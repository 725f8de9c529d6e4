// Stand-in for the camera library's small function objects, picked by kind.
package A

class o_2(val kind: Int, val x: Any?) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        h(cause)
    }

    /** Kind 5 completes the completer [x] with [input] as the failure cause, or with null; other kinds apply the function [x]. */
    @Suppress("UNCHECKED_CAST")
    fun h(input: Any?): Any? = when (kind) {
        5 -> {
            val completer = x as androidx.concurrent.futures.CallbackToFutureAdapter.Completer
            if (input == null) completer.set(null) else completer.setException(input as Throwable)
        }
        else -> (x as (Any?) -> Any?)(input)
    }
}
