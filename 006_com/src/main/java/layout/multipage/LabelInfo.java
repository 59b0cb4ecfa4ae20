package layout.multipage;

/**
 * Provides the value associated with a node label.
 */
public interface LabelInfo {

  /**
   * copyLabel stores the info it finds for a label alongside the copy.
   */
  Object getLabelValue();

}
