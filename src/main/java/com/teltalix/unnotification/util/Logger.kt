package com.teltalix.unnotification.util

import android.util.Log
import com.crashlytics.android.Crashlytics

// Simple logging helpers

fun Any.logE(log: String, e: Throwable? = null) {
    Log.e(javaClass.simpleName, log, e)
    // Only a non-null throwable is reported to Crashlytics; plain messages stay in Logcat.
    if (io.fabric.sdk.android.Fabric.isInitialized() && e != null) {
        Crashlytics.logException(e)
    }
}

// Debug logs are not written anywhere
fun Any.logD(log: String) {
}
