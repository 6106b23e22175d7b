package com.dranonix.ody;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.epicactiononline.ffxv.ane";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gameX86";
  public static final String FLAVOR_abi = "x86";
  public static final String FLAVOR_package = "game";
  public static final int VERSION_CODE = 72;
  public static final String VERSION_NAME = "3.25.62";
}
