package com.ixriza.sdk.push.base.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a push's payload. It travels as JSON in the tap intent of a notification and is
 * stored until the opened push is handled.
 */
public class PushInfo {

    @SerializedName("customInfo")
    public CustomInfo customInfo;
    // JSON text from the push server; its "taskid" names the push task.
    @SerializedName("msgInfo")
    public String msgInfo;
    // URL of the image shown as the large icon.
    @SerializedName("pushImage")
    public String pushImage;

    public CustomInfo getCustomInfo() {
        return customInfo;
    }

    public String getMsgInfo() {
        return msgInfo;
    }

    public String getPushImage() {
        return pushImage;
    }

    /**
     * The action a push asks for and its data, a JSON object as text.
     */
    public static class CustomInfo {
        @SerializedName("action")
        public String action;
        @SerializedName("data")
        public String data;

        public String getAction() {
            return action;
        }

        public String getData() {
            return data;
        }
    }
}
