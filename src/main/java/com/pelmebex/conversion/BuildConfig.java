package com.pelmebex.conversion;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
