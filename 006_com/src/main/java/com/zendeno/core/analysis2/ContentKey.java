/*
 * Key for grouping arrays by exact serialized content. Equality and hash use only the bytes and
 * the truncation flag, so a map keeps the description of whichever equal key was stored first.
 */
package com.zendeno.core.analysis2;

import java.util.Arrays;

class ContentKey {
  private byte[] bytes;
  private boolean truncated;
  String description;

  ContentKey(byte[] b, boolean isTruncated, String desc) {
    this.bytes = b;
    this.truncated = isTruncated;
    this.description = desc;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o != null && getClass() == o.getClass()) {
      ContentKey k2 = (ContentKey) o;
      if (truncated != k2.truncated) return false;
      return Arrays.equals(bytes, k2.bytes);
    }
    else return false;
  }

  @Override
  public int hashCode() {
    return 31 * (bytes != null? Arrays.hashCode(bytes) : 0) + (truncated ? 1 : 0);
  }

}
