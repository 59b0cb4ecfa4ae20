/*
 * Base dialog for time-axis views that edits grid lines, bookmark mode and scale-to-fit on an
 * OverviewSettings object supplied by subclasses through getViewSettings. Two hooks,
 * hidesGridOptions and supportsBookmarks, decide which selectors are shown, loaded and saved. Two
 * empty methods let subclasses add rows above and below the standard ones. The bookmark selector
 * depends on both hooks, because its check is nested inside the grid-options check.
 */
package com.zendeno.frontend.settings2;

import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.HelpText;
import com.welneria.framework.gui.SegmentedSelector;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.settings.view.OverviewSettings;
import com.zendeno.settings.view.ViewBase;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class TimeAxisSettingsView<F extends FrontendContext> extends DetailViewBase<F> {
    private SegmentedSelector<com.zendeno.settings.option.TickMarks> gridLines;
    private SegmentedSelector<com.zendeno.settings.option.TimeScaleMode> bookmarkModes;
    private JCheckBox scaleToFitCheckBox;

    protected TimeAxisSettingsView(F frontend) {
        super(frontend);

        setResizeEnabled(false);
    }

    @Override
    public ViewBase getSettings() {
        return getViewSettings();
    }

    protected abstract OverviewSettings getViewSettings();

    /**
     * Load, save and setupControls all test these two hooks the same way, so a hidden selector is
     * neither filled nor written and its stored value stays as it is. The three stay consistent
     * only while each hook returns the same answer on every call.
     */
    protected boolean hidesGridOptions() {
        return false;
    }

    protected boolean supportsBookmarks() {
        return true;
    }

    @Override
    protected void loadSettings() {
        OverviewSettings viewSettings = getViewSettings();

        if (!hidesGridOptions()) {
            gridLines.setSelectedItem(viewSettings.getGridLines());

            if (supportsBookmarks()) {
                bookmarkModes.setSelectedItem(viewSettings.getBookmarkMode());
            }
        }

        // Scale-to-fit is not tied to either hook and is handled in every case.
        scaleToFitCheckBox.setSelected(viewSettings.isScaleToFit());
    }

    @Override
    protected boolean saveSettings() {
        OverviewSettings viewSettings = getViewSettings();

        if (!hidesGridOptions()) {
            viewSettings.setGridLines(gridLines.getSelectedItem());

            if (supportsBookmarks()) {
                viewSettings.setBookmarkMode(bookmarkModes.getSelectedItem());
            }
        }

        viewSettings.setScaleToFit(scaleToFitCheckBox.isSelected());

        // Nothing is validated, so this always succeeds, and a subclass's result depends only on
        // its own checks.
        return true;
    }

    @Override
    protected void createControls() {
        super.createControls();

        // All controls are built whatever the hooks return; only setupControls decides which ones
        // are added.
        gridLines = new SegmentedSelector<>(com.zendeno.settings.option.TickMarks.values());
        bookmarkModes = new SegmentedSelector<>(com.zendeno.settings.option.TimeScaleMode.values());
        scaleToFitCheckBox = new JCheckBox("Scale to fit window");
    }

    @Override
    protected void setupControls() {
        super.setupControls();

        JPanel groupPanel = getContentPanel();

        // The resulting order is top controls, the Time Axis group, bookmarks, grid lines, and
        // finally the extra controls.
        addTopControls(groupPanel);

        groupPanel.add(createTimeAxisPanel());

        if (!hidesGridOptions()) {
            if (supportsBookmarks()) {
                groupPanel.add(HelpText.createLabeledRow("Show Bookmarks", bookmarkModes));
            }
            groupPanel.add(HelpText.createLabeledRow("Grid Lines for Time Axis", gridLines));
        }

        addExtraControls(groupPanel);
    }

    protected void addExtraControls(JPanel groupPanel) {
    }

    protected void addTopControls(JPanel groupPanel) {
    }

    private JPanel createTimeAxisPanel() {
        JPanel panel = createGroupPanel("Time Axis");

        panel.add(scaleToFitCheckBox, "split 2");
        panel.add(new HelpLabel("If selected, the time scale shows the total extent of the axis. If deselected, the time axis can be scrolled with a scroll bar on the bottom and the zooming actions are enabled."
                                                + "<p>If the current time is visible, the view is in <b>auto-follow mode</b> where the time axis is scrolled automatically when new data arrives to always show the current time. If you are not in auto-follow mode because you scrolled back in time, just move the scroll bar to the right end of the time scale to re-enable auto-following.", new JComponent[]{scaleToFitCheckBox}));

        return panel;
    }
}
