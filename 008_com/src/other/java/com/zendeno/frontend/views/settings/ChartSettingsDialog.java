/*
 * A base dialog for timeline charts that edits time-axis grid lines, bookmark display and
 * scale-to-fit on a TimelineSettings object supplied by subclasses. isGridHidden and
 * showsBookmarks decide which widgets are loaded, saved and laid out, and the same checks are
 * repeated in all three places so hidden widgets are never read or written. layoutComponents
 * builds one column and calls two hooks, addLeadingOptions before the time axis panel and
 * addExtraOptions after the grid rows, so subclasses can insert rows.
 */
package com.zendeno.frontend.views.settings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import com.zendeno.frontend.window.BaseWindow;
import com.zendeno.chart.options.TickMarks;
import com.zendeno.chart.options.ScopeMode;
import com.zendeno.view.settings.TimelineSettings;
import com.zendeno.view.settings.ViewPanel;
import com.sylanex.widgets.EnumRadioGroup;

public abstract class ChartSettingsDialog<T extends BaseWindow> extends DataSource2<T> {
    private EnumRadioGroup<TickMarks> timeAxisGridLines;
    private EnumRadioGroup<ScopeMode> bookmarkMode;
    private JCheckBox scaleToFit;

    protected ChartSettingsDialog(T window) {
        super(window);
        setCompact(false);
    }

    /**
     * The public settings are the same object as the view settings.
     */
    @Override
    public ViewPanel getSettings() {
        return getViewSettings();
    }

    protected abstract TimelineSettings getViewSettings();

    protected boolean isGridHidden() {
        return false;
    }

    protected boolean showsBookmarks() {
        return true;
    }

    @Override
    protected void loadSettings() {
        TimelineSettings settings = getViewSettings();
        // When the grid is hidden, bookmarks are skipped too, even if showsBookmarks returns true.
        // Scale-to-fit is loaded in every case.
        if (!isGridHidden()) {
            timeAxisGridLines.setValue(settings.getTimeGridlines());
            if (showsBookmarks()) {
                bookmarkMode.setValue(settings.getBookmarks());
            }
        }

        scaleToFit.setSelected(settings.isScaleToFit());
    }

    @Override
    protected boolean saveSettings() {
        TimelineSettings settings = getViewSettings();
        if (!isGridHidden()) {
            settings.setTimeGridlines(timeAxisGridLines.getValue());
            if (showsBookmarks()) {
                settings.setBookmarks(bookmarkMode.getValue());
            }
        }

        settings.setScaleToFit(scaleToFit.isSelected());

        // This always reports success.
        return true;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        timeAxisGridLines = new EnumRadioGroup<>(TickMarks.values());
        bookmarkMode = new EnumRadioGroup<>(ScopeMode.values());
        scaleToFit = new JCheckBox("Scale to fit window");
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        JPanel panel = getContentPanel();
        panel.setLayout(new GridBagLayout());

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;

        // The hook receives constraints still at gridy 0, and the time axis panel is added right
        // after without advancing. A hook that adds rows must leave gridy on the next free row, or
        // the time axis panel will share a cell with its content.
        addLeadingOptions(panel, constraints);

        panel.add(createTimeAxisPanel(), constraints);
        // With no leading options and bookmarks shown, the rows are 0 time axis, 1 bookmarks and 2
        // grid lines. The extra options and the filler follow after that.
        if (!isGridHidden()) {
            if (showsBookmarks()) {
                constraints.gridy++;
                panel.add(createLabeledGroup("Show Bookmarks", bookmarkMode), constraints);
            }
            constraints.gridy++;
            panel.add(createLabeledGroup("Grid Lines for Time Axis", timeAxisGridLines), constraints);
        }

        addExtraOptions(panel, constraints);

        // The final empty panel takes all spare vertical space (weighty 1, fill BOTH), which keeps
        // the option rows at the top.
        constraints.gridy++;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.BOTH;
        panel.add(new JPanel(), constraints);
    }

    // Hook for subclasses to add options after the time axis settings
    protected void addExtraOptions(JPanel panel, GridBagConstraints constraints) {
    }

    // Hook for subclasses to add options before the time axis panel
    protected void addLeadingOptions(JPanel tab, GridBagConstraints constraints) {
    }

    private JPanel createTimeAxisPanel() {
        JPanel panel = createTitledPanel("Time Axis");
        panel.add(scaleToFit);
        return panel;
    }

}
