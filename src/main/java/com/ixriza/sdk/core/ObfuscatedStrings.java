package com.ixriza.sdk.core;

/**
 * Stand-in for the build-time string decoder: the encoded literals were not kept in the sources, so
 * both forms return their argument unchanged.
 */
public final class ObfuscatedStrings {

    private ObfuscatedStrings() {
    }

    public static String decode(String value) {
        return value;
    }

    public static String decrypt(String value) {
        return value;
    }
}
