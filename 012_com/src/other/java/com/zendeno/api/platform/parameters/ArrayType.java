package com.zendeno.api.platform.parameters;

import com.zendeno.core.model.HeapItemType;

/**
 * Each constant wraps a HeapItemType whose type id identifies the array kind.
 */
public enum ArrayType {
  OBJECT_ARRAY(HeapItemType.OBJECT_ARRAY),
  BOOLEAN_ARRAY(HeapItemType.BOOLEAN_ARRAY),
  BYTE_ARRAY(HeapItemType.BYTE_ARRAY),
  CHAR_ARRAY(HeapItemType.CHAR_ARRAY),
  SHORT_ARRAY(HeapItemType.SHORT_ARRAY),
  INT_ARRAY(HeapItemType.INT_ARRAY),
  LONG_ARRAY(HeapItemType.LONG_ARRAY),
  FLOAT_ARRAY(HeapItemType.FLOAT_ARRAY),
  DOUBLE_ARRAY(HeapItemType.DOUBLE_ARRAY);

  public int getId() {
    return heapItemType.getTypeId();
  }

  /**
   * Gets the array type object by id.
   *
   * @param typeId the id of the array type
   * @return the array type
   * @throws AssertionError if no array type with this id exists
   */
  public static ArrayType getById(int typeId) {
    // Linear scan over the nine constants; the first constant whose id matches wins.
    ArrayType[] values = values();
    for (int i = 0; i < values.length; i++) {
      ArrayType arrayType = values[i];
      if (arrayType.getId() == typeId) {
        return arrayType;
      }
    }
    // An unknown id is treated as a programming error and raises AssertionError rather than
    // returning null.
    throw new AssertionError("no array type with id " + typeId + " found");
  }

  private ArrayType(HeapItemType heapItemType) {
    this.heapItemType = heapItemType;
  }

  private HeapItemType heapItemType;
}
