package com.zendeno.agent.probe.structures;

/**
 * The codes are what getCode and fromCode use. FULL is also the fallback for codes that are not
 * known.
 */
public enum StructureLayout {
  FULL(0), 
  OBJECT1(1),
  /**
   * up to three int fields
   */
  INT3(2),
  /**
   * an int field first, followed by up to two further fields
   */
  INT1_OBJECT2(3),
  /**
   * two int fields, followed by exactly one object
   */
  INT2_OBJECT1(4),
  /**
   * one object, followed by exactly two int fields
   */
  OBJECT1_INT2(5);

  private static final StructureLayout[] VALUES = values();

  StructureLayout(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  /**
   * An unknown code falls back to FULL instead of throwing.
   */
  public static StructureLayout fromCode(int code) {
    for (StructureLayout value : VALUES) {
      if (value.code == code) {
        return value;
      }
    }
    return FULL;
  }

  private final int code;
}
