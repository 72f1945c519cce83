package com.ixriza.sdk.core.http.observer;

import android.text.TextUtils;

import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.component.util.ToastUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.http.model.SdkHttpResult;
import com.ixriza.sdk.core.util.NetWorkUtil;

import java.net.URLDecoder;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Observer of one SDK request. A success hands the URL-decoded rspData to {@link #onSuccess}; a
 * server error code goes to {@link #handleServerError} and, unless handled there, to a toast and
 * {@link #onFailed}; a network error goes to {@link #handleNetworkUnavailableError} and
 * {@link #onFailed}. {@link #doOnStart} and {@link #doOnComplete} frame every request, failed or not.
 */
public abstract class SdkHttpResultObserver implements Observer<SdkHttpResult> {

    private final boolean showToast;

    public SdkHttpResultObserver() {
        this(true);
    }

    public SdkHttpResultObserver(boolean showToast) {
        this.showToast = showToast;
    }

    public boolean isShowToast() {
        return showToast;
    }

    public abstract void onSuccess(String rspData) throws Exception;

    public void onFailed(Throwable e) {
        LogUtil.e(LogUtil.getStackTraceString(e));
    }

    public void doOnStart() {
    }

    public void doOnComplete() {
    }

    public void doOnNext(SdkHttpResult result) {
        if (result.isSuccess()) {
            try {
                Object rspData = result.getRspData();
                String data = rspData == null ? "" : rspData.toString();
                onSuccess(TextUtils.isEmpty(data) ? "" : URLDecoder.decode(data, "UTF-8"));
            } catch (Throwable e) {
                onFailed(e);
            }
        } else if (!handleServerError(result.getRtnCode(), result.getRtnMsg())) {
            if (showToast) {
                handleShowServerErrorToast(result.getRtnCode(), result.getRtnMsg());
            }
            onFailed(new ServerError(result.getRtnCode(), result.getRtnMsg()));
        }
    }

    public void doOnError(Throwable e) {
        if (NetWorkUtil.isNetworkException(e) && handleNetworkUnavailableError(e)) {
            return;
        }
        onFailed(e);
    }

    /** Returns true when the subclass has handled the lost network itself. */
    public boolean handleNetworkUnavailableError(Throwable e) {
        return false;
    }

    /** Returns true when the subclass has handled the server's error code itself. */
    public boolean handleServerError(String rtnCode, String rtnMsg) {
        return false;
    }

    public void handleShowServerErrorToast(String rtnCode, String rtnMsg) {
        if (!TextUtils.isEmpty(rtnMsg)) {
            ToastUtil.showToastShort(IxriZaCore.getApplicationContext(), rtnMsg);
        }
    }

    @Override
    public final void onSubscribe(Disposable d) {
        doOnStart();
    }

    @Override
    public final void onNext(SdkHttpResult result) {
        doOnNext(result);
    }

    @Override
    public final void onError(Throwable e) {
        doOnError(e);
        doOnComplete();
    }

    @Override
    public final void onComplete() {
        doOnComplete();
    }

    /** The server answered with an error code. */
    public static class ServerError extends Exception {

        private final int rtnCode;

        public ServerError(String rtnCode, String rtnMsg) {
            super(rtnMsg);
            int code;
            try {
                code = Integer.parseInt(rtnCode);
            } catch (NumberFormatException e) {
                code = -1;
            }
            this.rtnCode = code;
        }

        public int getRtnCode() {
            return rtnCode;
        }
    }
}
