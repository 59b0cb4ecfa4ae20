/*
 * Settings page with one section that chooses how heap dump analysis results are stored. It offers
 * one radio button per SaveMode constant through an EnumSelector. loadSettings sets the selector
 * from the general settings in AnalysisCache, and saveSettings writes the selected value back and
 * always reports success. The constructor creates the selector before layout, because layout
 * places the selector's radio buttons.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.model.AnalysisCache;
import com.zendeno.settings.SaveMode;
import com.sylanex.ui.widgets.EnumSelector;
import com.sylanex.widgets.HtmlPane;
import com.sylanex.widgets.ScreenUtils;
import com.sylanex.ui.widgets.SettingsPanelBase;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class SnapshotSettingsPanel extends SettingsPanelBase {

	private static final String HELP_ID = "zendeno.generalSettings.snapshots";

	private EnumSelector<SaveMode> storageOptions;

	public SnapshotSettingsPanel(GeneralSettingsDialog settingsDialog) {
		super(settingsDialog);
		init();
	}

	private void init() {
		createOptions();
		layoutUI();
	}

	@Override
	public void loadSettings() {
		storageOptions.setValue(AnalysisCache.getInstance().getGeneralSettings()
				.getHeapDumpAnalysisType());
	}

	@Override
	public boolean saveSettings() {
		AnalysisCache.getInstance().getGeneralSettings()
				.setHeapDumpAnalysisType(storageOptions.getValue());
		return true;
	}

	private void createOptions() {
		storageOptions = new EnumSelector<SaveMode>(SaveMode.values());
	}

	private void layoutUI() {
		setLayout(new MigLayout("insets 0, wrap", "[grow, fill]"));
		add(createStorageSection());
		GuiHelper.enableHelp(this, HELP_ID);
	}

	private JPanel createStorageSection() {
		JPanel panel = ScreenUtils.createTitledPanel("Heap Dump Analysis Type");
		// Two columns, a label column and a growing one; the "para" gap separates the intro text
		// row from the options.
		panel.setLayout(new MigLayout("insets 0, wrap", "[][grow]", "[]para[][]"));
		panel.add(
				new HtmlPane(
						"The heap walker needs to analyze the heap dump before it can be shown. "
								+ "Depending on the heap size, this analysis can take a long time. "
								+ "ZendeNo can save the results of the analysis, so that <b>snapshots can be "
								+ "opened much faster</b>."),
				"spanx, growx");
		panel.add(new JLabel("Available storage options:"));
		boolean first = true;
		// The first button sits in the second column beside the label. Each later button uses
		// "skip" to leave the first column empty, so with three modes the rows read label|A,
		// empty|B, empty|C.
		for (JRadioButton b : storageOptions.getRadioButtons()) {
			panel.add(b, first ? "" : "skip");
			first = false;
		}
		panel.add(
				new HtmlPane(
						"If the analysis is missing, ZendeNo will simply perform it again when you "
								+ "open the snapshot.<br><br>"
								+ "You can also use the <b>jpanalyze</b> command line tool to "
								+ "pre-analyze snapshots were taken automatically in offline mode."),
				"newline para, spanx, growx");
		return panel;
	}

}
