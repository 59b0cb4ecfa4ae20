package app.layout3;

/**
 * Specifies how to create an interactive instance for the given edge.
 */
public interface ea {

  /**
   * Creates an interactive instance for the given edge.
   * @return the interactive instance, or {@code null} if none is available.
   */
  Interaction layout(EdgeRealizer node, Canvas canvas, double nx, double ny, Hit mode);
}
