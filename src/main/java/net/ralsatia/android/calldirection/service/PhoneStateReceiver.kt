package net.ralsatia.android.calldirection.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log

import org.slf4j.LoggerFactory

/**
 * On a broadcast, starts the app's call-state listening unless it already runs.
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
        telephony = (context
                .getSystemService(Context.TELEPHONY_SERVICE)) as TelephonyManager
        // One listener serves the app, shared with OutgoingCallReceiver; a broadcast registers
        // it only when none is registered yet.
        OutgoingCallReceiver.createPhoneListener()
    }

    fun onDestroy() {
        // Stop listening to changes
        telephony.listen(null, PhoneStateListener.LISTEN_NONE)
    }
}
