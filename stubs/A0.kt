// Stand-in for the Flutter engine's method call: the method name and its arguments by name.
package A0

class t_2(val V: String?, private val arguments: Map<String, Any?>?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> e(key: String): T? = arguments?.get(key) as T?
}
