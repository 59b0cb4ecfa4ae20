/*
 * Links each array element type to a TypeTag and turns an integer heap item type code back into
 * the matching constant, with getId and getById as inverse lookups over the tag codes.
 */
package com.zendeno.api.platform.parameters;

import com.zendeno.core.data.TypeTag;

/**
 * The element type of an array in a heap walker snapshot.
 */
public enum ArrayType {

  OBJECT_ARRAY(TypeTag.OBJECT_ARRAY),

  BOOLEAN_ARRAY(TypeTag.BOOLEAN_ARRAY),

  BYTE_ARRAY(TypeTag.BYTE_ARRAY),

  CHAR_ARRAY(TypeTag.CHAR_ARRAY),

  SHORT_ARRAY(TypeTag.SHORT_ARRAY),

  INT_ARRAY(TypeTag.INT_ARRAY),

  LONG_ARRAY(TypeTag.LONG_ARRAY),

  FLOAT_ARRAY(TypeTag.FLOAT_ARRAY),

  DOUBLE_ARRAY(TypeTag.DOUBLE_ARRAY);

  /**
   * Scans constants in declaration order and returns the first whose tag code matches; an
   * unmatched id throws AssertionError instead of returning null.
   */
  public static ArrayType getById(int heapItemTypeId) {
    ArrayType[] values = values();
    for (int i = 0; i < values.length; i++) {
      ArrayType arrayType = values[i];
      if (arrayType.getId() == heapItemTypeId) {
        return arrayType;
      }
    }
    throw new AssertionError("no array type with id " + heapItemTypeId + " found");
  }

  /**
   * This code is the value getById compares against.
   */
  public int getId() {
    return heapItemType.getCode();
  }

  private TypeTag heapItemType;

  private ArrayType(TypeTag heapItemType) {
    this.heapItemType = heapItemType;
  }
}
