package com.torvotra.netplay;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.example.netplay";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 14;
    public static final String VERSION_NAME = "2.3";
}
