package com.ixriza.sdk.core.http.api;

/**
 * The answer of {@link FileTransmitter#uploadFile}: the two values the server returns for the stored
 * file, or the failure message.
 */
public interface FileUploaderCallback {

    void onSuccess(String primaryValue, String secondaryValue);

    void onFailure(String message);
}
