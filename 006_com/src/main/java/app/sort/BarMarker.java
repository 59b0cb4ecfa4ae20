/*
 * Paints a highlight marker: the outline of its inherited rectangle in translucent green with a
 * 2-pixel stroke, plus a divider line drawn offset pixels in from the left or top edge.
 */
package app.sort;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

class BarMarker extends AbstractRectangle {
	private double offset;
  private boolean secondLine;
  
  private Color color;
  private Stroke stroke;
  
  BarMarker() {
  	color = new Color(0, 222, 0, 192);
  	stroke = new BasicStroke(2.0f);
  }
  
  public void paintHighlight(Graphics2D g) {
  	g.setColor(color);
  	g.setStroke(stroke);
  	
  	int px = (int)x;
  	int py = (int)y;
  	int pw = (int)width;
  	int ph = (int)height;
  	int off = (int)getOffset();
  	g.drawRect(px, py, pw, ph);
  	// With secondLine set, the divider is vertical at x + off, and a horizontal one at y + off is
  	// added only when NodeItem.flag is nonzero; otherwise only the horizontal one is drawn.
  	if (isSecondLine()) {
	    g.drawLine(px + off, py, px + off, py + ph);
	    if(NodeItem.flag==0){
	  	return;
	  }
	  else{
	    
	  	g.drawLine(px, py + off, px + pw, py + off);
	  }
    } else{
  	g.drawLine(px, py + off, px + pw, py + off);}
    
  }
	
	public double getOffset () {
		return offset;
	}

	public void setOffset (double offset) {
		this.offset = offset;
	}

	public boolean isSecondLine () {
		return secondLine;
	}

	public void setSecondLine (boolean secondLine) {
		this.secondLine = secondLine;
	}
  
}
