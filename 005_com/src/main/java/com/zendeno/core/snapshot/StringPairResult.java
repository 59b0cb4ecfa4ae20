/*
 * Holds a key string and a value string, both set once in the constructor and never changed.
 */
package com.zendeno.core.snapshot;

public class StringPairResult extends NoDataRecord {

  private String key;
  private String value;

  public StringPairResult(String key, String value) {
    this.key = key;
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  public String getKey() {
    return key;
  }
}
