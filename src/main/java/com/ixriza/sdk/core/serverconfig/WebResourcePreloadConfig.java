package com.ixriza.sdk.core.serverconfig;

import com.google.gson.annotations.SerializedName;

/**
 * An H5 page whose resources are preloaded: the pattern its URL matches and the version of the
 * preloaded resources.
 */
public class WebResourcePreloadConfig {

    @SerializedName("matchKey")
    public String matchKey;
    @SerializedName("version")
    public String version;

    public String getMatchKey() {
        return matchKey;
    }

    public String getVersion() {
        return version;
    }
}
