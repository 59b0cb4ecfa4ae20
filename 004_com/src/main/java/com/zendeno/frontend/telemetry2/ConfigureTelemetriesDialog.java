/*
 * Modal editor for the session's custom telemetries, built around one TelemetryListPanel.
 * createContent creates the panel and stretches it over the dialog. setVisible2 reloads the panel
 * each time the dialog is shown. On commit, checked input is written to the session configuration
 * and ConfigManager is refreshed. commit, canAccept and setVisible2 all use telemetryPanel, which
 * is only assigned in createContent.
 */
package com.zendeno.frontend.telemetry2;

import com.zendeno.config.ConfigManager;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.windows.FrameSession;
import com.zendeno.frontend.display.base.DialogHolder;
import com.zendeno.frontend.views.TelemetriesView;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class ConfigureTelemetriesDialog extends DialogHolder {

	/**
	 * Also returned by EditTelemetryDialog.getHelpId, so both dialogs open the same help topic.
	 */
	public static final String HELP_TOPIC = "zendeno.telemetries";

	private TelemetriesView telemetryList;
	private TelemetryListPanel telemetryPanel;

	public ConfigureTelemetriesDialog(MainWindow frame, TelemetriesView telemetryList) {
		super(frame);
		this.telemetryList = telemetryList;
		initDialog();
	}

	@Override
	protected int getDefaultWidth() {
		return 600;
	}

	@Override
	protected int getDefaultHeight() {
		return 400;
	}

	protected MainWindow getFrame() {
		return (MainWindow) super.getParentFrame();
	}

	@Override
	protected JComponent createContent() {
		telemetryPanel = new TelemetryListPanel(getFrame(), telemetryList);
		// One column and one row, both growing, so the list panel fills the whole dialog.
		JPanel contents = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[grow]"));
		contents.add(telemetryPanel, "grow");
		return contents;
	}

	@Override
	protected String getHelpTopic() {
		return HELP_TOPIC;
	}

	@Override
	protected String getTitleText() {
		return FrontendMessages.getMessage("configure.custom.telemetries.title");
	}

	@Override
	protected boolean commit() {
		// Returns false only when checkInput fails; if the session is busy, the edits are dropped
		// but commit still returns true.
		if (telemetryPanel.checkInput()) {
			// Settings are only stored while the session is not busy
			if (!getFrame().getSession().isBusy()) {
				getFrame().getSessionConf().setTelemetries(telemetryPanel.getTelemetries());
				ConfigManager.getInstance().refresh();
			}
			return true;
		}
		return false;
	}

	@Override
	protected boolean canAccept() {
		return telemetryPanel.isAcceptable();
	}

	@Override
	public void setVisible2(boolean visible) {
		if (visible) {
			// The panel reloads before the superclass shows the dialog, so stale entries from an
			// earlier, cancelled edit are not shown.
			telemetryPanel.reload();
		}
		super.setVisible2(visible);
	}

	@Override
	protected FrameSession getParentFrame() {
		return getFrame();
	}

}
