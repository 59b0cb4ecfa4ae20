/*
 * Immutable event carrying a layout data source, one node and a bounding box with its centre. The
 * constructor order is minX, minY, centerY, maxX, maxY, centerX, so callers must pass the centre
 * values in those positions.
 */
package layout.force;

import java.util.EventObject;

public class LayoutEvent extends EventObject {
   private final NodeMap source;
   private final NodeData node;
   private final double minX;
   private final double minY;
   private final double centerY;
   private final double maxX;
   private final double maxY;
   private final double centerX;

   public LayoutEvent(LayoutGraphData source, NodeData node, double minX, double minY, double centerY, double maxX, double maxY, double centerX) {
      // EventObject rejects a null source with IllegalArgumentException.
      super(source);
      // The same object is kept as a NodeMap, so getNodeMap returns what getSource returns, with a
      // narrower type.
      this.source = source;
      this.node = node;
      this.minX = minX;
      this.minY = minY;
      this.centerY = centerY;
      this.maxX = maxX;
      this.maxY = maxY;
      this.centerX = centerX;
   }

   public NodeMap getNodeMap() {
      return this.source;
   }

   public NodeData getNode() {
      return this.node;
   }

   public double getMaxX() {
      return this.maxX;
   }

   public double getMaxY() {
      return this.maxY;
   }

   public double getCenterX() {
      return this.centerX;
   }

   public double getMinX() {
      return this.minX;
   }

   public double getMinY() {
      return this.minY;
   }

   public double getCenterY() {
      return this.centerY;
   }
}
