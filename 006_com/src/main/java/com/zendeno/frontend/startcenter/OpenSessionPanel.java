/*
 * Panel that lists the stored session configurations and serves as the content of the open dialog.
 * It allows opening only when exactly one session is selected and reports this through the
 * inherited open-enabled property. Activating a row in the list is passed to the listener as an
 * action event whose source is this panel. Editing a session opens the settings page, and the
 * session is refreshed only when that page was confirmed.
 */
package com.zendeno.frontend.startcenter;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.settings.SessionSettingsPage;
import com.zendeno.frontend.window.BaseFrame;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.Session;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class OpenSessionPanel extends OpenablePanel {
	private static final String DIALOG_ID = "zendeno.sessions.openDialog";

	private SessionListPanel sessionList;

	public OpenSessionPanel(BaseFrame f, ActionListener l) {
		super(f, l);
		createSessionList();
		initLayout();
		updateOpenEnabled(false);
	}

	@Override
	public void resetOpenState() {
		super.resetOpenState();
		// Reloading the items also clears the list's pending-reorder flag, because setItems resets
		// it.
		sessionList.setItems(ConfigStore.getInstance().getSessions());
	}

	public void saveChanges() {
		sessionList.saveIfChanged();
	}

	public Session getSelectedSession() {
		return sessionList.getSelectedSession();
	}

	public void selectSession(Session s) {
		sessionList.selectItem(s);
		sessionList.setSelectedItem(s);
	}

	public boolean editSession(Session s) {
		Window dialog = SwingUtilities.getWindowAncestor(this);
		// When the enclosing window is hidden, the settings page is parented to that window's
		// owner instead.
		if (!dialog.isVisible()) {
			dialog = dialog.getOwner();
		}
		SessionSettingsPage page = SessionSettingsPage.getInstance(dialog, getSession());
		page.setSession(s);
		page.setVisible(true);
		boolean unchanged = !page.isConfirmed();
		if (!unchanged) {
			page.refreshSession();
		}
		return !unchanged;
	}

	@Override
	protected boolean computeOpenEnabled() {
		// The null check covers calls that arrive before createSessionList has assigned the field.
		return sessionList != null && sessionList.getSelectedSession() != null;
	}

	private void createSessionList() {
		sessionList = new SessionListPanel(this);
	}

	private void initLayout() {
		setLayout(new MigLayout("wrap", "[grow]", "[][grow]"));
		add(new JLabel("Available session configurations:"));
		add(sessionList, "grow");
		FrontendUtil.enableHelp(this, DIALOG_ID);
	}

	void fireAction() {
		getListener().actionPerformed(new ActionEvent(this, 0, null));
	}
}
