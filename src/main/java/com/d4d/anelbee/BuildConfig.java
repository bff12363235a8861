package com.d4d.anelbee;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.ANEL";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 70;
    public static final String VERSION_NAME = "1.2.10";
}
