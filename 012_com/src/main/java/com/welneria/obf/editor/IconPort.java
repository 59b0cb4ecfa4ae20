/*
 * Draws a port as an icon centered on the port's center, and lets edges end beyond the item by the
 * icon's size. adjustLineEnd moves a line's end point and stores half of that shift in offsetX and
 * offsetY. paintPort and containsPoint subtract those offsets from the center. State is serialized
 * behind a version byte.
 */
package com.welneria.obf.editor;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.swing.Icon;

import com.welneria.obf.graph.io.StyleException;

public class IconPort extends PortBase{

	Icon icon = null;
	/**
	 * Half of the last end-point shift from adjustLineEnd. It is zero until a line is adjusted.
	 */
	float offsetX;
	float offsetY;

	public
	IconPort(){
	}

	public
	IconPort(Icon icon){
		this.icon = icon;
	}

	public
	IconPort(PortBase base){
		super(base);
		if(base instanceof IconPort){
			icon = ((IconPort)base).icon;
		}
	}

	public PortBase copy(){
		return new IconPort(this);
	}

	public void setIcon(Icon icon){
		this.icon = icon;
		invalidate();
	}

	public Icon getIcon(){
		return icon;
	}

	/**
	 * Adds all four corners of the icon-sized box centered on the port's center for view. Without
	 * an icon the box is 1 by 1.
	 */
	public void expandBounds(Rectangle2D bounds, ItemView view){
		double width = iconWidth();
		double height = iconHeight();
		double x = getCenterX(view);
		double y = getCenterY(view);
		x = x - width / 2.0;
		y = y - height / 2.0;
		bounds.add(x, y);
		bounds.add(x + width, y + height);
		bounds.add(x, y + height);
		bounds.add(x + width, y);
	}

	public boolean adjustLineEnd(ItemView parent, double x1, double y1, double x2, double y2, Point2D relative){
		if(parent.intersectsLine(x1, y1, x2, y2, relative)){

			//move the end point by the icon size towards (x2, y2)
			double iw = iconWidth();
			double ih = iconHeight();
			// The shift length is the icon's larger side, so a 16x8 icon gives 16.
			double hyp = Math.max(iw, ih);

			double opp = x2 - relative.getX();
			double adj = y2 - relative.getY();
			double chk = opp * opp + adj * adj;
			// Scales the direction from the intersection point to (x2, y2) to length hyp. For
			// example, hyp 16, relative (0,0) and end (30,40) give chk 50, shift (9.6, 12.8) and
			// offsets (4.8, 6.4). If the point already equals (x2, y2), nothing moves, but true is
			// still returned.
			if(chk > 0){
				chk = Math.sqrt(chk);
				opp = hyp * opp / chk;
				adj = hyp * adj / chk;

				relative.setLocation(relative.getX() + opp, relative.getY() + adj);

				offsetX = (float)(opp / 2.0);
				offsetY = (float)(adj / 2.0);
			}
			return true;
		}
		return false;
	}

	public void paintPort(Graphics2D g2, ItemView parent){
		if(icon != null){
			Point2D center;
			// The active port is drawn at the context's active center, any other port at its
			// ordinary center.
			if(context.getActive() == this)
				center = context.getActiveCenter();
			else
				center = context.getCenter();
			icon.paintIcon(
					/*comp*/null, g2,
					(int)(center.getX() - iconWidth() / 2.0 - offsetX),
					(int)(center.getY() - iconHeight() / 2.0 - offsetY)
			);
			// In detailed mode the base port drawing is painted over the icon.
			if(context.isDetailed())
				super.paintPort(g2, parent);
		}
		else
			super.paintPort(g2, parent);
	}

	double iconWidth(){
		if(icon != null)
			return icon.getIconWidth();
		else
			return 1;
	}

	double iconHeight(){
		if(icon != null)
			return icon.getIconHeight();
		else
			return 1;
	}

	public boolean containsPoint(double x, double y){
		Point2D center;
		if(context.getActive() == this)
			center = context.getActiveCenter();
		else
			center = context.getCenter();
		double cx = center.getX() - offsetX;
		double cy = center.getY() - offsetY;
		if(cx - iconWidth() / 2.0 <= x && cx + iconWidth() / 2.0 >= x
				&& cy - iconHeight() / 2.0 <= y && cy + iconHeight() / 2.0 >= y)
			return true;
		// In detailed mode a point also hits within the icon box around the port's center on its
		// item, with no offset applied.
		if(context.isDetailed()){
			ItemView parent;
			if(context.getActive() == this)
				parent = context.getActiveItem();
			else
				parent = context.getItem();
			double xx = getCenterX(parent);
			double yy = getCenterY(parent);
			return xx - iconWidth() / 2.0 <= x && xx + iconWidth() / 2.0 >= x
					&& yy - iconHeight() / 2.0 <= y && yy + iconHeight() / 2.0 >= y;
		}
		return false;
	}

	public
	void writeState(ObjectOutputStream out) throws IOException{
		out.writeByte(0);
		super.writeState(out);
		// Non-Serializable icons are written as absent, so readState leaves the icon it already
		// had.
		if(icon != null && icon instanceof Serializable){
			out.writeBoolean(true);
			out.writeObject(icon);
		}
		else
			out.writeBoolean(false);
	}

	public
	void readState(ObjectInputStream in) throws IOException, ClassNotFoundException{
		// Only version 0 is read; any other leading byte raises StyleException.
		switch(in.readByte()){
			case 0:
				super.readState(in);
				if(in.readBoolean())
					icon = (Icon)in.readObject();
				break;
			default:
				throw new StyleException();
		}
	}

	public String toString(){
		StringBuffer buffer = new StringBuffer();
		buffer.append("InterfacePort: (").append(getX()).append(',').append(getY()).append(')');
		return buffer.toString();
	}

}
