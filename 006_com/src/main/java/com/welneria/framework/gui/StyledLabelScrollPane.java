/*
 * Panel that wraps a StyledLabel in a horizontally scrolling SimpleScrollPane, giving one line of
 * styled, read-only text. With includeBorder, the label gets 2-pixel padding and the panel gets a
 * text field border. Without it, the panel's minimum size is fixed to the preferred size it has
 * while showing a single space. setText clears the old styles and the scroll position before it
 * parses the new styled text.
 */
package com.welneria.framework.gui;

import com.jidesoft.swing.SimpleScrollPane;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.BorderLayout;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * A scroll pane that displays text in a StyledLabel. Similar to a non-editable
 * JTextArea except with the ability to have multiple fonts and colors.
 */
public class StyledLabelScrollPane extends JPanel
{
	private static final Border PADDING_BORDER = BorderFactory.createEmptyBorder(2, 2, 2, 2);
	private static final Rectangle ORIGIN_RECT = new Rectangle(0, 0, 0, 0);
	private SimpleScrollPane scrollPane;
	private StyledLabel label;

	public StyledLabelScrollPane()
	{
		this(true);
	}

	public StyledLabelScrollPane(boolean includeBorder)
	{
		label = new StyledLabel(" ");

		if (includeBorder)
			label.setBorder(PADDING_BORDER);

		scrollPane = new SimpleScrollPane(label);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		scrollPane.setBorder(null);
		// The viewport takes the label background, so the area beside short text matches the
		// label.
		scrollPane.getViewport().setBackground(UIManager.getColor("Label.background"));

		setLayout(new BorderLayout());
		add(scrollPane, BorderLayout.CENTER);

		if (includeBorder)
			setBorder(UIManager.getBorder("TextField.border"));
		else {
			setText(" ");
			setMinimumSize(getPreferredSize());
		}
	}

	public StyledLabel getLabel()
	{
		return label;
	}

	public SimpleScrollPane getScrollPane()
	{
		return scrollPane;
	}

	public void setText(String s)
	{
		label.clearStyleRanges();
		label.setText("");
		// Scrolling to the empty rectangle at the origin returns the view to the left edge, so the
		// new text starts in view.
		label.scrollRectToVisible(ORIGIN_RECT);
		StyledLabelBuilder.setStyledText(label, s);
	}
	
	public int getBaseline(int width, int height) {
		// The baseline is taken from the label rather than from the panel.
		return SwingUtils.getBaselineSafe(label, width, height);
	}
}
