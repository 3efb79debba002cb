package uni.UNI1A023A6;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uni.UNI1A023A6";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3000;
  public static final String VERSION_NAME = "3.2.0";
}
