/*
 * Maps the kinds of probe values to fixed integer codes and back again; the codes run from 2
 * (OBJECT) to 9 (DOUBLE).
 */
package com.zendeno.api.agent.probe;

public enum DataType {
  OBJECT(2), STRING(3), INTERNED_STRING(4), BOOLEAN(5), INT(6), LONG(7), FLOAT(8), DOUBLE(9);

  private final static DataType[] VALUES = values();

  private final int intValue;

  private DataType(int intValue) {
    this.intValue = intValue;
  }

  /**
   * Scans the cached VALUES array in order, so 6 returns INT, while 0, 1 or 10 throw
   * IllegalArgumentException.
   */
  public static DataType fromIntValue(int intValue) {
    for (DataType value : VALUES) {
      if (value.intValue == intValue) {
        return value;
      }
    }
    throw new IllegalArgumentException("No enum constant for int value " + intValue);
  }

  public int getIntValue() {
    return intValue;
  }

}
