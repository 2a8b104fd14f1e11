/*
 * Stand-in for SafeDK's Logger, which an app's build injects to trace ad SDK calls. Only d(String),
 * the one member this library calls, writes the message to the Android log.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
