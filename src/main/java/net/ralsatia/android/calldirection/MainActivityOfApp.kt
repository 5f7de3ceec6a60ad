/*
 * Drives the main screen, where the user enters a phone number by typing or picking a contact and
 * then gets an OperatorFragment shown for it. onCreate binds the views, wires the buttons, may
 * start OnTopService from a preference and asks for a batch of permissions. The query button
 * validates the field and shows a progress bar. A background thread then waits three seconds and
 * hands over to displayQueryResult and performTransition on the UI thread. The contacts button
 * goes through a READ_CONTACTS permission check to the system contact picker, and onActivityResult
 * fills the field from the chosen contact. The view fields are set only in onCreate and are
 * dereferenced with !!, so every handler depends on onCreate having run first.
 */
package net.ralsatia.android.calldirection

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.ContactsContract
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.design.widget.TextInputLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.transition.Fade
import android.transition.TransitionInflater
import android.transition.TransitionSet
import android.util.Log
import android.util.Patterns
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast
import java.util.ArrayList
import net.ralsatia.android.calldirection.data.PhoneNumber
import net.ralsatia.android.calldirection.logging.Logging
import net.ralsatia.android.calldirection.service.OnTopService
import net.ralsatia.android.calldirection.ui.SettingsActivityNoHeaders
import net.ralsatia.android.calldirection.ui.op.OperatorFragment
import net.ralsatia.android.calldirection.utils.Utils
import org.slf4j.LoggerFactory

class MainActivityOfApp : AppCompatActivity() {

    /**
     * Assigned only in performTransition; the PERMISSIONS_REQUEST_CALL branch of
     * onRequestPermissionsResult reads it to find the current fragment, so that branch needs a
     * transition to have happened already.
     */
    private var mFragmentManager: FragmentManager? = null

    private var mFragment: Fragment? = null

    private var inputLayoutEmail: TextInputLayout? = null
    private var inputLayoutMsisdn: TextInputLayout? = null
    private var btnContacts: ImageButton? = null
    private var inputMsisdn: EditText? = null
    private var btnQuery: Button? = null
    private var pbQuery: ProgressBar? = null

    private var permissionReadContacts: Boolean = false


    /**
     * Request codes that onRequestPermissionsResult uses to tell the permission requests apart;
     * each must stay distinct.
     */
    private val PERMISSIONS_REQUEST_READ_CONTACTS = 100
    private val PERMISSIONS_REQUEST_CALL = 200
    private val PERMISSIONS_REQUEST_STORAGE = 201
    private val PERMISSIONS_REQUEST_ALL = 300

    /**
     * Transition timings in milliseconds, combined in performTransition into one sequence: fade
     * out (3000), then move (1000), then fade in (3000).
     */
    private val MOVE_DEFAULT_TIME = 1000L
    private val FADE_DEFAULT_TIME = 3000L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_of_app)
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        Log.d(TAG, "MainActivityOfApp.onCreate")
         logger.debug("MainActivityOfApp.onCreate")

        inputLayoutMsisdn = findViewById(R.id.input_layout_msisdn) as TextInputLayout
        btnContacts = findViewById(R.id.img_btn_contacts) as ImageButton
        inputMsisdn = findViewById(R.id.input_msisdn) as EditText
        btnQuery = findViewById(R.id.btn_query) as Button
        pbQuery = findViewById(R.id.pb_query) as ProgressBar


        val fab = findViewById(R.id.fab) as FloatingActionButton
        // Resets the form: clears the number and its error, focuses the field and forces the soft
        // keyboard open.
        fab.setOnClickListener { view ->
            Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show()

            inputMsisdn!!.setText("")
            inputLayoutMsisdn!!.error = null
            inputMsisdn!!.requestFocus()
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        }

        btnContacts!!.setOnClickListener { peekContactOnPermission() }


        // The watcher revalidates on every edit, so the error appears and disappears while the
        // user types.
        inputMsisdn!!.addTextChangedListener(MyTextWatcher(inputMsisdn!!))

        // The progress bar and the delayed result start after submitForm whether or not validation
        // passed; the keyboard is hidden through the focused view's window token.
        btnQuery!!.setOnClickListener {
            submitForm()
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            pbQuery!!.visibility = View.VISIBLE
            // Sleeps off the UI thread and then posts to it, because view and fragment changes
            // must run on the main thread; an interrupt during the sleep drops the result
            // silently.
            val timer = object : Thread() {
                override fun run() {
                    try {
                        Thread.sleep(3000L)
                        runOnUiThread {
                            displayQueryResult()
                        }
                    } catch (e: InterruptedException) {
                    }

                }
            }
            timer.start()

        }

        // The preference defaults to false, so the service starts only after the user enables it,
        // and not when OnTopService reports an instance already.
        val showOp = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.pref_show_op_key), false)
        Log.d(TAG, "MainActivityOfApp.onCreate; Service-on preference is " + showOp)
        if (showOp && !OnTopService.isInstanceCreated) {
            // Starts the service, which shows the operator during calls
            startService(Intent(this, OnTopService::class.java))
        }
        // Runs on every creation; askOfPermissions only prompts when something is missing.
        askOfPermissions()

    }

    /**
     * Reads index 2 of a two-element array, so any call throws ArrayIndexOutOfBoundsException.
     */
    private fun makeCrash() {
        // Crash test
        val elements = arrayOf(1, 2)
        val three = elements[2]
        val res = "Third element is " + three
    }

    /**
     * Only validates, which sets or clears the field error; it triggers nothing further.
     */
    fun submitForm() {
        if (!validateMsisdn()) {
            return
        }
    }

    private fun validateMsisdn(): Boolean {
        // The trim drops all characters up to the space code, so input "  " becomes "" and fails.
        val msisdn = inputMsisdn!!.text.toString().trim { it <= ' ' }
        if (msisdn.isEmpty()) {
            inputLayoutMsisdn!!.error = getString(R.string.err_msg_msisdn)
            requestFocus(inputMsisdn!!)
            return false
        } else {
            // The error is cleared on the EditText, and the layout's error display is switched off
            // on the next line, which removes the message validateMsisdn set on the layout.
            inputMsisdn!!.error = null
            Logging.d(TAG, "Cleared error of MSISDN field")
            inputLayoutMsisdn!!.isErrorEnabled = false
        }
        return true
    }

    /**
     * Forces the keyboard visible only when the view actually accepted focus.
     */
    private fun requestFocus(view: View) {
        if (view.requestFocus()) {
            window
                    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
    }

    /**
     * Holds the view it watches and routes by its id, so one class could serve several fields;
     * only input_msisdn is handled.
     */
    private inner class MyTextWatcher(private val view: View) : TextWatcher {

        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

        }

        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

        }

        /**
         * Runs after each change. Example: setText("") followed by append("123") first shows the
         * empty-number error and then clears it.
         */
        override fun afterTextChanged(editable: Editable) {
            when (view.id) {
                R.id.input_msisdn -> validateMsisdn()
            }
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_settings_no_headers -> {
                val intent = Intent(this, SettingsActivityNoHeaders::class.java)
                startActivity(intent)
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }


    /**
     * Called on the UI thread after the three-second delay; it hides the progress bar before
     * swapping fragments.
     */
    fun displayQueryResult() {
        pbQuery!!.visibility = View.GONE
        performTransition()
    }

    private fun performTransition() {

        // The activity may have been destroyed during the delay, and a fragment transaction on it
        // would fail.
        if (isDestroyed) {
            return
        }
        mFragmentManager = supportFragmentManager
        var f = mFragmentManager?.findFragmentById(R.id.fragment_container)
        val opf = OperatorFragment.newInstance()

        // The new fragment receives the typed number under "msisdn" and the fixed value "NOOP"
        // under "oid".
        val args = Bundle()
        args.putString("msisdn", inputMsisdn!!.text.toString())
        args.putString("oid", "NOOP")
        opf.arguments = args


        // With an empty container there is nothing to animate from, so the fragment is added
        // synchronously without transitions.
        if (f == null) {
            supportFragmentManager
                    .beginTransaction()
                    .add(R.id.fragment_container, opf, "tag")
                    .commitNow()

            return
        }

        val ft = mFragmentManager?.beginTransaction()

        // The old fragment fades out over FADE_DEFAULT_TIME, 3000 ms.
        val fade = Fade()
        fade.duration = FADE_DEFAULT_TIME
        f.setExitTransition(fade)

        val moveTransitionSet = TransitionSet()
        val transitionInflater = TransitionInflater.from(this)
        moveTransitionSet.addTransition(transitionInflater
                .inflateTransition(android.R.transition.move))
        moveTransitionSet.duration = MOVE_DEFAULT_TIME
        // The move waits for the fade, running from 3000 ms to 4000 ms.
        moveTransitionSet.startDelay = FADE_DEFAULT_TIME
        opf.sharedElementEnterTransition = moveTransitionSet

        val enterFade = Fade()
        // The enter fade starts at 1000 + 3000 = 4000 ms and lasts 3000 ms, so the whole sequence
        // ends at 7000 ms.
        enterFade.startDelay = MOVE_DEFAULT_TIME + FADE_DEFAULT_TIME
        enterFade.duration = FADE_DEFAULT_TIME

        opf.enterTransition = enterFade

        // The ib_call view must exist in the current hierarchy; its transition name links it to
        // the view with the same name in the new fragment, which the move transition animates
        // between.
        val from = findViewById<View>(R.id.ib_call)
        val transName = from.transitionName
        ft!!.addSharedElement(from, transName)


        ft.replace(R.id.fragment_container, opf)
        // Unlike commitNow above, this commit is allowed even after the state is saved, for
        // example when the activity went to the background during the delay.
        ft.commitAllowingStateLoss()
    }

    /**
     * Checks only the storage and phone-state permissions. If any is missing and no rationale flag
     * is set for any of the six, all six are requested together under PERMISSIONS_REQUEST_ALL; if
     * a rationale flag is set, nothing is requested.
     */
    fun askOfPermissions() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.PROCESS_OUTGOING_CALLS)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.SYSTEM_ALERT_WINDOW)
                    ) {
                // A rationale would be due; permissions are not requested again.

            } else {
                // The array order fixes the grantResults indices read in
                // onRequestPermissionsResult: 0 and 1 storage, 2 phone state, 3 call, 4 outgoing
                // calls, 5 overlay.
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.CALL_PHONE,
                                Manifest.permission.PROCESS_OUTGOING_CALLS,
                                Manifest.permission.SYSTEM_ALERT_WINDOW),
                        PERMISSIONS_REQUEST_ALL)
            }
        }

    }


    /**
     * Both branches request the same permission; when it is already granted the picker opens at
     * once, otherwise it opens from onRequestPermissionsResult after a grant.
     */
    fun peekContactOnPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_CONTACTS)) {
                // A rationale is due after a denial; the permission is requested again.
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.READ_CONTACTS),
                        PERMISSIONS_REQUEST_READ_CONTACTS)
            } else {
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.READ_CONTACTS),
                        PERMISSIONS_REQUEST_READ_CONTACTS)
            }
        } else {
            peekContact()
        }


    }


    // Callback with the request from calling requestPermissions(...)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // A denied or cancelled request, which gives an empty grantResults, simply does nothing.
        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                peekContact()
            }
        } else if (requestCode == PERMISSIONS_REQUEST_CALL) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The container is expected to hold an OperatorFragment, which gets the dial call
                // after the call permission is granted.
                val f = mFragmentManager?.findFragmentById(R.id.fragment_container)
                (f as OperatorFragment).dial()
            }
            return
        } else if (requestCode == PERMISSIONS_REQUEST_STORAGE) {

            if (grantResults.size > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED
                    && grantResults[2] == PackageManager.PERMISSION_GRANTED
                    ) {
                Log.i(TAG, "Permission to storage and phone state granted. Log will be created on next run.")
            } else {
                Log.i(TAG, "Some permissions to storage or phone stata have been rejected. Log will not be created.")
            }
            return
        } else if (requestCode == PERMISSIONS_REQUEST_ALL) {

            // Every one of the six results must be granted; the indices follow the order of the
            // request array in askOfPermissions.
            if (grantResults.size > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED
                    && grantResults[2] == PackageManager.PERMISSION_GRANTED
                    && grantResults[4] == PackageManager.PERMISSION_GRANTED
                    && grantResults[5] == PackageManager.PERMISSION_GRANTED
                    && grantResults[3] == PackageManager.PERMISSION_GRANTED
                    ) {
                Log.i(TAG, "Permission to storage and phone state granted. Log will be created on next run.")
            } else {
                Log.i(TAG, "Some permissions to storage or phone stata have been rejected. Log will not be created.")
            }
            return
        }
    }

    /**
     * Opens the system contact picker; the result comes back through onActivityResult under
     * CONTACT_SELECTED.
     */
    private fun peekContact() {
        val pickContactIntent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
        startActivityForResult(pickContactIntent, CONTACT_SELECTED)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logging.d(TAG, "Main.onActivityResult")

        // A cancelled pick or another request code is ignored.
        if (requestCode == CONTACT_SELECTED && resultCode == Activity.RESULT_OK) {
            val contactData = data?.data
            Logging.d(TAG, "Main.onActivityResult; contactData = " + contactData!!.toString())
            // Reads the picked contact's display name and _ID from the first row, then looks up
            // that contact's phone rows by CONTACT_ID.
            val c = managedQuery(contactData, null, null, null, null)
            Logging.d(TAG, "Main.onActivityResult; opened Cursor " + c)
            if (c.moveToFirst()) {

                val name = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME))
                try {
                    val id = c.getInt(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID))
                    // data1 and data2 are the generic columns the Phone kind uses for the number
                    // and its type, read below as index 0 (string) and index 1 (int).
                    val pCur = managedQuery(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            arrayOf("data1", "data2"),
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                            arrayOf(id.toString()), null)
                    Logging.d(TAG, "Main.onActivityResult; in try, opened Cursor " + pCur)

                    var phone: String? = null
                    val phoneDigits = ArrayList<String>()
                    val phoneNumbers = ArrayList<PhoneNumber>()
                    // The first row is read separately so phone keeps the first number, which the
                    // single-number toast shows.
                    if (pCur.moveToFirst()) {
                        phone = pCur.getString(0)
                        phoneDigits.add(phone)

                        val phoneNumber = PhoneNumber(this, pCur.getInt(1), phone)
                        phoneNumbers.add(phoneNumber)

                        while (pCur.moveToNext()) {
                            phoneDigits.add(pCur.getString(0))

                            val phoneNumber = PhoneNumber(this, pCur.getInt(1), pCur.getString(0))
                            phoneNumbers.add(phoneNumber)

                        }
                    }

                    // Zero numbers gives a toast, one number fills the field directly, and several
                    // numbers open a chooser.
                    if (phoneNumbers.size == 0) {
                        val message = resources.getString(R.string.number_not_selected)
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

                    } else if (phoneNumbers.size == 1) {
                        // Clearing and then appending fires the text watcher twice, ending with
                        // the error cleared.
                        inputMsisdn!!.setText("")
                        inputMsisdn!!.append(phoneNumbers[0].number)
                        val message = resources.getString(R.string.number_selected) + " " + phone
                        Toast.makeText(this, message, 2000).show()

                    } else {
                        // Ask which number to use
                        val phoneCharSequence = arrayOfNulls<CharSequence>(phoneNumbers.size)
                        // Each item's label comes from PhoneNumber.toString(), and list positions
                        // match phoneNumbers, so the dialog index selects the number.
                        for ((index, value) in phoneNumbers.withIndex()) {
                            phoneCharSequence[index] = value.toString()
                            Logging.d(TAG, "Main.onActivityResult; contact's phone item "
                                    + phoneCharSequence[index])

                        }

                        val builder = AlertDialog.Builder(this)
                        val dialogTitle = resources.getString(R.string.pick_contact_number)
                        builder.setTitle(name)
                        // Tapping an item replaces the field's text with that number; the dialog
                        // is titled with the contact's name.
                        builder.setItems(phoneCharSequence) { dialog, item ->
                            inputMsisdn!!.setText("")
                            inputMsisdn!!.append(phoneNumbers[item].number)
                        }

                        builder.show()

                    }
                } catch (e: Exception) {
                    // Any failure while reading the phone rows is logged with its stack trace and
                    // otherwise swallowed, leaving the field unchanged.
                    Logging.d(TAG, "Main.onActivityResult; Exception " + e.javaClass + " " + e.message)
                    Logging.d(TAG, Utils.stackTraceToString(e))
                }
            }
        }
    }

    companion object {

        /**
         * Shared by Log and the slf4j logger; the private setter stops other classes from changing
         * it.
         */
        var TAG = "CallDirection"
            private set
        val logger = LoggerFactory.getLogger(TAG)

        // Request code for picking a contact
        var CONTACT_SELECTED = 1
            private set


        /**
         * True only for a non-empty string that fully matches the platform email pattern.
         */
        private fun isValidEmail(email: String): Boolean {
            return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()
        }
    }

}
