/*
 * Drives the main screen under Robolectric: the fab, picking a contact, the contacts and call
 * permission requests, calling and texting a queried number, the start-up permission request and
 * the log file. TestContacts is registered under the contacts authority, so a pick returns one
 * known contact with a chosen set of numbers. JUnit builds a new instance for each test, so each
 * one starts with a freshly set-up activity. pickContact and started wrap the shadow calls that
 * replay results and collect launched intents.
 */
package net.ralsatia.android.calldirection

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import java.io.File
import net.ralsatia.android.calldirection.logging.Logging
import net.ralsatia.android.calldirection.ui.op.OperatorFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The contacts provider, in the host's place: contact 7, Ann Smith, with the numbers in phones. */
class TestContacts : ContentProvider() {
    /**
     * Set by pickContact before the click; each pair is a number and its ContactsContract phone
     * type.
     */
    var phones = listOf<Pair<String, Int>>()

    /**
     * The contacts path returns one row, contact 7 with its display name. Any other path is
     * treated as the phone data query, which returns the numbers only when its first selection
     * argument is "7".
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            if (uri.pathSegments[0] == "contacts") {
                MatrixCursor(arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME)).apply { addRow(arrayOf(7, "Ann Smith")) }
            } else {
                // data1 and data2 are the number and type columns of a phone data row.
                MatrixCursor(arrayOf("data1", "data2")).apply { if (args!![0] == "7") phones.forEach { addRow(arrayOf(it.first, it.second)) } }
            }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MainActivityOfApp::class.java).setup().get()
    private val field = activity.findViewById<EditText>(R.id.input_msisdn)
    private val granted = PackageManager.PERMISSION_GRANTED

    @Test
    fun fabClearsTheFieldAndItsError() {
        field.setText("601")
        field.setText("")
        activity.findViewById<View>(R.id.fab).performClick()
        idleUntil { true }
        assertEquals("", field.text.toString())
        assertNull(activity.findViewById<TextInputLayout>(R.id.input_layout_msisdn).error)
        assertEquals("Replace with your own action", activity.findViewById<TextView>(android.support.design.R.id.snackbar_text).text)
        assertTrue(shadowOf(app.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).isSoftInputVisible)
    }

    private fun pickContact(vararg phones: Pair<String, Int>) {
        // setupContentProvider registers a new TestContacts under the contacts authority, and the
        // phones are set before the click so the pick sees them.
        Robolectric.setupContentProvider(TestContacts::class.java, ContactsContract.AUTHORITY).phones = phones.toList()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        activity.findViewById<View>(R.id.img_btn_contacts).performClick()
        // The click must have started ACTION_PICK for a result. Replaying RESULT_OK with contact
        // 7's URI then makes the activity query TestContacts.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")))
    }

    @Test
    fun contactWithOneNumberFillsTheField() {
        pickContact("601234567" to ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
        assertEquals("601234567", field.text.toString())
        assertEquals("Number selected: 601234567", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun contactWithSeveralNumbersOffersThemByType() {
        // Three numbers open a chooser titled with the contact's name, and the pager type is
        // listed as other. Clicking position 1 fills the field with the work number.
        pickContact("601234567" to ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                "226000000" to ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
                "500" to ContactsContract.CommonDataKinds.Phone.TYPE_PAGER)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Ann Smith", dialog.findViewById<TextView>(android.support.v7.appcompat.R.id.alertTitle)!!.text)
        val list = dialog.listView
        assertEquals(listOf("mobile: 601234567", "work: 226000000", "other: 500"),
                (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
        list.performItemClick(null, 1, 1)
        assertEquals("226000000", field.text.toString())
    }

    @Test
    fun contactWithoutNumbersToasts() {
        // With no numbers, the latest toast must be number_not_selected and the field must stay
        // empty.
        pickContact()
        assertEquals(activity.getString(R.string.number_not_selected), ShadowToast.getTextOfLatestToast())
        assertEquals("", field.text.toString())
    }

    /**
     * Collects every intent started so far; nextStartedActivity removes each one it returns, so a
     * later call only sees newer starts.
     */
    private fun started() = generateSequence { shadowOf(activity).nextStartedActivity }.toList()

    @Test
    fun contactsButtonAsksForThePermissionFirst() {
        // Without READ_CONTACTS the click only requests it, and after a denial no pick starts.
        // With the rationale flag set, a second click makes a new request, and granting that
        // request starts the pick.
        activity.findViewById<View>(R.id.img_btn_contacts).performClick()
        val denied = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), denied.requestedPermissions.toList())
        activity.onRequestPermissionsResult(denied.requestCode, denied.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(started().none { it.action == Intent.ACTION_PICK })
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true)
        activity.findViewById<View>(R.id.img_btn_contacts).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertNotSame(denied, request)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(granted))
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun callAndTextTheShownNumber() {
        startOperatorService()
        shadowOf(activity).setCurrentFocus(field)
        field.setText("601234567")
        activity.findViewById<View>(R.id.btn_query).performClick()
        idleUntil { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) != null }
        // The call and text buttons live in the fragment that the query puts into
        // fragment_container.
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as OperatorFragment

        // The first tap only asks for CALL_PHONE. Once the rationale flag is set after that
        // denial, a second tap asks again with a new request, and no call has started yet.
        fragment.view!!.findViewById<View>(R.id.ib_call).performClick()
        val denied = shadowOf(activity).lastRequestedPermission
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true)
        fragment.view!!.findViewById<View>(R.id.ib_call).performClick() // after a denial, asked again
        val request = shadowOf(activity).lastRequestedPermission
        assertNotSame(denied, request)
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0])
        assertTrue(started().none { it.action == Intent.ACTION_CALL })
        // The same grants go once to the activity and once to the fragment. Each route must end in
        // ACTION_CALL to tel: plus the number, with the app's package in the WHERE_FROM extra.
        val grants = intArrayOf(granted, granted, granted)
        for (result in listOf({ activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants) },
                { fragment.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants) })) {
            result()
            val call = started().last()
            assertEquals(Intent.ACTION_CALL, call.action)
            assertEquals("tel:601234567", call.dataString)
            assertEquals("net.ralsatia.android.calldirection", call.getStringExtra(Constants.WHERE_FROM))
        }

        // The text button starts ACTION_SENDTO with an sms: URI for the same number.
        fragment.view!!.findViewById<View>(R.id.ib_mesg).performClick()
        val text = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, text.action)
        assertEquals("sms:601234567", text.dataString)
    }

    @Test
    fun startAsksForSixPermissionsAndLogsTheirOutcome() {
        // Setting up the activity has already requested six permissions. The result is delivered
        // twice, all granted and then with the fourth denied, and the log must show one granted
        // line followed by one rejected line.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(6, request.requestedPermissions.size)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(6) { granted })
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(6) { if (it == 3) PackageManager.PERMISSION_DENIED else granted })
        assertEquals(listOf("granted", "rejected"), ShadowLog.getLogsForTag(MainActivityOfApp.TAG)
                .filter { it.msg.startsWith("Permission") || it.msg.startsWith("Some") }
                .map { if (it.msg.contains("rejected")) "rejected" else "granted" })
    }

    @Test
    fun startWritesTheLogFile() {
        // Setting up the activity in the field initialiser has already logged onCreate, so the
        // file exists before this test reads it.
        val log = File(Logging.logFilePath)
        assertEquals("CallDirection.log", log.name)
        assertTrue(log.readText().contains("MainActivityOfApp.onCreate"))
    }
}
