package com.welneria.framework.gui;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.UIManager;

/**
 * Read-only HTML text that sits in a panel like a label: it wraps, shows links (callers add a
 * hyperlink listener), uses the label font and lets the background of its parent show through.
 */
public class HtmlPane extends JEditorPane {

	public HtmlPane() {
		this("");
	}

	public HtmlPane(String html) {
		super("text/html", html);
		setEditable(false);
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder());
		// Makes the HTML text use the component's font instead of the HTML kit's default font.
		putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		setFont(UIManager.getFont("Label.font"));
	}

	/** Empty space of the given width on every side of the text. */
	public void setPadding(int padding) {
		setBorder(BorderFactory.createEmptyBorder(padding, padding, padding, padding));
	}
}
