/*
 * A tinted banner showing a message and an optional hyperlink action. It carries a key that
 * TelemetryView uses to avoid adding two panels with the same key. PANEL_NAME and LINK_NAME are
 * set as component names so the banner and link can be found by name. The inner panel sits in a
 * BorderLayout, padded by an empty border taken from getPadding.
 */
package com.zendeno.frontend.graph;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.HyperlinkButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ErrorMessagePanel extends JPanel
{
	public static final String PANEL_NAME = "errorMessagePanel";
	public static final String LINK_NAME = "hyperlinkLabel";
	private static final Color BACKGROUND = new Color(0xFF, 0xDC, 0xDC);
	private static final Color BORDER_COLOR = new Color(255,17,49);

	private JLabel messageLabel;

	/**
	 * May be null, and hasPanel never treats a null key as a duplicate.
	 */
	private String key;

	public ErrorMessagePanel(String key, String message, Action action)
	{
		this.key = key;
		setName(PANEL_NAME);
		JPanel panel = new JPanel(new MigLayout("", "[][]", "[]"));
		panel.setBackground(BACKGROUND);
		panel.setBorder(BorderFactory.createLineBorder(BORDER_COLOR, 2));

		messageLabel = new JLabel(message);
		panel.add(messageLabel);
		// The link is added only when an action is given.
		if (action != null)
		{
			HyperlinkButton hyperlinkLabel = new HyperlinkButton(action);
			hyperlinkLabel.setName(LINK_NAME);
			panel.add(hyperlinkLabel);
		}

		setLayout(new BorderLayout());
		// getPadding is called from the constructor, so an override runs before the subclass's own
		// fields are set.
		Insets insets = getPadding();
		setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
		add(panel, BorderLayout.CENTER);
	}

	public String getMessage()
	{
		return messageLabel.getText();
	}

	public String getKey()
	{
		return key;
	}

	protected Insets getPadding()
	{
		return EditorUiUtils.PANEL_INSETS;
	}
}
