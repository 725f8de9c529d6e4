// Stand-in for the barcode scanner plug-in's error callback.
package h3

fun interface l_2 {
    fun h(message: String)
}
