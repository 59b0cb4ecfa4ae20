package com.welneria.framework.gui.layout.split;

import com.welneria.framework.gui.layout.LayoutAlgorithm;
import com.welneria.framework.gui.layout.LayoutBox;
import com.welneria.framework.gui.layout.LayoutNode;

import java.util.Vector;

/**
 * Places children in a single row or column, each sized by its share of the total weight.
 */
public class ProportionalLayout extends LayoutAlgorithm{

	/**
	 * Layouts a Vector of  LayoutNode horizontally or vertically depending upon the
	 * aspect ratio of its surrounding rectangle
	 *
	 * @param x x coordinate of rectangle to contain children
	 * @param y y coordinate of rectangle to contain children
	 * @param h height of rectangle to contain children
	 * @param w width of rectangle to contain children
	 * @param children contains the LayoutNodes to partition
	 * @param weight total weight of children
	 */
	public static void allocate(int x, int y, int h, int w, Vector<LayoutNode> children, double weight) {

		int offset = 0;
		// Children run along the longer side. A square box, where w equals h, is treated as
		// vertical.
		boolean horizontal = w > h ? true : false;

		for (LayoutNode child : children) {
			LayoutBox childBox =  child.getBox();

			if (horizontal) {
				childBox.x      = x;
				childBox.height = h;
				childBox.y      = y + offset;
				// With w=100, weights 1, 1, 1 and total 3, each width rounds to 33, so offset ends
				// at 99.
				childBox.width  = (int) Math.round(w * childBox.weight / weight);
				offset += childBox.width;
			}
			else {
				childBox. x     = x + offset;
				childBox. height= (int) Math.round(h * childBox.weight / weight);
				childBox. y     = y;
				childBox. width = w;
				offset += childBox.height;
			}
		}

		// Catch rounding errors by adjusting the last child's width/height
		if(!children.isEmpty()){
			LayoutNode childNode = children.lastElement();
			LayoutBox childBox = childNode.getBox();

			if(horizontal){
				if(w != offset){
					childBox.width -= offset;
					childBox.width += w;
				}
			}
			else{ // vertical
				if(h != offset){
					childBox.height -= offset;
					childBox.height += h;
				}
			}
		}

	}

	@Override
	public void split(Vector<LayoutNode> node, Vector<LayoutNode> subset1, Vector<LayoutNode> subset2) {}

	@Override
	protected void layoutChildren(int x, int y, int h, int w, double weight, Vector<LayoutNode> children) {

		allocate(x, y, h, w, children, weight);

		for (LayoutNode childNode : children) {
			LayoutBox childBox =  childNode.getBox();

			if (childNode.isLeaf()) {
				childBox.x += LayoutNode.getInset();
				childBox.y += LayoutNode.getInset();
				childBox.width -= LayoutNode.getInset();
				childBox.height -= LayoutNode.getInset();
			}
			else {
				// Inset is shared static state. Each branch lowers it before recursing and
				// restores it afterwards, so siblings at the same level see the same inset.
				if(LayoutNode.getInset() > 1){ // Deeper levels are inset less
					LayoutNode.setInset(LayoutNode.getInset() - 2);
					layoutChildren(childBox.x + 2, childBox.y + 2, childBox.height - 2, childBox.width - 2, childBox.weight, childNode.getChildren());
					LayoutNode.setInset(LayoutNode.getInset() + 2);
				}
				else if(LayoutNode.getInset() == 1){
					LayoutNode.setInset(0);
					layoutChildren(childBox.x + 1, childBox.y + 1, childBox.height - 1, childBox.width - 1, childBox.weight, childNode.getChildren());
					LayoutNode.setInset(1);
				}
				else{ // 0
					layoutChildren(childBox.x, childBox.y, childBox.height, childBox.width, childBox.weight, childNode.getChildren());
				}


			}
		}

	}

}
