/*
 * Gates Android logcat output behind one static flag that starts false, so log, logError,
 * logErrorWithException, logWarning and logMemory write nothing until enableDebugging sets it and
 * stop again after disableDebugging.
 */
package com.renratia;

import android.os.Debug;
import android.util.Log;

public class Logging {
    private static boolean isDebug = false;

    public static void disableDebugging() {
        isDebug = false;
    }

    public static void enableDebugging() {
        // Written before the flag is set and not gated by it, so this info line appears even while
        // debugging is off.
        Log.i( Logging.class.getSimpleName(), "Logging enabled");
        isDebug = true;
    }

    public static boolean isDebuggingEnabled() {
        return isDebug;
    }

    public static void log(String tag, String msg) {
        if (isDebug) {
            Log.d(tag, msg);
        }
    }

    public static void logError(String tag, String msg) {
        logError(tag, msg, null);
    }

    public static void logError(String tag, String msg, Throwable tr) {
        if (isDebug) {
            // A null throwable selects the two-argument Log.e, so the three-argument form is used
            // only when a throwable is given.
            if (tr == null) {
                Log.e(tag, msg);
            }
            else {
                Log.e(tag, msg, tr);
            }
        }
    }

    public static void logErrorWithException(String tag, String msg, Throwable tr) {
        if (isDebug) {
            Log.e(tag, msg, tr);
        }
    }

    public static void logMemory(String tag) {
        // The Debug counters are read and the string is formatted on every call, but the line is
        // written only when debugging is on.
        log(tag, String.format("Native heap size: %s, native heap free size: %s, native heap allocated size: %s, global alloc count: %s, global alloc size: %s, global freed count: %s, global freed size: %s", Debug.getNativeHeapSize(), Debug.getNativeHeapFreeSize(), Debug.getNativeHeapAllocatedSize(), Debug.getGlobalAllocCount(), Debug.getGlobalAllocSize(), Debug.getGlobalFreedCount(), Debug.getGlobalFreedSize()));
    }

    public static void logWarning(String tag, String msg) {
        if (isDebug) {
            Log.w(tag, msg);
        }
    }
}
