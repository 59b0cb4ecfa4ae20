/*
 * Shows row labels in a hover list laid over the timeline view's scroll pane, using the panel's
 * visible rows as its model. The list starts hidden and follows the viewport. Resizing or vertical
 * scrolling recomputes its bounds. Mouse enter, exit and move events on the viewport are forwarded
 * with coordinates shifted by the scroll offset, so rollover follows the pointer. Each cell draws
 * the view's styled text for its row at the view's cell height, with zebra stripes in raster mode.
 */
package com.zendeno.frontend.timing;

import com.sylanex.ui.widgets.list.HoverList;
import com.sylanex.ui.widgets.scroll.ScrollPanel;
import com.sylanex.ui.widgets.scroll.Viewport;
import com.sylanex.ui.widgets.StyleUtil;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.statistics.StatItem;
import com.zendeno.core.statistics.StatRow;
import com.zendeno.frontend.window.common.components.Colors;
import com.zendeno.chart.options.BackgroundStyle;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class PopupList<R extends StatRow<?>> extends HoverList {
	private static final int HORIZONTAL_PADDING = 5;
	private static final int BOTTOM_MARGIN = 3;

	private FilteredListPanel<?, R, ?> panel;
	/**
	 * True only while super.setSelectedIndex runs inside setSelectedIndex.
	 */
	private boolean selecting;
	
	public PopupList(FilteredListPanel<?, R, ?> panel) {
		this.panel = panel;
		setVisible(false);
		
		ScrollPanel scrollPane = panel.getView().getScrollPane();
		Viewport viewport = scrollPane.getViewport();
		// Bounds depend on viewport size and scroll offset, so both resizing and the vertical
		// scroll bar recompute them.
		viewport.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				updateBounds();
			}
		});
		scrollPane.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent e) {
				updateBounds();
			}
		});
		
		// The list does not take these events itself; the viewport's events are re-sent to it
		// after translation.
		viewport.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseExited(MouseEvent e) {
				dispatchEvent(translateEvent(e));
			}
			@Override
			public void mouseEntered(MouseEvent e) {
				dispatchEvent(translateEvent(e));
			}
		});
		viewport.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				dispatchEvent(translateEvent(e));
			}
		});
		
		setCellRenderer(new StyledCellRenderer());
		setRolloverEnabled(true);
		setRolloverMode(1);
	}

	@Override
	public void setSelectedIndex(int index) {
		selecting = true;
		super.setSelectedIndex(index);
		selecting = false;
	}
	
	// A mouse exit far outside the list clears the hover state
	public void dispatchExit() {
		// The coordinates are set to Integer.MAX_VALUE so the point lies outside any cell.
		dispatchEvent(new MouseEvent(this, MouseEvent.MOUSE_EXITED, 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, 0, false));
	}
	
	// Moves viewport coordinates into list coordinates by adding the scroll offset
	private MouseEvent translateEvent(MouseEvent e) {
		ScrollPanel scrollPane = panel.getView().getScrollPane();
		int y = e.getY() + scrollPane.getScrollOffset();
		return new MouseEvent(e.getComponent(), e.getID(), e.getWhen(), e.getModifiers(), e.getX(), y, e.getClickCount(), e.isPopupTrigger());
	}
	
	/**
	 * Example: with a viewport at x 0, width 300 and scroll offset 50, the bounds become x 4,
	 * width 280, y moved up by 50, and as tall as the full content.
	 */
	private void updateBounds() {
		ScrollPanel scrollPane = panel.getView().getScrollPane();
		Viewport viewport = scrollPane.getViewport();
		Rectangle bounds = viewport.getBounds();
		bounds.height = scrollPane.getContent().getFullSize().height;
		bounds.x += 4;
		bounds.width -= 20;
		bounds.translate(0, -scrollPane.getScrollOffset());
		setBounds(bounds);
	}
	
	@Override
	public Rectangle getCellBounds(int index0, int index1) {
		// Out-of-range indexes give an empty rectangle rather than null, so callers need no null
		// check.
		Rectangle rect = super.getCellBounds(index0, index1);
		if (rect == null) {
			rect = new Rectangle(0, 0, 0, 0);
		}

		return rect;
	}

	/**
	 * Draws a StyledLabel's text itself in paintComponent; the inherited label part is left blank.
	 */
	private class StyledCellRenderer extends DefaultListCellRenderer {
		private StyledLabel label = new StyledLabel();
		
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// Set some defaults, like color and font
			super.getListCellRendererComponent(list, "", index, isSelected, false);
			// The empty string keeps the inherited text blank while the call still applies the
			// selection colours and font.
			label.setIgnoreColorSettings(isSelected);
			label.setForeground(getForeground());

			StatItem item = (StatItem)value;
			// The text comes from the view's styled text for the same row, so list and view show
			// matching labels.
			StyledLabelBuilder.setStyledText(label, panel.getView().getStyledText(panel.rowOf(item)));
			
			Dimension d = label.getPreferredSize();
			d.width += HORIZONTAL_PADDING;
			label.setSize(d);
			
			// Width is the label's preferred width plus 5 pixels of padding.
			setPreferredSize(d);
			setSize(d);
			
			// Handle zebra stripes
			if (!isSelected) {
				// Selected cells keep the selection background; only unselected cells get white or
				// alternate stripes.
				if (panel.getDisplayMode().getBackgroundStyle() == BackgroundStyle.RASTER) {
					if (index % 2 == 0) {
						setBackground(Color.WHITE);
					} else {
						setBackground(Colors.STRIPE);
					}
				} else {
					setBackground(Color.WHITE);
				}
			}

			return this;
		}
		
		@Override
		public Dimension getPreferredSize() {
			Dimension size = label.getPreferredSize();
			// Height comes from the view's cell height so that list cells line up with view rows.
			size.height = panel.getView().getCellHeight();
			size.width += HORIZONTAL_PADDING;
			return size;
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setFont(getFont());
			// The styled text is drawn after the background, with its baseline 3 pixels above the
			// bottom edge.
			StyleUtil.paintStyledLabel(label, g2d, 0, getHeight() - BOTTOM_MARGIN);
		}
	}

}
