/*
 * Declares setters and getters for one node side's extents, baseline, column width, row height and
 * line spacing, along with adding and removing edge cells and converting positions to points and
 * offsets.
 */
package layout.hierarchic.constraints;

import app.geom.Point2;
import app.graph.Edge;
import app.graph.EdgeList;

/**
 * Geometry of one side of a node together with the edges attached to it.
 */
interface TextMetrics {
   void setStartX(double x);

   void setEndX(double x);

   void setStartY(double y);

   void setEndY(double y);

   void setBaseline(double y);

   void setColumnWidth(double width);

   void setRowHeight(double height);

   void setLineSpacing(double spacing);

   int getColumns();

   void addCell(Edge edge);

   void removeCell(Edge edge);

   /**
    * Returns an EdgeList; LineMetrics sums the widths of the edges in this list.
    */
   EdgeList getRowHeight();

   double getLineSpacing();

   double getStartX();

   double getEndY();

   double getEndX();

   double getStartY();

   double getBaseline();

   Point2 pointAt(double position, double depth);

   Point2 offsetAt(double x, double y);

   double distanceX(double position, double depth);

   double distanceY(double position, double depth);
}
