/*
 * Shows a lowered bevel strip holding one link-style text line, with a handle icon to its right
 * unless the application is embedded. The constructor creates the labels, lays them out and then
 * calls the onInit hook, so subclasses can override initLabels, configureConstraints and onInit.
 * updateMessage needs textLabel, which initLabels creates. A null or empty message makes the strip
 * report the license state instead.
 */
package com.zendeno.frontend;

import com.zendeno.app.ApplicationUtil;
import com.app.ui.LinkLabel;
import com.zendeno.frontend.services.AppServices;
import com.zendeno.frontend.services.license.License;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

public class LicenseBanner extends JPanel
{
	private static final Icon handleIcon = FrontendUtil.loadIcon("handle_12.png");

	private GraphModel h;
	private JLabel iconLabel;
	private LinkLabel textLabel;

	public LicenseBanner(GraphModel host)
	{
		this.h = host;
		initLabels();
		layoutComponents();
		onInit();
	}

	public void showMessage(String message) {
		updateMessage(message, null);
	}

	protected GraphModel getHost() {
		return h;
	}

	public void updateMessage(String message, Action action)
	{
		if (message == null || message.length()== 0) {
			// without a message, show the license state instead
			action = null;

			License license = AppServices.getInstance().getLicense();
			switch (license.getType()) {
				case EVALUATION:
					message = "unlicensed copy for evaluation purposes, " + license.getDaysRemaining() + " days remaining";
					break;
				case TEMPORARY:
					message = "temporary license key, " + license.getDaysRemaining() + " days remaining";
					break;
				default:
					// Other license types get a single space, the same text the label starts with.
					message = " ";
			}
		}

		textLabel.setText(message);
		textLabel.setAction(action);
		// The icon comes from the action's SMALL_ICON, so a null action also clears the icon.
		textLabel.setIcon(action == null ? null : (Icon)action.getValue(Action.SMALL_ICON));
		textLabel.revalidate();
	}

	protected void initLabels()
	{
		textLabel = new LinkLabel(" ");
		// Caps the height at the preferred height of the one-space text, measured before any
		// message or icon is set.
		textLabel.setMaxHeight(textLabel.getPreferredSize().height);
		textLabel.setIconTextGap(8);
		iconLabel = new JLabel(handleIcon);
	}

	protected void layoutComponents()
	{
		setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridy = 0;
		gc.gridx=  0;
		gc.weightx = 1.0;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.anchor = GridBagConstraints.SOUTH;

		add(createTextPanel(), gc);
		gc.gridx ++;
		gc.weightx = 0.0;
		// Subclasses can change the icon cell's constraints here; the text cell was added with
		// weight 1 and the icon cell has weight 0, so the text cell takes all spare width.
		configureConstraints(gc);
		if (!ApplicationUtil.isEmbedded()) {
			add(iconLabel, gc);
		}
	}

	protected void onInit() {
	}

	protected void configureConstraints(GridBagConstraints gc)
	{
	}

	private JPanel createTextPanel()
	{
		JPanel textPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
	    gc.anchor = GridBagConstraints.WEST;
	    gc.weightx = 1.0;

		textPanel.add(textLabel, gc);
		textPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		return textPanel;
	}
}
