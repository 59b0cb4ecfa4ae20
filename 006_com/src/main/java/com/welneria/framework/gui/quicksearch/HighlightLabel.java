/*
 * A JLabel that paints the part of its text matching a search pattern a second time, in white on
 * HIGHLIGHT_COLOR. The static paintHighlight does the same for any JLabel. It lays the label out
 * to find its text bounds, measures the text before the match and the text inside it, then
 * repaints the label clipped to that strip with its colours swapped for the duration. The static
 * rectangles and currentLabel are shared by all labels and reused on every paint. currentLabel
 * stops the nested label.paint call from starting a second highlight pass. Instances recompute
 * their match range whenever setText runs while a search text is set.
 */
package com.welneria.framework.gui.quicksearch;

import com.welneria.framework.gui.StyledLabelUtil;
import com.jidesoft.swing.StyleRange;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.tree.StyledTreeCellRenderer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class HighlightLabel extends JLabel
{
  public static final Object OPAQUE_KEY = "changeOpaqueness";
  
  private static final Color HIGHLIGHT_COLOR = new Color(56, 216, 120);
  private static Rectangle textBounds = new Rectangle();
  private static Rectangle iconBounds = new Rectangle();
  private static Rectangle viewBounds = new Rectangle();
  private static Insets insets = new Insets(0, 0, 0, 0);
  
  private static JLabel currentLabel = null;
  
  private String searchText;
  
  public static void paintHighlight(Graphics g, JLabel label, MatchRange matchRange)
  {
    // Guards against recursion, since painting the label again calls back into paint()
    if (currentLabel != null) {
      return;
    }
    currentLabel = label;
    try
    {
      paintLabel(label, g, matchRange);
    }
    finally
    {
      currentLabel = null;
    }
  }
  
  private static void paintLabel(JLabel label, Graphics g, MatchRange r)
  {
	String text = label.getText();
	
	// A label with no text has nothing to highlight.
	if (text == null) {
		return;
	}
	
	label.getInsets(insets);
	
	textBounds.setFrame(0.0D, 0.0D, 0.0D, 0.0D);
	iconBounds.setFrame(0.0D, 0.0D, 0.0D, 0.0D);
	// The view area is the label's size minus its insets. layoutCompoundLabel then fills
	// textBounds with the place the text lands once the icon and alignment are applied.
	viewBounds.setFrame(insets.left, insets.top, label
		.getWidth() - (insets.right + insets.left), label
		.getHeight() - (insets.bottom + insets.top));

	g.setFont(label.getFont());

	SwingUtilities.layoutCompoundLabel(label, g
		.getFontMetrics(), label.getText(), label.getIcon(), label
		.getVerticalAlignment(), label.getHorizontalAlignment(), label
		.getVerticalTextPosition(), label
		.getHorizontalTextPosition(), viewBounds, iconBounds,
		textBounds, label.getIconTextGap());

    int textLen = text.length();
    // A range that reaches past the current text is skipped, because the substring call in
    // measureText would throw on it.
    if ((r.getStart() >= textLen) || (r.getEnd() > textLen)) {
      return;
    }
    // Example: if the text before the match is 14 px wide and the match is 20 px wide, the strip
    // starts at textBounds.x + 13 and is 20 px wide. The -1 moves the strip one pixel to the left.
    int clipOffset = measureText(label, 0, r.getStart()) - 1;
    
    int clip = measureText(label, r.getStart(), r.getEnd());
    // Styled tree renderers are recoloured through their selection colours. Every other label is
    // recoloured through its plain background and foreground.
    if ((label instanceof StyledTreeCellRenderer)) {
    	paintSelected(g, label, clipOffset, clip);
    } else {
    	paintPlain(g, label, clipOffset, clip);
    }
  }
  
  private static void paintSelected(Graphics g, JLabel label, int clipOffset, int clip)
  {
    StyledTreeCellRenderer s = (StyledTreeCellRenderer)label;
    Color bgColor = s.getBackgroundSelectionColor();
    Color fgColor = s.getTextSelectionColor();
    // The original selection colours are put back after painting, so the tree's normal selection
    // look is unchanged.
    s.setBackgroundSelectionColor(HIGHLIGHT_COLOR);
    s.setTextSelectionColor(Color.WHITE);
    paintClipped(g, label, clipOffset, clip);
    s.setBackgroundSelectionColor(bgColor);
    s.setTextSelectionColor(fgColor);
  }
  
  private static void paintPlain(Graphics g, JLabel label, int clipOffset, int clip)
  {    
    boolean previousOpaque = label.isOpaque();
    // A label carrying OPAQUE_KEY is made opaque just for this pass so its background gets filled.
    // It is returned to non-opaque afterwards if it started that way.
    boolean changeOpaqueness = Boolean.TRUE.equals(label.getClientProperty(OPAQUE_KEY));
    if ((changeOpaqueness) && (!label.isOpaque())) {
      label.setOpaque(true);
    }
    label.setBackground(HIGHLIGHT_COLOR);
    label.setForeground(Color.WHITE);
    paintClipped(g, label, clipOffset, clip);
    // The colours are reset to null rather than to their earlier values.
    label.setForeground(null);
    label.setBackground(null);
    if ((changeOpaqueness) && (!previousOpaque)) {
      label.setOpaque(false);
    }
  }
  
  private static void paintClipped(Graphics g, JLabel label, int clipOffset, int clip)
  {
    Shape prevClip = g.getClip();
    // Only the matched strip is repainted, and the caller's clip is restored afterwards.
    g.setClip(new Rectangle(textBounds.x + clipOffset, textBounds.y, clip, textBounds.height));
    label.paint(g);
    g.setClip(prevClip);
  }
  
  private static int measureText(JLabel label, int startIndex, int textLimit)
  {
    if ((label instanceof StyledLabel))
    {
      StyledLabel sl = (StyledLabel)label;
      StyleRange[] ranges = sl.getStyleRanges();
      // A styled label with style ranges is measured using its per-range styling. Otherwise the
      // label's font measures the plain substring.
      if (ranges.length > 0) {
        return StyledLabelUtil.measureWidth(sl, ranges,  startIndex,  textLimit);
      }
    }
    return label.getFontMetrics(label.getFont()).stringWidth(label
      .getText().substring(startIndex, textLimit));
  }
  
  /**
   * Reused by every setText call and filled in by SearchMatcher.findRange.
   */
  private MatchRange matchRange = new MatchRange();
  private boolean highlighting;
  
  public HighlightLabel() {}
  
  public HighlightLabel(String text)
  {
    super(text);
  }
  
  public HighlightLabel(String text, int horizontalAlignment)
  {
    super(text, horizontalAlignment);
  }
  
  public HighlightLabel(Icon image)
  {
    super(image);
  }
  
  public HighlightLabel(Icon image, int horizontalAlignment)
  {
    super(image, horizontalAlignment);
  }
  
  public HighlightLabel(String text, Icon icon, int horizontalAlignment)
  {
    super(text, icon, horizontalAlignment);
  }
  
  public boolean isHighlighting()
  {
    return this.highlighting;
  }
  
  public void setHighlighting(boolean highlighting)
  {
    this.highlighting = highlighting;
  }
  
  public String getSearchText()
  {
    return this.searchText;
  }
  
  public void setSearchText(String searchText)
  {
    this.searchText = searchText;
  }
  
  @Override
  public void setText(String text)
  {
    super.setText(text);
    // The range is recomputed only here, so a new search text takes effect only after the next
    // setText. The highlighting flag is what gets passed as findRange's case option.
    if (this.searchText != null) {
      SearchMatcher.findRange(getText(), this.searchText, this.matchRange, this.highlighting);
    }
  }
  
  public boolean hasHighlight()
  {
    // findRange sets both ends to -1 on a miss, which makes this false.
    return (this.searchText != null) && (this.matchRange.isValid());
  }
  
  @Override
  public void paint(Graphics g)
  {
    super.paint(g);
    // super.paint has already drawn the label, so the highlight is laid over the normal rendering.
    if (hasHighlight()) {
      paintHighlight(g, this, this.matchRange);
    }
  }
}
