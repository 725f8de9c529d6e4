// Stand-in for the camera library's consumer.
package a0

fun interface c {
    fun h(input: Any?): Void?
}
