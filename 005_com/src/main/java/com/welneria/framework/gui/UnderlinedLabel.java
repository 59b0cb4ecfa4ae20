/*
 * Label that can draw a one-pixel underline below its text, copy its text into its tooltip, take
 * numeric values as text, and act as a Scrollable view with fixed increments. When underlining is
 * on, paint runs the usual label painting first. It then lays out icon and text as a label does to
 * find the text rectangle, and fills a line just under the text baseline.
 */
package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JLabel;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Label that can draw an underline below its text and optionally shows its text as tooltip.
 */
public class UnderlinedLabel extends JLabel implements Scrollable
{
	/**
	 * Scratch rectangles and insets shared by all instances; each underlined paint overwrites
	 * them, and nothing is kept between paints.
	 */
	private static Rectangle textRect = new Rectangle();
	private static Rectangle iconRect = new Rectangle();
	private static Rectangle viewRect = new Rectangle();
	private static Insets insets = new Insets(0,0,0,0);
	
	private boolean underlined = false;
	private boolean tooltipEnabled = false;
	
	public UnderlinedLabel()
	{
		super();
	}
	public UnderlinedLabel(String text)
	{
		super(text);
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.Scrollable#getPreferredScrollableViewportSize()
	 */
	public Dimension getPreferredScrollableViewportSize()
	{
		// Returns the current size, so a viewport is asked for whatever size the label already
		// has.
		return getSize();
	}

	/* (non-Javadoc)
	 * @see javax.swing.Scrollable#getScrollableBlockIncrement(java.awt.Rectangle, int, int)
	 */
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		// One tenth of the width for either orientation and direction, e.g. 35 pixels for a
		// 350-pixel-wide label.
		return getWidth() / 10;
	}

	/* (non-Javadoc)
	 * @see javax.swing.Scrollable#getScrollableTracksViewportWidth()
	 */
	public boolean getScrollableTracksViewportWidth()
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see javax.swing.Scrollable#getScrollableTracksViewportHeight()
	 */
	public boolean getScrollableTracksViewportHeight()
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see javax.swing.Scrollable#getScrollableUnitIncrement(java.awt.Rectangle, int, int)
	 */
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		return 10;
	}

	public boolean isUnderlined()
	{
		return underlined;
	}
	public void setUnderlined(boolean underlined)
	{
		this.underlined = underlined;
		repaint();
	}

	public boolean isTooltipEnabled()
	{
		return tooltipEnabled;
	}
	public void setTooltipEnabled(boolean newTooltipEnabled)
	{
		this.tooltipEnabled = newTooltipEnabled;
		// The current text is copied into the tooltip whether the flag is turned on or off; only
		// later setText calls depend on the flag.
		setToolTipText(getText());
	}

	public void setVisible (boolean newVisible)
	{
		super.setVisible(newVisible);
		
		// Only when the label is not showing after the change does the help label stored as a
		// client property get the same visibility.
		if (! isShowing())
		{
			Component helpLabel = (Component)getClientProperty(SwingUtils.toolTipHelpLabelKey);
			if (helpLabel != null)
			{
				helpLabel.setVisible(newVisible);
			}
		}
	}
	@Override
	public void setText(String newText)
	{
		super.setText(newText);
		if (tooltipEnabled)
		{
			setToolTipText(newText);
		}
	}
	
	public void setShortValue (short newValue)
	{
		setText(String.valueOf(newValue));
	}
	public void setIntValue (int newValue)
	{
		setText(String.valueOf(newValue));
	}
	public void setDoubleValue (double newValue)
	{
		setText(String.valueOf(newValue));
	}
	public void setFloatValue (float newValue)
	{
		setText(String.valueOf(newValue));
	}
	public void setLongValue (long newValue)
	{
		setText(String.valueOf(newValue));
	}
	
	//---------------------------------------------------------
	// Swing
	//---------------------------------------------------------
	public void paint(Graphics g)
	{
		super.paint(g);
		if (underlined)
		{
			getInsets(insets);
			
			// The text and icon rectangles are zeroed, and the view rectangle is set to the area
			// inside the insets, before layoutCompoundLabel fills them in.
			textRect.setFrame(0,0,0,0);
			iconRect.setFrame(0,0,0,0);
			viewRect.setFrame(insets.left, insets.top,
							  getWidth() - (insets.right + insets.left),
							  getHeight() - (insets.bottom + insets.top));
	
			FontMetrics fm = g.getFontMetrics();
			SwingUtilities.layoutCompoundLabel(this, fm, getText(), getIcon(),
								getVerticalAlignment(), getHorizontalAlignment(), 
								getVerticalTextPosition(), getHorizontalTextPosition(), 
								viewRect, iconRect, textRect,
								(getText() == null) ? 0 : getIconTextGap());
			
			final Integer shiftOffset = (Integer)UIManager.get("Button.textShiftOffset"); 
			// If the Button.textShiftOffset UI default is missing, it counts as 0.
			final int offset = shiftOffset != null ? shiftOffset.intValue() : 0;
			
			if (! isEnabled())
			{
				// A disabled label draws the underline in the disabled foreground color; otherwise
				// the graphics' current color is kept.
				g.setColor (SwingUtils.getUiColor("Label.disabledForeground"));
			}
			
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			// A one-pixel-high line one pixel below the baseline plus offset. For example,
			// textRect.y 2, ascent 12 and offset 0 give a line at y 15 across the text width.
			g.fillRect(textRect.x, textRect.y + fm.getAscent() + offset + 1, textRect.width, 1);
		}
	}
}
