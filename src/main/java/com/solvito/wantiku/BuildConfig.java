package com.solvito.wantiku;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.solvito.shehuiGZ";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "WTK_z_shehuiGZZ";
    public static final int VERSION_CODE = 3950;
    public static final String VERSION_NAME = "3.9.5.0";
}
