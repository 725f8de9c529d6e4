// Stand-in for the Flutter engine's reply to a method call.
package I2

interface r_2 {
    fun d(result: Any?)
    fun a(code: String, message: String?, details: Any?)
    fun b()
}
