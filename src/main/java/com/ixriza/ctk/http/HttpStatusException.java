/*
 * Unchecked wrapper for an IOException that keeps its message and cause.
 */
package com.ixriza.ctk.http;

import java.io.IOException;

/**
 * 网络请求最终失败时抛出，包装最后一次请求的IOException
 */
public class HttpStatusException extends RuntimeException {

    public HttpStatusException(IOException cause) {
        super(cause.getMessage(), cause);
    }
}
