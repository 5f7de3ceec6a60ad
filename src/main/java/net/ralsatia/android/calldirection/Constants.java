/*
 * Holds app-wide constants: intent keys and actions, the preference file name, timing values, ARGB
 * colors and the cache option table. CacheOptions builds, once per process, an array of
 * CacheOption from three parallel string-array resources and looks entries up by index or by their
 * shared value; load must run before any lookup, since the array is null until then. States and
 * TelStates group integer codes for query and telephony states.
 */
package net.ralsatia.android.calldirection;

import android.content.Context;

import net.ralsatia.android.calldirection.adapter.CacheOption;

public class Constants {
    public static final String CLEARALERT = "com.msi.manning.weather.CLR";
    /**
     * Added by Config.loadOperatorColorsMap to each parsed operator color to set its alpha byte to
     * 0x40.
     */
    public static final int alpha = 0x40000000;
    public static final String PHONE_NO = "net.ralsatia.android.calldirection.PHONE_NO";
    public static final String WHERE_FROM = "net.ralsatia.android.calldirection.WHERE_FROM";
    public static final String INTENT_ACTION_INFO = "net.ralsatia.android.calldirection.INFO";
    public static final String INTENT_ACTION_SETTINGS = "net.ralsatia.android.calldirection.SETTINGS";
    public static int DEFAULT_WINDOW_POSITION = 0;
    public static int duration = 1000;
    public static final String PREFS = "WR_PREFS";
    public static final String LOGTAG = "CallDir";
    public static final long telTimeout = 20000;
    public static final int brilliant = Integer.MIN_VALUE;
    public static final long timeout = 10000;
    /**
     * ARGB values whose alpha byte is 0xF0.
     */
    public static final int white = 0xF0FFFFFF;
    public static final int lightGray = 0xF0F0F0F0;
    public static final int darkGray = 0xF0F0F0F0;

    public static class CacheOptions {
        public static final int FROM_CACHE_FIRST = 0;
        public static final int FROM_CACHE_WHEN_OFFLINE = 1;
        /**
         * Null until load runs; afterwards index i holds item i of each of the three resource
         * arrays.
         */
        public static CacheOption[] cacheOptions = null;
        private static boolean loaded = false;

        public static void load(Context context) {
            if (loaded) {
                return;
            }
            // The long and shared arrays must have at least as many items as this one, or the loop
            // below throws ArrayIndexOutOfBoundsException.
            String[] short_opts = context.getResources().getStringArray(R.array.cache_options);
            String[] long_opts = context.getResources().getStringArray(R.array.cache_options_long);
            String[] shared_opts = context.getResources().getStringArray(R.array.cache_options_shared);
            cacheOptions = new CacheOption[short_opts.length];
            int i = 0;
            for (String str : short_opts) {
                cacheOptions[i] = new CacheOption(short_opts[i], long_opts[i], shared_opts[i]);
                i++;
            }
            loaded = true;
        }

        /**
         * Throws NullPointerException before load and ArrayIndexOutOfBoundsException for an index
         * outside the array.
         */
        public static CacheOption getOption(int idx) {
            return cacheOptions[idx];
        }

        /**
         * Returns the first entry whose shared value equals the argument, or null when none does;
         * a null argument never matches, since equals is called on the stored value.
         */
        public static CacheOption getOption(String shared) {
            for (int i = 0; i < cacheOptions.length; i++) {
                if (cacheOptions[i].shared.equals(shared)) {
                    return cacheOptions[i];
                }
            }
            return null;
        }

        public static String getOptionShort(int idx) {
            return cacheOptions[idx].desc;
        }

        public static String getOptionLong(int idx) {
            return cacheOptions[idx].descLong;
        }

        public static String getOptionShared(int idx) {
            return cacheOptions[idx].shared;
        }

        /**
         * Same search as getOption(String), but returns the position, or -1 when nothing matches.
         */
        public static int getIndex(String shared) {
            for (int i = 0; i < cacheOptions.length; i++) {
                if (cacheOptions[i].shared.equals(shared)) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Inner, not static, class; its constants are still read as Constants.States.STATE_OK without
     * any instance.
     */
    public class States {
        public static final int STATE_NEW = 0;
        public static final int STATE_READY = 1;
        public static final int STATE_QUERY = 2;
        public static final int STATE_ERROR = 3;
        public static final int STATE_OK = 4;

        public States() {
        }
    }

    public class TelStates {
        public static final int TEL_STATE_IDLE = 0;
        public static final int TEL_STATE_OUTGOING = 1;
        public static final int TEL_STATE_OFFHOOK = 2;
        public static final int TEL_STATE_RINGING = 3;

        public TelStates() {
        }
    }
}
