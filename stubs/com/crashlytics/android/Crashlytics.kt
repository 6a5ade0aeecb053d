// Stand-in for Crashlytics (com.crashlytics.android), which no registry serves: custom keys are
// kept in memory and logged exceptions go to Logcat. Nothing is sent anywhere.
package com.crashlytics.android

import android.util.Log
import io.fabric.sdk.android.Kit

class Crashlytics : Kit() {

    companion object {

        private val keys = mutableMapOf<String, Any>()

        @JvmStatic
        fun setBool(key: String, value: Boolean) {
            keys[key] = value
        }

        @JvmStatic
        fun setString(key: String, value: String) {
            keys[key] = value
        }

        @JvmStatic
        fun logException(throwable: Throwable) {
            Log.w("Crashlytics", "Logged exception", throwable)
        }
    }
}
