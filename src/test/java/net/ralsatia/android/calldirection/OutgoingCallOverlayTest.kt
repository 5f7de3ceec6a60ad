/*
 * Robolectric tests for the overlay that appears when an outgoing-call broadcast arrives. dial
 * sends ACTION_NEW_OUTGOING_CALL with a number and runs the main looper once. callState and
 * goOffline change the shadowed telephony and connectivity services that the app reads. clean
 * calls forgetCalls before and after each test, because the overlay, timer, listener and database
 * are held process-wide. The tests cover an online look-up cached in Room, offline use of the
 * cache, removal of the overlay by call state or the off-hook timer, listener registration from
 * phone-state broadcasts, ignored broadcasts, and replies without a known operator.
 */
package net.ralsatia.android.calldirection

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import java.util.Date
import net.ralsatia.android.calldirection.roomdb.PhoneNumber
import net.ralsatia.android.calldirection.roomdb.PhoneNumberRepo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class OutgoingCallOverlayTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    @After
    fun clean() = forgetCalls()

    /**
     * A null number is allowed, so a broadcast without a usable phone-number extra can be tested;
     * idleUntil { true } runs the main looper exactly once.
     */
    private fun dial(number: String?) {
        app.sendBroadcast(Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number))
        idleUntil { true }
    }

    private fun callState(state: Int) =
            shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setCallState(state)

    private fun goOffline() =
            shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)

    @Test
    fun onlineCallShowsTheOperatorFromTheServiceAndCachesIt() {
        startOperatorService()
        // The formatted input with +, spaces and dashes is cached under digits only, 48602123456,
        // as the repository checks below show.
        dial("+48 602-123-456")
        assertTrue(GlobalState.visible)
        // The overlay view appears at once, before any reply, and it is the only view in the
        // WindowManager.
        assertEquals(listOf(GlobalState.emptyView), windowViews(app))
        idleUntil { overlay("text") == "T-Mobile" }
        // Exact colour and background values are expected for the T-Mobile code.
        assertEquals(0xFFE20074.toInt(), overlay("textColor"))
        assertEquals(0x40E20074, overlay("bgColor"))
        assertEquals(R.drawable.op_tmobile, overlay("bgResource"))
        val repo = PhoneNumberRepo(app)
        // The Room write arrives after the text, so the test polls off the main thread until the
        // row exists.
        idleUntil { offMain<PhoneNumber?> { repo.getOneSync("48602123456") } != null }
        assertEquals("TMOBILE", offMain { repo.getOneSync("48602123456") }.operator)
    }

    @Test
    fun offlineCallShowsTheCachedOperatorOrStaysGray() {
        val repo = PhoneNumberRepo(app)
        // The cache is filled before going offline, so Orange can only come from Room.
        offMain { repo.insertSync(PhoneNumber("505000111", "ORANGE", Date())) }
        goOffline()
        dial("505000111")
        idleUntil { overlay("text") == "Orange" }

        // An uncached number while offline leaves the overlay shown with no text; the sleep gives
        // any background work time to finish before that null is checked.
        dial("606000111")
        Thread.sleep(300)
        idleUntil { true }
        assertTrue(GlobalState.visible)
        assertNull(overlay("text"))
    }

    @Test
    fun callStateRemovesTheOverlay() {
        goOffline()
        dial("601234567")
        val view = GlobalState.emptyView
        callState(TelephonyManager.CALL_STATE_IDLE) // before any call: nothing changes
        assertTrue(GlobalState.visible)
        assertEquals(listOf(view), windowViews(app))

        // Ringing is recorded in telState.
        callState(TelephonyManager.CALL_STATE_RINGING)
        assertEquals(Constants.TelStates.TEL_STATE_RINGING, GlobalState.telState)
        // After ringing, scheduling the off-hook task on the off-hook timer throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { GlobalState.offhookTimer.schedule(GlobalState.offhookTimerTask, 1) }
        // IDLE after RINGING counts as the call's end, unlike the IDLE sent before any call.
        callState(TelephonyManager.CALL_STATE_IDLE)
        assertFalse(GlobalState.visible)
        assertEquals(emptyList<Any>(), windowViews(app))
    }

    @Test
    fun offhookTimerRemovesTheOverlayDuringTheCall() {
        goOffline()
        dial("601234567")
        callState(TelephonyManager.CALL_STATE_OFFHOOK)
        // The task is run directly rather than waiting for the timer; during OFFHOOK it hides the
        // overlay.
        GlobalState.offhookTimerTask.run()
        assertFalse(GlobalState.visible)
        assertEquals(emptyList<Any>(), windowViews(app))
    }

    @Test
    fun phoneStateBroadcastsRegisterOneListenerForTheCallsEnd() {
        goOffline()
        dial("601234567")
        CallDirectionApplication.telephonyManager!!.listen(CallDirectionApplication.phoneStateListener, 0)
        CallDirectionApplication.phoneStateListener = null // as in a process started for the broadcast
        // Two broadcasts are sent; the listener the shadow last registered must be the one
        // CallDirectionApplication now holds, and that listener ends the call below.
        repeat(2) { app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) }
        idleUntil { true }
        val telephony = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        assertSame(CallDirectionApplication.phoneStateListener, telephony.listener)
        callState(TelephonyManager.CALL_STATE_OFFHOOK)
        callState(TelephonyManager.CALL_STATE_IDLE)
        assertFalse(GlobalState.visible)
    }

    @Test
    fun rejectedNumberMissingNumberOrOtherActionShowNothing() {
        // A rejected number, a missing number and a different action must create neither the
        // overlay view nor the off-hook timer.
        dial("12345")
        dial(null)
        app.sendBroadcast(Intent(Intent.ACTION_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "601234567"))
        idleUntil { true }
        assertNull(GlobalState.emptyView)
        assertNull(GlobalState.offhookTimer)
    }

    @Test
    fun unknownOperatorCodeFallsBackToTheDefaultOperatorAndAReplyWithoutOneLeavesItGray() {
        // The unknown provider code MVNO falls back to the default operator's text and background.
        withServiceReply("{\"provider\": \"MVNO\", \"providername\": \"Virtual\"}") {
            dial("601234567")
            idleUntil { overlay("text") != null }
        }
        assertEquals("Unknown operator", overlay("text"))
        assertEquals(R.drawable.op_default, overlay("bgResource"))

        // State is reset between the two halves, so the second dial starts with no overlay.
        forgetCalls()
        // The "[]" reply carries no operator, so no text ever arrives; the test waits for the
        // success log line instead, then finds the overlay still shown without text.
        withServiceReply("[]") {
            dial("601234567")
            idleUntil { ShadowLog.getLogsForTag("CallDir").any { it.msg.startsWith("HTTP query success") } }
        }
        assertTrue(GlobalState.visible)
        assertNull(overlay("text"))
    }
}
