// Stand-in for the camera library's helper that its image listener calls before discarding an image.
package I1

object b0_2 {
    fun a() {}
}
