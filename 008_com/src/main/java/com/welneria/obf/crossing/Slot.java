/*
 * Holds a value together with its index, kind, offset and count. The five byte constants name the
 * kinds from -2 to 2. The three-argument constructor leaves the offset at 0. The count starts at
 * 1, and setCount raises any smaller value to 1 unless StageFlags.flag is set.
 */
package com.welneria.obf.crossing;

class Slot implements Ranked {
  public static final byte KIND_ZERO = 0;
  public static final byte KIND_MINUS_ONE = -1;
  public static final byte KIND_ONE = 1;
  public static final byte KIND_TWO = 2;
  public static final byte KIND_MINUS_TWO = -2;
  private Object value;
  private int index;
  private byte kind;
  private int offset = 0;
  private int count = 1;
  
  public int getOffset() {
    return offset;
  }
  
  public int getCount() {
    return count;
  }
  
  public void setCount(int count) {
    if (count < 1) {
      this.count = 1;
      if (!StageFlags.flag) {
        return;
      }
    }
    this.count = count;
  }
  
  public byte getKind() { return kind; }
  
  public Slot(byte kind, Object value, int index) {
    this(kind, value, index, 0);
  }
  
  public Slot(byte kind, Object value, int index, int offset) {
    this.value = value;
    this.index = index;
    this.kind = kind;
    this.offset = offset;
  }
  
  public Object getValue() {
    return value;
  }
  
  public int getIndex() {
    return index;
  }
}
