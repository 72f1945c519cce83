/*
 * Declares the social module's calls: opening FAQ, feedback, issue, logout and plain web pages,
 * reading the social user id and share URL, recording the game player, and four void data
 * requests.
 */
package com.ixriza.sdk.service.provider;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

/**
 * The social module's service (FAQ, feedback, H5 pages, unread counts), reached through
 * {@link com.ixriza.sdk.core.provider.SocialProvider}.
 */
public interface SocialActionProviderService {

    void openMyIssues(Activity activity, String faqId);

    void openFeedback(Activity activity, String faqId);

    void showFAQWithAction(Activity activity, String secureId, String faqId, Map<String, Object> formMap);

    void openWebPage(Context context, String url);

    String getSocialUserId();

    String getSettingsShareUrl();

    /**
     * The implementation keeps the latest values and adds the non-null ones to the query of every
     * FAQ page opened afterwards.
     */
    void updateGamePlayer(String roleId, String serverCode, String gameId, String role, String level);

    void openFaqQuestion(String faqId);

    void showAccountLogout(Activity activity, String from);

    void getCommunityUnreadMsgCount();

    void getFAQUnreadMsgCount();

    void getEventNoticeUnreadMsgCount();

    void getQuestionnaireData();
}
