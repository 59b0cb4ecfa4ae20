package app.layout3;

/**
 * Interface for customized copying of a connectors user data. This is used by
 * {@link PortCandidate#PortCandidate(PortCandidate)}.
 * 
 * @see PortCandidate#setUserData(Object)
 * @see PortCandidate#getUserData()
 */
public interface ql
{
  /**
   * Returns a copy of the user data of <code>original</code>.
   * <p>
   * The current user data of <code>original</code> is passed as
   * <code>originalUserData</code>. The corresponding copy is needed for the
   * newly created clone <code>copy</code>.
   * </p>
   * <p>
   * This method is called by
   * {@link PortCandidate#PortCandidate(PortCandidate)}, if the
   * connector's configuration has a user data copier.
   * </p>
   * @return the user data object to be attached to <code>copy</code>
   */
  Object copyUserData(
    final PortCandidate original,
    final Object originalUserData,
    final PortCandidate copy);
}
