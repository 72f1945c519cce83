package com.ixriza.sdk.user.base.util

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * A LiveData whose observers receive only the values set after they subscribed, not the last one before.
 */
open class NoStickyLiveData<T> : MutableLiveData<T>() {

    private var version = 0

    override fun setValue(value: T?) {
        version++
        super.setValue(value)
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner, NoStickyObserver(observer, version))
    }

    override fun observeForever(observer: Observer<in T>) {
        super.observeForever(NoStickyObserver(observer, version))
    }

    override fun removeObserver(observer: Observer<in T>) {
        if (observer is NoStickyLiveData<*>.NoStickyObserver<*>) {
            super.removeObserver(observer)
            return
        }
        super.removeObserver(NoStickyObserver(observer, 0))
    }

    private inner class NoStickyObserver<V>(val observer: Observer<V>, private val subscribedVersion: Int) : Observer<V> {
        override fun onChanged(t: V) {
            if (version > subscribedVersion) {
                observer.onChanged(t)
            }
        }

        override fun equals(other: Any?): Boolean =
                other is NoStickyLiveData<*>.NoStickyObserver<*> && other.observer == observer

        override fun hashCode(): Int = observer.hashCode()
    }
}
