package com.lorlelin.apklogin;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String BUILD_TYPE = "debug";
    public static final String APPLICATION_ID = "com.polapro24.pusat123";
    public static final int VERSION_CODE = 20000;
    public static final String VERSION_NAME = "2.0.0";
    public static final String mainPageUrl = "https://portal.example/main-page";
    public static final String databaseJsonUrl = "https://data.example/db/database.json";
    public static final String pgSoftUrl = "/index.html?ot=";
    public static final String pragmaticPlayUrl = "/gs2c/html5Game.do?";
    public static final String nolimitPlayUrl = "/frontend/evo/r2/#provider=nlc&ua_launch_id";
    public static final Boolean autoClicker = false;
    public static final Boolean devTest = false;
    public static final Boolean gameInFrame = false;
    public static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";
}
