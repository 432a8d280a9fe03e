package com.calsaza.belvirel;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.calsaza.belvirel";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "armv7AllLangs";
    public static final int VERSION_CODE = 1230002;
    public static final String VERSION_NAME = "3.00";
    // Fields from product flavor: armv7
    public static final String FLAVOR_abi = "armv7";
    // Fields from product flavor: allLangs
    public static final String FLAVOR_language = "allLangs";
}
