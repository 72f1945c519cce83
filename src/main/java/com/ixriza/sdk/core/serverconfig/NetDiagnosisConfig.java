/*
 * Gson-mapped holder for network diagnosis settings. SerializedName binds the JSON keys domain,
 * download_url and open_ip to the public fields, which are also reachable through plain getters
 * and setters. There are no defaults or validation, so a missing key leaves its field null.
 */
package com.ixriza.sdk.core.serverconfig;

import com.google.gson.annotations.SerializedName;

public class NetDiagnosisConfig {

    @SerializedName("domain")
    public String domain;
    @SerializedName("download_url")
    public String downloadUrl;
    @SerializedName("open_ip")
    public String openIp;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getOpenIp() {
        return openIp;
    }

    public void setOpenIp(String openIp) {
        this.openIp = openIp;
    }

    @Override
    public String toString() {
        // All three fields are printed in quotes; a null field shows up as 'null' through string
        // concatenation.
        return "NetDiagnosisConfig{" +
                "domain='" + domain + '\'' +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", openIp='" + openIp + '\'' +
                '}';
    }
}
