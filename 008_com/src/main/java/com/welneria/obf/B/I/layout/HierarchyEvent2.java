package com.welneria.obf.B.I.layout;

import com.welneria.obf.graph.base.Graph;

import java.util.EventObject;

/**
 * Event fired by an {@link EdgeReconnector}, carrying a type,
 * a target and a type specific value.
 */
public class HierarchyEvent2 extends EventObject {
  private byte type;
  private Object value;
  private Object target;

  // event type identifiers
  public static final byte TYPE_0 = 0;
  public static final byte TYPE_1 = TYPE_0 + 1;
  public static final byte TYPE_2 = TYPE_1 + 1;
  public static final byte TYPE_3 = TYPE_2 + 1;
  public static final byte TYPE_4 = TYPE_3 + 1;
  public static final byte TYPE_5 = TYPE_4 + 1;
  public static final byte TYPE_6 = TYPE_5 + 1;
  public static final byte TYPE_7 = TYPE_6 + 1;
  public static final byte TYPE_8 = TYPE_7 + 1;
  public static final byte TYPE_10 = 10;
  public static final byte TYPE_11 = 11;

  /**
   * Constructs a new HierarchyEvent2.
   */
  public HierarchyEvent2(EdgeReconnector source, byte type, Graph target, Object value) {
    super(source);
    this.type = type;
    this.target = target;
    this.value = value;
  }

  /**
   * Constructs a new HierarchyEvent2.
   */
  public HierarchyEvent2(EdgeReconnector source, byte type, Object target, Object value) {
    super(source);
    this.type = type;
    this.target = target;
    this.value = value;
  }

  /**
   * Returns the source of this event.
   */
  public EdgeReconnector getView() {
    // The cast holds because both constructors require an EdgeReconnector as the source.
    return (EdgeReconnector) getSource();
  }

  /**
   * Returns the type of this HierarchyEvent2.
   */
  public byte getType() {
    return type;
  }

  /**
   * Returns the graph associated with this event, or <code>null</code>
   * if the target is not a graph.
   */
  public Graph getGraph() {
    return target instanceof Graph ? (Graph) target : null;
  }

  /**
   * Returns the item associated with this event.
   */
  public Object getTarget() {
    return target;
  }

  /**
   * Returns a type specific auxiliary value for this event.
   */
  public Object getValue() {
    return value;
  }
}
