/*
 * Renders a label whose text can carry a search hit. setText finds the search text through
 * StringMatcher and stores the range, and paint draws the normal label and then overlays the hit.
 * The static paintHighlight draws that overlay, and the tree renderer reuses it.
 */
package com.app.ui.cells;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class HighlightLabel extends JLabel
{
	private static final Color HIGHLIGHT_COLOR = new Color(0x38d878);
	/**
	 * Scratch geometry shared by every paintHighlight call; each call resets it before use.
	 */
	private static Rectangle textRect = new Rectangle();
	private static Rectangle iconRect = new Rectangle();
	private static Rectangle viewRect = new Rectangle();
	private static Insets insets = new Insets(0, 0, 0, 0);
	
	private String searchText;
    /**
     * Only refreshed by setText while searchText is non-null, so call setSearchText before
     * setText.
     */
    private StringMatcher.MatchPosition matchRange = new StringMatcher.MatchPosition();
    private boolean highlightEnabled;

	public boolean isHighlightEnabled()
	{
		return highlightEnabled;
	}

	public void setHighlightEnabled(boolean highlightEnabled)
	{
		this.highlightEnabled = highlightEnabled;
	}
	
	public static void paintHighlight(Graphics g, JLabel label, StringMatcher.MatchPosition matchRange)
	{
		String s = label.getText();
		if ( s == null ) {
			return;
		}
		
		label.getInsets(insets);
		
		textRect.setFrame(0, 0, 0, 0);
		iconRect.setFrame(0, 0, 0, 0);
		viewRect.setFrame(
			insets.left, insets.top, 
			label.getWidth() - (insets.right + insets.left), 
			label.getHeight() - (insets.bottom + insets.top));
		
		g.setFont(label.getFont());
		
		FontMetrics fm = g.getFontMetrics();
		
		// Gives textRect the same bounds the label's own layout uses, so the overlay lands on the
		// painted text.
		SwingUtilities.layoutCompoundLabel(label, fm, label.getText(), label.getIcon(),
			label.getVerticalAlignment(), label.getHorizontalAlignment(),
			label.getVerticalTextPosition(), label.getHorizontalTextPosition(),
			viewRect, iconRect, textRect, label.getIconTextGap());
		
		int length = s.length();
		// Skips a range that lies beyond the current text, for example one computed for longer,
		// earlier text.
		if ( matchRange.getStart() < length && matchRange.getEnd() <= length )
		{
			Rectangle2D beforeBounds = fm.getStringBounds(s, 0, matchRange.getStart(), g);
			String match = s.substring(matchRange.getStart(), matchRange.getEnd());
	        Rectangle2D matchBounds = fm.getStringBounds(match, g);
	       
	        Color borderColor = g.getColor();
	        
	        g.setColor(HIGHLIGHT_COLOR);
			// For "hello world" with a match from 6 to 11, x is textRect.x plus the width of
			// "hello ", and the box is as wide as "world".
			int x = (int)(textRect.x + beforeBounds.getWidth());
			int width = (int)matchBounds.getWidth();
			g.fillRect(x, textRect.y, width, textRect.height);
			g.setColor(Color.WHITE);
			// Baseline is the text top plus the ascent, where the label drew the same characters.
			g.drawString(match, x, textRect.y + fm.getAscent());
	
			g.setColor(borderColor);
		}
	}

	public HighlightLabel()
	{
	}

	public HighlightLabel(String text)
	{
		super(text);
	}

	public HighlightLabel(String text,int horizontalAlignment)
	{
		super(text, horizontalAlignment);
	}

	public HighlightLabel(Icon image)
	{
		super(image);
	}

	public HighlightLabel(Icon image,int horizontalAlignment)
	{
		super(image, horizontalAlignment);
	}

	public HighlightLabel(String text,Icon icon,int horizontalAlignment)
	{
		super(text, icon, horizontalAlignment);
	}

	public String getSearchText()
	{
		return searchText;
	}

	public void setSearchText(String searchText)
	{
		this.searchText = searchText;
	}
	
	public void setText(String text)
	{
		super.setText(text);
		if ( this.searchText != null )
			StringMatcher.matchPosition(getText(), searchText, matchRange, highlightEnabled);
	}

	public boolean hasMatch()
	{
		return this.searchText != null
			&& matchRange.isFound();
	}

	/**
	 * Painting after super.paint lets the highlight cover the plain text.
	 */
	public void paint(Graphics g)
	{
		super.paint(g);
		if ( hasMatch() )
			paintHighlight(g, this, matchRange);
	}
}
