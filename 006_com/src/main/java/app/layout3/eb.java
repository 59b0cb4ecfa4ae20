package app.layout3;

/**
 * Specifies an update of {@link EdgeRealizer} state when a style is applied
 * or copied.
 */
public interface eb {
  /**
   * Updates the state of the specified edge.
   */
  void update(EdgeRealizer edge);
}
