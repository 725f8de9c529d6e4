// Stand-in for the listener a surface request is given with its surface.
package J

import android.view.Surface

class d_2(val kind: Int, val surface: Surface)
