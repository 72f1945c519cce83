package com.ixriza.sdk.user.base.util;

import com.ixriza.sdk.component.util.EncryptUtil;

/**
 * Passwords leave the device only as their digest.
 */
public class PwdUtil {

    /**
     * @return the MD5 digest of {@code pwd} ("" for null): the same password always gives the same value
     */
    public static String encryptSDKPwd(String pwd) {
        return EncryptUtil.md5(pwd == null ? "" : pwd);
    }
}
