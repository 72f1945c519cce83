/*
 * Keeps a counter of values set and stamps each new observer with the counter's value at
 * subscription. The wrapper passes a value on only when the counter has moved past that stamp, so
 * the value already held when observing starts is dropped.
 */
package com.ixriza.sdk.user.base.util;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

/**
 * A LiveData whose observers receive only the values set after they subscribed, not the last one before.
 */
public class NoStickyLiveData<T> extends MutableLiveData<T> {

    /**
     * Number of setValue calls so far; 0 until the first value.
     */
    private int version;

    @Override
    public void setValue(T value) {
        // Bumped before the superclass delivers the value, so every wrapper sees the new count
        // during that dispatch.
        version++;
        super.setValue(value);
    }

    @Override
    public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<? super T> observer) {
        // Example: after two setValue calls the stamp is 2. The stored value replayed on start is
        // dropped because 2 is not above 2. The next setValue makes the count 3, which is
        // delivered.
        super.observe(owner, new NoStickyObserver(observer, version));
    }

    @Override
    public void observeForever(@NonNull Observer<? super T> observer) {
        super.observeForever(new NoStickyObserver(observer, version));
    }

    @Override
    public void removeObserver(@NonNull Observer<? super T> observer) {
        // A bare observer is wrapped again; its stamp has no effect on equality, because equality
        // follows the inner observer, so this matches the wrapper registered for it.
        super.removeObserver(observer instanceof NoStickyLiveData.NoStickyObserver ? observer : new NoStickyObserver(observer, 0));
    }

    private class NoStickyObserver implements Observer<T> {
        private final Observer<? super T> observer;
        private final int subscribedVersion;

        NoStickyObserver(Observer<? super T> observer, int subscribedVersion) {
            this.observer = observer;
            this.subscribedVersion = subscribedVersion;
        }

        @Override
        public void onChanged(T value) {
            if (version > subscribedVersion) {
                observer.onChanged(value);
            }
        }

        /**
         * Equality and hash follow the wrapped observer alone, which lets removeObserver find a
         * registration from the caller's observer.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof NoStickyLiveData.NoStickyObserver
                    && ((NoStickyLiveData<?>.NoStickyObserver) other).observer.equals(observer);
        }

        @Override
        public int hashCode() {
            return observer.hashCode();
        }
    }
}
