package com.cydarix.angels_sk;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
