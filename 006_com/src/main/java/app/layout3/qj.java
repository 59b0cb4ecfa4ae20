package app.layout3;

/**
 * Interface for node port updates. Useful for objects that depend on the
 * state of <code>port</code>.
 */
public interface qj
{
  /**
   * Called to notify that the selection state of <code>port</code> has changed.
   * @param port the connector whose state has changed
   */
  void update(final PortCandidate port);
}
