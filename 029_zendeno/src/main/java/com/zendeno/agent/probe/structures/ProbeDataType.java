/*
 * Maps each probe data type to the int code used in serialized data; fromCode turns a code back
 * into its constant.
 */
package com.zendeno.agent.probe.structures;

public enum ProbeDataType {
  OBJECT(2),
  
  STRING(3), 
  
  INTERNED_STRING(4), 
  BOOLEAN(5), 
  INT(6),
  
  LONG(7), 
  FLOAT(8),
  
  DOUBLE(9), 
  MODEL_INSTRUCTIONS(10), 
  INT_COUNT(11);

  private static final ProbeDataType[] VALUES = values();

  private final int code;

  /**
   * INT and INT_COUNT both count as int types, which ProbeStructure.getLayout relies on.
   */
  public static boolean isIntType(ProbeDataType dataType) {
    return dataType == ProbeDataType.INT || dataType == ProbeDataType.INT_COUNT;
  }

  public static boolean isIntCount(ProbeDataType dataType) {
    return dataType == ProbeDataType.INT_COUNT;
  }
  

  ProbeDataType(int code) {
    this.code = code;
  }

  /**
   * Linear scan of the cached values; an unknown code such as 1 throws IllegalArgumentException.
   */
  public static ProbeDataType fromCode(int code) {
    for (ProbeDataType value : VALUES) {
      if (value.code == code) {
        return value;
      }
    }
    throw new IllegalArgumentException("No enum constant for int value " + code);
  }

  public int getCode() {
    return code;
  }
}
