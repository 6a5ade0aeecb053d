package com.teltalix.unnotification

import android.app.Activity
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

// Shared by every test class that starts an activity: the activities a test starts end with it.

private val started = mutableListOf<ActivityController<*>>()

/**
 * Builds and sets up [type], kept for [closeActivities]. Robolectric leaves an activity resumed after its test,
 * and the app's static LiveData (BackupHelper's events, the log's database) outlive the test, so an activity left
 * over would still observe them and act on a later test's events (a snackbar, a cancelled notification).
 */
fun <T : Activity> setUpActivity(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().also { started += it }

/** Destroys the activities this test started; each test class that starts one calls it when its test ends. */
fun closeActivities() = started.toList().also { started.clear() }.forEach { it.close() }
