package schedule.felizius;

public final class BuildConfig {
  public static final String APPLICATION_ID = "schedule.felizius";
  public static final String BASE_URL = "https://app.example";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.2.1";
}
