package com.ralrelix.replyme;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
