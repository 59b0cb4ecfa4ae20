/*
 * Lists the value kinds a filter can compare. Each kind has a localized label and the boxed class
 * its values take; numeric and character kinds also carry inclusive bounds, which open-ended
 * ranges use. Static lookups map a JVM field signature or a sample value to a kind. The instance
 * methods supply input prompts and split user text into elements.
 */
package com.zendeno.frontend.filter.value;

import com.zendeno.classpath.ScriptConfig;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

public enum FilterType {
  OBJECT(HeapWalkerMessages.getString("filter.type.object"), String.class),
  LONG(HeapWalkerMessages.getString("filter.type.long"), Long.class, Long.MIN_VALUE, Long.MAX_VALUE),
  INTEGER(HeapWalkerMessages.getString("filter.type.integer"), Integer.class, Integer.MIN_VALUE, Integer.MAX_VALUE),
  SHORT(HeapWalkerMessages.getString("filter.type.short"), Short.class, Short.MIN_VALUE, Short.MAX_VALUE),
  BYTE(HeapWalkerMessages.getString("filter.type.byte"), Byte.class, Byte.MIN_VALUE, Byte.MAX_VALUE),
  /**
   * Float.MIN_VALUE is the smallest positive float, so the lower bound is the negated maximum
   * instead; the same holds for DOUBLE.
   */
  FLOAT(HeapWalkerMessages.getString("filter.type.float"), Float.class, -Float.MAX_VALUE, Float.MAX_VALUE),
  DOUBLE(HeapWalkerMessages.getString("filter.type.double"), Double.class, -Double.MAX_VALUE, Double.MAX_VALUE),
  /**
   * Covers the full unsigned 16-bit char range.
   */
  CHARACTER(HeapWalkerMessages.getString("filter.type.character"), Character.class, (char)0, (char)65535),
  BOOLEAN(HeapWalkerMessages.getString("filter.type.boolean"), Boolean.class),
  SCRIPT(HeapWalkerMessages.getString("filter.type.script"), ScriptConfig.class);

  private final String label;
  private final Class valueClass;
  private final Object minValue, maxValue;

  /**
   * Maps a one-letter primitive descriptor to its kind, and only the exact text "L;" to OBJECT.
   * Any other signature, including array descriptors, returns null, and SCRIPT is never returned.
   */
  public static FilterType fromSignature(String fieldSignature) {
    switch (fieldSignature) {
      case "L;":
        return OBJECT;
      case "Z":
        return BOOLEAN;
      case "C":
        return CHARACTER;
      case "F":
        return FLOAT;
      case "D":
        return DOUBLE;
      case "B":
        return BYTE;
      case "S":
        return SHORT;
      case "I":
        return INTEGER;
      case "J":
        return LONG;
      default:
        return null;
    }
  }

  /**
   * Matches on exact class, so null, a String or any class other than the eight wrappers maps to
   * OBJECT, and SCRIPT is never returned.
   */
  public static FilterType fromValue(Object value) {
    if (value == null)
      return OBJECT;
    Class<?> cls = value.getClass();
    if (cls == Boolean.class)
      return BOOLEAN;
    if (cls == Character.class)
      return CHARACTER;
    if (cls == Float.class)
      return FLOAT;
    if (cls == Double.class)
      return DOUBLE;
    if (cls == Byte.class)
      return BYTE;
    if (cls == Short.class)
      return SHORT;
    if (cls == Integer.class)
      return INTEGER;
    if (cls == Long.class)
      return LONG;
    return OBJECT;
  }

  /**
   * Kinds with no natural range keep null bounds.
   */
  FilterType(String label, Class valueClass) {
    this(label, valueClass, null, null);
  }

  FilterType(String label, Class valueClass, Object min, Object max) {
    this.label = label;
    this.valueClass = valueClass;
    this.minValue = min;
    this.maxValue = max;
  }

  public Class getValueClass() {
    return valueClass;
  }

  @Override
  public String toString() {
    return label;
  }

  public Object getMinValue() {
    return minValue;
  }

  public Object getMaxValue() {
    return maxValue;
  }

  /**
   * For CHARACTER the prompt asks for one string whose characters are the values; other kinds ask
   * for a list with the label filled in.
   */
  public String getPrompt() {
    if (this == CHARACTER)
      return HeapWalkerMessages.getString("filter.enter.string");
    else
      return HeapWalkerMessages.getString("filter.enter.list.of.0.values", label);
  }

  public String[] splitValues(String s) {
    // The lookbehind splits after every character, so "ab;c" yields the four elements a, b, ; and
    // c; empty text is handled apart and yields none. Other kinds split on semicolons, so "1;2"
    // gives "1" and "2". Empty text there yields one empty element, while ";;" yields none because
    // split drops trailing empties.
    if (this == CHARACTER) {
      if (s.isEmpty())
        return new String[0];
      else
        // split into single characters
        return s.split("(?<=.)");
    }
    else
      return s.split(";");
  }

}
