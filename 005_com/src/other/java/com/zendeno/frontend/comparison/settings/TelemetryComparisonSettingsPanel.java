/*
 * Telemetry comparison settings dialog built on the generic timeline settings panel; it adds a
 * radio group that chooses the symbol for snapshot points. One SnapshotSettings object from
 * ConfigManager serves as the grid, timeline and view settings, so the options saved by the base
 * panel and by this class all land on it. onShow lets the base load first and then sets the
 * symbol. shouldShow stores the symbol before the base saves and decides the result.
 */
package com.zendeno.frontend.comparison.settings;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.settings3.AbstractGenericSettingsPanel;
import com.zendeno.config.ConfigManager;
import com.zendeno.view.settings.SnapshotSettings;
import com.zendeno.view.settings.TimelineGridSettings;
import com.zendeno.view.settings.TimelineViewSettings;
import com.zendeno.view.settings.ViewSettings;
import com.zendeno.display.units.SnapshotSymbol;

import javax.swing.JPanel;

public class TelemetryComparisonSettingsPanel extends AbstractGenericSettingsPanel<ComparisonFrame> {

    private EnumRadioButtonGroup<SnapshotSymbol> snapshotScaleComboBox;

    public TelemetryComparisonSettingsPanel(ComparisonFrame primaryFrame) {
        super(primaryFrame);
        initialize();
    }

    @Override
    protected void onShow() {
        super.onShow();
        snapshotScaleComboBox.setValue(getTelemetrySettings().getSnapshotSymbol());
    }

    @Override
    protected boolean shouldShow() {
        // The result is whatever the generic base returns, unlike the other comparison dialogs,
        // which return true directly.
        getTelemetrySettings().setSnapshotSymbol(snapshotScaleComboBox.getValue());
        return super.shouldShow();
    }

    public SnapshotSettings getTelemetrySettings() {
        return ConfigManager.getInstance().getAgentSettings().getSnapshotSettings();
    }

    @Override
    protected String getTitle() {
        return FrontendMessages.getMessage("telemetry.comparison.title");
    }

    @Override
    protected boolean hasNoAxisOptions() {
        return true;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // Built from all SnapshotSymbol constants.
        snapshotScaleComboBox = new EnumRadioButtonGroup<SnapshotSymbol>(SnapshotSymbol.values());
    }

    @Override
    protected void addExtraSettings(JPanel contentPanel) {
        // The base class's extra rows come first, and the snapshot symbol row is added after them.
        super.addExtraSettings(contentPanel);
        contentPanel.add(ComponentFactory.createLabeledCombo(FrontendMessages.getMessage("symbol.snapshot.points.title"), snapshotScaleComboBox));
    }

    @Override
    public TimelineGridSettings getGridSettings() {
        // The grid, timeline and view settings are all the same SnapshotSettings object, read
        // again from ConfigManager on each call.
        return getTelemetrySettings();
    }

    @Override
    public TimelineViewSettings getTimelineSettings() {
        return getTelemetrySettings();
    }

    @Override
    public ViewSettings getSettings() {
        return getTelemetrySettings();
    }

}
