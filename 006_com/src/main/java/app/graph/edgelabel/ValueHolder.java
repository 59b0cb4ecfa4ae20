/*
 * Mutable int holder, starting at zero, with package-level accessors.
 */
package app.graph.edgelabel;

public class ValueHolder {
  private int value = 0;

  int getValue() {
    return value;
  }

  void setValue(int value) {
    this.value = value;
  }
}
