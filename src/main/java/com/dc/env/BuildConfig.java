package com.dc.env;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talvilin.test_g1";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "bks1s4c1fl2ii5sbbgng";
  public static final int VERSION_CODE = 65100;
  public static final String VERSION_NAME = "0.6.51.0";
}
