package com.ixriza.sdk.user.base;

/**
 * Stand-in for the build's string obfuscator: the hidden strings are not recovered, so
 * {@link #decrypt(String)} returns its argument unchanged.
 */
public class StringFog {

    public static String decrypt(String data) {
        return data;
    }
}
