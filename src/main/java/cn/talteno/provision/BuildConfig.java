package cn.talteno.provision;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.talteno.provision";
  public static final String BUILD_TYPE = "release";
  public static final String EPD_FACTORY_KEY = "";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1.0";
}
