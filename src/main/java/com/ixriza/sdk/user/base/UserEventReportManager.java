/*
 * Builds event payloads for account flows such as security codes, account switching, page views,
 * email verification, password reset, button clicks and mobile failures, and sends them down one
 * of three paths. The security-code events go through logEvent to
 * ReportProvider.reportBusinessData, with device and game fields from getBaseRequestMap. Flow
 * events go to ReportProvider.reportBusinessDataToKafka under KAFKA_TOPIC, each tagged with the
 * shared flowId. Failure diagnostics go to IxriZaLogger.logInfo inside try/catch. The single
 * instance's flowId is null until genFlowId runs, so callers should generate it at the start of a
 * flow before reporting events that must be correlated.
 */
package com.ixriza.sdk.user.base;

import android.text.TextUtils;
import android.util.Log;

import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.component.util.DateTimeUtil;
import com.ixriza.sdk.component.util.DeviceUtil;
import com.ixriza.sdk.component.util.EncryptUtil;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.http.observer.SdkHttpResultObserver;
import com.ixriza.sdk.core.provider.ReportProvider;
import com.ixriza.sdk.core.util.GsonUtil;
import com.ixriza.sdk.user.base.model.AccountInfo;
import com.ixriza.sdk.user.base.model.CountryMobileAreaCodeInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one mutable field, flowId; everything else is built per call, so each report method works
 * from its arguments, flowId and the account or game state it reads.
 */
public class UserEventReportManager {

    public static final int RESULT_PASSWORD_NOT_MATCH = 2;
    public static final int RESULT_PASSWORD_OUT_OF_RANGE = 1;

    /**
     * Passed as the topic to every Kafka report in this class; changing it moves all flow events
     * at once.
     */
    public static final String KAFKA_TOPIC = StringFog.decrypt("");

    /**
     * Also used as a map key in reportLoginFailedWithDefaultPWD, so changing its value renames
     * that reported field.
     */
    public static final String SOURCE_ACCOUNT = StringFog.decrypt("");
    public static final String SOURCE_BIND_ACCOUNT = StringFog.decrypt("");
    public static final String SOURCE_SECURITY_CODE_VERIFY = StringFog.decrypt("");
    public static final String TYPE_SECURITY_CODE_CLICK_OPEN = StringFog.decrypt("");
    public static final String TYPE_SECURITY_CODE_CLICK_CLOSE = StringFog.decrypt("");
    public static final String TYPE_EMAIL_VERIFY_GUIDE_NEXT = StringFog.decrypt("");
    public static final String TYPE_EMAIL_VERIFY_GUIDE_NOW = StringFog.decrypt("");

    public static final String TYPE_EMAIL_VERIFY_OPT_SOURCE_REGISTER = StringFog.decrypt("");
    public static final String TYPE_EMAIL_VERIFY_OPT_SOURCE_BIND = StringFog.decrypt("");
    public static final String TYPE_EMAIL_VERIFY_OPT_SOURCE_SETTING = StringFog.decrypt("");
    public static final String TYPE_EMAIL_VERIFY_OPT_SOURCE_OTHER = StringFog.decrypt("");
    /**
     * Also used as the key for the email value in reportEmailVerifyForGuide.
     */
    public static final String TYPE_ACCOUNT_EMAIL = StringFog.decrypt("");
    /**
     * Also used as the key for the mobile number in the verify, SMS, register, bind and login
     * failure reports.
     */
    public static final String TYPE_ACCOUNT_MOBILE = StringFog.decrypt("");
    public static final String TYPE_ACCOUNT_SWITCH_OPT_SOURCE_EMAIL_REG = StringFog.decrypt("");
    public static final String TYPE_ACCOUNT_SWITCH_OPT_SOURCE_EMAIL_LOGIN = StringFog.decrypt("");
    public static final String TYPE_ACCOUNT_SWITCH_OPT_SOURCE_MOBILE_REG = StringFog.decrypt("");
    public static final String TYPE_ACCOUNT_SWITCH_OPT_SOURCE_MOBILE_LOGIN = StringFog.decrypt("");

    /**
     * reportRestPwd picks one of these four values when the caller passes no optSource.
     */
    public static final String TYPE_RETSET_PWD_OPT_SOURCE_CHANGE_PWD = StringFog.decrypt("");
    public static final String TYPE_RETSET_PWD_OPT_SOURCE_SWITCH = StringFog.decrypt("");
    public static final String TYPE_RETSET_PWD_OPT_SOURCE_BIND = StringFog.decrypt("");
    public static final String TYPE_RETSET_PWD_OPT_SOURCE_OTHER = StringFog.decrypt("");
    public static final String TYPE_RETSET_PWD_WAY_EMAIL = StringFog.decrypt("");
    public static final String TYPE_RETSET_PWD_WAY_MOBILE = StringFog.decrypt("");
    public static final String TYPE_RETSET_PWD_WAY_SERVICE = StringFog.decrypt("");

    public static final String TYPE_RETSET_PWD_WAY_VERIFY_EMAIL = StringFog.decrypt("");
    public static final String TYPE_PAGE_PV_ENTER = StringFog.decrypt("");
    public static final String TYPE_PAGE_PV_LEAVE = StringFog.decrypt("");


    public static final String TYPE_PAGE_BUTTON_NEXT = StringFog.decrypt("");
    public static final String TYPE_PAGE_BUTTON_CONFIRM = StringFog.decrypt("");
    public static final String TYPE_PAGE_BUTTON_SETTING = StringFog.decrypt("");
    public static final String TYPE_PAGE_BUTTON_FORGET_PWD = StringFog.decrypt("");
    public static final String TYPE_PAGE_RESULT_EMAIL_LOGIN = StringFog.decrypt("");
    public static final String TYPE_PAGE_RESULT_EMAIL_REG = StringFog.decrypt("");
    public static final String TYPE_PAGE_RESULT_MOBILE_LOGIN = StringFog.decrypt("");
    public static final String TYPE_PAGE_RESULT_MOBILE_REG = StringFog.decrypt("");
    public static final String TYPE_RESULT_SUCCESS = StringFog.decrypt("");
    public static final String TYPE_RESULT_FAIL = StringFog.decrypt("");

    public static final String TYPE_PV_UC_CENTER = StringFog.decrypt("");
    public static final String TYPE_PV_UC_SETTING = StringFog.decrypt("");
    public static final String TYPE_PV_UC_LAUNCH_LOGIN = StringFog.decrypt("");


    public static final String TYPE_PV_UC_EMAIL_LOGIN_CHECK = StringFog.decrypt("");
    public static final String TYPE_PV_UC_EMAIL_LOGIN_SIGNIN = StringFog.decrypt("");
    public static final String TYPE_PV_UC_EMAIL_LOGIN_REGISTER = StringFog.decrypt("");


    public static final String TYPE_PV_UC_MOBILE_LOGIN_CHECK = StringFog.decrypt("");
    public static final String TYPE_PV_UC_MOBILE_LOGIN_SIGNIN = StringFog.decrypt("");
    public static final String TYPE_PV_UC_MOBILE_LOGIN_REGISTER = StringFog.decrypt("");


    /**
     * volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a reference to a partly built instance.
     */
    public static volatile UserEventReportManager userEventReportManager;

    /**
     * Shared by every Kafka report; it stays null until genFlowId is called, and HashMap stores
     * that null as the value.
     */
    public String flowId;

    /**
     * Hashes the user id concatenated with the current time in seconds. For example, id "42" and
     * time 1000 hash "421000", so two calls for the same user within the same second give the same
     * flowId.
     */
    public void genFlowId() {
        flowId = EncryptUtil.md5(AccountManager.getInstance().getUserId()
                + DateTimeUtil.getCurrentTimeBySecond());
    }

    /**
     * Lazy double-checked creation: the unsynchronized check skips locking once the instance
     * exists, and the second check inside the lock stops two racing threads from each making one.
     */
    public static UserEventReportManager getInstance() {
        if (userEventReportManager == null) {
            synchronized (UserEventReportManager.class) {
                if (userEventReportManager == null) {
                    userEventReportManager = new UserEventReportManager();
                }
            }
        }
        return userEventReportManager;
    }


    /**
     * Returns a new map on every call, so callers can add their own keys without affecting other
     * reports.
     */
    private Map<String, Object> getBaseRequestMap() {
        Map<String, Object> params = new HashMap<>();
        // Milliseconds are divided down to whole seconds and stored as an int; for example,
        // 1,500,999 ms becomes 1500.
        params.put(StringFog.decrypt(""), (int) (System.currentTimeMillis() / 1000));
        params.put(StringFog.decrypt(""), DeviceUtil.getOS());
        params.put(StringFog.decrypt(""), IxriZaCore.getGamePlayerId());
        params.put(StringFog.decrypt(""), IxriZaCore.getGameServerId());
        params.put(StringFog.decrypt(""), IxriZaCore.getGameLanguageStr());
        return params;
    }

    /**
     * The only path to reportBusinessData; unlike the Kafka reports, events sent here carry no
     * flowId.
     */
    private void logEvent(String type, Map<String, Object> params) {
        ReportProvider.reportBusinessData(type, params);
    }

    /**
     * The five identityType methods below share one shape: base fields plus identityType under a
     * fixed key. Only the event name passed to logEvent differs.
     */
    public void logSecurityCodeSetByClient(int identityType) {
        Map<String, Object> params = getBaseRequestMap();
        params.put(StringFog.decrypt(""), identityType);
        logEvent(StringFog.decrypt(""), params);
    }

    public void logSecurityCodeModifyByClient(int identityType) {
        Map<String, Object> params = getBaseRequestMap();
        params.put(StringFog.decrypt(""), identityType);
        logEvent(StringFog.decrypt(""), params);
    }

    public void logSecurityCodeCloseByClient(int identityType) {
        Map<String, Object> params = getBaseRequestMap();
        params.put(StringFog.decrypt(""), identityType);
        logEvent(StringFog.decrypt(""), params);
    }

    public void logSecurityCodeCloseByMailByClient(int identityType) {
        Map<String, Object> params = getBaseRequestMap();
        params.put(StringFog.decrypt(""), identityType);
        logEvent(StringFog.decrypt(""), params);
    }

    public void logSecurityCodeVerifyByClient(int identityType) {
        Map<String, Object> params = getBaseRequestMap();
        params.put(StringFog.decrypt(""), identityType);
        logEvent(StringFog.decrypt(""), params);
    }

    /**
     * Both values are reported as the caller passes them, with no empty check; null is stored as a
     * null value.
     */
    public void logSecurityCodeClick(String haveSecurityCode, String verifyCodeType) {
        Map<String, Object> params = getBaseRequestMap();
        params.put(StringFog.decrypt(""), haveSecurityCode);
        params.put(StringFog.decrypt(""), verifyCodeType);
        logEvent(StringFog.decrypt(""), params);
    }

    /**
     * 账号切换/修改事件上报
     * *source 来源
     * way 方式
     * action 操作类型
     * result 结果
     */

    public void reportAccountModify(String source, String way, String action, String result) {
        // Unlike logEvent callers, this map has no base device or game fields; it holds only the
        // four arguments plus flowId.
        Map<String, Object> params = new HashMap<>();
        params.put(StringFog.decrypt(""), source);
        params.put(StringFog.decrypt(""), way);
        params.put(StringFog.decrypt(""), action);
        params.put(StringFog.decrypt(""), result);
        params.put(StringFog.decrypt(""), flowId);
        ReportProvider.reportBusinessDataToKafka(KAFKA_TOPIC, StringFog.decrypt(""), params);
    }

    /**
     * 上报PV
     *
     * @param pvType    类型
     * @param pageLabel 页面标记
     */
    public void reportPagePV(String pvType, String pageLabel) {
        // A page view with a null or empty label is dropped; pvType is not checked and may be
        // null.
        if (TextUtils.isEmpty(pageLabel)) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put(StringFog.decrypt(""), pvType);
        params.put(StringFog.decrypt(""), pageLabel);
        params.put(StringFog.decrypt(""), flowId);
        ReportProvider.reportBusinessDataToKafka(KAFKA_TOPIC, StringFog.decrypt(""), params);
    }

    /**
     * 上报PV结果
     */
    public void reportPVResult(String eventLabel, String eventType, String source, String eventValue) {
        // Only eventType gates the report; eventLabel, source and eventValue may be null or empty.
        if (TextUtils.isEmpty(eventType)) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put(StringFog.decrypt(""), eventLabel);
        params.put(StringFog.decrypt(""), eventType);
        params.put(StringFog.decrypt(""), source);
        params.put(StringFog.decrypt(""), eventValue);
        params.put(StringFog.decrypt(""), flowId);
        ReportProvider.reportBusinessDataToKafka(KAFKA_TOPIC, StringFog.decrypt(""), params);
    }

    public void reportAreaCodeInitSqlFail(Throwable throwable) {
        // Any failure while building or logging is caught and written through LogUtil, so a
        // reporting error never reaches the caller.
        try {
            Map<String, Object> params = new HashMap<>();
            // The tags map stays empty, but it is still passed to logInfo as a non-null map.
            HashMap<String, Object> tags = new HashMap<>();
            params.put(StringFog.decrypt(""), StringFog.decrypt(""));
            // With a null throwable, the stack-trace key is simply left out rather than stored as
            // null.
            if (throwable != null) {
                params.put(StringFog.decrypt(""), Log.getStackTraceString(throwable));
            }
            IxriZaLogger.logInfo(StringFog.decrypt(""), params, tags);
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
    }

    /**
     * 更新表失败
     */

    public void reportAreaCodeUpdateSqlFail(CountryMobileAreaCodeInfo countryMobileAreaCode, String updateSql, Throwable throwable) {
        // Nothing is reported without area-code info; the check comes before the try block, so it
        // costs no logging.
        if (countryMobileAreaCode == null) {
            return;
        }
        try {
            // The Gson conversion runs inside the try, so if it fails, the failure is logged
            // locally instead of thrown.
            Map<String, Object> countryMobileAreaCodeMap = GsonUtil.parseToMap(countryMobileAreaCode);
            Map<String, Object> params = new HashMap<>();
            HashMap<String, Object> tags = new HashMap<>();
            params.put(StringFog.decrypt(""), countryMobileAreaCodeMap);
            params.put(StringFog.decrypt(""), updateSql);
            if (throwable != null) {
                params.put(StringFog.decrypt(""), Log.getStackTraceString(throwable));
            }
            IxriZaLogger.logInfo(StringFog.decrypt(""), params, tags);
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
    }

    /**
     * 默认密码登录失败上报
     */
    public void reportLoginFailedWithDefaultPWD(String account) {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put(SOURCE_ACCOUNT, account);
            params.put(StringFog.decrypt(""), StringFog.decrypt(""));
            // Unlike the area-code reports, this one passes null for tags.
            IxriZaLogger.logInfo(StringFog.decrypt(""), params, null);
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
    }

    /**
     * 邮箱绑定验证上报
     */
    public void reportEmailVerify(String optSource, String way, String action, String result, String actionType, String resultType) {
        Map<String, Object> params = new HashMap<>();
        // Put order does not matter for a HashMap. way and optSource are stored under separate
        // keys whatever their order.
        params.put(StringFog.decrypt(""), way);
        params.put(StringFog.decrypt(""), optSource);
        params.put(StringFog.decrypt(""), action);
        params.put(StringFog.decrypt(""), result);
        params.put(StringFog.decrypt(""), actionType);
        params.put(StringFog.decrypt(""), resultType);
        params.put(StringFog.decrypt(""), flowId);
        ReportProvider.reportBusinessDataToKafka(KAFKA_TOPIC, StringFog.decrypt(""), params);
    }

    /**
     * 邮箱绑定指引
     *
     * @param optType 操作
     */
    public void reportEmailVerifyForGuide(String optType, String email) {
        Map<String, Object> params = new HashMap<>();
        // The email goes under the TYPE_ACCOUNT_EMAIL key, next to the operation and flowId.
        params.put(TYPE_ACCOUNT_EMAIL, email);
        params.put(StringFog.decrypt(""), optType);
        params.put(StringFog.decrypt(""), flowId);
        ReportProvider.reportBusinessDataToKafka(KAFKA_TOPIC, StringFog.decrypt(""), params);
    }

    /**
     * 密码重置上报
     *
     * @param source 来源
     * @param way    方式
     * @param action 账号，为空时取当前登录账号
     */
    public void reportRestPwd(String source, String optSource, String way, String action) {
        // An explicit optSource from the caller always wins; the mapping below runs only when it
        // is null or empty.
        if (TextUtils.isEmpty(optSource)) {
            // 按来源确定操作来源
            if (TextUtils.equals(source, StringFog.decrypt(""))) {
                optSource = TYPE_RETSET_PWD_OPT_SOURCE_CHANGE_PWD;
            } else if (TextUtils.equals(source, StringFog.decrypt("")) || TextUtils.equals(source, StringFog.decrypt(""))) {
                optSource = TYPE_RETSET_PWD_OPT_SOURCE_SWITCH;
            } else if (TextUtils.equals(source, StringFog.decrypt(""))) {
                optSource = TYPE_RETSET_PWD_OPT_SOURCE_BIND;
            } else {
                optSource = TYPE_RETSET_PWD_OPT_SOURCE_OTHER;
            }
        }
        // When no account is given, the logged-in account's name is used, then its user id if the
        // name is empty. With no logged-in account, action keeps the passed null or empty value.
        if (TextUtils.isEmpty(action)) {
            AccountInfo accountInfo = AccountManager.getInstance().getLoginedAccount();
            if (accountInfo != null) {
                action = accountInfo.getName();
                if (TextUtils.isEmpty(action)) {
                    action = accountInfo.getUserId();
                }
            }
        }

        Map<String, Object> params = new HashMap<>();
        params.put(StringFog.decrypt(""), optSource);
        params.put(StringFog.decrypt(""), way);
        params.put(StringFog.decrypt(""), action);
        params.put(StringFog.decrypt(""), flowId);
        ReportProvider.reportBusinessDataToKafka(KAFKA_TOPIC, StringFog.decrypt(""), params);
    }

    /**
     * 按钮事件上报
     *
     * @param type  事件来源
     * @param label 按钮标记
     */
    public void reportPageBtnClick(String type, String label) {
        // A click with a null or empty label is dropped; type is not checked.
        if (TextUtils.isEmpty(label)) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put(StringFog.decrypt(""), type);
        params.put(StringFog.decrypt(""), label);
        params.put(StringFog.decrypt(""), flowId);
        ReportProvider.reportBusinessDataToKafka(KAFKA_TOPIC, StringFog.decrypt(""), params);
    }


    /**
     * 手机号验证失败上报
     *
     * @param mobile          手机号
     * @param errorStackTrace 错误信息
     */
    public void reportMobileVerifyFailed(String mobile, String errorStackTrace, String callingCode) {
        // Like the other IxriZaLogger reports, any failure here is caught and logged locally.
        try {
            Map<String, Object> params = new HashMap<>();
            params.put(TYPE_ACCOUNT_MOBILE, mobile);
            params.put(StringFog.decrypt(""), errorStackTrace);
            params.put(StringFog.decrypt(""), callingCode);
            IxriZaLogger.logInfo(StringFog.decrypt(""), params, null);
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
    }

    /**
     * 获取验证码失败
     *
     * @param mobile          手机号
     * @param errorStackTrace 错误信息
     * @param callingCode     手机号区域码
     */

    public void reportMobileSMSFail(String mobile, String errorStackTrace, String errorCode, String callingCode) {
        // The error code goes in as a separate field next to the stack trace, so it can be matched
        // without parsing the trace.
        try {
            Map<String, Object> params = new HashMap<>();
            params.put(TYPE_ACCOUNT_MOBILE, mobile);
            params.put(StringFog.decrypt(""), errorStackTrace);
            params.put(StringFog.decrypt(""), errorCode);
            params.put(StringFog.decrypt(""), callingCode);
            IxriZaLogger.logInfo(StringFog.decrypt(""), params, null);
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
    }

    /**
     * 注册失败
     *
     * @param mobile             账号
     * @param password           密码
     * @param loginType          1-微信登录，2-facebook登錄 空:标准登录
     * @param optSource          来源
     * @param isFistLauncherGame 是否初始化
     * @param throwable          错误信息
     */
    public void reportMobileRegFail(String mobile, String password, String loginType, String optSource, String isFistLauncherGame, Throwable throwable) {
        // Starts empty so that a null throwable reports an empty string rather than leaving the
        // key out.
        String errorPrintStackTrace = "";
        try {
            if (throwable != null) {
                // A ServerError is reported as its message plus the return code between two fixed
                // strings, not as a full stack trace; any other throwable gives its full trace.
                if (throwable instanceof SdkHttpResultObserver.ServerError) {
                    errorPrintStackTrace = throwable.getMessage() + StringFog.decrypt("") + ((SdkHttpResultObserver.ServerError) throwable).getRtnCode() + StringFog.decrypt("");
                } else {
                    errorPrintStackTrace = Log.getStackTraceString(throwable);
                }
            }
            Map<String, Object> params = new HashMap<>();
            params.put(TYPE_ACCOUNT_MOBILE, mobile);
            params.put(StringFog.decrypt(""), loginType);
            params.put(StringFog.decrypt(""), optSource);
            params.put(StringFog.decrypt(""), isFistLauncherGame);
            params.put(StringFog.decrypt(""), errorPrintStackTrace);
            Map<String, Object> tags = new HashMap<>();
            // Adds one fixed tag pair, so register failures can be told apart in the log tags.
            tags.put(StringFog.decrypt(""), StringFog.decrypt(""));
            IxriZaLogger.logInfo(StringFog.decrypt(""), params, tags);
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
    }

    /**
     * 绑定失败，多与RegisterFail统一，在此备注
     *
     * @param mobile             账号
     * @param password           密码
     * @param loginType          1-微信登录，2-facebook登錄 空:标准登录
     * @param optSource          来源
     * @param isFistLauncherGame 是否初始化
     * @param throwable          错误信息
     */
    public void reportMobileBindFail(String mobile, String password, String loginType, String optSource, String isFistLauncherGame, Throwable throwable) {
        // Same construction as reportMobileRegFail; only the fixed tag and the event name differ.
        String errorPrintStackTrace = "";
        try {
            if (throwable != null) {
                if (throwable instanceof SdkHttpResultObserver.ServerError) {
                    errorPrintStackTrace = throwable.getMessage() + StringFog.decrypt("") + ((SdkHttpResultObserver.ServerError) throwable).getRtnCode() + StringFog.decrypt("");
                } else {
                    errorPrintStackTrace = Log.getStackTraceString(throwable);
                }
            }
            Map<String, Object> params = new HashMap<>();
            params.put(TYPE_ACCOUNT_MOBILE, mobile);
            params.put(StringFog.decrypt(""), loginType);
            params.put(StringFog.decrypt(""), optSource);
            params.put(StringFog.decrypt(""), isFistLauncherGame);
            params.put(StringFog.decrypt(""), errorPrintStackTrace);
            Map<String, Object> tags = new HashMap<>();
            tags.put(StringFog.decrypt(""), StringFog.decrypt(""));
            IxriZaLogger.logInfo(StringFog.decrypt(""), params, tags);
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
    }

    /**
     * @param mobile          账号
     * @param optSource       来源
     * @param verifyType      验证类型
     * @param verifyCode      验证关键数据
     * @param throwable       错误数据
     * @param tokenInvalid    Token是否失效
     */
    public void reportMobileLoginFail(String mobile, String optSource, String verifyType, String verifyCode, String tokenInvalid, Throwable throwable) {
        // Empty by default, as in the register and bind reports, so a null throwable still sends
        // the key.
        String errorPrintStackTrace = "";
        try {
            if (throwable != null) {
                if (throwable instanceof SdkHttpResultObserver.ServerError) {
                    errorPrintStackTrace = throwable.getMessage() + StringFog.decrypt("") + ((SdkHttpResultObserver.ServerError) throwable).getRtnCode() + StringFog.decrypt("");
                } else {
                    errorPrintStackTrace = Log.getStackTraceString(throwable);
                }
            }
            Map<String, Object> params = new HashMap<>();
            params.put(TYPE_ACCOUNT_MOBILE, mobile);
            // Null verifyType, verifyCode and optSource become empty strings. mobile is stored as
            // passed and may be null.
            params.put(StringFog.decrypt(""), verifyType == null ? "" : verifyType);
            params.put(StringFog.decrypt(""), verifyCode == null ? "" : verifyCode);
            params.put(StringFog.decrypt(""), optSource == null ? "" : optSource);
            params.put(StringFog.decrypt(""), errorPrintStackTrace);
            Map<String, Object> tags = new HashMap<>();
            // tokenInvalid goes into tags, not params, so it is reported beside the event fields
            // rather than among them.
            tags.put(StringFog.decrypt(""), tokenInvalid);
            IxriZaLogger.logInfo(StringFog.decrypt(""), params, tags);
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
    }

    /**
     * The caller's map is changed in place by adding flowId. The caller keeps that key afterwards,
     * and a null map is forwarded as it is.
     */
    public void reportSendMobileVerifyCode(Map<String, Object> params) {
        if (params != null) {
            params.put(StringFog.decrypt(""), flowId);
        }
        ReportProvider.reportBusinessDataToKafka(KAFKA_TOPIC, StringFog.decrypt(""), params);
    }
}
