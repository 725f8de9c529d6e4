// Stand-in for the camera library's holders of a completer: a settable future and a surface output.
package U

class k_2 {
    var o: d0.i_2? = null
}

class m_2 {
    var f0: d0.i_2? = null
}
