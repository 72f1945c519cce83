/*
 * Holds the remote SDK configuration as a plain Gson-mapped object: each public field is filled
 * from the JSON key in its @SerializedName. The class has an implicit no-argument constructor, so
 * Gson runs the field initializers, and a key missing from the JSON keeps the initializer value or
 * the Java default. Most accessors return the raw field. A few turn zero, out-of-range or empty
 * values into usable ones: getNetTraceRate, getNetPingCount, getMsgCountPollInterval and the two
 * H5 version getters. The RT voice, aid and category server lists may contain the marker "all",
 * which the matching ...OpenAll methods test for.
 */
package com.ixriza.sdk.core.serverconfig;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class ServerConfig {
    /**
     * Lower bound used by getNetTraceRate. A stored value below it, including the 0 left when the
     * key is missing, reads as 300.
     */
    public static final int DEFAULT_NET_TRACE_RATE = 300;
    /**
     * Returned by getNetPingCount when the stored count is zero or negative, which includes a
     * missing key.
     */
    public static final int DEFAULT_NET_PING_COUNT = 10;
    /**
     * Upper cap in getNetPingCount: a stored 50 reads as 30.
     */
    public static final int MAX_NET_PING_COUNT = 30;
    /**
     * Floor for getMsgCountPollInterval, applied the same way as DEFAULT_NET_TRACE_RATE.
     */
    public static final int DEFAULT_MSG_COUNT_POLL_INTERVAL = 300;
    /**
     * Version stamp of this config. ServerConfigManager sends it with the next config request and
     * keeps a fetched config only when this value is above zero.
     */
    @SerializedName("updateTime")
    public long updateTime = 0;
    @SerializedName("netIpList")
    public List<String> netIpList;

    @SerializedName("msgCountPollInterval")
    public int msgCountPollInterval;
    @SerializedName("countryVersion")
    public String countryVersion;
    @SerializedName("currentRegionCode")
    public String currentRegionCode;
    /**
     * Kept as the raw JSON string, not parsed into a boolean; toString prints it unquoted.
     */
    @SerializedName("isGuide")
    public String isGuide;
    @SerializedName("isSettingGuide")
    public String isSettingGuide;
    /**
     * Explicitly false, so tracing stays off when the key is absent.
     */
    @SerializedName("netTraceEnable")
    public boolean netTraceEnable = false;
    @SerializedName("netTraceRate")
    public int netTraceRate;
    @SerializedName("netPingCount")
    public int netPingCount;
    @SerializedName("threadEnable")
    public boolean threadEnable;
    @SerializedName("threadRate")
    public int threadRate;
    @SerializedName("threadThreshold")
    public int threadThreshold;
    @SerializedName("imServerId")
    public List<String> imServerId;
    @SerializedName("agoraProxy")
    public boolean agoraProxy;
    @SerializedName("privacyPolicyUrl")
    public String privacyPolicyUrl;
    @SerializedName("termsForUsageUrl")
    public String termsForUsageUrl;
    /**
     * Interpreted only through isIMOn. Any text other than the exact lowercase "on" counts as off.
     */
    @SerializedName("imSwitch")
    public String imSwitch;
    @SerializedName("entryList")
    public List<String> entryList;
    @SerializedName("safePass")
    public boolean safePass;
    @SerializedName("isSupportFormReport")
    public boolean isSupportFormReport;
    @SerializedName("safePassServerList")
    public List<String> safePassServerList;
    @SerializedName("safePassVipList")
    public List<String> safePassVipList;
    @SerializedName("boardUrlReg")
    public String boardUrlReg;
    @SerializedName("postUrlReg")
    public String postUrlReg;
    @SerializedName("communityH5Url")
    public String communityH5Url;
    @SerializedName("communityH5Version")
    public String communityH5Version;
    @SerializedName("shareUrl")
    public String shareUrl;
    @SerializedName("imPlatform")
    public String imPlatform;
    @SerializedName("avatarPrefix")
    public String avatarPrefix;

    @SerializedName("accountDeleteAndroid")
    public boolean accountDeleteAndroid;
    @SerializedName("lotteryUrl")
    public String lotteryUrl;
    @SerializedName("gameSupportDomain")
    public String gameSupportDomain;
    @SerializedName("maxNewIssueCount")
    public int maxNewIssueCount;
    @SerializedName("eventH5Version")
    public String eventH5Version;

    /**
     * Defaults to true, so H5 preloading stays on unless the server sends false.
     */
    @SerializedName("isPreloadH5")
    public boolean isPreloadH5 = true;

    @SerializedName("supportH5Url")
    public String supportH5Url;

    @SerializedName("restartSupport")
    public boolean restartSupport;

    /**
     * May contain the marker "all", which isRTVoiceOpenAll checks for.
     */
    @SerializedName("rtvoiceServerIds")
    public List<String> rtvoiceServerIds;

    @SerializedName("ucGaUrl")
    public String ucGaUrl;

    /**
     * Same shape as apiLogList: a group key mapped to a list of API path entries.
     */
    @SerializedName("excludeApiList")
    public Map<String, List<String>> excludeApiList;

    /**
     * Explicitly false, so H5 caching is off when the key is missing.
     */
    @SerializedName("isH5LoadCache")
    public boolean isH5LoadCache = false;

    @SerializedName("supportH5Version")
    public String supportH5Version;
    /**
     * Defaults to true when the server omits the key.
     */
    @SerializedName("isOpenSocialH5")
    public boolean isOpenSocialH5 = true;

    @SerializedName("aidServerList")
    public List<String> aidServerList;
    @SerializedName("categoryServerList")
    public List<String> categoryServerList;
    @SerializedName("payUrl")
    public String payUrl;
    @SerializedName("formUrl")
    public String formUrl;
    /**
     * Nested logger settings. ServerConfigManager converts them into the SDK logger's LogConfig
     * after each config request completes.
     */
    @SerializedName("sdkLogger")
    public LoggerConfig sdkLogger;
    /**
     * Defaults to true when the key is absent.
     */
    @SerializedName("notificationClearAll")
    public boolean notificationClearAll = true;
    /**
     * The fallback built by ServerConfigManager.defaultServerConfig sets this to 1. A config
     * parsed from JSON without the key leaves it at 0.
     */
    @SerializedName("apiLogRate")
    public int apiLogRate;
    /**
     * In the fallback config this holds group "uc" mapped to ["all"] and group "common" mapped to
     * ["config/getConfig"].
     */
    @SerializedName("apiLogList")
    public Map<String, List<String>> apiLogList;

    @SerializedName("preloadList")
    public List<WebResourcePreloadConfig> preloadList;

    @SerializedName("isH5TraceEnable")
    public boolean isH5TraceEnable;
    @SerializedName("adPreloadTimeout")
    public String adPreloadTimeout;

    /**
     * Defaults to false. It has a getter but no setter, so it changes only through deserialization
     * or direct field access.
     */
    @SerializedName("pushDataReport")
    public boolean pushDataReport = false;

    @SerializedName("fbType")
    public String fbType;

    @SerializedName("diagnosisConfig")
    public NetDiagnosisConfig diagnosisConfig;

    /**
     * Exposed through isPullMsgBySlientNotify and its setter under the same spelling as the JSON
     * key.
     */
    @SerializedName("pullMsgBySlientNotify")
    public boolean pullMsgBySlientNotify;

    public List<WebResourcePreloadConfig> getPreloadList() {
        return preloadList;
    }

    public boolean isPullMsgBySlientNotify() {
        return pullMsgBySlientNotify;
    }

    public void setPullMsgBySlientNotify(boolean pullMsgBySlientNotify) {
        this.pullMsgBySlientNotify = pullMsgBySlientNotify;
    }

    public NetDiagnosisConfig getDiagnosisConfig() {
        return diagnosisConfig;
    }

    public void setDiagnosisConfig(NetDiagnosisConfig diagnosisConfig) {
        this.diagnosisConfig = diagnosisConfig;
    }

    public boolean isPushDataReport() {
        return pushDataReport;
    }

    public String getFbType() {
        return fbType;
    }

    public void setFbType(String fbType) {
        this.fbType = fbType;
    }

    public String getAdPreloadTimeout() {
        return adPreloadTimeout;
    }

    public void setAdPreloadTimeout(String adPreloadTimeout) {
        this.adPreloadTimeout = adPreloadTimeout;
    }

    public boolean isH5TraceEnable() {
        return isH5TraceEnable;
    }

    public void setH5TraceEnable(boolean h5TraceEnable) {
        isH5TraceEnable = h5TraceEnable;
    }

    public String getIsSettingGuide() {
        return isSettingGuide;
    }

    public void setIsSettingGuide(String isSettingGuide) {
        this.isSettingGuide = isSettingGuide;
    }

    public String getIsGuide() {
        return isGuide;
    }

    public void setIsGuide(String isGuide) {
        this.isGuide = isGuide;
    }

    public String getCountryVersion() {
        return countryVersion;
    }

    public void setCountryVersion(String version) {
        this.countryVersion = version;
    }

    public String getCurrentRegionCode() {
        return currentRegionCode;
    }

    public void setCurrentRegionCode(String region) {
        this.currentRegionCode = region;
    }

    public boolean isNotificationClearAll() {
        return notificationClearAll;
    }

    public void setApiLogRate(int apiLogRate) {
        this.apiLogRate = apiLogRate;
    }

    public void setApiLogList(Map<String, List<String>> apiLogList) {
        this.apiLogList = apiLogList;
    }

    public Map<String, List<String>> getApiLogList() {
        return apiLogList;
    }

    public int getApiLogRate() {
        return apiLogRate;
    }

    public int getThreadRate() {
        return threadRate;
    }

    public void setThreadRate(int threadRate) {
        this.threadRate = threadRate;
    }

    public int getThreadThreshold() {
        return threadThreshold;
    }

    public void setThreadThreshold(int threadThreshold) {
        this.threadThreshold = threadThreshold;
    }

    public boolean isThreadEnable() {
        return threadEnable;
    }

    public void setThreadEnable(boolean threadEnable) {
        this.threadEnable = threadEnable;
    }

    public List<String> getNetIpList() {
        return netIpList;
    }

    public void setNetIpList(List<String> netIpList) {
        this.netIpList = netIpList;
    }

    public void setNetTraceRate(int netTraceRate) {
        this.netTraceRate = netTraceRate;
    }

    public int getNetTraceRate() {
        // Clamps from below only. A stored 120 returns 300, a stored 600 returns 600, and there is
        // no upper limit.
        return netTraceRate < DEFAULT_NET_TRACE_RATE ? DEFAULT_NET_TRACE_RATE : netTraceRate;
    }

    public void setNetPingCount(int netPingCount) {
        this.netPingCount = netPingCount;
    }

    public int getNetPingCount() {
        // Zero covers both an explicit 0 and a missing key. For example, -5 or 0 returns 10.
        if (netPingCount <= 0) {
            return DEFAULT_NET_PING_COUNT;
        }

        // For example, 45 returns 30, while 20 falls through unchanged.
        if (netPingCount > MAX_NET_PING_COUNT) {
            return MAX_NET_PING_COUNT;
        }

        return netPingCount;
    }

    public void setNetTraceEnable(boolean netTraceEnable) {
        this.netTraceEnable = netTraceEnable;
    }

    public boolean isNetTraceEnable() {
        return this.netTraceEnable;
    }

    public int getMsgCountPollInterval() {
        // Same floor rule as getNetTraceRate: a stored 0 or 100 returns 300, and 900 returns 900.
        return msgCountPollInterval < DEFAULT_MSG_COUNT_POLL_INTERVAL ? DEFAULT_MSG_COUNT_POLL_INTERVAL : msgCountPollInterval;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setExcludeApiList(Map<String, List<String>> excludeApiList) {
        this.excludeApiList = excludeApiList;
    }

    public Map<String, List<String>> getExcludeApiList() {
        return excludeApiList;
    }

    public boolean isAgoraProxy() {
        return agoraProxy;
    }

    public void setAgoraProxy(boolean agoraProxy) {
        this.agoraProxy = agoraProxy;
    }

    public List<String> getImServerId() {
        return imServerId;
    }

    public void setImServerId(List<String> serverIds) {
        this.imServerId = serverIds;
    }

    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

    public String getTermsForUsageUrl() {
        return termsForUsageUrl;
    }

    public boolean isIMOn() {
        // Calling equals on the constant makes a null imSwitch return false instead of throwing.
        return "on".equals(imSwitch);
    }

    public void setImSwitch(String imSwitch) {
        this.imSwitch = imSwitch;
    }

    public String getImSwitch() {
        return this.imSwitch;
    }

    public List<String> getEntryList() {
        return entryList;
    }

    public List<String> getSafePassServerList() {
        return safePassServerList;
    }

    public List<String> getSafePassVipList() {
        return safePassVipList;
    }

    public List<String> getH5Domain() {
        // Reads the h5Domain field declared further down the class. Gson maps it from JSON no
        // matter where it is declared.
        return h5Domain;
    }

    public void setH5Domain(List<String> h5Domain) {
        this.h5Domain = h5Domain;
    }

    public boolean isSafePass() {
        return safePass;
    }

    public String getBoardUrlReg() {
        return boardUrlReg;
    }

    public String getPostUrlReg() {
        return postUrlReg;
    }

    public String getCommunityH5Url() {
        return communityH5Url;
    }

    public String getCommunityH5Version() {
        // A null or empty version falls back to "1.0.0", because TextUtils.isEmpty treats the two
        // the same way.
        return TextUtils.isEmpty(communityH5Version) ? "1.0.0" : communityH5Version;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public String getImPlatform() {
        return imPlatform;
    }

    public void setImPlatform(String imPlatform) {
        this.imPlatform = imPlatform;
    }

    public String getAvatarPrefix() {
        return avatarPrefix;
    }

    public boolean isAccountDeleteAndroid() {
        return accountDeleteAndroid;
    }

    public void setAccountDeleteAndroid(boolean accountDeleteAndroid) {
        this.accountDeleteAndroid = accountDeleteAndroid;
    }

    public String getLotteryUrl() {
        return lotteryUrl;
    }

    public String getGameSupportDomain() {
        return gameSupportDomain;
    }

    public int getMaxNewIssueCount() {
        return maxNewIssueCount;
    }

    public String getEventH5Version() {
        return eventH5Version;
    }

    public boolean isPreloadH5() {
        return isPreloadH5;
    }

    public String getSupportH5Url() {
        return supportH5Url;
    }

    public boolean isRestartSupport() {
        return restartSupport;
    }

    public List<String> getRtvoiceServerIds() {
        return rtvoiceServerIds;
    }

    public boolean isRTVoiceOpenAll() {
        // True only when the list exists and has an exact "all" entry. A null list or a list of
        // specific ids returns false.
        return this.rtvoiceServerIds != null && this.rtvoiceServerIds.contains("all");
    }

    public String getUcGaUrl() {
        return ucGaUrl;
    }

    public void setUcGaUrl(String gaUrl) {
        this.ucGaUrl = gaUrl;
    }

    public boolean isH5LoadCache() {
        return isH5LoadCache;
    }

    public String getSupportH5Version() {
        // Same fallback as getCommunityH5Version: null or empty reads as "1.0.0".
        return TextUtils.isEmpty(supportH5Version) ? "1.0.0" : supportH5Version;
    }

    public boolean isOpenSocialH5() {
        return isOpenSocialH5;
    }

    public List<String> getAidServerList() {
        return aidServerList;
    }

    public boolean isAidOpenAll() {
        // Same test as isRTVoiceOpenAll, applied to aidServerList. A null list means false.
        return this.aidServerList!= null && this.aidServerList.contains("all");
    }

    public List<String> getCategoryServerList() {
        return categoryServerList;
    }

    public boolean isCategoryOpenAll() {
        // Same "all" marker test, applied to categoryServerList.
        return this.categoryServerList != null && this.categoryServerList.contains("all");
    }

    public String getPayUrl() {
        return payUrl;
    }

    public String getFormUrl() {
        return formUrl;
    }

    public LoggerConfig getSdkLogger() {
        return sdkLogger;
    }

    public boolean isSupportFormReport() {
        return isSupportFormReport;
    }


    public void setSdkLogger(LoggerConfig sdkLogger) {
        this.sdkLogger = sdkLogger;
    }

    /**
     * Declared after the accessors but mapped by Gson like every other field.
     */
    @SerializedName("h5Domain")
    public List<String> h5Domain;

    public void setPreloadList(List<WebResourcePreloadConfig> preloadList) {
        this.preloadList = preloadList;
    }

    @Override
    public String toString() {
        // Builds a debug string in its own field order. String fields are wrapped in single quotes
        // only for the first group, and the nested LoggerConfig, preload entries and diagnosis
        // config print through their own toString.
        return "ServerConfig{" +
                "updateTime=" + updateTime +
                ", boardUrlReg='" + boardUrlReg + '\'' +
                ", postUrlReg='" + postUrlReg + '\'' +
                ", communityH5Url='" + communityH5Url + '\'' +
                ", communityH5Version='" + communityH5Version + '\'' +
                ", shareUrl='" + shareUrl + '\'' +
                ", msgCountPollInterval=" + msgCountPollInterval +
                ", lotteryUrl='" + lotteryUrl + '\'' +
                ", gameSupportDomain='" + gameSupportDomain + '\'' +
                ", eventH5Version='" + eventH5Version + '\'' +
                ", isPreloadH5=" + isPreloadH5 +
                ", supportH5Url='" + supportH5Url + '\'' +
                ", restartSupport=" + restartSupport +
                ", rtvoiceServerIds=" + rtvoiceServerIds +
                ", isH5LoadCache=" + isH5LoadCache +
                ", supportH5Version='" + supportH5Version + '\'' +
                ", isSupportFormReport=" + isSupportFormReport +
                ", avatarPrefix='" + avatarPrefix + '\'' +
                ", aidServerList=" + aidServerList +
                ", categoryServerList=" + categoryServerList +
                ", entryList=" + entryList +
                ", maxNewIssueCount=" + maxNewIssueCount +
                ", payUrl='" + payUrl + '\'' +
                ", formUrl='" + formUrl + '\'' +
                ", isOpenSocialH5=" + isOpenSocialH5 +
                ", safePass=" + safePass +
                ", safePassServerList=" + safePassServerList +
                ", safePassVipList=" + safePassVipList +
                ", sdkLogger=" + sdkLogger +
                ", privacyPolicyUrl='" + privacyPolicyUrl + '\'' +
                ", termsForUsageUrl='" + termsForUsageUrl + '\'' +
                ", netIpList=" + netIpList +
                ", netTraceEnable=" + netTraceEnable +
                ", netTraceRate=" + netTraceRate +
                ", netPingCount=" + netPingCount +
                ", threadEnable=" + threadEnable +
                ", threadRate=" + threadRate +
                ", threadThreshold=" + threadThreshold +
                ", notificationClearAll=" + notificationClearAll +
                ", pushDataReport=" + pushDataReport +
                ", preloadList=" + preloadList +
                ", isGuide=" + isGuide +
                ", countryVersion=" + countryVersion +
                ", adPreloadTimeout=" + adPreloadTimeout +
                ", fbType=" + fbType +
                ", diagnosisConfig=" + diagnosisConfig +
                '}';
    }
}
