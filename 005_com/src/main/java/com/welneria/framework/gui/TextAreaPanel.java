/*
 * A read-only text area with word wrapping inside a scroll pane that never scrolls sideways; each
 * new text is shown from the top.
 */
package com.welneria.framework.gui;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

public class TextAreaPanel extends JPanel {
	
	private JTextArea textArea = new JTextArea();
	
	public TextAreaPanel() {
		this("");
	}
	
	public TextAreaPanel(String content) {
		super();
		textArea.setEditable(false);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		ScrollPane scrollPane = new ScrollPane(textArea);
		// Wrapped lines always fit the width, so a horizontal bar would never be needed.
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		this.setLayout(new BorderLayout());
		this.add(scrollPane, BorderLayout.CENTER);
		// Going through setContent means the initial text is scrolled to the top like any later
		// text.
		setContent(content);
	}
	
	public void setContent(String content) {
		textArea.setText(content);
		// HACK: Sneaky way to position the view at the top of the text area
		textArea.scrollRectToVisible(SwingUtils.EMPTY_RECTANGLE);
	}
}
