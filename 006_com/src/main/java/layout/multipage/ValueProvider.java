package layout.multipage;

/**
 * Provides a single value.
 */
public interface ValueProvider {

  /**
   * LayoutInfoProvider.getPortInfo returns one of these for a label layout.
   */
  Object getValue();

}
