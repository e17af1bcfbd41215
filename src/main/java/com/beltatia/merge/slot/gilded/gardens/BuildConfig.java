package com.beltatia.merge.slot.gilded.gardens;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.beltatia.merge.slot.gilded.gardens";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 7107;
  public static final String VERSION_NAME = "1.8.36";
}
