package com.ov.omniwificam;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
