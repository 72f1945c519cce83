/*
 * Prepares and inspects HTTP request data. It sorts a parameter map by key, turns it into JSON
 * with Gson, URL-encodes it, and signs it with an MD5 of the sorted JSON. It can also read one
 * field back out of a JSON request body and check an encryption marker header on requests and
 * responses. sign chains toSortedMap and mapToJsonStr, so the hash depends on both the key order
 * and the JSON form they produce. The encoding, signing and body-reading methods catch failures
 * and return an empty string instead of throwing.
 */
package com.ixriza.sdk.core.http;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.ixriza.sdk.component.daemon.IxriZaDaemonUtil;
import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.component.util.EncryptUtil;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.component.util.StringUtil;
import com.ixriza.sdk.core.ObfuscatedStrings;
import com.ixriza.sdk.core.IxriZaCore;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import okio.Buffer;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkHttpUtil {

    /**
     * This is the name of the header that marks an encrypted packet; both header checks below read
     * it.
     */
    public final static String ENCRYPT_HEADER = ObfuscatedStrings.decode("");

    /**
     * 网络请求参数排序，按键的字典序排序
     * @param paramMap 请求参数
     * @return 排序后的map，参数为空时返回null
     */
    public static Map<String, Object> toSortedMap(Map<String, Object> paramMap) {
        // Returns null, not an empty map, for null or empty input; when that null reaches
        // mapToJsonStr, Gson serializes it as the text null.
        if (paramMap == null || paramMap.isEmpty()) {
            return null;
        }
        // A TreeMap keeps its keys in KeyComparator order, so {b=1, a=2} becomes {a=2, b=1}, and
        // the JSON built from it is the same whatever order the caller inserted keys in. A null
        // key makes compareTo throw.
        Map<String, Object> sortedMap = new TreeMap<>(new KeyComparator());
        sortedMap.putAll(paramMap);
        return sortedMap;
    }

    public static class KeyComparator implements Comparator<String> {
        public KeyComparator() {}

        @Override
        public int compare(String lhs, String rhs) {
            // This is plain String.compareTo, which orders by UTF-16 code units, so uppercase
            // letters sort before lowercase ones.
            return lhs.compareTo(rhs);
        }
    }

    public static String encode(Map<String, Object> parameters) {
        try {
            // The whole JSON text is URL-encoded in one piece; any failure is logged and yields an
            // empty string.
            String jsonStr = mapToJsonStr(parameters);
            return URLEncoder.encode(jsonStr, ObfuscatedStrings.decode(""));
        } catch (Exception e) {
            IxriZaLogger.logError(e);
        }
        return "";
    }

    public static String encode(String data){
        try {
            // On failure, the error is logged with the input data attached, and a failure while
            // logging goes only to the local log.
            return URLEncoder.encode(data, ObfuscatedStrings.decode(""));
        } catch (Exception e) {
            try {
                Map<String, String> logExtraMap = new HashMap<>();
                logExtraMap.put(ObfuscatedStrings.decode(""), ObfuscatedStrings.decode(""));
                logExtraMap.put(ObfuscatedStrings.decode(""), data);
                IxriZaLogger.logError(e, logExtraMap);
            } catch (Throwable e1) {
                LogUtil.e(Log.getStackTraceString(e1));
            }
        }
        return "";
    }

    public static String getRequestParamByJson(Request request, String key){
        if(request == null){
            return "";
        }

        try{
            RequestBody requestBody = request.body();
            if (requestBody == null) {
                return "";
            }
            // The body is written into a separate buffer so that its bytes can be read back as
            // text here.
            Buffer buffer = new Buffer();
            try {
                requestBody.writeTo(buffer);
            } catch (IOException e) {
                LogUtil.d(ObfuscatedStrings.decode(""), e.getMessage());
                return "";
            }

            // The charset starts as a fixed default and is replaced by the content type's charset
            // when a content type exists; contentType.charset falls back to that same default when
            // the type declares none.
            Charset charset = Charset.forName(ObfuscatedStrings.decode(""));
            MediaType contentType = requestBody.contentType();
            if (contentType != null) {
                charset = contentType.charset(Charset.forName(ObfuscatedStrings.decode("")));
            }
            String data = buffer.readString(charset);
            if (StringUtil.isEmpty(data)) {
                return "";
            }
            try {
                JSONObject jsonObject = new JSONObject(data);
                // getString throws JSONException for a missing key or a body that is not a JSON
                // object, and that becomes an empty string, so an empty result does not
                // distinguish a missing field from an empty one.
                return jsonObject.getString(key);
            } catch (JSONException e) {
                return "";
            }
        }catch (Exception e){
            return "";
        }
    }

    public static boolean isRequestEncryptPacket(Request request) {
        // Any non-empty value of the marker header counts as encrypted; a null request counts as
        // not encrypted.
        String encryptHeaderValue = request == null ? null : request.header(ENCRYPT_HEADER);
        return !TextUtils.isEmpty(encryptHeaderValue);
    }

    public static boolean isResponseDecryptPacket(Response response) {
        String decryptHeaderValue = response == null ? null : response.header(ENCRYPT_HEADER);
        // Unlike the request check, the response must carry one specific header value, not just
        // any value.
        return TextUtils.equals(decryptHeaderValue, ObfuscatedStrings.decode(""));
    }

    public static String mapToJsonStr(Map<String, Object> map) {
        // HTML escaping is turned off so that characters such as <, > and = stay literal instead
        // of becoming unicode escapes, which keeps the JSON text, and any hash taken of it,
        // unchanged.
        return new GsonBuilder().disableHtmlEscaping().create().toJson(map);
    }

    public static String sign(Map<String, Object> params, boolean isEncrypt){
        try {
            Map<String, Object> sortedMap = toSortedMap(params);
            String mapToJsonStr = mapToJsonStr(sortedMap);
            // The daemon receives the sorted JSON and the original map. The hash below is taken
            // from sortedMap, a copy made before this call, so any keys httpSign adds to or
            // removes from params do not reach the hash.
            IxriZaDaemonUtil.httpSign(IxriZaCore.getApplicationContext(), mapToJsonStr, isEncrypt, params);

            String data = mapToJsonStr(sortedMap);
            // Returns the MD5 of the sorted JSON; any error along the way is logged with the
            // parameters and stack trace, and the method then returns an empty string.
            return EncryptUtil.md5(data);
        } catch (Throwable e) {
            try {
                Map<String, String> logExtraMap = new HashMap<>();
                logExtraMap.put(ObfuscatedStrings.decode(""), ObfuscatedStrings.decode(""));
                logExtraMap.put(ObfuscatedStrings.decode(""), params.toString());
                logExtraMap.put(ObfuscatedStrings.decode(""), Log.getStackTraceString(e));
                IxriZaLogger.logError(e, logExtraMap);
            } catch (Throwable e1) {
                LogUtil.e(Log.getStackTraceString(e1));
            }
        }
        return "";
    }

}
