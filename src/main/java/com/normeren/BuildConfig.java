package com.normeren;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.normeren";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 269;
    public static final String VERSION_NAME = "26.9";
}
