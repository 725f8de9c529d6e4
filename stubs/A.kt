// Stand-in for the camera library's small function objects, picked by kind.
package A

class o_2(val kind: Int, val x: Any?) {
    /** Kind 5 completes the completer [x] when a job ends, with its failure cause or null; other kinds apply the function [x]. */
    @Suppress("UNCHECKED_CAST")
    fun h(input: Any?): Any? = when (kind) {
        5 -> {
            val completer = x as d0.i_2
            if (input == null) completer.set(null) else completer.setException(input as Throwable)
        }
        else -> (x as (Any?) -> Any?)(input)
    }
}
