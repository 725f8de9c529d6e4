// Stand-in for the Flutter engine's key event response and the listener a surface request is given.
package J

import android.view.Surface

fun interface g_2 {
    fun d(handled: Boolean)
}

class d_2(val kind: Int, val surface: Surface)
