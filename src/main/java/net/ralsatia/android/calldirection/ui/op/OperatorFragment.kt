/*
 * Shows the operator for a phone number from the fragment arguments, with buttons to call or text
 * that number. onCreateView wires the buttons, then onActivityCreated fills the number and
 * operator name from an OperatorViewModel whenever its LiveData changes. A call goes through a
 * runtime permission check, and onRequestPermissionsResult dials once a request is answered.
 */
package net.ralsatia.android.calldirection.ui.op

import android.Manifest
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.telephony.PhoneNumberUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import net.ralsatia.android.calldirection.Constants
import net.ralsatia.android.calldirection.MainActivityOfApp
import net.ralsatia.android.calldirection.R
import net.ralsatia.android.calldirection.data.Operator
import net.ralsatia.android.calldirection.logging.Logging

class OperatorFragment : Fragment() {

    /**
     * Request code that ties the request in dialOnPermission to its answer in
     * onRequestPermissionsResult; other codes are ignored there.
     */
    private val PERMISSIONS_REQUEST_CALL = 200

    private var ibCall: ImageButton? = null
    private var ibMesg: ImageButton? = null

    private var tvMsisdn: TextView? = null
    private var tvOp: TextView? = null

    private var viewModel: OperatorViewModel? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // init returns early once the model already holds an operator, so it does not repeat the
        // lookup.
        val id = arguments!!.getString(ID_KEY)
        // ViewModelProviders scopes the model to this fragment, so the same instance comes back
        // across configuration changes.
        viewModel = ViewModelProviders.of(this).get(OperatorViewModel::class.java)
        viewModel!!.init(id)

        val msisdn = arguments!!.getString("msisdn")
        val formatted = PhoneNumberUtils.formatNumber(msisdn)
        // The observer follows this fragment's lifecycle and finds the views through view!!, which
        // works because onActivityCreated runs after onCreateView has returned the root view.
        viewModel!!.getOperator(msisdn).observe(this, object : Observer<Operator> {
            override fun onChanged(operator: Operator?) {
                val tvMsisdn: TextView = view!!.findViewById(R.id.tv_msisdn)
                tvMsisdn.text = formatted
                val tvOp: TextView = view!!.findViewById(R.id.tv_op)
                // If operator is null, the name shows empty.
                tvOp.text = operator?.name.orEmpty()
            }
        })
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
      val root: View = inflater.inflate(R.layout.fragment_operator, container, false)

      tvMsisdn = root.findViewById<TextView>(R.id.tv_msisdn)
      tvOp = root.findViewById<TextView>(R.id.tv_op)

      ibCall = root.findViewById<ImageButton>(R.id.ib_call)
      ibMesg = root.findViewById<ImageButton>(R.id.ib_mesg)

      // The message listener keeps this value, so 5550100 gives the URI sms:5550100.
      val msisdn = arguments!!.getString("msisdn")

      ibCall!!.setOnClickListener(object : View.OnClickListener {
          override fun onClick(view: View) {
              dialOnPermission()
          }
      })

      ibMesg!!.setOnClickListener(object : View.OnClickListener {
          override fun onClick(view: View) {
              var intent: Intent = Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + msisdn))
              startActivity(intent)      
          }
      })


      return root
  }

    /**
     * Dials only when all three permissions are granted. Otherwise it requests all three.
     */
    fun dialOnPermission() {
        if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity!!, Manifest.permission.PROCESS_OUTGOING_CALLS)
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity!!, Manifest.permission.SYSTEM_ALERT_WINDOW)
                == PackageManager.PERMISSION_GRANTED) {

            dial()
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.CALL_PHONE) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.PROCESS_OUTGOING_CALLS) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.SYSTEM_ALERT_WINDOW)) {

                // A rationale is due after a denial; the permissions are requested again.
                ActivityCompat.requestPermissions(activity!!,
                        arrayOf(Manifest.permission.CALL_PHONE, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.SYSTEM_ALERT_WINDOW),
                        PERMISSIONS_REQUEST_CALL)
            } else {

                // This branch covers a first request, or a user who chose not to be asked again,
                // in which case the system answers at once with a denial.
                ActivityCompat.requestPermissions(activity!!,
                        arrayOf(Manifest.permission.CALL_PHONE, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.SYSTEM_ALERT_WINDOW),
                        PERMISSIONS_REQUEST_CALL)

                // The callback method gets the result of the request.
            }
        }
    }

    /**
     * Only the first grant result is read, and since CALL_PHONE is first in the requested array,
     * that permission alone decides whether dial() runs; an empty result, as from a cancelled
     * request, does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PERMISSIONS_REQUEST_CALL) {
            if (grantResults.isNotEmpty()
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dial()
            }
            return
        }
    }

    fun dial() {
        val msisdn = arguments!!.getString("msisdn")
        // ACTION_CALL places the call without a confirmation step and needs CALL_PHONE at run
        // time; a missing grant shows up as the SecurityException caught below.
        val intent : Intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:" + msisdn))
        // Tags the intent with this app's package string under Constants.WHERE_FROM, which the log
        // line reads back.
        intent.putExtra(Constants.WHERE_FROM, "net.ralsatia.android.calldirection")
        Logging.d(MainActivityOfApp.TAG, "OnClickListener.onClick - mCall; extra = " + intent.getStringExtra(Constants.WHERE_FROM))
        try {
            startActivity(intent)
        } catch(se: SecurityException) {
            Toast.makeText(activity, "Security exception", Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        private var ID_KEY: String = "oid"
        /**
         * Returns a fragment with no arguments; callers must attach a bundle holding ID_KEY and
         * msisdn before it runs, as every method reads them with !!.
         */
        fun newInstance(): OperatorFragment {
            return OperatorFragment()
        }
    }

}
