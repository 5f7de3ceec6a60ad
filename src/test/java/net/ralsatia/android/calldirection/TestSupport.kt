package net.ralsatia.android.calldirection

import android.os.Looper
import java.io.IOException
import java.net.Socket
import java.net.URL
import java.nio.file.Paths
import kotlin.concurrent.thread
import operatorservice.OperatorService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the operator web-service stand-in where R.string.base_url points, once per run. */
fun startOperatorService() {
    val port = URL(RuntimeEnvironment.getApplication().getString(R.string.base_url)).port
    try {
        Socket("localhost", port).close()
    } catch (e: IOException) {
        OperatorService.start(port, Paths.get(OperatorService.DEFAULT_DATA))
    }
}

/** Runs the main looper, then again until done() holds; replies and LiveData values arrive there. */
fun idleUntil(timeoutMillis: Long = 15000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Room refuses the main thread, which is the test's thread. */
fun <T> offMain(block: () -> T): T {
    var result: Result<T>? = null
    thread { result = runCatching(block) }.join()
    return result!!.getOrThrow()
}
