/*
 * Supplies the two shared keys under which ConfigurableLabelLayouter and LabelLayouter register
 * and look up per-edge and per-node label box arrays on a diagram.
 */
package app.layout;

public interface LabelLayoutKeys {

  Object edgeLabelLayoutKey = createEdgeLabelLayoutKey();

  Object nodeLabelLayoutKey = createNodeLabelLayoutKey();
  

  static Object createEdgeLabelLayoutKey()
  {
    return "LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY";
  }
  

  static Object createNodeLabelLayoutKey()
  {
    return "LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY";
  }
}
