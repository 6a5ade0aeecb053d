package com.teltalix.unnotification.ui

import androidx.lifecycle.MutableLiveData

// Resets itself to null right after each non-null value
class ClearingLiveData<T> : MutableLiveData<T>() {

    override fun postValue(value: T?) {
        // A posted value reaches observers through setValue, which then clears it. Posting null
        // here as well would replace the pending value before it is delivered.
        super.postValue(value)
    }

    override fun setValue(value: T?) {
        super.setValue(value)
        // The null guard stops the nested call from repeating: only a non-null value triggers the
        // single nested null call.
        if (value != null) setValue(null)
    }
}
