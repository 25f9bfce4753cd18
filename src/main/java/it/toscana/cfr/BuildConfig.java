package it.toscana.cfr;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.toscana.cfr";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 120052;
  public static final String VERSION_NAME = "2.2.0";
}
