/*
 * Returns the wall-clock time in milliseconds since the Unix epoch.
 */
package com.obrator.utils;

public class TimeUtils {

    public static long getCurrentTimeInMilisecond() {
        return System.currentTimeMillis();
    }
}
