package com.ixriza.sdk.core.util;

import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.core.http.api.FileTransmitter;
import com.ixriza.sdk.core.http.api.FileUploaderCallback;

import java.io.File;

/**
 * Uploads the SDK's local log file, as a push asks for it.
 */
public class LogUploaderUtil {

    public static void upload(FileUploaderCallback callback) {
        File logFile = IxriZaLogger.getLocalLogFile();
        FileTransmitter.uploadFile(logFile.getAbsolutePath(), null, callback);
    }
}
