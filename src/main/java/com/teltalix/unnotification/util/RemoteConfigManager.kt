/*
 * Sets up Firebase Remote Config on first access to this object and exposes the
 * force_foreground_service flag. The init block chains async steps: apply settings, register a
 * default of true for the flag, then fetch and activate server values, logging a failure of the
 * final task. Until the fetch completes, reads return the default or an earlier activated value.
 */
package com.teltalix.unnotification.util

import android.annotation.SuppressLint
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

/**
 * Set up Remote Config
 */
object RemoteConfigManager {

    @SuppressLint("StaticFieldLeak")
    private val remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

    private const val KEY_FORCE_FOREGROUND = "force_foreground_service"

    init {
        val defaults: Map<String, Any> = mapOf(KEY_FORCE_FOREGROUND to true)

        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .build()

        remoteConfig.setConfigSettingsAsync(configSettings)
            .continueWithTask { remoteConfig.setDefaultsAsync(defaults) }
            .continueWithTask(FetchContinuation)
            .addOnFailureListener(FailureLogger)
    }

    /**
     * Read on every access, so it reflects a newly activated fetch; true while only the default
     * applies.
     */
    val isForceForegroundService: Boolean
        get() = remoteConfig.getBoolean(KEY_FORCE_FOREGROUND)

    /**
     * Ignores the previous task's result and starts the fetch.
     */
    private object FetchContinuation : Continuation<Void, Task<Boolean>> {
        override fun then(task: Task<Void>): Task<Boolean> {
            return remoteConfig.fetchAndActivate()
        }
    }

    private object FailureLogger : OnFailureListener {
        override fun onFailure(exception: Exception) {
            RemoteConfigManager.logE(
                "Error setting up Remote Config defaults",
                exception
            )
        }
    }
}
