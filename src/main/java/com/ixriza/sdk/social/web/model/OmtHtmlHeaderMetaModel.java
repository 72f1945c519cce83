package com.ixriza.sdk.social.web.model;

/**
 * The page's header meta data: the map of its {@code ixriza-sdk-field} / {@code ixriza-sdk-value}
 * attributes, read with Gson. The values are strings; "true" shows the screen's header.
 */
public class OmtHtmlHeaderMetaModel {

    private boolean withHeader;

    public boolean isWithHeader() {
        return withHeader;
    }
}
