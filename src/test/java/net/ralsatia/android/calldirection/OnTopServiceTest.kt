/*
 * Robolectric tests for the overlay service and the two caches behind it. openMainScreen commits
 * the show-operator preference and builds the main activity, then returns the service start that
 * the activity requested. The first test drives the service from that intent through start, a
 * dialled call, direct queries, the call's end and destroy. clean runs forgetCalls before and
 * after every test, because GlobalState and CallDirectionApplication keep call state for the whole
 * process. The later tests check that a locale change reloads the operator map, DBHelper's name
 * and number tables, and DSDelegate's insert-or-update of one number.
 */
package net.ralsatia.android.calldirection

import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.preference.PreferenceManager
import android.telephony.TelephonyManager
import java.util.HashMap
import java.util.Locale
import net.ralsatia.android.calldirection.data.DBHelper
import net.ralsatia.android.calldirection.data.DSDelegate
import net.ralsatia.android.calldirection.service.OnTopService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnTopServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the app's TelephonyManager; setCallState on it is how each test produces the
     * call-state changes that registered listeners receive.
     */
    private val telephony = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)

    /**
     * Running it on both sides means a test neither inherits nor leaves the overlay, timer,
     * listener or database state of another test.
     */
    @Before
    @After
    fun clean() = forgetCalls()

    /**
     * Returns null when the activity started no service; the test with the preference off relies
     * on that.
     */
    private fun openMainScreen(showOperator: Boolean): Intent? {
        // commit writes synchronously, so the preference is stored before the activity reads it
        // during setup.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_show_op_key), showOperator).commit()
        Robolectric.buildActivity(MainActivityOfApp::class.java).setup()
        return shadowOf(app).nextStartedService
    }

    @Test
    fun serviceStartedFromTheMainScreenAnswersQueriesIntoTheCache() {
        startOperatorService()
        // The phone starts idle; the final assertion expects telState to still read idle once the
        // service and its listener are gone.
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE, "")
        val intent = openMainScreen(true)!!
        assertEquals(OnTopService::class.java.name, intent.component!!.className)
        // The service is built from the exact intent the activity asked for, then created and
        // given a start with flags 0 and start id 1.
        val controller = Robolectric.buildService(OnTopService::class.java, intent).create().startCommand(0, 1)
        val service = controller.get()
        // GlobalState.service must be the running instance, since the calls below go through
        // GlobalState rather than the controller.
        assertSame(service, GlobalState.service)
        assertEquals("Plus", Config.operatorsMap["PLUS"])
        // A null intent, as on a system restart, must still return START_STICKY.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2)) // restarted by the system

        // No active network during the broadcast; runQuery is then called directly, and it fills
        // the overlay with Plus and leaves PLUS in the DBHelper cache for the number.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "601234567"))
        idleUntil { GlobalState.visible }
        GlobalState.service.runQuery("601234567")
        idleUntil { overlay("text") == "Plus" }
        assertEquals("PLUS", GlobalState.dbHelper.getNumberOperator("601234567").code)
        // A reply that has providername but no provider shows "Operator unknown" and, as the
        // following check shows, leaves the cached PLUS row unchanged.
        withServiceReply("{\"providername\": \"Play\"}") {
            GlobalState.service.runQuery("601234567")
            idleUntil { overlay("text") == "Operator unknown" }
        }
        assertEquals("PLUS", GlobalState.dbHelper.getNumberOperator("601234567").code)

        // only the service's listener hears the call's end
        CallDirectionApplication.telephonyManager!!.listen(CallDirectionApplication.phoneStateListener, 0)
        // OFFHOOK followed by IDLE is a finished call, so the overlay must be hidden and its view
        // removed from the WindowManager.
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "")
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE, "")
        assertFalse(GlobalState.visible)
        assertFalse(windowViews(app).contains(GlobalState.emptyView))
        // Destroy must clear GlobalState.service and unregister the service's listener, so the
        // OFFHOOK sent afterwards cannot change telState.
        controller.destroy()
        assertNull(GlobalState.service)
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "") // no listener left to hear it
        assertEquals(TelephonyManager.CALL_STATE_IDLE, GlobalState.telState)
    }

    @Test
    fun withThePreferenceOffNothingStarts() {
        // With the preference off, the main screen starts no service, so no started-service intent
        // is recorded.
        assertNull(openMainScreen(false))
    }

    @Test
    fun newLanguageReloadsTheMaps() {
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE, "")
        val controller = Robolectric.buildService(OnTopService::class.java).create()
        val service = controller.get()
        // Both are set to stale values first, so only a real reload triggered by the new Polish
        // locale can produce "pl" and the ORANGE entry.
        GlobalState.locale = Locale.ENGLISH
        Config.operatorsMap = HashMap()
        service.onConfigurationChanged(Configuration().apply { setLocale(Locale("pl")) })
        assertEquals("pl", GlobalState.locale.language)
        assertEquals("Orange", Config.operatorsMap["ORANGE"])
        controller.destroy()
    }

    @Test
    fun dbHelperKeepsOperatorNamesAndTheNumberCache() {
        val db = DBHelper(app)
        // Id 0 is passed on insert; the row's actual id is read back through getOperatorName and
        // then used for the update and the delete.
        db.insertOperatorName(DBHelper.OperatorName(0, "PLUS", "Plus"))
        db.insertOperatorName(DBHelper.OperatorName(0, "PLAY", "Play"))
        val plus = db.getOperatorName("PLUS")
        db.updateOperatorName(DBHelper.OperatorName(plus.id, "PLUS", "Plus GSM"))
        assertEquals("Plus GSM", db.getOperatorName("PLUS").name)
        // Removal works both by row id and by operator code; after both calls the names table is
        // empty.
        db.deleteOperatorName(plus.id)
        db.deleteOperatorCode("PLAY")
        assertNull(db.getOperatorName("PLUS"))
        assertEquals(0, db.getAllOperatorNames().size)

        // insertNumberOperator returns the new row's id, which the update and the delete by id
        // use.
        val id = db.insertNumberOperator(DBHelper.NumberOperator(0, "601234567", "PLUS"))
        db.insertNumberOperator(DBHelper.NumberOperator(0, "602000000", "TMOBILE"))
        db.insertNumberOperator(DBHelper.NumberOperator(0, "604000000", "TMOBILE"))
        // updateNumberOperatorById returns the number of rows changed, 1 for this single id.
        assertEquals(1, db.updateNumberOperatorById(DBHelper.NumberOperator(id, "601234567", "PLAY")))
        assertEquals("PLAY", db.getNumberOperator("601234567").code)
        // The String overload deletes by operator code, so both TMOBILE rows go and only 601234567
        // remains.
        db.deleteNumberOperator("TMOBILE")
        assertEquals(listOf("601234567"), db.getAllNumberOperators().map { it.number })
        db.deleteNumberOperator(id)
        assertNull(db.getNumberOperator("601234567"))
    }

    @Test
    fun delegateInsertsThenUpdatesWithATimestampInSeconds() {
        // DSDelegate is given the context before any insert.
        DSDelegate.setContext(app)
        // The same number is inserted twice, so the second call must update the existing row
        // instead of adding another; one PLAY row remains.
        DSDelegate.insertOperator("505000111", "ORANGE")
        DSDelegate.insertOperator("505000111", "PLAY")
        val rows = GlobalState.dbHelper.getAllNumberOperators()
        assertEquals(1, rows.size)
        assertEquals("PLAY", rows[0].code)
        // ts is in seconds: currentTimeMillis / 1000 must be within 5 of it, whereas a millisecond
        // timestamp would differ by about a thousandfold.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - rows[0].ts) < 5)
    }
}
