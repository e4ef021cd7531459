package com.lanmevio.callerid;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.lanmevio.callerid";
    public static final String BUILD_TYPE = "debug";
    public static final String SERVER_URL = "https://erp.server.example/dds";
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "1.4";
}
