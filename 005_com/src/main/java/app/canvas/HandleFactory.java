package app.canvas;

/**
 * Factory for component {@link Handle}s.
 */
public interface HandleFactory {
  /**
   * Creates a new handle for the given coordinates.
   */
  public Handle createHandle(final double x, final double y,
      final int types, final boolean preferSelected);
}
