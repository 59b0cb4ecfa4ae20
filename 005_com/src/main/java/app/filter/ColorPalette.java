/*
 * Draws the colors of a ColorSwatch model as a grid of small cells. Each cell is filled by
 * stamping one offscreen button, which carries a swatch icon; no child components are added.
 * Hovering records the color under the pointer, which highlights its cell and sets the tool tip.
 * Clicking writes the color under the pointer into the model as the selected item and then
 * notifies action listeners. Painting, hit testing and sizing all walk the same row-major layout
 * of cellWidth by cellHeight cells separated by gap pixels, starting a new row every columns
 * items.
 */
package app.filter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

class ColorPalette extends JPanel {
	/**
	 * These are defaults only; createButton replaces both cell sizes with the button's minimum
	 * size during construction.
	 */
	private int cellHeight = 16;
	private int cellWidth = 16;
	private int gap = 2;
	private int columns;
	private JButton button;
	private ColorSwatchIcon icon;
	private ColorSwatch model;
	/**
	 * Holds the color under the pointer, set on hover and cleared on exit; it is not the model's
	 * selected item.
	 */
	private Color selectedColor;
	private Collection listeners;
	private final boolean showName;
	private final boolean showRgb;
	
	public ColorPalette (ColorSwatch model) {
		this(model, model.getColumns(), true, true);
	}
	
	public ColorPalette (
		ColorSwatch model, 
		int columns,
		boolean showName,
		boolean showRgb
	) {
		
		this.showName = showName;
		this.listeners = new ArrayList ();
		this.showRgb = showRgb;
		// showName and showRgb must already be set here, because createButton reads them to build
		// the button text.
		this.button = createButton();
		this.model = model;
		this.columns = columns;
		
		PaletteMouseHandler handler = 
			new PaletteMouseHandler ();
		this.addMouseMotionListener (handler);
		this.addMouseListener (handler);
	}

	private JButton createButton() {
		icon = new ColorSwatchIcon (null);
		JButton button = new JButton (
			ColorModelState.toText(icon.getColor(), showName, showRgb),
			icon
		);
		button.setBorder(
			BorderFactory.createEmptyBorder (3, 3, 3, 3)
		);
		// Clearing the text leaves an icon-only button, so the minimum size read next covers the
		// icon plus the empty border.
		button.setText (null);
		button.setFocusPainted (false);
		
		Dimension min = button.getMinimumSize ();
		cellHeight = min.height;
		cellWidth = min.width;
		return button;
	}
	
	public int getColumns () {
		return this.columns;
	}
	
	public void setColumns (int count) {
		int old = this.columns;
		this.columns = count;		
		// Listeners hear of the change only when the new count differs from the old one.
		firePropertyChange("columnCount", old, this.columns);
	}
	
	protected void paintComponent (Graphics graphics) {
		if (isOpaque()) {
			Rectangle clip = graphics.getClipBounds ();
			graphics.setColor (getBackground());
			graphics.fillRect (
				clip.x, 
				clip.y, 
				clip.width, 
				clip.height 
			);
		}		
		super.paintComponent (graphics);
		
		Insets insets = getInsets ();
		
		Rectangle swatch = new Rectangle (
			insets.top, 
			insets.left, 
			cellWidth, 
			cellHeight
		);
		
		swatch.x = insets.left;
		// Starts one row above the top so that the first item, whose index is a multiple of
		// columns, steps down to insets.top. For example, with 3 columns, 16-pixel cells and a gap
		// of 2, item 4 lands at left+18, top+18.
		swatch.y = insets.top - cellHeight - this.gap;			
		for (int i=0, count = getModel().getSize(); i<count; i++) {
			if (i % this.columns == 0) {
				swatch.x = insets.left;
				swatch.y += cellHeight + this.gap;
			}
			else
				swatch.x += cellWidth + this.gap;
			
			
			Color color = (Color) getModel().getElementAt(i);
			// This is a reference comparison, so only the very Color object under the pointer is
			// highlighted.
			boolean selected = 
				(color == selectedColor);
			
			paintSwatch(
				graphics, 
				swatch, 
				color, 
				false,
				selected
			);
		}
	}
	
	protected void paintSwatch(
		Graphics graphics, 
		Rectangle swatch,
		Color color,
		boolean keepout,
		boolean selected
	) {
		if (selected) {
			Color selectColor = 
				getBackground ().brighter().brighter();
			graphics.setColor (selectColor);
			graphics.fillRect (
				swatch.x,
				swatch.y,
				swatch.width,
				swatch.height					
			);
			// The shared button is stamped once per cell, so its background must be reset for
			// every swatch.
			this.button.setBackground (selectColor);
		}
		else
			this.button.setBackground(getBackground());
				
		if (keepout) {
			graphics.setColor (getForeground());
			graphics.drawRect (
				swatch.x,
				swatch.y,
				swatch.width,
				swatch.height
			);
		}
		
		// The icon is shared too; its color is swapped just before the button is painted into this
		// cell.
		this.icon.setColor(color);
		// The button is not a child of this panel; the button is rendered at these bounds, shifted
		// 2 pixels into the cell and 3 pixels smaller.
		SwingUtilities.paintComponent(
			graphics, 
			this.button, 
			this, 
			swatch.x + 2,
			swatch.y + 2,
			swatch.width - 3,
			swatch.height - 3
		);
	}
	
	public Dimension getMinimumSize () {
		Insets insets = getInsets ();
		Dimension d = new Dimension (
			insets.left + insets.right,
			insets.top + insets.bottom
		);
		
		// For example, 10 colors in 4 columns give 3 rows, so the height adds 3 cell heights and 2
		// gaps, and the width adds 4 cell widths and 3 gaps.
		int rows = (int)Math.ceil(
			(double) (getModel().getSize()) / columns
		);
		
		d.height += rows * cellHeight;
		d.width  += columns * cellWidth;
		if (rows > 1)
			d.height += (rows - 1) * gap;
		if (columns > 0)
			d.width += (columns - 1) * gap;
		
		return d;
	}

	public Dimension getPreferredSize() {
		return getMinimumSize();
	}
	
	public ComboBoxModel getModel() {
		return this.model;	
	}
	
	/**
	 * Returns the color whose cell contains the point, or null for a point in a gap, in a margin
	 * or past the last item. It walks the grid the same way paintComponent does.
	 */
	Color colorAt (int x, int y) {
		Color color = null;
		Insets insets = getInsets ();
		
		Rectangle swatch = new Rectangle (
			insets.top, 
			insets.left, 
			cellWidth, 
			cellHeight
		);
		
		swatch.x = insets.left;
		swatch.y = insets.top - cellHeight - this.gap;			
		for (int i=0; i<this.model.getSize(); i++) {
			if (i % this.columns == 0) {
				swatch.x = insets.left;
				swatch.y += cellHeight + this.gap;
			}
			else
				swatch.x += cellWidth + this.gap;
			
			if (swatch.contains(x, y)) {
				color = (Color) getModel().getElementAt(i);
				break;
			}
		}
		
		return color;
	}
	
	public void addActionListener (ActionListener target) {
		this.listeners.add(target);
	}

	protected void fireAction () {
		if (listeners.isEmpty() == false) {
			ActionEvent event = new ActionEvent(
				this, 
				42, 
				""
			);
			
			ActionListener[] all =
				new ActionListener[listeners.size()];
			
			// Listeners are called from a copied array, so changes to the collection during
			// dispatch do not affect this round.
			listeners.toArray(all);
			
			for (int i=0; i<all.length; i++) { 
				all[i].actionPerformed(event);
			}
		}
	}
		
	class PaletteMouseHandler 
		extends MouseAdapter
		implements MouseMotionListener {
		
		PaletteMouseHandler () {
		}
		
		public void mouseMoved (MouseEvent e) {
			selectedColor = colorAt (e.getX(), e.getY());
			icon.setColor(selectedColor);
			setToolTipText(
				(selectedColor == null)?
					null
					: ColorModelState.toText(
						selectedColor, 
						showName, 
						showRgb
					)
			);
			repaint();
		}
		
		public void mouseDragged (MouseEvent e) { }		
		public void mouseClicked (MouseEvent e) {
			Color selected = colorAt (e.getX(), e.getY());
			// A click between cells passes null to the model as the selected item.
			getModel().setSelectedItem(selected);
			fireAction();
		}
		public void mouseExited (MouseEvent e) {
			// Clears the hover highlight; the tool tip text set by the last move is left
			// unchanged.
			selectedColor = null;
			repaint();
		}
	}
}
