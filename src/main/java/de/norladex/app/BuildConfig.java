package de.norladex.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "de.norladex.app";
    public static final String FLAVOR = "direkt";
    public static final int VERSION_CODE = 13;
    public static final String VERSION_NAME = "1.10";
    public static final String BASIS_URL = "https://zeiterfassung.example";
    public static final String BUILD_TYPE = "release";
}
