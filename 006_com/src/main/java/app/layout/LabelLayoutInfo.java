package app.layout;

/**
 * 
 * Stores the layout information of an edge label and adds
 * a reference to a {@link app.layout.LabelPlacementModel}.
 *
 */
public interface LabelLayoutInfo extends Anchor, LabelHolder {

  /**
   * Gets the strategy for finding candidate positions on a particular edge.
   */
  public LabelPlacementModel getModel();
  
  /**
   * DefaultLabelLayoutInfo starts this at 0 and stores any byte without checking.
   */
  public byte getPlacementPolicy();
  
}
