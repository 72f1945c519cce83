/*
 * Uploads one local file as a multipart POST and reports the outcome through a
 * FileUploaderCallback. The request part is a signed body built by SdkRequestBodyFactory from the
 * app id and a fixed field. The file part is named by fileId or the file's name. The call runs
 * through IxriZaHttp with an observer that turns the response data into two strings for the
 * callback, and every callback call is null-guarded.
 */
package com.ixriza.sdk.core.http.api;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixriza.sdk.component.http.IxriZaHttp;
import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.ObfuscatedStrings;
import com.ixriza.sdk.core.http.SdkRequestBodyFactory;
import com.ixriza.sdk.core.http.model.SdkHttpResult;
import com.ixriza.sdk.core.http.observer.SdkHttpResultObserver;
import com.ixriza.sdk.core.util.GsonUtil;

import okhttp3.MediaType;
import okhttp3.MultipartBody;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

public class FileTransmitter {

    public static void uploadFile(String filePath, String fileId, final FileUploaderCallback callback) {
        try {
            // These fields pass through createRequestBody as the encoded data value, not as the
            // common fields.
            Map<String, Object> commonMap = new HashMap<>(4);
            commonMap.put(ObfuscatedStrings.decode(""), IxriZaCore.getGameAppId());
            commonMap.put(ObfuscatedStrings.decode(""), ObfuscatedStrings.decode(""));
            File file = new File(filePath);
            // A missing file fails right away without any network call.
            if (file.exists()) {
                RequestBody requestFile = RequestBody.create(MediaType.parse(ObfuscatedStrings.decode("")), file);
                // A null or empty fileId falls back to the file's own name as the part's file
                // name.
                MultipartBody.Part formData = MultipartBody.Part.createFormData(ObfuscatedStrings.decode(""), TextUtils.isEmpty(fileId) ? file.getName() : fileId, requestFile);
                RequestBody requestBody = SdkRequestBodyFactory.createRequestBody(commonMap);
                IxriZaHttp.execute(SdkBaseApiServiceFactory.getSdkBaseApiService().upload(requestBody, formData), new SdkHttpResultObserver() {
                    @Override
                    public void onSuccess(String rspData) {
                        try {
                            JsonParser parser = new JsonParser();
                            // Throws when rspData is not a JSON object. The catch below turns that
                            // into a failure callback, as it does for a field that cannot be read
                            // as a string or an exception thrown by callback.onSuccess.
                            JsonObject object = parser.parse(rspData).getAsJsonObject();
                            String primaryValue = "";
                            String secondaryValue = "";
                            if (object != null) {
                                // Each field is optional and defaults to an empty string when
                                // absent.
                                primaryValue = object.has(ObfuscatedStrings.decode("")) ? object.get(ObfuscatedStrings.decode("")).getAsString() : "";
                                secondaryValue = object.has(ObfuscatedStrings.decode("")) ? object.get(ObfuscatedStrings.decode("")).getAsString() : "";
                            }
                            if (callback != null) {
                                callback.onSuccess(primaryValue, secondaryValue);
                            }
                        } catch (Throwable e) {
                            if (callback != null) {
                                callback.onFailure(ObfuscatedStrings.decode(""));
                            }
                        }
                    }

                    @Override
                    public void onFailed(Throwable e) {
                        super.onFailed(e);
                        if (callback != null) {
                            callback.onFailure(ObfuscatedStrings.decode(""));
                        }
                    }

                    @Override
                    public void doOnNext(SdkHttpResult result) {
                        // onSuccess parses its argument as JSON, so rspData is serialized to JSON
                        // text here before the base observer handles the result.
                        result.setRspData(GsonUtil.toJsonStr(result.getRspData()));
                        super.doOnNext(result);
                    }
                });
            } else {
                if (callback != null) {
                    callback.onFailure(ObfuscatedStrings.decode(""));
                }
            }
        } catch (Throwable e) {
            // Any exception while building or submitting the call is logged and reported by its
            // string form.
            IxriZaLogger.logError(e);
            if (callback != null) {
                callback.onFailure(String.valueOf(e));
            }
        }
    }
}
