package com.ixriza.sdk.core.http.model;

/**
 * The envelope of every answer of the SDK's servers: a return code ("0" is success), a message and
 * the data.
 */
public class SdkHttpResult {

    public static final String SUCCESS_CODE = "0";

    private String rtnCode;
    private String rtnMsg;
    private Object rspData;

    public boolean isSuccess() {
        return SUCCESS_CODE.equals(rtnCode);
    }

    public String getRtnCode() {
        return rtnCode;
    }

    public String getRtnMsg() {
        return rtnMsg;
    }

    public Object getRspData() {
        return rspData;
    }

    public void setRspData(Object rspData) {
        this.rspData = rspData;
    }

    @Override
    public String toString() {
        return "SdkHttpResult{rtnCode='" + rtnCode + "', rtnMsg='" + rtnMsg + "', rspData=" + rspData + "}";
    }
}
