/*
 * Checks four account rules against an SDK started by the base class. The CheckUtil form checks
 * return booleans or VALID/NOT_EQUAL/INVALID codes and show a toast naming the failed rule. The
 * other three are the PwdUtil password digest, the way AccountManager merges or replaces account
 * updates, and what NoStickyLiveData delivers. Each test stands alone and relies on the base class
 * clearing the stored account before it runs.
 */
package com.ixriza.sdk.user.base;

import androidx.lifecycle.Observer;

import com.ixriza.sdk.user.base.model.AccountInfo;
import com.ixriza.sdk.user.base.util.CheckUtil;
import com.ixriza.sdk.user.base.util.NoStickyLiveData;
import com.ixriza.sdk.user.base.util.PwdUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the account jobs rest on: the form checks, the password digest, the account merge and the
 * non-sticky LiveData of the view models.
 */
public class UserBaseRulesTest extends UserCenterTestBase {

    @Test
    public void formChecksToastTheirReason() {
        // checkEmail fails on text without an email shape and leaves its reason in the latest
        // toast, which Robolectric's ShadowToast exposes.
        assertFalse(CheckUtil.checkEmail(activity, "not-an-email"));
        assertEquals(activity.getString(R.string.sdk_uc_check_email_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(CheckUtil.checkLoginForEmail(activity, "a@game.example", "x"));
        assertFalse(CheckUtil.checkPasswordNew(activity, "12345"));
        assertFalse(CheckUtil.checkPasswordNew(activity, "abc def1"));
        assertTrue(CheckUtil.checkVerifyCodeNew(activity, "secret1", "secret1", "123456"));
        // The three passwords given here do not agree, so the check fails and the latest toast is
        // the not-equal message.
        assertFalse(CheckUtil.checkModifyPassword(activity, "secret1", "secret2", "secret3"));
        assertEquals(activity.getString(R.string.sdk_uc_check_password_not_equal), ShadowToast.getTextOfLatestToast());

        // checkMobile takes the number, dial code, region and a pattern. "5550100" has seven
        // digits and matches \d{7}, the six-digit number does not, and an empty dial code fails
        // even with no pattern.
        assertTrue(CheckUtil.checkMobile(activity, "5550100", "+1", "US", "\\d{7}"));
        assertFalse(CheckUtil.checkMobile(activity, "555010", "+1", "US", "\\d{7}"));
        assertFalse(CheckUtil.checkMobile(activity, "5550100", "", "US", null));
        // The last flag decides whether a starred number such as "555****00" passes: with false it
        // is accepted, with true it is refused.
        assertTrue(CheckUtil.checkLoginForMobile(activity, "555****00", "x", false));
        assertFalse(CheckUtil.checkLoginForMobile(activity, "555****00", "x", true));
        assertTrue(CheckUtil.isNumberOrStar("555****00"));
        assertFalse(CheckUtil.isNumberOrStar("a@game.example"));

        // Security password checks return codes instead of booleans. Equal six-digit entries give
        // VALID, differing ones NOT_EQUAL, a letter in an entry INVALID, and an empty code INVALID
        // even with a null context.
        assertEquals(CheckUtil.VALID, CheckUtil.checkSetSecurityPasswordNew(activity, "123456", "123456"));
        assertEquals(CheckUtil.NOT_EQUAL, CheckUtil.checkSetSecurityPasswordNew(activity, "123456", "123457"));
        assertEquals(CheckUtil.INVALID, CheckUtil.checkModifySecurityPassword(activity, "12a456", "123456", "123456"));
        assertEquals(CheckUtil.INVALID, CheckUtil.checkSecurityPwdVerifyCode(null, ""));
    }

    @Test
    public void passwordDigestIsStable() {
        // The digest is deterministic, differs for these two inputs, and treats null the same as
        // the empty string.
        assertEquals(PwdUtil.encryptSDKPwd("secret1"), PwdUtil.encryptSDKPwd("secret1"));
        assertNotEquals(PwdUtil.encryptSDKPwd("secret1"), PwdUtil.encryptSDKPwd("secret2"));
        assertEquals(PwdUtil.encryptSDKPwd(""), PwdUtil.encryptSDKPwd(null));
    }

    @Test
    public void accountUpdatesMergeTheSameUserAndReplaceAnother() {
        // The manager is a singleton whose state outlives the test, so the listener is
        // unregistered and the manager reset at the end.
        AccountManager manager = AccountManager.getInstance();
        List<String> changes = new ArrayList<>();
        // Records each notified user id, or null when the account is cleared.
        AccountManager.OnAccountInfoChangedListener listener = account -> changes.add(account == null ? null : account.getUserId());
        manager.registerAccountInfoChangedListener(listener);

        manager.updateAccount(AccountInfo.parseAccountInfo("{\"userId\":\"u1\",\"name\":\"one\",\"email\":\"one@game.example\",\"sessionId\":\"s1\"}"));
        // Same userId u1, so the update merges: the new sessionId s2 wins, the email from the
        // first update is kept, and the copy getAccountFromSp returns holds s2 as well.
        AccountInfo merged = manager.updateAccount(AccountInfo.parseAccountInfo("{\"userId\":\"u1\",\"sessionId\":\"s2\"}"));
        assertEquals("s2", merged.getSessionId());
        assertEquals("one@game.example", merged.getEmail());
        assertEquals("s2", manager.getAccountFromSp().getSessionId());

        // A different userId replaces the account instead of merging, so the earlier email does
        // not carry over.
        AccountInfo other = manager.updateAccount(AccountInfo.parseAccountInfo("{\"userId\":\"u2\",\"sessionId\":\"s3\"}"));
        assertNull(other.getEmail());
        manager.reset();
        manager.unregisterAccountInfoChangedListener(listener);
        // Each of the three updates and the reset notifies once, giving u1, u1, u2, then null.
        assertEquals(asList("u1", "u1", "u2", null), changes);
        assertNull(manager.getAccountFromSp());
        // parseAccountInfo returns null when the JSON has no userId.
        assertNull(AccountInfo.parseAccountInfo("{\"name\":\"no user id\"}"));
    }

    @Test
    public void noStickyLiveDataSkipsTheValueBeforeSubscribing() {
        NoStickyLiveData<Integer> liveData = new NoStickyLiveData<>();
        // This value is set before anyone observes, so it must never reach the observer.
        liveData.setValue(1);
        List<Integer> seen = new ArrayList<>();
        Observer<Integer> observer = seen::add;
        liveData.observeForever(observer);
        liveData.setValue(2);
        liveData.removeObserver(observer);
        liveData.setValue(3);
        // Only 2 arrives: 1 was set before the observer subscribed and 3 after it was removed.
        assertEquals(asList(2), seen);
        assertFalse(liveData.hasObservers());
    }
}
