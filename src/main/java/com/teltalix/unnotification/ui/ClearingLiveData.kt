package com.teltalix.unnotification.ui

import androidx.lifecycle.t

// Resets itself to null right after each non-null value
class ClearingLiveData<T> : t<T>() {

    override fun a(value: T?) {
        super.a(value)
        // The null guard stops the nested call from repeating.
        if (value != null) a(null)
    }

    override fun b(value: T?) {
        super.b(value)
        // Same guard here: only a non-null value triggers the single nested null call.
        if (value != null) b(null)
    }
}
