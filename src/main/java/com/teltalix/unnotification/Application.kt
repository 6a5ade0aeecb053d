package com.teltalix.unnotification

import android.content.Intent
import androidx.work.Configuration
import com.crashlytics.android.Crashlytics
import com.google.firebase.FirebaseApp
import com.teltalix.unnotification.util.AppPreferences
import com.teltalix.unnotification.util.logE
import com.teltalix.unnotification.worker.WorkScheduler
import io.fabric.sdk.android.Fabric
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Application : android.app.Application(), Configuration.Provider {

    val intents: MutableList<Intent> = ArrayList()

    override fun onCreate() {
        super.onCreate()

        // Set first so code run later in startup can read the companion app.
        app = this

        Fabric.with(this, Crashlytics())
        // Started here rather than by FirebaseInitProvider, which Robolectric does not install.
        FirebaseApp.initializeApp(this)

        val prefs = AppPreferences[this]
        // Start auto-delete worker
        WorkScheduler.scheduleAutoDelete(this, false)

        // Start auto-backup worker if auto-backup is on
        if (prefs.isAutoBackupEnabled) {
            WorkScheduler.scheduleAutoBackup(this, false)
        } else {
            //Cancel out auto-backup worker if auto-backup is turned out
            WorkScheduler.cancelAutoBackup(this)
        }

        // Start auto backups cleanup
        WorkScheduler.scheduleBackupsCleanup(this)

        // Clear cache
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    // A partial failure makes deleteRecursively return false, not throw; the catch
                    // only covers thrown errors.
                    cacheDir.deleteRecursively()
                } catch (t: Throwable) {
                    this@launch.logE("Error clearing cache", t)
                }
            }
        }
    }

    /**
     * Default WorkManager settings, read when WorkManager initializes through this provider.
     */
    override fun getWorkManagerConfiguration(): Configuration {
        return Configuration.Builder()
                .build()
    }

    companion object {
        /**
         * Assigned in onCreate; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var app: Application
    }
}
