/*
 * Base dialog for choosing sessions from a checkbox list, extended for both export and import.
 * Subclasses supply the ConfigManager whose sessions are listed and the message shown when nothing
 * is checked. Each time the dialog is shown, the list model is rebuilt from that manager's
 * sessions, so earlier checks are dropped. applySize does not proceed while no session is checked.
 */
package com.zendeno.frontend.sessiontransfer;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.ScrollPane;
import com.welneria.framework.gui.list.SelectableListModel;
import com.jidesoft.swing.CheckBoxList;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.SessionConfig2;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class SessionSelectDialog extends AbstractDialog
{
	private static final int DIALOG_WIDTH = 500;
	private static final int DIALOG_HEIGHT = 400;

	private ScrollPane sessionListPane;
	private CheckBoxList sessionList;

	private SelectableListModel<SessionConfig2> sessionListModel;

	public SessionSelectDialog(BaseFrame owner)
	{
		super(owner);
		initialize2();
	}

	protected abstract ConfigManager getCredentials();

	protected abstract String getEmptySelectionMessage();

	@Override
	protected void createButtons()
	{
		super.createButtons();

		sessionList = new CheckBoxList();
		// The list and its scroll pane are created here so that getScaledSavedBounds can place the
		// pane.
		sessionListPane = new ScrollPane(sessionList);
	}

	@Override
	protected JComponent getScaledSavedBounds()
	{
		JPanel panel = new JPanel(new MigLayout("wrap", "[grow]", "[][grow][]"));
		panel.add(new JLabel(FrontendMessages.getMessage("available.sessions.label")));
		panel.add(sessionListPane, "grow");

		return panel;
	}

	@Override
	protected int getDialogWidth()
	{
		return DIALOG_WIDTH;
	}

	@Override
	protected int getDialogHeight()
	{
		return DIALOG_HEIGHT;
	}

	@Override
	public void setVisible(boolean flag)
	{
		// Rebuilding before super.setVisible makes the list current when the dialog appears;
		// hiding leaves the model as it is.
		if (flag)
			refreshSessionList();

		super.setVisible(flag);
	}

	private void refreshSessionList()
	{
		List<SessionConfig2> value = getCredentials().getSessions();
		// The model wraps the manager's session list, and the checked items are read from it
		// later.
		sessionListModel = new SelectableListModel<SessionConfig2>(value, sessionList);
		sessionList.setModel(sessionListModel);
	}

	@Override
	protected void applySize()
	{
		// With no checked session the focus moves to the list, a warning is shown, and
		// super.applySize is skipped.
		if (sessionListModel.getSelectedItems().size() == 0)
		{
			sessionList.requestFocus();
			DialogUtil.showMessage(this, FrontendMessages.getMessage("no.session.selected.alert"), getEmptySelectionMessage(), 2);
			return;
		}
		super.applySize();
	}

	@SuppressWarnings("unchecked")
	protected List<SessionConfig2> getSelectedSessions()
	{
		// Returns the model's checked items; the model exists only after the dialog has been shown
		// once.
		return sessionListModel.getSelectedItems();
	}
}
