package net.ralsatia.android.calldirection

import android.content.Context
import android.os.Looper
import android.view.WindowManager
import com.github.kittinunf.fuel.core.Client
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.requests.DefaultBody
import java.io.IOException
import java.net.Socket
import java.net.URL
import java.nio.file.Paths
import kotlin.concurrent.thread
import net.ralsatia.android.calldirection.roomdb.AppDatabase
import net.ralsatia.android.calldirection.ui.EmptyViewGroup
import operatorservice.OperatorService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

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

/** The address of the last request that withServiceReply answered. */
var lastServedUrl: URL? = null

/** Runs block while every web-service request gets this 200 reply, served by the test itself. */
fun <T> withServiceReply(json: String, block: () -> T): T {
    val fuel = FuelManager.instance
    val original = fuel.client
    fuel.client = object : Client {
        override fun executeRequest(request: Request): Response {
            lastServedUrl = request.url
            return Response(request.url, 200, body = DefaultBody.from({ json.byteInputStream() }, null))
        }
    }
    try {
        return block()
    } finally {
        fuel.client = original
    }
}

/** Reads what the overlay window holds. */
fun overlay(field: String): Any? = EmptyViewGroup::class.java.getDeclaredField(field)
        .apply { isAccessible = true }.get(GlobalState.emptyView)

/** The views in the WindowManager, where the overlay is added. */
fun windowViews(context: Context) =
        Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).views

/** Clears what one call leaves in the process-wide state, as a new process would have it. */
fun forgetCalls() {
    GlobalState.offhookTimer?.cancel()
    GlobalState.offhookTimer = null
    GlobalState.emptyView = null
    GlobalState.visible = false
    GlobalState.telState = -1
    CallDirectionApplication.phoneStateListener = null
    AppDatabase.destroyInstance()
    GlobalState.dbHelper = null
}
