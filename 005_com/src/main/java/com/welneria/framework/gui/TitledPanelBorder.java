/*
 * A TitledBorder that paints an OptionItem header (title, separator and optional help label) above
 * the content. The header panel is built lazily and rebuilt whenever the dark look-and-feel state
 * differs from the one it was built under; every paint, size and insets call checks this first.
 * The insets reserve the header height plus spacing, and paintBorder sizes the panel to the border
 * width and paints it at the padding offset.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.laf.LafHelper;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.border.TitledBorder;

@SuppressWarnings("serial")
public class TitledPanelBorder extends TitledBorder {
	
	public static final int SPACING = 3;
	
	private static final int TITLE_SPACING = 5;
	
	/**
	 * The bottom padding is 3 + 5 = 8, while the other sides get 3.
	 */
	private final static Insets PADDING = new Insets(SPACING, SPACING, SPACING + TITLE_SPACING, SPACING);
	
	private final String optionText;
	
	private OptionItem titlePanel;
	private final JComponent target;
	
	/**
	 * The dark look-and-feel state in effect when titlePanel was last built.
	 */
	private boolean lastLafState;
	
	public TitledPanelBorder(final String borderTitle, final String optionText, final JComponent target) {
		super(borderTitle);
		this.optionText = optionText;
		this.target = target;
	}
	
	private void updatePanel() {
		boolean darkLaf = LafHelper.isDarkLaf();
		if(titlePanel == null || lastLafState != darkLaf) {
			lastLafState = darkLaf;
			// OptionItem reads its title font from UIManager when built, so a fresh panel picks up
			// the current look and feel.
			titlePanel = new OptionItem(title, optionText);
			titlePanel.setDoubleBuffered(false);
			if(target != null && titlePanel.hasOptionComponent()) {
				// The hover point is shifted by the padding because the panel is painted at that
				// offset inside the target.
				titlePanel.getOptionComponent().setHoverTarget(target, e -> titlePanel.isOverOption(e.x - PADDING.left, e.y - PADDING.top));
			}
			// getTitle reflects any setTitle call made since construction.
			titlePanel.setTitleText(getTitle());
		}
	}
	
	@Override
	public void setTitle(String title) {
		super.setTitle(title);
		updatePanel();
		titlePanel.setTitleText(title);
	}
	
	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
		updatePanel();
		final Dimension size = titlePanel.getPreferredSize();
		// The width comes from the border, so w=200 gives 194, while the height stays preferred.
		size.width = w - PADDING.left - PADDING.right;
		titlePanel.setSize(size);
		// The panel is never added to a container, so layout must run explicitly after each
		// resize.
		titlePanel.doLayout();
		int tx = x + PADDING.left;
		int ty = y + PADDING.top;
		// Shifts the origin so the panel paints at its padded position, and restores it afterwards
		// so other painting is unaffected.
		g.translate(tx, ty);
		titlePanel.paint(g);
		g.translate(-tx, -ty);
	}
	
	@Override
	public Dimension getMinimumSize(Component c) {
		updatePanel();
		Insets borderInsets = getBorderInsets(c);
		// The minimum width is the larger of the horizontal insets and the header width plus 6.
		Dimension dimension = new Dimension(borderInsets.right + borderInsets.left, borderInsets.top + borderInsets.bottom);
		Dimension size = titlePanel.getPreferredSize();
		dimension.width = Math.max(dimension.width, size.width + PADDING.left + PADDING.right);
		return dimension;
	}
	
	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		updatePanel();
		// Adds to the incoming values: header height, then 5 title spacing, then 3 padding. A
		// 20-pixel header on zero insets gives top 28.
		insets.top = (int) (insets.top + titlePanel.getPreferredSize().getHeight());
		insets.top += TITLE_SPACING;
		insets.top += PADDING.top;
		insets.left += PADDING.left;
		insets.bottom += PADDING.bottom;
		insets.right += PADDING.right;
		return insets;
	}
}
