/*
 * Grows a rectangle so it covers a diagram node and then its parts and connectors. For a NodeItem
 * the node's size is first raised to at least its grid width and height. The result is unioned
 * with the incoming bounds and written back before the parts and connectors extend it further.
 */
package app.sort;

import app.layout3.DiagramNode;
import app.layout3.Layout;

import java.awt.geom.Rectangle2D;

class BoundsUpdater implements Layout {

	public void expandBounds(DiagramNode node, Rectangle2D bounds) {
    int flag = NodeItem.flag;
		double newX = node.getX();
		double newY = node.getY();
		double newWidth = node.getWidth();
		double newHeight = node.getHeight();
		
		if (node instanceof NodeItem) {
			NodeItem grid = (NodeItem) node;
			double minWidth = NodeItem.gridWidth(grid);
			if (newWidth < minWidth) {
				newWidth = minWidth;
      }
			
			double minHeight = NodeItem.gridHeight(grid);
			if (newHeight < minHeight) {
				newHeight = minHeight;
      }
		}
		
		// A bounds with zero or negative width or height is replaced, not unioned, so a fresh
		// Rectangle2D simply takes the node's frame.
		if ((bounds.getWidth() > 0) && (bounds.getHeight() > 0)) {
			double maxX = newX + newWidth;
			double maxY = newY + newHeight;
			
			newX = Math.min(newX, bounds.getX());
			newY = Math.min(newY, bounds.getY());
			newWidth = Math.max(maxX, bounds.getMaxX()) - newX;
			newHeight = Math.max(maxY, bounds.getMaxY()) - newY;
		}
		
		bounds.setFrame(newX, newY, newWidth, newHeight);
		
		if (node.getPartCount() > 0) {
      for(int i=0,count=node.getPartCount();i<count;i++) {
			  node.getPart(i).expandBounds(bounds);
        if(flag!=0){return;}
      }
		}
		if (node.getConnectorCount() > 0) {
			for(int i=0,count=node.getConnectorCount();i<count;i++) {
        node.getConnector(i).expandBounds(bounds);
        if(flag!=0){break;}
      }
		}
	}

}
