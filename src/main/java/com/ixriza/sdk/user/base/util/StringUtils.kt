/*
 * String helpers that normalise null text, wrap text for RTL layouts, and encrypt text with a key
 * from IxriZaDaemonUtil, returning Base64.
 */
package com.ixriza.sdk.user.base.util

import android.util.Base64
import com.ixriza.sdk.component.daemon.IxriZaDaemonUtil
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.user.base.StringFog
import java.nio.charset.Charset
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 字符串为 null 或空时转为空字符串
 */
fun String?.convertNullToEmpty(): String = if (this.isNullOrEmpty()) {
    ""
} else {
    this
}

/**
 * RTL 语言下，整体（字符串）指定使用 LTR
 */
fun String?.forceLTRInRTLLanguage(): String {
    // Null or empty input gives an empty string; otherwise the text is wrapped only when
    // IxriZaCore reports RTL.
    return if (this.isNullOrEmpty()) {
        ""
    } else if (IxriZaCore.isRTL()) {
        "" + this + ""
    } else {
        this
    }
}

/**
 * 以 originAppKey 的前 16 位为密钥、后 16 位为 IV 加密，结果 Base64 编码
 */
@Throws(Exception::class)
fun String?.encrypt(): String {
    val originKey = IxriZaDaemonUtil.getOriginAppKey()
    // The key is checked first, so even null or empty input throws when no key is set.
    if (originKey.isNullOrEmpty()) {
        throw Exception(StringFog.decrypt(""))
    }
    if (this.isNullOrEmpty()) {
        return ""
    } else {
        // The key must have at least 16 characters or substring throws; with 32 characters, 0–15
        // form the key and 16–31 the IV.
        val sliceKey = originKey.substring(0, 16)
        val iv = originKey.substring(originKey.length - 16)
        val cipher = Cipher.getInstance(StringFog.decrypt(""))
        val secretKeySpec = SecretKeySpec(sliceKey.toByteArray(Charset.forName(StringFog.decrypt(""))), StringFog.decrypt(""))
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, IvParameterSpec(iv.toByteArray(Charset.forName(StringFog.decrypt("")))))
        val byteArray = this.toByteArray(Charset.forName(StringFog.decrypt("")))
        val encryptByteArray = cipher.doFinal(byteArray)
        // NO_WRAP keeps the output on one line.
        val base64ByteArray = Base64.encode(encryptByteArray, Base64.NO_WRAP)
        return String(base64ByteArray, Charsets.UTF_8)
    }
}
