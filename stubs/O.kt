// Stand-in for the ML Kit client's main-thread executor.
package O

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

class f : Executor {
    override fun execute(command: Runnable) {
        Handler(Looper.getMainLooper()).post(command)
    }
}
