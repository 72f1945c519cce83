/*
 * Declares the report module's calls: six events that take no arguments, the role's gender, and
 * titled business data sent either the default way or to a named Kafka topic.
 */
package com.ixriza.sdk.service.provider;

import java.util.Map;

/**
 * The report module's service, reached through {@link com.ixriza.sdk.core.provider.ReportProvider}.
 */
public interface ReportProviderService {

    void reportStartup();

    void reportLogin();

    void reportOnline();

    void reportShare();

    void reportRegister();

    void reportRetention();

    void reportRoleGender(int gender);

    void reportBusinessData(String title, Map<String, Object> paramsMap);

    void reportBusinessDataToKafka(String topic, String title, Map<String, Object> paramsMap);
}
