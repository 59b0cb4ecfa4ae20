package app.layout3;

/**
 * Interface for delegate controllers that perform hit tests on a
 * PortCandidate.
 */
public interface qf
{
  /**
   * Determines whether the specified point hits <code>port</code>.
   * 
   * @param port
   *          the specified connector
   * @param px
   *          the x coordinate of the point.
   * @param py
   *          the y coordinate of the point.
   * @return true if the hit testing succeeded; false otherwise.
   */
  boolean containsPoint(final PortCandidate port, double px, double py);
}
