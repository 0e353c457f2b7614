package com.sylebex.shell;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.shellvendor.catchapp";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "catchapp";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
    public static final String START_URL = "https://catchapp.example/";
    public static final String INTERNAL_HOSTS = "catchapp.example,*.catchapp.example";
    public static final String UPDATES_URL = "https://shellvendor.example/api/updates/catchapp-android/latest";
    public static final boolean IMMERSIVE = false;
}
