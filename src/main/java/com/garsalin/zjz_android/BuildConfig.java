package com.garsalin.zjz_android;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "cn.samplevendor.zjz";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cn-samplevendor-zjz-huawei";
  public static final int VERSION_CODE = 10105;
  public static final String VERSION_NAME = "1.1.5";
}
