/*
 * Edits an OverrideThreadStatusCommand through a single ThreadStatusBox labelled "Set thread
 * status:", loading the command's status into it and writing the selected status back on commit.
 */
package com.zendeno.frontend.settings.editor.panel;

import com.zendeno.core.comm.threads.ThreadStatus2;
import com.zendeno.frontend.settings.action.OverrideThreadStatusCommand;
import com.zendeno.frontend.ui.components.ThreadStatusBox;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ThreadStatusPanel extends BaseActionPanel
{
	private ThreadStatusBox statusCombo;

	public ThreadStatusPanel(ActionsMenu controller)
	{
		super(controller);
	}

	public void commit()
	{
		// Written before super.commit, so the command already holds the new status when the
		// inherited commit runs.
		getConfig().setThreadStatus(statusCombo.getSelectedStatus());

		super.commit();
	}

	protected void updateRenderer()
	{
		super.updateRenderer();

		OverrideThreadStatusCommand config = getConfig();

		// Selects the stored status as the combo's item; commit reads it back through
		// getSelectedStatus.
		statusCombo.setSelectedItem(config.getThreadStatus());
	}

	private OverrideThreadStatusCommand getConfig()
	{
		return (OverrideThreadStatusCommand)getValue();
	}

	protected void createRenderer()
	{
		super.createRenderer();

		statusCombo = new ThreadStatusBox(ThreadStatus2.DEFAULT, true);

		styleComboBox(statusCombo);
	}

	protected JComponent getCenterComponent()
	{
		// Two columns at preferred width hold the label and the combo on one row.
		JPanel result = new JPanel(new MigLayout("insets 0, wrap", "[][]", "[]"));

		styleComponent(result);

		result.add(styleComponent(new JLabel("Set thread status:")));
		result.add(statusCombo);

		return result;
	}
}
