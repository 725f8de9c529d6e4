// Stand-in for the camera library's function.
package m

interface a_2 {
    fun apply_2(input: Any?): Any?
}
