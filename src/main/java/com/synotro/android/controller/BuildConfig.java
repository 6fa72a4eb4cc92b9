package com.synotro.android.controller;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
