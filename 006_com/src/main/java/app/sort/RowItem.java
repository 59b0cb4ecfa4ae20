package app.sort;

import app.geom.Bounds;
import app.linked.ElementList;

import java.awt.geom.Rectangle2D;

/**
 * A grid row. It nests child rows, has a position and extent along its axis, and its left inset
 * band is used as its hit area.
 */
public interface RowItem extends LayoutNode {
	LayoutNode getParent();
  void setParent(LayoutNode parent);
	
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
