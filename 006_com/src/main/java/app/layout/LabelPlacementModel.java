package app.layout;

import app.geom.Outline;
import app.geom.Size;
import app.linked.ChainList;

/**
 * Strategy for finding candidate positions on a particular edge.
 *
 */
public interface LabelPlacementModel {
  
  /**
   * Gets a new parameter that indicates or describes the position of a label with respect to the edge path.
   */
  public Object createParameter();
  
  
  /**
   * Computes the box of a label from its size, the edge path, the bounds of
   * the end nodes and the parameter value.
   *
   * @param labelSize the dimensions of the label
   * @param path the edgePath on which the label is located
   * @param parameter the model parameter values that specify the label's position 
   */
  public Outline getLabelBox(Size labelSize, BendList path, NodeBounds source, NodeBounds target, Object parameter);
  
  /**
   * Gets a list of candidates represented by placements of the given label
   * that obeys to the particular model.
   *
   * @param label the label to get the candidates for
   * @param path  the edge path on which the label is located 
   */
  public ChainList getCandidates(LabelLayoutInfo label, BendList path, NodeBounds source, NodeBounds target);
  
  
  /**
   * Derives the model parameter for the position of a given label relative to
   * its parent edge and its existing position.  
   *
   * @param label the position of the label to find a model parameter for
   * @param path  the edgePath on which the label is located
   */
  public Object getParameter(Outline label, BendList path, NodeBounds source, NodeBounds target);

}
