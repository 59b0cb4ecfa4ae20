/*
 * OK/Cancel dialog that wraps a ConfigSyncOptionsPanel under an explanatory label. Showing the
 * dialog snapshots the options panel's state, and cancelling restores that snapshot before
 * closing, so edits made before cancelling are undone.
 */
package com.zendeno.frontend.sessionsettings;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.OkCancelDialog;
import com.welneria.framework.gui.WrappingTextLabel;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * dialog for configuring the synchronization of the config file
 */
public class ConfigSyncPanel extends OkCancelDialog {

	private static final String CONFIG_SYNC_KEY="zendeno.sessions.configSync";
	/**
	 * Returned for the width and the minimum height to signal that no fixed value applies.
	 */
	private static final int	NO_VALUE=-1;
	private static final int	DEFAULT_HEIGHT=500;
	private ConfigSyncOptionsPanel syncOptions;
	
	
	public ConfigSyncPanel(AppDialog owner) {
	    super(owner);
	    buildDialog();
	}

	
	public ConfigSyncOptionsPanel getSyncOptions() {
		return syncOptions;
	}


	@Override
	protected String getHelpKey() {
		return CONFIG_SYNC_KEY;
	}


	@Override
	protected String getDialogTitle2() {
		return "Config Synchronization Options";
	}


	@Override
	protected JComponent createContent() {
		JPanel panel=new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]", "[]para[]"));
		WrappingTextLabel label=new WrappingTextLabel();
		label.setText("The synchronization action configured below is performed each time the profiling " +
									"settings are changed.\n\n" +
									"Please choose the desired synchronization action:");
		panel.add(label);
		panel.add(syncOptions);
		return panel;
	}


	@Override
	protected void createButtons() {
		super.createButtons();
		// createContent adds syncOptions, so the panel must already exist when the content is
		// built; it is created here alongside the buttons.
		syncOptions=new ConfigSyncOptionsPanel();
	}


	/**
	 * No fixed width: the content's preferred width is used.
	 */
	@Override
	protected int getContentWidth() {
		return NO_VALUE;
	}


	@Override
	protected int getContentHeight() {
		return DEFAULT_HEIGHT;
	}


	@Override
	protected int getMinHeight() {
		return NO_VALUE;
	}


	@Override
	protected void cancel() {
		syncOptions.restoreState();
		super.cancel();
	}

	
	@Override
	public void setVisible(boolean b) {
		// The snapshot is taken only when the dialog is shown, before it becomes visible, so
		// restoreState returns to the values present when it opened.
		if (b) syncOptions.saveState();
		super.setVisible(b);
	}
}
