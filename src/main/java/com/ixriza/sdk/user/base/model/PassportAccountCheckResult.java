/*
 * Holds three flags from a passport account check, filled by Gson from JSON whose lowercase keys
 * the SerializedName annotations map onto the camel-case fields. parse builds a new Gson on each
 * call, and toString joins the flags with StringFog-decoded text pieces.
 */
package com.ixriza.sdk.user.base.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixriza.sdk.user.base.StringFog;

public final class PassportAccountCheckResult {
    @SerializedName("passportcreated")
    public boolean passportCreated;
    @SerializedName("validflag")
    public boolean validFlag;
    @SerializedName("verifiedflag")
    public boolean verifiedFlag;

    /**
     * A missing key leaves its flag false, the Java default for boolean; a null or empty input
     * makes Gson return null rather than an object.
     */
    public static PassportAccountCheckResult parse(String json) {
        return new Gson().fromJson(json, PassportAccountCheckResult.class);
    }

    public boolean isPassportCreated() {
        return passportCreated;
    }

    public boolean isValidFlag() {
        return validFlag;
    }

    public boolean isVerifiedFlag() {
        return verifiedFlag;
    }

    public void setPassportCreated(boolean passportCreated) {
        this.passportCreated = passportCreated;
    }

    public void setValidFlag(boolean validFlag) {
        this.validFlag = validFlag;
    }

    public void setVerifiedFlag(boolean verifiedFlag) {
        this.verifiedFlag = verifiedFlag;
    }

    @Override
    public String toString() {
        return StringFog.decrypt("") + passportCreated +
                StringFog.decrypt("") + validFlag +
                StringFog.decrypt("") + verifiedFlag + '}';
    }
}
