/*
 * Holds one album's ID, name, cover path and image count. Equality and hashing use only bucketId,
 * so two entries with the same ID but different names or covers count as one in a set or as a map
 * key.
 */
package com.quametro.pick.utils;

/**
 * 相簿信息类
 */
public class BucketEntry {
  //相簿ID
  public int bucketId;
  //相簿名称
  public String bucketName;
  //相簿封面路径
  public String bucketUrl = null;
  //相簿下的图片数量
  public int bucketCount;

  public BucketEntry(int bucketId, String bucketName, String bucketUrl) {
    this.bucketId = bucketId;
    this.bucketName = ensureNotNull(bucketName);
    this.bucketUrl = bucketUrl;
    // Starts at 1, counting the image that the entry is built from.
    this.bucketCount = 1;
  }

  @Override public boolean equals(Object other) {
    if (other instanceof BucketEntry) {
      BucketEntry e = (BucketEntry) other;
      return this.bucketId == e.bucketId;
    }
    return false;
  }

  @Override public int hashCode() {
    return bucketId;
  }

  /**
   * Returns the value unchanged, or an empty string for null, so bucketName is never null.
   */
  public static String ensureNotNull(String value) {
    return value == null ? "" : value;
  }
}
