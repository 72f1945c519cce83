/*
 * Validates typed account input before a request is sent. Each check runs its conditions in order,
 * stops at the first failure and shows that failure's string resource as a short toast. Boolean
 * checks are chained with and and or, so a composite check such as checkModifyPassword shows at
 * most one toast. The security password checks return VALID, INVALID or NOT_EQUAL, so a caller can
 * tell a mismatched confirmation from a bad format.
 */
package com.ixriza.sdk.user.base.util;

import android.app.Activity;
import android.text.TextUtils;

import com.ixriza.sdk.component.util.StringUtil;
import com.ixriza.sdk.component.util.ToastUtil;
import com.ixriza.sdk.user.base.R;

import java.util.regex.Pattern;

/**
 * Checks of what the user typed before it is sent; a failed check shows its reason in a toast.
 * The int checks answer {@link #VALID}, {@link #INVALID} (empty or wrong format) or {@link #NOT_EQUAL}.
 */
public class CheckUtil {

    public static final int VALID = 1;
    public static final int INVALID = -1;
    public static final int NOT_EQUAL = -2;

    private static final int PASSWORD_MIN_LENGTH = 6;
    private static final int PASSWORD_MAX_LENGTH = 20;
    /**
     * matches() needs the whole input to fit, so only exactly six digits pass: "123456" passes,
     * while "12345" and "1234567" fail.
     */
    private static final Pattern SECURITY_PASSWORD = Pattern.compile("\\d{6}");
    private static final Pattern DIGITS = Pattern.compile("\\d+");
    private static final Pattern NUMBER_OR_STAR = Pattern.compile("[\\d*]+");

    /**
     * Always returns false, so a check can end with its condition or-ed with this call. A null
     * activity gives the same result with no toast.
     */
    private static boolean fail(Activity activity, int messageRes) {
        if (activity != null) {
            ToastUtil.showToastShort(activity, messageRes);
        }
        return false;
    }

    public static boolean checkEmail(Activity activity, String email) {
        if (TextUtils.isEmpty(email)) {
            return fail(activity, R.string.sdk_uc_check_email_empty);
        }
        if (!StringUtil.isEmailValid(email)) {
            return fail(activity, R.string.sdk_uc_check_email_invalid);
        }
        return true;
    }

    public static boolean checkPasswordForLogin(Activity activity, String password) {
        // Any non-empty text passes here; the length limits apply only in checkPasswordLength and
        // the checks built on it.
        return !TextUtils.isEmpty(password) || fail(activity, R.string.sdk_uc_check_password_empty);
    }

    public static boolean checkPasswordLength(Activity activity, String password) {
        if (!checkPasswordForLogin(activity, password)) {
            return false;
        }
        // Both bounds are inclusive, so 6 and 20 characters pass, while a 5-character "abc12"
        // shows the length message.
        return (password.length() >= PASSWORD_MIN_LENGTH && password.length() <= PASSWORD_MAX_LENGTH)
                || fail(activity, R.string.sdk_uc_check_password_length);
    }

    /**
     * A new password: 6 to 20 characters, no blank.
     */
    public static boolean checkPasswordNew(Activity activity, String password) {
        if (!checkPasswordLength(activity, password)) {
            return false;
        }
        // A space fails with the length message too, and the space character is the only blank
        // looked for.
        return !password.contains(" ") || fail(activity, R.string.sdk_uc_check_password_length);
    }

    public static boolean checkPasswordEquals(Activity activity, String password, String confirmPassword) {
        // TextUtils.equals treats two nulls as equal, so a null pair passes this check.
        return TextUtils.equals(password, confirmPassword) || fail(activity, R.string.sdk_uc_check_password_not_equal);
    }

    public static boolean checkVerifyCode(Activity activity, String verifyCode) {
        return !TextUtils.isEmpty(verifyCode) || fail(activity, R.string.sdk_uc_check_verify_code_empty);
    }

    public static boolean checkVerifyCodeNew(Activity activity, String password, String confirmPassword, String verifyCode) {
        // The order decides which toast shows: a short password reports its length even when the
        // confirmation also differs, and the verification code is checked last.
        return checkPasswordNew(activity, password)
                && checkPasswordEquals(activity, password, confirmPassword)
                && checkVerifyCode(activity, verifyCode);
    }

    public static boolean checkModifyPassword(Activity activity, String oldPassword, String newPassword, String confirmPassword) {
        return checkPasswordLength(activity, oldPassword)
                && checkPasswordNew(activity, newPassword)
                && checkPasswordEquals(activity, newPassword, confirmPassword);
    }

    public static boolean checkMobileNumber(Activity activity, String mobile) {
        if (TextUtils.isEmpty(mobile)) {
            return fail(activity, R.string.sdk_uc_check_mobile_empty);
        }
        // The whole text must be digits, so a leading plus or an inner space, as in "+44 123",
        // makes the number invalid.
        return DIGITS.matcher(mobile).matches() || fail(activity, R.string.sdk_uc_check_mobile_invalid);
    }

    /**
     * A mobile of the picked country: its number matches the country's {@code regex} (digits when it has none).
     */
    public static boolean checkMobile(Activity activity, String mobile, String areaCode, String regionCode, String regex) {
        // An unpicked country fails before the number is looked at.
        if (TextUtils.isEmpty(areaCode) || TextUtils.isEmpty(regionCode)) {
            return fail(activity, R.string.sdk_uc_check_area_code_empty);
        }
        if (!checkMobileNumber(activity, mobile)) {
            return false;
        }
        // The regex is compiled on every call and must match the whole number; for example
        // "5\d{3}" accepts "5123" and rejects "51234". A malformed pattern throws
        // PatternSyntaxException to the caller.
        return TextUtils.isEmpty(regex) || Pattern.compile(regex).matcher(mobile).matches()
                || fail(activity, R.string.sdk_uc_check_mobile_invalid);
    }

    /**
     * @param checkMobileFormat false for a mobile picked from the saved accounts (shown masked)
     */
    public static boolean checkLoginForMobile(Activity activity, String mobile, String password, boolean checkMobileFormat) {
        // A masked saved mobile such as "12**34" would fail the digits check, so only emptiness is
        // checked for it.
        if (checkMobileFormat) {
            if (!checkMobileNumber(activity, mobile)) {
                return false;
            }
        } else if (TextUtils.isEmpty(mobile)) {
            return fail(activity, R.string.sdk_uc_check_mobile_empty);
        }
        return checkPasswordForLogin(activity, password);
    }

    public static boolean checkLoginForEmail(Activity activity, String email, String password) {
        return checkEmail(activity, email) && checkPasswordForLogin(activity, password);
    }

    /**
     * Whether {@code text} is a mobile number, also a masked one (digits and '*').
     */
    public static boolean isNumberOrStar(String text) {
        return !TextUtils.isEmpty(text) && NUMBER_OR_STAR.matcher(text).matches();
    }

    public static boolean checkSecurityPasswordLength(Activity activity, String securityPwd) {
        // The null guard keeps the matcher from receiving null when this method is called
        // directly.
        return (securityPwd != null && SECURITY_PASSWORD.matcher(securityPwd).matches())
                || fail(activity, R.string.sdk_uc_check_security_password_format);
    }

    public static int checkVerifySecurityPassword(Activity activity, String securityPwd) {
        // An empty security password shows the password-empty message rather than the format
        // message.
        if (TextUtils.isEmpty(securityPwd)) {
            fail(activity, R.string.sdk_uc_check_password_empty);
            return INVALID;
        }
        return checkSecurityPasswordLength(activity, securityPwd) ? VALID : INVALID;
    }

    /**
     * Closing and resetting apply exactly the same rule as verifying.
     */
    public static int checkCloseVerifySecurityPassword(Activity activity, String securityPwd) {
        return checkVerifySecurityPassword(activity, securityPwd);
    }

    public static int checkResetSecurityPassword(Activity activity, String securityPwd) {
        return checkVerifySecurityPassword(activity, securityPwd);
    }

    public static int checkSecurityPwdVerifyCode(Activity activity, String verifyCode) {
        return checkVerifyCode(activity, verifyCode) ? VALID : INVALID;
    }

    public static int checkSetSecurityPasswordNew(Activity activity, String securityPwd, String confirmSecurityPwd) {
        if (checkVerifySecurityPassword(activity, securityPwd) != VALID) {
            return INVALID;
        }
        if (!checkPasswordEquals(activity, securityPwd, confirmSecurityPwd)) {
            // NOT_EQUAL is reached only once the first entry is a valid six-digit code.
            return NOT_EQUAL;
        }
        return VALID;
    }

    public static int checkModifySecurityPassword(Activity activity, String oldSecurityPwd, String securityPwd, String confirmSecurityPwd) {
        // Example: an old password "12345" returns INVALID with the format toast, and the new pair
        // is never checked. An old "123456" with a new "654321" and a confirmation "654320"
        // returns NOT_EQUAL.
        if (checkVerifySecurityPassword(activity, oldSecurityPwd) != VALID) {
            return INVALID;
        }
        return checkSetSecurityPasswordNew(activity, securityPwd, confirmSecurityPwd);
    }
}
