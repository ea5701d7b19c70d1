package com.galderio.lyricify;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.galderio.lyricify";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 27;
    public static final String VERSION_NAME = "0.3.5.211124";
}
