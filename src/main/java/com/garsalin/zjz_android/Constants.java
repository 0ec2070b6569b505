/*
 * Holds the fixed base and metadata service URLs as compile-time string constants.
 */
package com.garsalin.zjz_android;

public class Constants {
  // 服务器
  public static final String ZJZ_BASE_URL = "https://api.zjz.samplevendor.example:8080";

  // 元数据服务地址
  public static final String ZJZ_META_URL = "https://meta.zjz.samplevendor.example:8686/http/meta";

}
