/*
 * Holds the data for one tree node: its graph node, type and data, plus the keys that getSource
 * and getTarget look up in the owning GraphModel. It also has an index and a priority that static
 * setters change after construction. Most constructors fix the type themselves: label, leaf, or
 * leaf-or-root. Two take the type as a parameter, and the copy constructor takes every field
 * except the node from another entry.
 */
package layout.multipage;

import app.linked.Node3;

/**
 * Node payload for the multi-page tree layout algorithm.
 */
class TreeEntry implements TreeItem {

  private Node3 node;
  private byte type;
  /**
   * -1 means no index has been assigned yet.
   */
  private int index = -1;
  /**
   * Stays at the maximum value until setPriority is called.
   */
  private int priority = Integer.MAX_VALUE;
  private Object sourceKey = null;
  private Object targetKey = null;
  private Object extraKey = null;
  private Object data;
  private Object sourceData = null;
  private GraphModel owner;

  TreeEntry(Node3 node, TreeItem other) {
    // The other item must be a TreeEntry, or the cast throws ClassCastException.
    TreeEntry entry = (TreeEntry) other;
    this.node = node;
    this.data = entry.data;
    this.sourceData = entry.sourceData;
    this.type = entry.type;
    this.extraKey = entry.extraKey;
    this.sourceKey = entry.sourceKey;
    this.index = entry.index;
    this.priority = entry.priority;
    this.targetKey = entry.targetKey;
    this.owner = entry.owner;
  }

  TreeEntry(Node3 node, Object data, Object sourceKey, Object targetKey, byte type, GraphModel owner) {
    this.node = node;
    this.data = data;
    this.sourceKey = sourceKey;
    this.targetKey = targetKey;
    this.type = type;
    this.owner = owner;
  }

  TreeEntry(Node3 node, Object data, Object extraKey, Object targetKey, GraphModel owner) {
    this.node = node;
    this.data = data;
    this.extraKey = extraKey;
    this.targetKey = targetKey;
    this.type = TreeItem.TYPE_LABEL;
    this.owner = owner;
  }

  /**
   * The target key is the data itself; the leaf flag selects TYPE_LEAF, otherwise TYPE_ROOT.
   */
  TreeEntry(Node3 node, Object data, boolean leaf, Object sourceData, GraphModel owner) {
    this.node = node;
    this.data = data;
    this.targetKey = data;
    this.sourceData = sourceData;
    this.owner = owner;
    if (leaf && MultiPageLayouter.stepCount == 0) {
      this.type = TreeItem.TYPE_LEAF;
    } else {
      this.type = TreeItem.TYPE_ROOT;
    }
  }

  TreeEntry(Node3 node, Object data, Object sourceKey, byte type, GraphModel owner) {
    this.node = node;
    this.data = data;
    this.sourceKey = sourceKey;
    this.type = type;
    this.owner = owner;
  }

  TreeEntry(Node3 node, Object data, Object targetKey, GraphModel owner) {
    this.node = node;
    this.data = data;
    this.targetKey = targetKey;
    this.type = TreeItem.TYPE_LEAF;
    this.owner = owner;
  }

  static Node3 getNode(TreeEntry entry) {
    return entry.node;
  }

  /**
   * Like the other static setters, returns the value it assigned.
   */
  static int setIndex(TreeEntry entry, int index) {
    return entry.index = index;
  }

  static int setPriority(TreeEntry entry, int priority) {
    return entry.priority = priority;
  }

  static Object setSourceKey(TreeEntry entry, Object sourceKey) {
    return entry.sourceKey = sourceKey;
  }

  static int getPriority(TreeEntry entry) {
    return entry.priority;
  }

  static Object getTargetKey(TreeEntry entry) {
    return entry.targetKey;
  }

  static Object getDataOf(TreeEntry entry) {
    return entry.data;
  }

  /**
   * Looked up through findNode on each call; nothing is cached.
   */
  public Node3 getSource() {
    return this.owner.findNode(this.sourceKey);
  }

  static Object getSourceData(TreeEntry entry) {
    return entry.sourceData;
  }

  public Object getData() {
    return this.data;
  }

  /**
   * Uses findNodeByKey, a different lookup from the one getSource uses.
   */
  public Node3 getTarget() {
    return this.owner.findNodeByKey(this.targetKey);
  }

  static Object getExtraKey(TreeEntry entry) {
    return entry.extraKey;
  }

  public byte getType() {
    return this.type;
  }

  static Object getSourceKey(TreeEntry entry) {
    return entry.sourceKey;
  }

  public int getIndex() {
    return this.index;
  }

}
