/*
 * Current wall-clock time in milliseconds since the Unix epoch.
 */
package com.symevia.nnpredict.time;

public class SystemClock {

    public static long now() {
        return System.currentTimeMillis();
    }
}
