/*
 * Wraps BiometricPrompt so a screen can show a biometric dialog and learn the outcome through an
 * AuthListener. Either constructor stores the listener and builds a prompt bound to an activity or
 * fragment, with callbacks run on the main executor. authenticate shows the prompt only when the
 * app preference enables biometrics and the device reports it can authenticate. The callback then
 * calls onSuccess on success, and onCancelled when the user or system cancels or the negative
 * button is pressed.
 */
package com.teltalix.unnotification.util

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.teltalix.unnotification.R

class BiometricAuthenticator {

    companion object BiometricAvailability {
        fun canUse(context: Context): Boolean {
            val manager = BiometricManager.from(context)
            // Any other result, such as no enrolled biometrics or no hardware, counts as unusable.
            return manager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
        }
    }

    inner class BiometricCallback : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            super.onAuthenticationError(errorCode, errString)
            logE("Biometric error $errorCode: $errString")

            // Only these three cancel-type errors reach the listener; other errors, such as
            // lockout, are logged and the listener hears nothing.
            when (errorCode) {
                BiometricPrompt.ERROR_USER_CANCELED,
                BiometricPrompt.ERROR_CANCELED,
                BiometricPrompt.ERROR_NEGATIVE_BUTTON -> listener.onCancelled()
            }
        }

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            super.onAuthenticationSucceeded(result)
            logD("Biometric successful")
            listener.onSuccess()
        }

        /**
         * A failed attempt, such as an unrecognised finger, leaves the prompt open for another
         * try, so the listener is not told.
         */
        override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()
            logE("Biometric failed")
        }
    }

    interface AuthListener {
        fun onPrepare()
        fun onCancelled()
        fun onSuccess()
    }

    /**
     * Created before either constructor body runs; it reads listener only when a callback fires,
     * after the constructor has set it.
     */
    private val callback = BiometricCallback()
    lateinit var listener: AuthListener
    private var prompt: BiometricPrompt

    constructor(activity: FragmentActivity, listener: AuthListener) {
        this.listener = listener
        prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback)
    }

    constructor(fragment: Fragment, listener: AuthListener) {
        this.listener = listener
        prompt = BiometricPrompt(fragment, ContextCompat.getMainExecutor(fragment.requireContext()), callback)
    }

    fun isSupported(context: Context): Boolean {
        return AppPreferences.get(context).isBiometricsEnabled
    }

    fun authenticate(context: Context, isConfirmation: Boolean) {
        // Returns silently when either check fails, so no listener method is called.
        if (!isSupported(context) || !canUse(context)) return

        listener.onPrepare()

        val builder = BiometricPrompt.PromptInfo.Builder()
        builder.setTitle(context.getString(if (isConfirmation) R.string.confirm_biometric else R.string.biometric_title))
        builder.setSubtitle(context.getString(if (isConfirmation) R.string.use_biometric_to_continue else R.string.biometric_subtitle))
        // BiometricPrompt needs negative button text here; pressing the button yields
        // ERROR_NEGATIVE_BUTTON, which maps to onCancelled.
        builder.setNegativeButtonText(context.getString(R.string.cancel))
        val info = builder.build()

        prompt.authenticate(info)
    }
}
