package com.ixriza.sdk.social.web.model;

/**
 * One resource of an H5 page that failed to load: the error or HTTP status code and the resource's
 * URL. A list of them is reported as "h5_resource_error".
 */
public class H5LoadResourceErrorEntity {

    private final int code;
    private final String url;

    public H5LoadResourceErrorEntity(int code, String url) {
        this.code = code;
        this.url = url;
    }
}
