/*
 * Tracks phone call state changes, records the current state in the shared GlobalState, and
 * removes the overlay view once a call ends. A ringing or offhook report arms the listener. A
 * later idle report then clears the window from the WindowManager and marks it hidden. Ringing
 * also stops any offhook timer still running from an earlier call.
 */
package net.ralsatia.android.calldirection.service

import android.content.Context
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log
import android.view.WindowManager
import java.util.Timer
import java.util.TimerTask
import net.ralsatia.android.calldirection.Config
import net.ralsatia.android.calldirection.Constants
import net.ralsatia.android.calldirection.GlobalState
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The context is used only to look up the window service when the overlay has to be removed.
 */
class OnTopPhoneStateListener(var context: Context) : PhoneStateListener() {
    /**
     * Set true by ringing or offhook and never reset here, so an idle report that comes before
     * either of them is ignored entirely and leaves GlobalState untouched.
     */
    var seenNonIdle = false

    /**
     * Tracks the telephony state and removes the overlay window once the call goes idle.
     *
     * @param state
     * The new state of telephony. This is one of the states
     * listed in [TelephonyManager].
     * @param incomingNumber
     * An optional phone number for which the given `state`
     * pertains to; may be `null`.
     */
    override fun onCallStateChanged(state: Int, incomingNumber: String?) {
        var s = "In OnTopPhoneStateListener.onCallStateChanged; state is $state, incoming number is $incomingNumber"
        Log.i(TAG, s)
        logger.info(s)

        s = "Hash code is ${hashCode()}"
        Log.i(TAG, s)
        logger.info(s)

        when (state) {
            TelephonyManager.CALL_STATE_IDLE -> {
                Log.i(TAG, "CALL_STATE_IDLE")
                logger.info("CALL_STATE_IDLE")
                if (!seenNonIdle) {
                    Log.i(TAG, "Did not see any non-idle states, returning")
                    logger.info("Did not see any non-idle states, returning")
                    return
                }

                // The idle state is stored before the visibility check, so shared state shows the
                // call ended even when no overlay is on screen.
                GlobalState.telState = TelephonyManager.CALL_STATE_IDLE

                if (!GlobalState.visible) {
                    Log.i(TAG, "Window not visible, returning")
                    logger.debug("Window not visible, returning")
                    return
                } else
                    Log.i(TAG, "Window is visible")
                    logger.info("Window is visible")

                val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

                if (GlobalState.emptyView != null) {
                    Log.i(TAG, "Empty view is not null, will try to remove")
                    logger.debug("Empty view is not null, will try to remove")
                    // A failed removal is only logged, so execution still reaches the timer cancel
                    // and the visibility reset below.
                    try {
                        windowManager.removeView(GlobalState.emptyView)
                        Log.i(TAG, "Removed view from window manager")
                        logger.info("Removed view from window manager")
                    } catch (e: Exception) {
                        val s = "Exception while removing window, $e"
                        Log.e(TAG, s)
                        logger.error(s)
                    }

                    if (Config.OVERLAY_TIMEOUT) {
                        GlobalState.offhookTimer.cancel()
                        Log.i(TAG, "Cancelled timer")
                        logger.debug("Cancelled timer")
                    }
                }
                // Cleared even when emptyView was null or its removal threw, so later idle reports
                // return early at the visibility check.
                GlobalState.visible = false

            }
            TelephonyManager.CALL_STATE_RINGING -> {
                Log.i(TAG, "CALL_STATE_RINGING")
                logger.info("CALL_STATE_RINGING")

                seenNonIdle = true
                // Ringing stores the value from Constants.TelStates, while the idle and offhook
                // branches store the TelephonyManager constants.
                GlobalState.telState = Constants.TelStates.TEL_STATE_RINGING

                // Stops an offhook timer that may still be scheduled, so it cannot fire during the
                // new ringing phase.
                stopTimer(GlobalState.offhookTimer, GlobalState.offhookTimerTask, "offhook")
            }
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                Log.i(TAG, "CALL_STATE_OFFHOOK")
                logger.info("CALL_STATE_OFFHOOK")
                seenNonIdle = true

                GlobalState.telState = TelephonyManager.CALL_STATE_OFFHOOK
            }
            else -> {
            }
        }
    }

    /**
     * Cancels the task, then the timer. A cancelled java.util.Timer cannot schedule again, so a
     * new one must be created before reuse. A null timer is only logged.
     */
    fun stopTimer(timer: Timer?, task: TimerTask, desc: String) {
        if (timer != null) {
            Log.i(TAG, "Timer is not null, cancelling timer")
            logger.info("Timer is not null, cancelling timer")
            task.cancel()
            timer.cancel()
        } else {
            Log.i(TAG, "Timer is null")
            logger.info("Timer is null")
        }
    }

    companion object {
        /**
         * The same tag serves as the Android log tag and the slf4j logger name.
         */
        val TAG = "CallDir"
        val logger: Logger = LoggerFactory.getLogger(TAG)
    }
}
