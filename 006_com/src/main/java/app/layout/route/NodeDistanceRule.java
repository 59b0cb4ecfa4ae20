/*
 * Routing task for one edge label, at priority 1: apply either fixes the label's box at its
 * current parameter or collects the model's candidates, and run gives the label a freshly created
 * parameter.
 */
package app.layout.route;

import app.geom.Outline;
import app.layout.PlacedLabel;
import app.layout.LabelLayoutInfo;
import app.layout.LabelPlacementModel;
import app.layout.BendList;
import app.layout.Diagram;
import app.layout.NodeBounds;
import app.linked.Edge;

class NodeDistanceRule extends FilteredTree {

   LabelLayoutInfo info;

   public NodeDistanceRule(int index, LabelLayoutInfo item) {
      super(index);
      priority = 1;
      info = item;
   }

   public void apply(Diagram diagram) {
      LabelPlacementModel model = info.getModel();
      Object payload = info.getPayload();
      Edge edge = diagram.getEdge(info);

      // Once done, the result is a one-element list holding the box at the current parameter, or
      // at a newly created one if none is set; that parameter is not stored back on the label. A
      // null model leaves the result unchanged.
      if (this.isDone()) {
         if (model == null) {
            return;
         }
         if (payload == null) {
            payload = model.createParameter();
         }
         BendList bendList = diagram.getBends(edge);
         NodeBounds src = diagram.getNodeBounds(edge.getSource());
         NodeBounds tgt = diagram.getNodeBounds(edge.getTarget());

         Outline box = model.getLabelBox(info.getBox().getSize(), bendList, src, tgt, payload);
         PlacedLabel label = new PlacedLabel(box, payload, info, false);
         result = new app.linked.ChainList();
         result.add(label);

      } else {
         result = model.getCandidates(info, diagram.getEdgeLayout(edge), diagram.getNodeLayout(edge.getSource()),
               diagram.getNodeLayout(edge.getTarget()));
      }
   }

   @Override
   public void run() {
      info.setPayload(info.getModel().createParameter());
   }

   public String toString() {
      return info.toString();
   }

}
