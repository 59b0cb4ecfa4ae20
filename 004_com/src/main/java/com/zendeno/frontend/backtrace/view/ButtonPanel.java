/*
 * Lays out the back-trace view's action buttons in one MigLayout row and adds the same actions to
 * an ActionListBuilder at low priority. The reload action is left out of both the row and the
 * action list in snapshot sessions. The context supplies the frontend whose session info makes
 * that choice.
 */
package com.zendeno.frontend.backtrace.view;

import com.welneria.framework.gui.actions.ActionListBuilder;
import com.zendeno.frontend.actions3.CloseViewAction;
import com.zendeno.frontend.actions3.PinViewAction;
import com.zendeno.frontend.actions3.ReloadAnalysisAction;
import com.zendeno.frontend.actions3.ReturnToCallTreeAction;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ButtonPanel extends JPanel
{
	private NodeViewContext context;
	private CloseViewAction expandButton;
	private PinViewAction mergeButton;
	private ReloadAnalysisAction collapseButton;
	private ReturnToCallTreeAction copyButton;

	public ButtonPanel(NodeViewContext context)
	{
		this.context = context;
		expandButton = new CloseViewAction(this);
		mergeButton = new PinViewAction(this);
		collapseButton = new ReloadAnalysisAction(this);
		copyButton = new ReturnToCallTreeAction(this);

		setLayout(new MigLayout("insets 0"));

		// In snapshot sessions the reload button is not created, so it appears neither here nor in
		// addActions.
		if (!isSamplingOnly())
			add(collapseButton.createButton(), "gapleft unrel, sgy buttons");

		add(expandButton.createButton(false));
		add(mergeButton.createButton(false));
		// The sgy group gives this button the same height as the reload button when that button is
		// present.
		add(copyButton.createButton(false), "gapleft unrel, sgy buttons");
	}

	public NodeViewContext getContext()
	{
		return context;
	}

	public void addActions(ActionListBuilder builder)
	{
		builder.addSeparator(ActionListBuilder.PRIORITY_LOW);
		builder.add(expandButton, ActionListBuilder.PRIORITY_LOW);
		// The pin entry is added through getButton(), while the other entries pass the action
		// objects themselves.
		builder.add(mergeButton.getButton(), ActionListBuilder.PRIORITY_LOW);
		if (!isSamplingOnly())
			builder.add(collapseButton, ActionListBuilder.PRIORITY_LOW);
		builder.add(copyButton, ActionListBuilder.PRIORITY_LOW);
	}

	private boolean isSamplingOnly()
	{
		// True exactly when the session info reports a snapshot session.
		return context.getFrontend().getSessionInfo().isSnapshotSession();
	}
}
