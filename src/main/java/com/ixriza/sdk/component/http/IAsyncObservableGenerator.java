package com.ixriza.sdk.component.http;

import io.reactivex.Observable;

/**
 * Builds a request's observable; {@link IxriZaHttp} calls it on a background thread, because
 * building a signed body reads the device identifiers.
 */
public interface IAsyncObservableGenerator<T> {

    Observable<T> generateObservable();
}
