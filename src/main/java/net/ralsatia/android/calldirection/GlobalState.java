/*
 * Keeps process-wide mutable state as static fields, such as the running OnTopService, the
 * telephony state, the off-hook timer, the database helper and cache settings, plus a toast helper
 * that shows only when Config.DEBUG is set.
 */
package net.ralsatia.android.calldirection;

import android.content.Context;
import android.widget.Toast;

import java.util.Locale;
import java.util.Timer;

import net.ralsatia.android.calldirection.data.DBHelper;
import net.ralsatia.android.calldirection.service.OnTopService;
import net.ralsatia.android.calldirection.timer.OffhookTimerTask;
import net.ralsatia.android.calldirection.ui.EmptyViewGroup;

public class GlobalState {
    public static OnTopService service;
    public static final String TAG = "CallDir";
    public static final int logLevel = 4;
    /**
     * -1 matches none of the Constants.TelStates codes, so it differs from every known state until
     * assigned.
     */
    public static int telState = -1;
    public static boolean visible = false;
    public static Locale locale = null;
    /**
     * 604800000 ms = 7 × 24 × 3600 × 1000, that is seven days.
     */
    public static long cacheExpirMillis = 604800000;
    public static int layoutScreenY = 0;
    public static Timer offhookTimer = null;
    public static OffhookTimerTask offhookTimerTask = null;
    public static DBHelper dbHelper = null;
    public static int cacheOption = Constants.CacheOptions.FROM_CACHE_FIRST;
    public static boolean serviceOn = true;
    public static EmptyViewGroup emptyView = null;

    /**
     * Prefixes the text with the app name, so a toast reads like "AppName: text".
     */
    public static void debugToast(Context context, String text, int duration) {
        if (Config.DEBUG) {
            String appName = context.getString(R.string.app_name);
            Toast.makeText(context, appName + ": " + text, duration).show();
        }
    }
}
