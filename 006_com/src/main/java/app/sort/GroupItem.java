/*
 * Declares a grid's top-level model: an owner of both rows and columns, with lookups by point or
 * cell, cell placement, flattened listings and grid insets.
 */
package app.sort;

import app.geom.Bounds;
import app.linked.Node3;

import java.util.Collection;

public interface GroupItem extends EdgeParent, LayoutNode {
	NodeItem getGrid();
	
	RowItem rowAt(double x, double y);
	RowItem rowAt(Node3 cell);
	void placeRow(Node3 cell, RowItem row);
	
	Collection getAllRows();
	
	EdgeItem columnAt(double x, double y);
	EdgeItem columnAt(Node3 cell);
	void placeColumn(Node3 cell, EdgeItem column);
	
	Collection getAllColumns();
	
	void setInsets(Bounds insets);
	Bounds getInsets();	
}
