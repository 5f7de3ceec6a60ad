/*
 * Compile-time logging settings: a level value and a file-logger switch.
 */
package net.ralsatia.android.calldirection;

public class Parameters {
    public static final int LOG_LEVEL = 2;
    public static final boolean FILE_LOGGER = true;
}
