// Stand-in for the Flutter engine's channel callbacks: a method-call handler and a reply to a message.
package J2

interface n {
    fun h(call: A0.t_2, result: I2.r_2)
}

interface c {
    fun d(reply: Any?)
}
