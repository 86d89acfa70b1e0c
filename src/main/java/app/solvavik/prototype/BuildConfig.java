package app.solvavik.prototype;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "app.solvavik.prototype";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.0";
  public static final String BILLING_URL = "";
  public static final String BILLING_PUBLIC_KEY = "";
  public static final boolean FOCUS_DEMO = true;
  public static final long CLOUD_PROJECT_NUMBER = 0L;
}
