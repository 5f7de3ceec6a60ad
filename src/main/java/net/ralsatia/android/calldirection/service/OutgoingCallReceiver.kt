/*
 * Handles outgoing-call broadcasts by normalizing the dialed number, showing an overlay in gray
 * for it and then trying to fill in its operator. With a network it sends an HTTP query through
 * Fuel, sets the operator from the reply and stores the number in the local phone-number
 * repository. Without one it reads the repository on a worker thread and posts the operator to a
 * main-looper handler. The msisdn and overlay fields are set in onReceive before the query or
 * handler can read them. It also arms a fallback off-hook timer in GlobalState and registers a
 * single shared call-state listener.
 */
package net.ralsatia.android.calldirection.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result

import java.util.Date
import java.util.Timer

import kotlin.concurrent.thread

import net.ralsatia.android.calldirection.CallDirectionApplication
import net.ralsatia.android.calldirection.Constants
import net.ralsatia.android.calldirection.GlobalState
import net.ralsatia.android.calldirection.R
import net.ralsatia.android.calldirection.data.Operator
import net.ralsatia.android.calldirection.roomdb.PhoneNumber
import net.ralsatia.android.calldirection.roomdb.PhoneNumberRepo
import net.ralsatia.android.calldirection.timer.OffhookTimerTask
import net.ralsatia.android.calldirection.utils.StringUtils

import org.json.JSONException
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class OutgoingCallReceiver : BroadcastReceiver() {

    /**
     * Holds the raw extra at first, then the normalized number; it stays null or unformatted only
     * when onReceive returned early.
     */
    var msisdn: String? = null

    /**
     * Assigned only in onReceive, before any query starts; the handler and the HTTP callback throw
     * if they run on an instance where it was never set.
     */
    lateinit var overlay: Overlay

    lateinit var phoneStateListener : PhoneStateListener

    // This handler runs on the main thread to get message from worker thread
    // and set it on the overlay
    private val mHandler: Handler = object : Handler(Looper.getMainLooper()) {
        // Reads the "operator" key written by the offline database thread in onReceive; a missing
        // key yields null, which is passed on to the overlay as is.
        override fun handleMessage(inputMessage: Message) {
            val msg = "Obtained message"
            Log.d(TAG, msg)
            logger.debug(msg)
            val op = inputMessage.data.getString("operator")
            overlay.trySetOperator(op)
        }
    }

    /**
     * isConnectedOrConnecting is true while a link is still coming up, so the HTTP path may be
     * chosen before it works; a failed request is then only logged.
     */
    internal fun isNetConnected(context: Context): Boolean {
        val conMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = conMgr.activeNetworkInfo
        val isConnected = ((activeNetwork != null) && activeNetwork.isConnectedOrConnecting)
        return isConnected
    }

    override fun onReceive(context: Context, intent: Intent) {
        var msg = "OutgoingCallReceiver.onReceive; hash code is " +
                hashCode() + " , thread is " + Thread.currentThread().id
        Log.i(TAG, msg)
        logger.info(msg)
        msg = "OutgoingCallReceiver.onReceive; context is $context"
        Log.i(TAG, msg)
        logger.info(msg)
        msg = "OutgoingCallReceiver.onReceive; service is " + GlobalState.service
        Log.i(TAG, msg)
        logger.info(msg)

        // Any other action, even when delivered to this receiver, is logged and ignored.
        if (intent.action != "android.intent.action.NEW_OUTGOING_CALL") {
            // not an outgoing call Intent
            msg = "OutgoingCallReceiver.onReceive; not OUTGOING_CALL Intent, returning"
            Log.i(TAG, msg)
            logger.info(msg)
            return
        }

        // Assumes the intent carries an extras bundle; the !! throws if it does not.
        msisdn = intent.extras!!.getString("android.intent.extra.PHONE_NUMBER")
        msg = "OutgoingCallReceiver.onReceive; received outgoing call to $msisdn"
        Log.d(TAG, msg)
        logger.debug(msg)

        if (msisdn == null) {
            msg = "OutgoingCallReceiver.onReceive; outgoing call Intent contained no number, returning"
            Log.e(TAG, msg)
            logger.error(msg)
            return
        }

        // check and normalize phone number
        msisdn = StringUtils.formatPhoneNumber(msisdn!!)
        // A null result from formatting is treated as an invalid number, and nothing is shown for
        // it.
        if (msisdn == null) {
            msg = "OutgoingCallReceiver.onReceive; number not validated, returning"
            Log.i(TAG, msg)
            logger.info(msg)
            return
        }

        // The call is marked outgoing only after the number has passed validation.
        GlobalState.telState = Constants.TelStates.TEL_STATE_OUTGOING

        // As a fallback we start a timer in case the
        // offhook state is not received

        GlobalState.offhookTimer = Timer()
        // A fresh Timer and task replace whatever GlobalState held. Timer.schedule throws
        // IllegalStateException for a cancelled timer or an already scheduled task, and the catch
        // lets the overlay still appear.
        GlobalState.offhookTimerTask = OffhookTimerTask(context)
        try {
            msg = "OutgoingCallReceiver.onReceive; scheduling offhook Timer"
            Log.d(TAG, msg)
            logger.debug(msg)
            // Fires once, Constants.telTimeout milliseconds from now, if nothing cancels it first.
            GlobalState.offhookTimer.schedule(
                GlobalState.offhookTimerTask,
                Constants.telTimeout
            )
            msg = "OutgoingCallReceiver.onReceive; offhook Timer scheduled"
            Log.i(TAG, msg)
            logger.info(msg)
        }
        catch (e :  IllegalStateException)
        {
            msg = "OutgoingCallReceiver.onReceive; illegal state when scheduling offhook Timer, ${e.message}"
            Log.d(TAG, msg)
            logger.debug(msg)
        }

        // Created before either lookup starts, so the handler and the HTTP callback find it
        // assigned.
        overlay = Overlay(context)

        overlay.displayWindowInGray(msisdn as String)

        msg = "OutgoingCallReceiver.onReceive; overlay"
        Log.d(TAG, msg)
        logger.debug(msg)

        createPhoneListener()

        // Online numbers are looked up over HTTP; offline numbers fall back to whatever an earlier
        // HTTP lookup stored.
        if (isNetConnected(context)) {

            msg = "\"OutgoingCallReceiver.onReceive; We are online, will try HTTP query"
            Log.i(TAG, msg)
            logger.info(msg)

            // we are connected, so query the HTTP servlet
            runQuery(msisdn as String)

            msg = "OutgoingCallReceiver.onReceive; http query requested"
            Log.i(TAG, msg)
            logger.info(msg)

        } else {
            msg = "OutgoingCallReceiver.onReceive; we are not online, will query local database in thread"
            Log.i(TAG, msg)
            logger.info(msg)

            // we are not connected, so see if we have the number in the database
            // do everything in a background thread
            val repo = PhoneNumberRepo(CallDirectionApplication.instance)

            // getOneSync blocks, so the lookup runs on its own thread, and the result goes back
            // through mHandler to reach the main looper.
            thread(start = true) {
                // we are not connected, so query the database
                val op = repo.getOneSync(msisdn as String)

                msg = "Phone number from database is $op"
                Log.i(TAG, msg)
                logger.info(msg)

                // An unknown number leaves the overlay gray.
                if (op == null) {
                    msg = "Thread; neither connected nor found in database, returning"
                    Log.i(TAG, msg)
                    logger.info(msg)
                    return@thread
                }

                // if we have it, then we will try to set on the overlay
                msg = "Thread; will try to set on overlay the phone numbere $op"
                Log.i(TAG, msg)
                logger.info(msg)

                // This local msg shadows the log string and is the Message carrying the operator
                // in a Bundle under "operator".
                val msg = mHandler.obtainMessage()
                val bundle = Bundle()
                bundle.putString("operator", op.operator)
                msg.data = bundle
                mHandler.sendMessage(msg)

            }

        }

    }

    // HTTP GET query for the operator of the number
    fun runQuery(msisdn : String)
    {
        // url with query params
        val url = "$BASE_URL&msisdn=$msisdn";
        // The number is appended after "&", so BASE_URL must already contain a query string, for
        // example a base ending in "?key=v" becomes "?key=v&msisdn=<number>".
        var msg = "OutgoingCallReceiver.runQuery; url = $url"
        Log.d(OnTopService.TAG, msg)
        logger.debug(msg)

        // Asynchronous: runQuery returns at once, and onReceive finishes before the reply arrives.
        Fuel.get(url)
                .responseJson { _, _, result ->
                    when (result) {
                        is Result.Failure -> {
                            // On failure nothing is shown or stored, and the overlay stays gray.
                            val ex = result.getException()
                            msg = "HTTP query failure with exception $ex"
                            Log.d(OnTopService.TAG, msg)
                            logger.debug(msg)
                        }
                        is Result.Success -> {

                            val content = result.value.content
                            msg = "HTTP query success with content $content"
                            Log.d(OnTopService.TAG, msg)
                            logger.debug(msg)

                            // The reply must contain both "provider" and "providername";
                            // `getString` throws if either is missing, and the overlay stays gray.
                            val opCode: String
                            val opName: String
                            try {
                                val jsonObj = JSONObject(content)
                                opCode = jsonObj.getString("provider")
                                opName = jsonObj.getString("providername")
                            } catch (e: JSONException) {
                                msg = "HTTP query reply without an operator, $e"
                                Log.e(OnTopService.TAG, msg)
                                logger.error(msg)
                                return@responseJson
                            }
                            // Only the code is used below: it goes to the overlay and to the
                            // repository, and the name is not.
                            val op = Operator(opCode, opName)

                            msg = "Trying to set operator $opCode"
                            logger.debug(msg)
                            Log.d(OnTopService.TAG, msg)

                            // Sets the operator from the code the server returned, so a JSON reply
                            // with "provider" "X" displays the operator for "X".
                            overlay.trySetOperator(opCode)

                            // store the result in a background thread
                            val repo = PhoneNumberRepo(CallDirectionApplication.instance)
                            // Each successful reply is inserted with the current time, so later
                            // offline calls to the same number can find its operator through
                            // getOneSync.
                            thread(start = true) {
                                // insert
                                val ts = Date()
                                val pn = PhoneNumber(msisdn, opCode, ts);
                                repo.insertSync(pn)
                            }

                        }
                    }
                }

    }

    companion object {
        var TAG = "CallDir"
        /**
         * One logger named after TAG is shared by every instance of this receiver.
         */
        internal val logger: Logger = LoggerFactory.getLogger(TAG)

        /**
         * Read from the string resource once, when the companion object is first initialized.
         */
        val BASE_URL = CallDirectionApplication.applicationContext().getString(R.string.base_url);

        /** Registers the app's one call-state listener; broadcasts of both receivers share it. */
        fun createPhoneListener()
        {
            // Called on every outgoing call, but only the first call in a process does any
            // registering.
            Log.i(TAG,"Creating Phone State Listener")
            logger.info("Creating Phone State Listener")

            // we only need one listener
            if (CallDirectionApplication.phoneStateListener == null) {
                // Built on the application context rather than the broadcast's context, and stored
                // in CallDirectionApplication so later calls see a non-null listener and skip
                // registration.
                CallDirectionApplication.phoneStateListener = OnTopPhoneStateListener(CallDirectionApplication
                    .applicationContext())
                CallDirectionApplication.telephonyManager = CallDirectionApplication
                    .applicationContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager;
                // LISTEN_CALL_STATE delivers only call-state changes to the shared listener, for
                // as long as the process lives.
                CallDirectionApplication.telephonyManager?.listen(CallDirectionApplication.phoneStateListener,
                    PhoneStateListener.LISTEN_CALL_STATE)
            }

        }
    }
}
