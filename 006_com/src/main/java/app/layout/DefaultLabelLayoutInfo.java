/*
 * Extends the label layout data with a placement model and a placement policy byte, both held in
 * plain fields with getters and setters.
 */
package app.layout;

/**
 * 
 * LabelLayoutInfo implementation based on {@link app.layout.LabelLayoutData}.
 *
 */
public class DefaultLabelLayoutInfo extends LabelLayoutData implements LabelLayoutInfo  {

  private LabelPlacementModel model;
  
  /**
   * Stays 0 until setPlacementPolicy is called.
   */
  private byte placementPolicy = 0;
  
  public LabelPlacementModel getModel() {
    return model;
  }
  
  public void setModel(LabelPlacementModel model) {
    this.model = model;
  }

  public void setPlacementPolicy(byte policy) {
    placementPolicy = policy;
  }
  
  public byte getPlacementPolicy() {
    return placementPolicy;
  }
}
