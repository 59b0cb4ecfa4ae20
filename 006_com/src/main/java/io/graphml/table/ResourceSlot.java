/*
 * Pairs one Resource element's DOM node with its lazily parsed value. The loaded flag tells a
 * parsed null apart from a slot not yet parsed, and each setter returns the value it assigned.
 */
package io.graphml.table;

import org.w3c.dom.Node;

class ResourceSlot {
  private Object value;
  private Node node;
  private boolean loaded;

  ResourceSlot() {
    super();
  }

  Node setNode(Node node) {
      return this.node = node;
  }

  boolean setLoaded(boolean loaded) {
      return this.loaded = loaded;
  }

  boolean isLoaded() {
      return loaded;
  }

  Object setValue(Object value) {
      return this.value = value;
  }

  Node getNode() {
      return node;
  }

  Object getValue() {
      return value;
  }
}
