package de.lanrerex.werkstatt;

public final class BuildConfig {
    public static final String APPLICATION_ID = "de.lanrerex.werkstatt";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String VERSION_NAME = "0.1.10";
    public static final int VERSION_CODE = 11;
    public static final String WORKSHOP_BASE_URL = "https://service.example/";
}
