package com.brilatra.doorviewer;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
