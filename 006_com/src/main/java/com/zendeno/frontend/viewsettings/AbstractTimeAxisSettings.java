/*
 * Holds the shared layout and load/apply logic for dialogs that configure a time axis:
 * scale-to-fit, grid lines and bookmarks on the TimeAxisView that getSettings returns.
 * isTimeAxisHidden and supportsBookmarks let subclasses drop the grid line and bookmark controls
 * from loading, applying and layout together, while scale-to-fit is always handled. addLeadingRows
 * and addExtraRows let subclasses insert rows before the time-axis panel and after the last
 * built-in section.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.session.view.ViewBase;
import com.zendeno.session.view.TimeAxisView;
import com.zendeno.chart.options.ScopeMode;
import com.zendeno.chart.options.TickMarks;
import com.zendeno.frontend.window.BaseFrame;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public abstract class AbstractTimeAxisSettings extends ViewSettingsDialogBase {

    private RadioButtonGroup gridLinesModel;
    private RadioButtonGroup bookmarksModel;
    private JCheckBox scaleToFitBox;

    /**
     * Unlike AbstractNodeSettings, it does not call buildDialog; GraphHistorySettings,
     * ProbeTimeLineSettings and ThreadsHistorySettings call it after super returns.
     */
    protected AbstractTimeAxisSettings(BaseFrame frontend) {
        super(frontend);
        setTabsShown(false);
    }

    @Override
    public ViewBase onShown() {
        return getSettings();
    }

    protected abstract TimeAxisView getSettings();

    /**
     * Returning true skips grid lines and bookmarks everywhere, and supportsBookmarks is then
     * never consulted.
     */
    protected boolean isTimeAxisHidden() {
        return false;
    }

    protected boolean supportsBookmarks() {
        return true;
    }

    @Override
    protected void loadFromModel() {
        TimeAxisView timeAxisModel = getSettings();
        if (!isTimeAxisHidden()) {
            gridLinesModel.select(timeAxisModel.getGridLines());
            if (supportsBookmarks()) {
                bookmarksModel.select(timeAxisModel.getBookmarks());
            }
        }
        scaleToFitBox.setSelected(timeAxisModel.isScaleToFit());
    }

    @Override
    protected boolean applyChanges() {
        TimeAxisView timeAxisModel = getSettings();
        if (!isTimeAxisHidden()) {
            timeAxisModel.setGridLines((TickMarks) gridLinesModel.getSelected());
            if (supportsBookmarks()) {
                timeAxisModel.setBookmarks((ScopeMode) bookmarksModel.getSelected());
            }
        }
        timeAxisModel.setScaleToFit(scaleToFitBox.isSelected());
        return true;
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        gridLinesModel = new RadioButtonGroup(TickMarks.values());
        bookmarksModel = new RadioButtonGroup(ScopeMode.values());
        scaleToFitBox = new JCheckBox("Scale to fit window");
    }

    @Override
    protected void layoutContent() {
        super.layoutContent();
        JPanel targetPanel = getSinglePanel();
        targetPanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        addLeadingRows(targetPanel, c);
        targetPanel.add(createTimeAxisPanel(), c);
        if (!isTimeAxisHidden()) {
            if (supportsBookmarks()) {
                c.gridy++;
                targetPanel.add(createSection("Show Bookmarks", bookmarksModel), c);
            }
            c.gridy++;
            targetPanel.add(createSection("Grid Lines for Time Axis", gridLinesModel), c);
        }
        // Overrides receive c still on the last filled row, so they must advance gridy before
        // adding.
        addExtraRows(targetPanel, c);
        c.gridy++;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        targetPanel.add(new JPanel(), c);
    }

    protected void addExtraRows(JPanel targetPanel, GridBagConstraints c) {

    }

    protected void addLeadingRows(JPanel targetPanel, GridBagConstraints c) {

    }

    private JPanel createTimeAxisPanel() {
        JPanel timeAxisPanel = createTabPanel("Time Axis");
        timeAxisPanel.add(scaleToFitBox);
        return timeAxisPanel;
    }
}
