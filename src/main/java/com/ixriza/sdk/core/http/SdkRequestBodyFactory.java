/*
 * Builds the signed JSON request bodies sent to the SDK backend. The worker-thread variants gather
 * SDK version, session, identifiers and app version into a common map and encode the caller's
 * fields into one data value. createBaseRequestBody then merges fixed fields, app id, a timestamp
 * in seconds, package name, language, identifier and a review-state flag with both, and signs the
 * whole map through SdkHttpUtil.sign. createRequestBodyOriginal skips all of this and sends the
 * given map as plain JSON.
 */
package com.ixriza.sdk.core.http;

import androidx.annotation.WorkerThread;

import com.ixriza.sdk.component.util.AppUtil;
import com.ixriza.sdk.component.util.DateTimeUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.ObfuscatedStrings;
import com.ixriza.sdk.core.provider.AccountProvider;
import com.ixriza.sdk.identifier.IxriZaIdentifier;

import okhttp3.MediaType;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

public class SdkRequestBodyFactory {

    /**
     * Entry order sets precedence. The fixed fields go in first, and requestCommonMap overwrites
     * any of them that share a key. The data value and the final fixed field go in last, so the
     * common map cannot override them. The signature is computed over the finished map and added
     * only when its key is absent, so a value already present under that key is sent as is.
     * uiCloudRequest is only passed through to the signer.
     */
    public static RequestBody createBaseRequestBody(Map<String, Object> requestCommonMap, String data, boolean uiCloudRequest) {
        Map<String, Object> signMap = new HashMap<>();
        signMap.put(ObfuscatedStrings.decode(""), ObfuscatedStrings.decode(""));
        signMap.put(ObfuscatedStrings.decode(""), ObfuscatedStrings.decode(""));
        signMap.put(ObfuscatedStrings.decode(""), IxriZaCore.getGameAppId());
        signMap.put(ObfuscatedStrings.decode(""), String.valueOf(DateTimeUtil.getCurrentTimeBySecond()));
        signMap.put(ObfuscatedStrings.decode(""), AppUtil.getPackageName(IxriZaCore.getApplicationContext()));
        signMap.put(ObfuscatedStrings.decode(""), IxriZaCore.getGameLanguageStr());
        signMap.put(ObfuscatedStrings.decode(""), IxriZaIdentifier.getInstance(IxriZaCore.getApplicationContext()).getSdId());
        signMap.put(ObfuscatedStrings.decode(""), ObfuscatedStrings.decode(IxriZaCore.isGameReviewing() ? "" : ""));

        if (requestCommonMap != null && !requestCommonMap.isEmpty()) {
            signMap.putAll(requestCommonMap);
        }
        signMap.put(ObfuscatedStrings.decode(""), data);
        signMap.put(ObfuscatedStrings.decode(""), ObfuscatedStrings.decode(""));

        String sign = SdkHttpUtil.sign(signMap, uiCloudRequest);
        if (!signMap.containsKey(ObfuscatedStrings.decode(""))) {
            signMap.put(ObfuscatedStrings.decode(""), sign);
        }
        return RequestBody.create(MediaType.parse(ObfuscatedStrings.decode("")), SdkHttpUtil.mapToJsonStr(signMap));
    }

    @WorkerThread
    public static RequestBody createRequestBody(Map<String, Object> requestCommonMap) {
        Map<String, Object> commonMap = new HashMap<>();
        commonMap.put(ObfuscatedStrings.decode(""), IxriZaCore.getSdkVersion());
        commonMap.put(ObfuscatedStrings.decode(""), AccountProvider.getSessionId());
        commonMap.put(ObfuscatedStrings.decode(""), IxriZaIdentifier.getInstance(IxriZaCore.getApplicationContext()).getSdId());
        commonMap.put(ObfuscatedStrings.decode(""), IxriZaIdentifier.getInstance(IxriZaCore.getApplicationContext()).getDeviceId());
        commonMap.put(ObfuscatedStrings.decode(""), IxriZaCore.getAppVersion());

        return createRequestBody(commonMap, requestCommonMap, false);
    }

    @WorkerThread
    public static RequestBody createRequestBodyForUC(Map<String, Object> requestCommonMap) {
        Map<String, Object> commonMap = new HashMap<>();
        commonMap.put(ObfuscatedStrings.decode(""), IxriZaCore.getSdkVersion());
        commonMap.put(ObfuscatedStrings.decode(""), AccountProvider.getSessionId());
        commonMap.put(ObfuscatedStrings.decode(""), IxriZaIdentifier.getInstance(IxriZaCore.getApplicationContext()).getSdId());
        commonMap.put(ObfuscatedStrings.decode(""), IxriZaIdentifier.getInstance(IxriZaCore.getApplicationContext()).getDeviceId());
        commonMap.put(ObfuscatedStrings.decode(""), IxriZaCore.getAppVersion());

        return createRequestBody(commonMap, requestCommonMap, true);
    }

    public static RequestBody createRequestBody(Map<String, Object> requestCommonMap, Map<String, Object> requestBodyMap, boolean uiCloudRequest) {
        // A null body map is encoded as an empty map, so the data entry always holds an encoded
        // value.
        return createBaseRequestBody(requestCommonMap, (requestBodyMap == null) ?
                SdkHttpUtil.encode(new HashMap<>()) : SdkHttpUtil.encode(requestBodyMap),
                uiCloudRequest);
    }

    /**
     * 创建原始 RequestBody
     */
    public static RequestBody createRequestBodyOriginal(Map<String, Object> requestCommonMap) {
        // No common fields, data encoding or signature are added here.
        return RequestBody.create(MediaType.parse(ObfuscatedStrings.decode("")), SdkHttpUtil.mapToJsonStr(requestCommonMap));
    }
}
