/*
 * Declares a grid column that can nest child columns, knows its parent and index, holds content,
 * and has position, extent, bounds, insets and an expanded state.
 */
package app.sort;

import app.geom.Bounds;
import app.linked.ElementList;

import java.awt.geom.Rectangle2D;

public interface EdgeItem extends EdgeParent {
	EdgeParent getParent();
  void setParent(EdgeParent parent);
	
  int getIndex();
	void setIndex(int idx);
  
	void relayout();
	
	ElementList getContent();
	
	boolean isExpanded();
	void setExpanded(boolean flag);
	
	void setPosition(double position);
	double getPosition();

	void setExtent(double extent);
	double getExtent();
	
	Rectangle2D getBounds();
	
	void setInsets(Bounds insets);
	Bounds getInsets();	
}
