/*
 * Matches a push's action text against fixed names with exact, case-sensitive equals; a null
 * action matches none of them, so every check returns false for it.
 */
package com.ixriza.sdk.push.base;

/**
 * Names the custom actions a push can carry and tells which module owns each. The social module
 * owns the community, FAQ, notice and questionnaire actions.
 */
public class PushUtil {
    public static final String ACTION_IM = "im";
    /**
     * Action names are compared exactly as written, so the camel case here must match the push
     * payload.
     */
    public static final String ACTION_LOCAL_PUSH = "localPush";
    public static final String ACTION_UPLOAD_LOGS = "uploadLogs";
    public static final String ACTION_COMMUNITY = "community";
    public static final String ACTION_FAQ = "faq";
    public static final String ACTION_NOTICE = "notice";
    public static final String ACTION_QUESTIONNAIRE_DATA = "questionnaireData";

    /**
     * True for any of the four social actions; "faq" passes through isFAQAction, while "FAQ" or
     * "im" returns false.
     */
    public static boolean isSocialAction(String action) {
        return isCommunityAction(action) || isFAQAction(action) || isNoticeAction(action) || isQuestionnaireDataAction(action);
    }

    public static boolean isIMAction(String action) {
        return ACTION_IM.equals(action);
    }

    public static boolean isLocalPushAction(String action) {
        return ACTION_LOCAL_PUSH.equals(action);
    }

    /**
     * Checks for the push that asks the SDK to send its local log file.
     */
    public static boolean isUploadLogsAction(String action) {
        return ACTION_UPLOAD_LOGS.equals(action);
    }

    public static boolean isCommunityAction(String action) {
        return ACTION_COMMUNITY.equals(action);
    }

    public static boolean isFAQAction(String action) {
        return ACTION_FAQ.equals(action);
    }

    public static boolean isNoticeAction(String action) {
        return ACTION_NOTICE.equals(action);
    }

    public static boolean isQuestionnaireDataAction(String action) {
        return ACTION_QUESTIONNAIRE_DATA.equals(action);
    }
}
