/*
 * Extends the base side metrics so that the widths of attached edges push the start and the
 * baseline outward, and successive edges get evenly spaced offsets. resetOffset places a cursor on
 * the first cell of the edge list from getRowHeight. Each getStartX call then returns the current
 * offset and steps to the next edge. When disabled, every width counts as zero.
 */
package layout.hierarchic.constraints;

import app.graph.Cell;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.layout.NodeBox;

/**
 * Metrics that add the widths of the attached edges to the base extents and
 * hand out a running offset along those edges.
 */
class LineMetrics extends MetricsBase {
   private final ElementLookup source;
   private double offset;
   private Cell cursor;
   private boolean enabled = true;

   public LineMetrics(NodeBox node, int sides, boolean inverted, ElementLookup source) {
      super(node, sides, inverted);
      this.source = source;
   }

   // Returns the current offset and moves it past the next edge.
   public double getStartX() {
      double result = this.offset;
      if (this.cursor != null) {
         // Steps by gap plus half of each neighbouring width; with widths 2 and 4 and gap 10 the
         // offset grows by 13. Past the last edge the cursor is null and the offset stops
         // changing.
         this.offset += this.gap + this.widthOf((Edge)this.cursor.edge(), this.source) * 0.5 + (this.cursor.next() != null ? this.widthOf((Edge)this.cursor.next().edge(), this.source) * 0.5 : 0.0);
         this.cursor = this.cursor.next();
      }

      return result;
   }

   public double getStartY() {
      // Adds all summed widths except half of the first edge's width.
      return super.getStartY() + this.sumWidths(this.getRowHeight(), this.source) - this.widthOf(this.getRowHeight().firstEdge(), this.source) * 0.5;
   }

   public double getBaseline() {
      return super.getBaseline() + this.sumWidths(this.getRowHeight(), this.source);
   }

   private double sumWidths(EdgeList edges, ElementLookup lookup) {
      double total = 0.0;
      EdgeCursor edgeCursor = edges.cursor();

      while(edgeCursor.valid()) {
         total += this.widthOf(edgeCursor.edge(), lookup);
         if (Options.flag) {
            break;
         }

         edgeCursor.next();
         if (Options.flag) {
            break;
         }
      }

      return total;
   }

   private double widthOf(Edge edge, ElementLookup lookup) {
      return !this.isEnabled() ? 0.0 : lookup.lookupEdgeData(edge).width();
   }

   public void resetOffset() {
      // Must run before the first getStartX; the first offset is lead plus trail plus half the
      // first edge's width, or just lead plus trail when there are no edges.
      this.cursor = this.getRowHeight() != null ? this.getRowHeight().firstCell() : null;
      double start = this.cursor != null ? this.widthOf((Edge)this.cursor.edge(), this.source) * 0.5 : 0.0;
      this.offset = this.lead + this.trail + start;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public boolean isEnabled() {
      return this.enabled;
   }
}
