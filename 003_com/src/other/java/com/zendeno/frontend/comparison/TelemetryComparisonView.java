/*
 * Settings page for the telemetry comparison built on ComparisonBaseView, adding a combo that
 * chooses the snapshot points mode. The combo, the snapshot model and the telemetry options all
 * use the telemetry settings from the ConfigManager singleton, so getSnapshotModel,
 * getTelemetryOptions and getModel return the same object. restoreSettings loads the mode after
 * the base controls, and applyChanges stores it before delegating.
 */
package com.zendeno.frontend.comparison;

import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.LabeledPanels;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.view.SnapshotSettings;
import com.zendeno.config.view.TelemetryComparisonSettings;
import com.zendeno.config.view.TelemetrySettings;
import com.zendeno.config.view.ViewSettings;
import com.zendeno.config.view.options.SnapshotPointsMode;
import com.zendeno.frontend.comparison2.ComparisonFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison.ComparisonBaseView;

import javax.swing.JPanel;

public class TelemetryComparisonView extends ComparisonBaseView<ComparisonFrame> {

    private EnumComboBox<SnapshotPointsMode> snapshotPointsCombo;

    public TelemetryComparisonView(ComparisonFrame parent) {
        super(parent);
        // initialize is called from this constructor once super has returned.
        initialize();
    }

    @Override
    protected void restoreSettings() {
        super.restoreSettings();

        // Needs createComponents to have built the combo before this runs.
        snapshotPointsCombo.setSelectedValue(getTelemetrySettings().getSnapshotPointsMode());
    }

    @Override
    protected boolean applyChanges() {
        // Stored before super.applyChanges, so the mode is kept whatever the superclass returns.
        getTelemetrySettings().setSnapshotPointsMode(snapshotPointsCombo.getSelectedValue());

        return super.applyChanges();
    }

    public TelemetryComparisonSettings getTelemetrySettings() {
        return ConfigManager.getInstance().getOptions().getTelemetrySettings();
    }

    @Override
    protected String getViewTitle() {
        return FrontendMessages.getMessage("telemetry.comparison.title");
    }

    @Override
    protected boolean showsSymbolSnapshot() {
        return true;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        snapshotPointsCombo = new EnumComboBox<>(SnapshotPointsMode.values());
    }

    @Override
    protected void addPanels(JPanel p) {
        // The base panels are added first, so the snapshot points combo follows them.
        super.addPanels(p);

        p.add(LabeledPanels.create(FrontendMessages.getMessage("symbol.snapshot.points.title"), snapshotPointsCombo));
    }

    @Override
    public SnapshotSettings getSnapshotModel() {
        return getTelemetrySettings();
    }

    @Override
    public TelemetrySettings getTelemetryOptions() {
        return getTelemetrySettings();
    }

    @Override
    public ViewSettings getModel() {
        return getTelemetrySettings();
    }

}
