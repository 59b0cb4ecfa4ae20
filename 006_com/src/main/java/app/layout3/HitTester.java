package app.layout3;

/**
 * Determines the elements at a given position.
 */
public interface HitTester
{
  /**
   * Returns the hit data for the given position.
   * @param hitMode a bit mask selecting the kinds of elements to test.
   */
  HitTestResult hitTest(double xpos, double ypos, int hitMode, boolean excludeHidden);
}
