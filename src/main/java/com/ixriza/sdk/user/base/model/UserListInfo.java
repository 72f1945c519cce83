/*
 * Plain data holder for one entry of a user list, with public fields plus a getter and setter for
 * each; nothing in the class fills, checks or converts them.
 */
package com.ixriza.sdk.user.base.model;

public class UserListInfo {

    /**
     * Kept alongside mobile; the class stores both and never derives one from the other.
     */
    public String  encryptMobile;
    /**
     * Unlike the String fields, this long defaults to 0 rather than null when it is never set.
     */
    public long    logintime;
    public String  mobile;
    public String  name;
    public String  regionCode;
    public String  userid;

    public String getEncryptMobile() {
        return encryptMobile;
    }

    public long getLogintime() {
        return logintime;
    }

    public String getMobile() {
        return mobile;
    }

    public String getName() {
        return name;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public String getUserid() {
        return userid;
    }

    public void setEncryptMobile(String encryptMobile) {
        this.encryptMobile = encryptMobile;
    }

    public void setLogintime(long logintime) {
        this.logintime = logintime;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }
}
