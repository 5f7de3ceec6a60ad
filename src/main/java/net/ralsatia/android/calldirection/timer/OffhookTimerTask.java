/*
 * On each run it reads the shared telephone state in GlobalState and acts only when that state is
 * off-hook or outgoing; otherwise it logs and returns. Each step is logged twice under the same
 * tag, to the Android log and through SLF4J. When the shared view is set, it asks the system
 * WindowManager to remove it. It then marks the window not visible, even if the removal threw.
 */
package net.ralsatia.android.calldirection.timer;

import android.content.Context;
import android.util.Log;
import android.view.WindowManager;

import java.util.TimerTask;

import net.ralsatia.android.calldirection.Constants;
import net.ralsatia.android.calldirection.GlobalState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Timer task that removes the hovering window held in GlobalState when the phone is off-hook or
 * the outgoing call is still being placed.
 */
public class OffhookTimerTask extends TimerTask {

    /**
     * Used only to look up the window service at run time, and held for the task's whole life.
     */
    private Context context;
    public static final String TAG = "CallDir";
    final Logger logger = LoggerFactory.getLogger(TAG);

    public OffhookTimerTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        String msg = "OffhookTimerTask.run; telephone state is " + GlobalState.telState;
        Log.d(TAG, msg);
        logger.debug(msg);

        if ((GlobalState.telState == Constants.TelStates.TEL_STATE_OFFHOOK) || (GlobalState.telState == Constants.TelStates.TEL_STATE_OUTGOING)) {
            msg = "OffhookTimerTask.run; tel state is Outgoing Call or Off-hook, getting WindowManager";
            Log.d(TAG, msg);
            logger.debug(msg);
            // The WindowManager is fetched again on every matching run rather than kept in a
            // field.
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            msg = "OffhookTimerTask.run; got WindowManager " + windowManager;
            Log.d(TAG, msg);
            logger.debug(msg);
            msg = "OffhookTimerTask.run; is hovering window null?";
            Log.d(TAG, msg);
            logger.debug(msg);

            if (GlobalState.emptyView != null) {
                msg = "OffhookTimerTask.run; hovering window is not null, trying to remove";
                Log.d(TAG, msg);
                logger.debug(msg);

                try {
                    windowManager.removeView(GlobalState.emptyView);
                    msg = "OffhookTimerTask.run; hovering window removed";
                    Log.d(TAG, msg);
                    logger.debug(msg);
                } catch (Exception e) {
                    msg ="OffhookTimerTask.run; exception when removing hovering window, " + e;
                    Log.e(TAG, msg);
                    logger.error(msg);
                }
                // Cleared after the attempt whether or not removal succeeded. emptyView itself is
                // left set.
                GlobalState.visible = false;
            }
        } else {
            msg = "OffhookTimerTask.run; tel state is neither Outgoing Call not Off-hook, returning";
            Log.d(TAG, msg);
            logger.debug(msg);
        }

    }
}
