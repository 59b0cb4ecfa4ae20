/*
 * Fills in preferred lengths on each edge's NodeSize data. A length equal to 0 or 50 is replaced
 * by the edge's integer from the PREFERRED_EDGE_LENGTH_DP_KEY provider when that integer is
 * positive, and otherwise by the configurator's preferred edge length.
 */
package layout.force;

import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;

class NodeSizeUpdater implements ForceUpdater {
   private LayoutConfigurator configurator;

   NodeSizeUpdater(LayoutConfigurator configurator) {
      this.configurator = configurator;
   }

   public void apply(EntityRecord record, LayoutGraphData layoutData) {
      int flag = LayoutGraphData.controlFlag;
      DataProvider lengths = layoutData.getGraph().getDataProvider(LayoutConfigurator.PREFERRED_EDGE_LENGTH_DP_KEY);
      EdgeCursor cursor = layoutData.getGraph().edges();

      while(cursor.ok()) {
         Edge edge = cursor.edge();
         // The edge data is cast to NodeSize, so any other type here throws ClassCastException.
         NodeSize size = (NodeSize)layoutData.getEdgeData(edge);
         // only lengths that are 0 or 50 are replaced
         if (size.getLength() == 0.0D || size.getLength() == 50.0D) {
            double length = this.configurator.getPreferredEdgeLength();
            if (lengths != null) {
               // Example: a provider value of 80 sets length 80, while 0 or a negative value keeps
               // the configurator default; without a provider, every matching edge gets the
               // default.
               int value = lengths.getInt(edge);
               if (value > 0) {
                  length = (double)value;
               }
            }

            size.setLength(length);
         }

         cursor.next();
         if (flag != 0) {
            break;
         }
      }
   }
}
