// Stand-in for the SDK's native library (request signing, packet encryption, the app key), whose
// secrets are not available: signing leaves the parameters as they are, so the Java md5 sign is used;
// the packet cipher is a reversible Base64 transform; the app key is derived from the game's app id.
package com.ixriza.sdk.component.daemon;

import android.content.Context;
import android.util.Base64;

import com.ixriza.sdk.component.util.EncryptUtil;
import com.ixriza.sdk.core.IxriZaCore;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class IxriZaDaemonUtil {

    public static void httpSign(Context context, String json, boolean isEncrypt, Map<String, Object> params) {
    }

    public static String encryptPacketForUC(String packet) {
        return Base64.encodeToString(packet.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decryptPacketForUC(String packet) {
        return new String(Base64.decode(packet, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    /** 32 characters: the first 16 are the cipher key, the last 16 its IV. */
    public static String getOriginAppKey() {
        return EncryptUtil.md5(String.valueOf(IxriZaCore.getGameAppId()));
    }
}
