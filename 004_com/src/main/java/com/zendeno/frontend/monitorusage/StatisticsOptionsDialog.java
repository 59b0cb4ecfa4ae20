/*
 * Options dialog offering one radio button per MonitorType to pick how monitor usage statistics
 * are grouped. After the base components are built, each button's label is rewritten through a
 * localized "group by" message, and the group is placed in a single-column panel. The selection
 * accessors work only after initComponents has created the radio group.
 */
package com.zendeno.frontend.monitorusage;

import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.util.ArgumentSplitter;
import com.zendeno.core.config.SnapshotFormat;
import com.zendeno.core.config.monitor.MonitorType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.views.toolbar.panels.ToolbarOptionsDialog;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class StatisticsOptionsDialog extends ToolbarOptionsDialog {
	private static final int PREFERRED_HEIGHT = -1;
	private static final int PREFERRED_WIDTH = 350;
	private RadioButtonGroup<MonitorType> groupByRadios;
	
	public StatisticsOptionsDialog(MainWindow mainWindow) {
		super(mainWindow, FrontendMessages.getMessage("monitor.usage.statistics.options.title"));
	}

	public MonitorType getSelectedGroupBy() {
		return groupByRadios.getSelected();
	}
	
	public void setSelectedGroupBy(MonitorType value) {
		groupByRadios.setSelected(value);
	}
	
	protected int getPreferredHeight() {
		return -1;
	}
	
	protected int getPreferredWidth() {
		return 350;
	}
	
	protected void initComponents() {
		super.initComponents();
		
		groupByRadios = new RadioButtonGroup<MonitorType>(MonitorType.values());
		for (JRadioButton button : groupByRadios.getButtons()) {
			localizeButton(button);
		}
	}
	
	private void localizeButton(JRadioButton button) {
		String label;
		
		// For a JFR snapshot the MONITORS choice is labelled as monitor addresses; every other
		// case keeps the text the radio group already gave the button.
		if (getMainWindow().getConnection().getSnapshotFormat() == SnapshotFormat.JFR &&
				groupByRadios.getValue(button) == MonitorType.MONITORS) 
		{
			label = "Monitor addresses";
		}
		else {
			label = button.getText();
		}

		// The label is trimmed and escaped with ArgumentSplitter.escape before it fills argument 0
		// of the message.
		button.setText(FrontendMessages.getMessage("group.by.0.radio", new Object[] {ArgumentSplitter.escape(label.trim())}));
	}
	
	protected JComponent createMainPanel() {
		JPanel groupByPanel = new JPanel(new MigLayout("insets 0, wrap", "[]"));
		groupByRadios.addTo(groupByPanel);

		return groupByPanel;
	}

	protected String getDescription() {
		return FrontendMessages.getMessage("select.monitor.usage.statistics.label");
	}
}
