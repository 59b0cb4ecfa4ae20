/*
 * Base dialog for comparison views that show call stacks. It binds a percentage bar option and an
 * only-common-call-stacks panel to the settings object a subclass returns from getSettingsModel.
 * onShow copies that settings object into the widgets, and shouldShow copies the widgets back and
 * returns true. createComponents has to run before layoutComponents and the load or save hooks,
 * because they all use the fields it fills. commonOnly records whether the only-common choice
 * changed while the dialog was showing, and callers read it through isCommonOnly.
 */
package com.zendeno.frontend.comparison.settings;

import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.settings3.DifferenceDisplayPanel;
import com.zendeno.frontend.settings3.ViewSettingsDialog;
import com.zendeno.view.settings.ViewSettings;
import com.zendeno.settings.view.AbstractDifferenceSettings;

import javax.swing.JPanel;

public abstract class AbstractCallStackSettingsPanel extends ViewSettingsDialog<ComparisonFrame> {

    private PercentageBarOption percentageBarOption;
    private DifferenceDisplayPanel onlyCommonCallStacksCheckBox;
    /**
     * True when the latest save changed the only-common option; set back to false each time the
     * dialog becomes visible.
     */
    private boolean commonOnly;

    protected AbstractCallStackSettingsPanel(ComparisonFrame primaryFrame) {
        super(primaryFrame);
        setResizableDialog(false);
        initialize();
    }

    public abstract AbstractDifferenceSettings getSettingsModel();

    protected abstract String getTitle();

    protected abstract String getDifferencesTitle();

    @Override
    public void setVisible(boolean b) {
        // reset the change flag whenever the dialog is opened
        if (b) {
            commonOnly = false;
        }
        super.setVisible(b);
    }

    public boolean isCommonOnly() {
        return commonOnly;
    }

    @Override
    protected boolean shouldShow() {
        AbstractDifferenceSettings differenceSettings = getSettingsModel();
        percentageBarOption.saveSettings();
        // This is read before apply writes the checkbox into the settings, so the flag compares
        // against the stored state from before this save; swapping the two lines would lose the
        // change.
        commonOnly = onlyCommonCallStacksCheckBox.isModified(differenceSettings);
        onlyCommonCallStacksCheckBox.apply(differenceSettings);

        return true;
    }

    @Override
    protected void onShow() {
        AbstractDifferenceSettings differenceSettings = getSettingsModel();
        percentageBarOption.loadSettings();
        onlyCommonCallStacksCheckBox.load(differenceSettings);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // The method reference calls getSettingsModel on each use, so the option reaches whatever
        // settings object that returns at the time, not an object fixed here.
        percentageBarOption = new PercentageBarOption(this::getSettingsModel);
        onlyCommonCallStacksCheckBox = new DifferenceDisplayPanel(getDifferencesTitle(), FrontendMessages.getMessage("only.show.common.call.stacks.checkbox"));
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        setTitle(getTitle());
        JPanel contentPanel = createContentPanel();
        // Subclass rows end up above the percentage bar and the only-common panel because they are
        // added first.
        addExtraSettings(contentPanel);
        contentPanel.add(percentageBarOption);
        contentPanel.add(onlyCommonCallStacksCheckBox);
    }

    /**
     * This hook is empty by default; subclasses override it to add their own rows to the content
     * panel.
     */
    protected void addExtraSettings(JPanel contentPanel) {
    }

    @Override
    public ViewSettings getSettings() {
        return getSettingsModel();
    }

}
