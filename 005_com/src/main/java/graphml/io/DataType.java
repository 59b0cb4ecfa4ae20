package graphml.io;

import lib.util.ListSorter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Type-safe enum pattern implementation for static primitive data types.
 * @see GraphMLNames#ATTR_TYPE_ATTR
 */
public final class DataType implements Comparable {
  /**
   * This must stay above the constants: each constructor puts itself into this map, which would
   * still be null if declared later.
   */
  private static final Map NAMES_TO_VALUES = new HashMap();

  private final String name;

  private final int ordinal;

  public static final DataType INT = new DataType("INT", 1);
  public static final DataType LONG = new DataType("LONG", 2);
  public static final DataType FLOAT = new DataType("FLOAT", 3);
  public static final DataType DOUBLE = new DataType("DOUBLE", 4);
  public static final DataType STRING = new DataType("STRING", 5);
  public static final DataType BOOLEAN = new DataType("BOOLEAN", 6);
  /**
   * COMPLEX has ordinal 0, so it sorts before INT even though it is declared last.
   */
  public static final DataType COMPLEX = new DataType("COMPLEX", 0);

  private DataType(final String name, int ordinal) {
    this.ordinal = ordinal;
    this.name = name;
    NAMES_TO_VALUES.put(name, this);
  }

  public String toString() {
    return this.name;
  }

  /**
   * Method values.
   *
   * @return all known data types.
   */
  public static Collection values() {
    // Iteration order is that of a HashMap, not ordinal order; sort the result if order matters.
    return DataType.NAMES_TO_VALUES.values();
  }

  /**
   * Gets the name of this DataType.
   *
   * @return The name of this DataType to be used in graphml.
   */
  public String getName() {
    return this.name;
  }

  public int compareTo(Object other) {
    return ListSorter.compare(this.ordinal, ((DataType)other).ordinal);
  }

  /**
   * Gets the {@link DataType} for a name.
   *
   * @param s The name of the data type
   * @return The matching DataType
   */
  public static DataType fromName(final String s) {
    if (null == s) {
      throw new NullPointerException("String value must not be null");
    }
    // Lookup is exact and case-sensitive against the upper-case constant names such as "INT".
    if (NAMES_TO_VALUES.containsKey(s)) {
      return ((DataType)NAMES_TO_VALUES.get(s));
    }
    throw new IllegalArgumentException("Unknown String value " + s + " for enumeration");
  }
}
