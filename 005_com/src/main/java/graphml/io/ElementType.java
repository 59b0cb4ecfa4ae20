/*
 * Defines a closed set of named GraphML element kinds, each with a bit mask. Each constructor
 * registers its constant in one shared name map, and that map backs both values() and fromName().
 * Ordering compares masks, so GRAPHML (1) sorts first and ALL (31) sorts last.
 */
package graphml.io;

import lib.util.ListSorter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Type-safe enumeration of the GraphML element types, each with its bit mask.
 */
public final class ElementType implements Comparable {
  private final String name;

  private final int mask;

  /**
   * This map must be initialized before the constants below, because each constructor registers
   * itself here and static initializers run in textual order.
   */
  private static final Map NAMES_TO_VALUES = new HashMap();

  /**
   * 31 is the bitwise OR of the five single-bit masks (1+2+4+8+16), so ALL covers every element
   * kind.
   */
  public static final ElementType ALL = new ElementType("ALL", 31);
  public static final ElementType NODE = new ElementType("NODE", 2);
  public static final ElementType EDGE = new ElementType("EDGE", 4);
  public static final ElementType GRAPH = new ElementType("GRAPH", 8);
  public static final ElementType PORT = new ElementType("PORT", 16);
  public static final ElementType GRAPHML = new ElementType("GRAPHML", 1);

  private ElementType(final String name, int mask) {
    this.mask = mask;
    this.name = name;
    NAMES_TO_VALUES.put(name, this);
  }

  public String toString() {
    return this.name;
  }

  /**
  * Method values.
  *
  * @return all known element types.
  */
  public static Collection values() {
    // Iteration order follows the HashMap, not mask order, so sort with compareTo where order
    // matters.
    return ElementType.NAMES_TO_VALUES.values();
  }

  public String getName() {
    return this.name;
  }

  public int compareTo(Object other) {
    return ListSorter.compare(this.mask, ((ElementType)other).mask);
  }

  /**
   * Lookup matches the exact, case-sensitive constant name, for example "NODE". A null name throws
   * NullPointerException and an unknown name throws IllegalArgumentException.
   */
  public static ElementType fromName(final String s) {
    if (null == s) {
      throw new NullPointerException("String value must not be null");
    }
    if (NAMES_TO_VALUES.containsKey(s)) {
      return ((ElementType)NAMES_TO_VALUES.get(s));
    }
    throw new IllegalArgumentException("Unknown String value " + s + " for enumeration");
  }
}
