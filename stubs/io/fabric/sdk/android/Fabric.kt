// Stand-in for Fabric (io.fabric.sdk.android), which no registry serves: it keeps the kits that
// Fabric.with starts and reports whether it was started. Nothing is sent anywhere.
package io.fabric.sdk.android

import android.content.Context

abstract class Kit

object Fabric {

    private val kits = mutableListOf<Kit>()

    @JvmStatic
    fun with(context: Context, vararg kits: Kit): Fabric {
        this.kits.addAll(kits)
        return this
    }

    @JvmStatic
    fun isInitialized(): Boolean = kits.isNotEmpty()
}
