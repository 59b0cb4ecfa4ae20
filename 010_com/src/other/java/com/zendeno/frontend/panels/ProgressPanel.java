/*
 * Shows a fixed icon and a busy spinner, with an optional skip button and an optional message line
 * below them. The skip button and message start hidden; setSkipVisible and setMessage reveal them,
 * and a click runs whatever Runnable was last passed to setSkipAction.
 */
package com.zendeno.frontend.panels;

import com.welneria.framework.gui.BusySpinner;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.ThemedSvgIcon;
import com.zendeno.frontend.Dialogs;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ProgressPanel extends JPanel
{
	private BusySpinner spinner;
	private JButton skipButton;
	private Runnable skipAction;
	private HtmlTextPane messageLabel;

	public ProgressPanel()
	{
		createComponents();
		layoutComponents();
	}

	public BusySpinner getSpinner()
	{
		return spinner;
	}

	public void setSkipAction(Runnable skipAction)
	{
		this.skipAction = skipAction;
	}

	private void createComponents()
	{
		spinner = new BusySpinner(false);
		spinner.setBackground(GuiUtils.getLazyTextColor());

		skipButton = new JButton(Messages.getString("skip.action"));
		skipButton.setVisible(false);
		// With no skip action set, a click does nothing.
		skipButton.addActionListener(e -> {
			if (skipAction != null)
				skipAction.run();
		});

		messageLabel = new HtmlTextPane(" ");
		messageLabel.setVisible(false);
	}

	private void layoutComponents()
	{
		setBackground(GuiUtils.getLazyTextColor());
		
		// Three columns: icon, spinner 10 pixels away, then the skip button; the first row is
		// centered vertically.
		setLayout(new MigLayout("insets 5", "[]10[][]", "[align 50%][]"));

		JLabel icon = new JLabel(hourglassIcon);
		add(icon);
		add(spinner);
		add(skipButton, "aligny bottom");
		// The message goes on a second row and skips the icon's column, so it starts under the
		// spinner.
		add(messageLabel, "newline, growx, w 100, skip");
	}

	public void setSkipVisible(boolean visible)
	{
		skipButton.setVisible(visible);
	}

	public void setMessage(String text)
	{
		// Null hides the message line; any other text, including an empty one, shows it.
		if (text == null)
			messageLabel.setVisible(false);
		else
		{
			messageLabel.setVisible(true);
			messageLabel.setText(text);
		}
	}

	private static final ThemedSvgIcon hourglassIcon = Dialogs.loadSvgIcon("hourglass_large.svg");
}
