package dev.quadavio.app;

public final class BuildConfig {
    public static final boolean UPDATE_CHECK = true;
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "dev.quadavio.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.2.13";
    public static final int VERSION_CODE = 15;
}
