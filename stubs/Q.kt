// Stand-in for the camera library's image info: rotation, and the capture result the frame came with.
package Q

class b_2(private val rotationDegrees: Int, val a: K.v_2?) {
    fun d(): Int = rotationDegrees
}
