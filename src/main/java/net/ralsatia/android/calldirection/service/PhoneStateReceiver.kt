package net.ralsatia.android.calldirection.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log

import org.slf4j.LoggerFactory

/**
 * On each broadcast, starts call-state listening for the given context.
 */
class PhoneStateReceiver : BroadcastReceiver() {

    companion object {
        var TAG = "CallDir"
            private set
        val logger = LoggerFactory.getLogger(TAG)
    }

    lateinit var telephony: TelephonyManager

    override fun onReceive(context: Context, intent: Intent) {
        val receiveMessage = "Inn PhoneStateReceiver.onReceive; intent is " + intent
        Log.i(TAG, receiveMessage)
        logger.debug(receiveMessage)
        // Every broadcast creates and registers a new listener instance.
        val phoneListener = OnTopPhoneStateListener(context)
        val telephony = (context
                .getSystemService(Context.TELEPHONY_SERVICE)) as TelephonyManager
        // LISTEN_CALL_STATE delivers only call state changes to the listener.
        telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE)
    }

    fun onDestroy() {
        // Stop listening to changes
        telephony.listen(null, PhoneStateListener.LISTEN_NONE)
    }
}
