/*
 * Turns a server response into an AccountInfo, stores it through the AccountManager singleton and
 * hands the stored result to subclasses. When the network is unavailable, it shows a short toast
 * only if toasts are enabled, then defers to the base handler.
 */
package com.ixriza.sdk.user.base.http;

import com.ixriza.sdk.component.util.ToastUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.http.observer.SdkHttpResultObserver;
import com.ixriza.sdk.user.base.AccountManager;
import com.ixriza.sdk.user.base.R;
import com.ixriza.sdk.user.base.StringFog;
import com.ixriza.sdk.user.base.model.AccountInfo;

/**
 * 统一解析服务{@link #onSuccess(String)}器返回的Account
 * 子类统一在 {@link #onParseAccountSuccess(AccountInfo)}中处理数据
 */
public abstract class UserAccountSubscriber extends SdkHttpResultObserver {
    public UserAccountSubscriber() {
    }

    public UserAccountSubscriber(boolean showToast) {
        super(showToast);
    }

    @Override
    public boolean handleNetworkUnavailableError(Throwable e) {
        if (isShowToast()) {
            ToastUtil.showToastShort(IxriZaCore.getApplicationContext(), IxriZaCore.getApplicationContext().getString(R.string.sdk_hint_no_response));
        }
        return super.handleNetworkUnavailableError(e);
    }

    /**
     * Overridable hook for the parsing step; onSuccess calls it first, so a subclass can swap in
     * another parser.
     */
    public AccountInfo onGetServerReturnedAccount(String response) {
        return AccountInfo.parseAccountInfo(response);
    }

    @Override
    public void onSuccess(String response) throws Exception {
        AccountInfo account = onGetServerReturnedAccount(response);
        // A null parse becomes an exception, so onParseAccountSuccess is never reached when
        // parsing yields null.
        if (account == null) {
            throw new Exception(StringFog.decrypt(""));
        } else {
            // Subclasses get the value that updateAccount returns, not the freshly parsed object.
            AccountInfo accountInfo = AccountManager.getInstance().updateAccount(account);
            onParseAccountSuccess(accountInfo);
        }
    }

    public abstract void onParseAccountSuccess(AccountInfo account);
}
