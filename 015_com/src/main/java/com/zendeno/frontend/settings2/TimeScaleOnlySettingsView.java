/*
 * Dialog with a single time-scale selector bound to the GC view settings. It loads the stored
 * scale into the selector on each showing and writes it back on OK. saveSettings always returns
 * true, so a subclass that adds controls decides through its own result whether OK closes the
 * dialog. The constructor disables resizing and then calls initDialog, so subclasses inherit that
 * call.
 */
package com.zendeno.frontend.settings2;

import com.welneria.framework.gui.HelpText;
import com.welneria.framework.gui.SegmentedSelector;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.settings.view.GcViewSettings;
import com.zendeno.settings.view.ViewBase;

import javax.swing.JPanel;

public class TimeScaleOnlySettingsView extends DetailViewBase<FrontendContext> {
    private SegmentedSelector<com.zendeno.settings.option.TimeDisplayUnit> timeScale;

    public TimeScaleOnlySettingsView(FrontendContext frontend) {
        super(frontend);

        setResizeEnabled(false);

        initDialog();
    }

    public GcViewSettings getTimeSettings() {
        return getSessionSettings().getGcView();
    }

    @Override
    protected void loadSettings() {
        GcViewSettings settings = getTimeSettings();

        // The settings object is fetched anew on each load and save, so it always comes from the
        // current probe configuration.
        timeScale.setSelectedItem(settings.getTimeScale());
    }

    @Override
    protected boolean saveSettings() {
        GcViewSettings settings = getTimeSettings();

        settings.setTimeScale(timeScale.getSelectedItem());

        return true;
    }

    @Override
    protected void createControls() {
        super.createControls();

        timeScale = new SegmentedSelector<com.zendeno.settings.option.TimeDisplayUnit>(com.zendeno.settings.option.TimeDisplayUnit.values());
    }

    @Override
    protected void setupControls() {
        super.setupControls();

        JPanel panel = getContentPanel();

        panel.add(HelpText.createLabeledRow("Time Scale", timeScale), "growx");
    }

    @Override
    public ViewBase getSettings() {
        return getTimeSettings();
    }
}
