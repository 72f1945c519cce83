package com.ixriza.sdk.push.base.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a push as the provider module received it: the parsed payload, the raw payload
 * text "u", the title and body shown and the id the notification is posted under.
 */
public class ReceivedPushData {

    @SerializedName("pushInfo")
    public PushInfo pushInfo;
    @SerializedName("u")
    public String u;
    @SerializedName("title")
    public String title;
    @SerializedName("body")
    public String body;
    @SerializedName("notifyId")
    public int notifyId;

    public PushInfo getPushInfo() {
        return pushInfo;
    }

    public String getU() {
        return u;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public int getNotifyId() {
        return notifyId;
    }
}
