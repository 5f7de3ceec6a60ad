/*
 * Robolectric tests of the main screen's query form and of OperatorRepository. Each test instance
 * builds one main activity. query focuses the number field, types into it and clicks the query
 * button, while shownFragment and shown read the OperatorFragment placed in
 * R.id.fragment_container. The tests check the progress bar, that the wait for a result leaves the
 * main looper free, that a second query replaces the fragment, the field error for blank input,
 * and the "Unknown operator" fallback.
 */
package net.ralsatia.android.calldirection

import android.arch.lifecycle.LiveData
import android.os.Looper
import android.support.design.widget.TextInputLayout
import android.view.View
import android.widget.EditText
import android.widget.TextView
import net.ralsatia.android.calldirection.data.Operator
import net.ralsatia.android.calldirection.data.OperatorRepository
import net.ralsatia.android.calldirection.ui.op.OperatorFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QueryOperatorTest {
    /**
     * Set up at construction; JUnit makes a new instance for every test, so each test gets a fresh
     * activity.
     */
    private val activity = Robolectric.buildActivity(MainActivityOfApp::class.java).setup().get()

    private fun query(number: String) {
        val field = activity.findViewById<EditText>(R.id.input_msisdn)
        shadowOf(activity).setCurrentFocus(field) // the user taps the field before typing
        field.setText(number)
        activity.findViewById<View>(R.id.btn_query).performClick()
    }

    /**
     * Null until a query has placed a fragment.
     */
    private fun shownFragment() =
            activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as OperatorFragment?

    private fun shown(id: Int) = shownFragment()?.view?.findViewById<TextView>(id)?.text?.toString()

    @Test
    fun queryShowsTheNumberAndItsOperatorAndASecondOneReplacesIt() {
        startOperatorService()
        // Spaces in the input are dropped: the shown number's digits are 601234567.
        query("601 234 567")
        // The progress bar shows right after the click and is gone once the result is displayed.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pb_query).visibility)
        // The sleep lets the request start before the main looper is run and timed.
        Thread.sleep(200)
        val start = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idle() // the wait for the result leaves the main thread free
        assertTrue(System.currentTimeMillis() - start < 2000)
        idleUntil { shown(R.id.tv_op) == "Plus" }
        assertEquals("601234567", shown(R.id.tv_msisdn)!!.filter { it.isDigit() })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pb_query).visibility)
        val first = shownFragment()

        query("+48 505 000 111")
        idleUntil { shown(R.id.tv_op) == "Orange" }
        // The second query installs a new fragment instance, and the leading + is not part of the
        // digits shown.
        assertNotSame(first, shownFragment())
        assertEquals("48505000111", shown(R.id.tv_msisdn)!!.filter { it.isDigit() })
    }

    @Test
    fun emptyOrBlankFieldShowsTheError() {
        val layout = activity.findViewById<TextInputLayout>(R.id.input_layout_msisdn)
        // The error is cleared before each attempt, so the assertion sees it set again for both
        // the empty and the all-spaces text.
        for (text in listOf("", "   ")) {
            layout.error = null
            query(text)
            assertEquals(activity.getString(R.string.err_msg_msisdn), layout.error)
        }
    }

    @Test
    fun replyWithoutProviderOrAFailedLookUpGivesUnknownOperator() {
        val operator: LiveData<Operator> = withServiceReply("{\"providername\": \"Plus\"}") {
            OperatorRepository().getOperator("601234567").also { live -> idleUntil { live.value != null } }
        }
        assertEquals("NOOP", operator.value!!.oid)
        assertEquals("Unknown operator", operator.value!!.name)

        startOperatorService()
        val unknown = OperatorRepository().getOperator("999000000") // the service answers 404
        idleUntil { unknown.value != null }
        assertEquals("Unknown operator", unknown.value!!.name)
    }
}
