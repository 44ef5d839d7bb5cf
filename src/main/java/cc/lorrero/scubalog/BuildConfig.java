package cc.lorrero.scubalog;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
