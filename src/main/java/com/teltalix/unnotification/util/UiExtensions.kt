package com.teltalix.unnotification.util

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Base64
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.google.android.material.snackbar.Snackbar
import com.teltalix.unnotification.R
import java.io.ByteArrayOutputStream
import java.text.DateFormat

fun Drawable.tintedDrawable(@ColorInt color: Int): Drawable {
    // mutate() gives this drawable its own state, so the tint does not spread to other drawables
    // loaded from the same resource.
    val drawable = mutate()
    drawable.setTint(color)
    return drawable
}

@ColorInt
fun Context.getColorFromAttribute(attr: Int): Int {
    return try {
        val typedValue = TypedValue()
        val a = obtainStyledAttributes(typedValue.data, intArrayOf(attr))
        val color = a.getColor(0, 0)
        a.recycle()
        color
    } catch (e: Exception) {
        logE("Error getting color from attribute", e)
        0
    }
}

/** Whether or not this device is a tablet. */
val Context.isTablet: Boolean
    get() = resources.configuration.smallestScreenWidthDp >= 600

/**
 * 600dp smallest width is the tablet threshold; isLargeTablet uses 720dp.
 */
val Fragment.isTablet: Boolean
    get() = resources.configuration.smallestScreenWidthDp >= 600

val Fragment.isLargeTablet: Boolean
    get() = resources.configuration.smallestScreenWidthDp >= 720

val Context.isLargeTablet: Boolean
    get() = resources.configuration.smallestScreenWidthDp >= 720

val Fragment.isPortrait: Boolean
    get() = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

/** Whether or not the device is in portrait mode. */
val Context.isPortrait: Boolean
    get() = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

/** Whether or not the device is in dark mode. */
val Context.isInDarkMode: Boolean
    get() {
        val nightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return nightMode == Configuration.UI_MODE_NIGHT_YES
    }

/** Whether or not the device is in dark mode. */
val Fragment.isInDarkMode: Boolean
    get() {
        val nightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return nightMode == Configuration.UI_MODE_NIGHT_YES
    }

/** Convert a [String] to a formatted [CharSequence] so that raw html tags (like <b>) can be used in string resources or Strings in code. */
fun String.toHtml(): CharSequence = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)

/** Converts dp into pixels based on the current density. */
fun Context.dpToPixel(dp: Int): Int {
    // Truncates rather than rounds, e.g. 5dp at density 2.625 is 13.125, giving 13 px.
    val scale = resources.displayMetrics.density
    return (dp * scale).toInt()
}

/** Converts dp into pixels based on the current density. */
fun Fragment.dpToPixel(dp: Int): Int {
    val scale = resources.displayMetrics.density
    return (dp * scale).toInt()
}

/** Attempts to hide the keyboard on the View. */
fun View.hideKeyboard() {
    // Posting defers the call to the view's message queue, after pending work such as attachment,
    // when windowToken may still be null.
    post {
        val imm = context.getSystemService(InputMethodManager::class.java)
        imm.hideSoftInputFromWindow(windowToken, 0)
    }
}

/** Attempts to show the keyboard on the View. */
fun View.showKeyboard() {
    post {
        // Focus is requested first, since the keyboard is shown for the focused view.
        requestFocus()
        val imm = context.getSystemService(InputMethodManager::class.java)
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }
}

/** A medium date-time format. */
fun getMediumDateTimeFormat(): DateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM)

/** Converts a Bitmap to a ByteArray in WEBP format with 100% quality. */
fun Bitmap.toByteArray(): ByteArray {
    return ByteArrayOutputStream().use { baos ->
        compress(Bitmap.CompressFormat.WEBP, 100, baos)
        baos.toByteArray()
    }
}

fun ByteArray.toBase64String(): String {
    // DEFAULT adds line breaks every 76 characters and a trailing newline.
    return Base64.encodeToString(this, Base64.DEFAULT)
}

fun Bitmap.toBase64String(): String {
    return toByteArray().toBase64String()
}

fun View.showSnackbar(@StringRes res: Int, block: (Snackbar.() -> Snackbar)? = null) {
    showSnackbar(context.getString(res), block)
}

fun View.showSnackbar(message: String, block: (Snackbar.() -> Snackbar)? = null) {
    // The Snackbar returned by block is ignored; only changes made to the receiver take effect.
    Snackbar.make(this, message, Snackbar.LENGTH_LONG)
            .apply {
                block?.invoke(this)
            }
            .show()
}

/** Returns formatted bytes without math/scientific notation. */
fun Long.formatBytes(): String {
    // Uses decimal units, and integer division truncates, e.g. 1,999 gives "1 KB" and 1,500,000
    // gives "1 MB". Negative values fall to the last branch, e.g. -5 gives "0 TB".
    val kilobyte = 1000L
    val megabyte = kilobyte * 1000
    val gigabyte = megabyte * 1000
    val terabyte = gigabyte * 1000
    return when (this) {
        in 0 until kilobyte -> {
            "$this bytes"
        }
        in kilobyte until megabyte -> {
            val value = this / kilobyte
            "$value KB"
        }
        in megabyte until gigabyte -> {
            val value = this / megabyte
            "$value MB"
        }
        in gigabyte until terabyte -> {
            val value = this / gigabyte
            "$value GB"
        }
        else -> {
            val value = this / terabyte
            "$value TB"
        }
    }
}

fun FragmentActivity.startFragment(fragment: Fragment, fragmentManager: FragmentManager = supportFragmentManager, addToBackStack: Boolean = true, replaceCurrent: Boolean = false, vararg sharedElements: View) {
    val transaction = fragmentManager.beginTransaction()

    if (addToBackStack) {
        transaction.addToBackStack(null)
    }

    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)

    for (view in sharedElements) {
        // Each shared view's transitionName is used as its name, so it must be set before this
        // call.
        transaction.addSharedElement(view, view.transitionName)
    }

    transaction.replace(R.id.container, fragment)

    if (replaceCurrent) {
        transaction.setPrimaryNavigationFragment(fragment)
    }

    transaction.commit()
}

fun Fragment.startFragment(fragment: Fragment, addToBackStack: Boolean = true, replaceCurrent: Boolean = false, vararg sharedElements: View) {
    // Nothing happens when the fragment is not attached to an activity. The child fragment goes
    // through this fragment's parentFragmentManager.
    activity?.startFragment(fragment, parentFragmentManager, addToBackStack, replaceCurrent, *sharedElements)
}
