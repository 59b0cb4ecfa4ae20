/*
 * Common base for monitor view settings dialogs. It edits the time-axis options of a
 * MonitorThresholds config (scale to fit, bookmarks and time-axis grid lines) and fixes the layout
 * order that subclasses extend. Subclasses supply the config through getSettings4, can hide the
 * time axis or bookmarks, and add rows through addPrefixPanels and addCustomPanels. Subclass
 * overrides of applyChanges in this package write their own fields first and then return super's
 * result.
 */
package com.zendeno.frontend.monitor.settings;

import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.FormUtils;
import com.welneria.framework.gui.TreeEditSupport;
import com.zendeno.config.view.ComparisonConfig;
import com.zendeno.config.view.MonitorThresholds;
import com.zendeno.config.view.option.BookmarkMode;
import com.zendeno.config.view.option.GridLineMode;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.windows.FrameSession;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class SettingsPageBase<S extends FrameSession> extends AbstractSettingsDialog<S> {

    private EnumComboBox<GridLineMode> gridLinesSelector;
    private EnumComboBox<BookmarkMode> bookmarksSelector;
    private JCheckBox scaleToFitBox;

    protected SettingsPageBase(S session) {
        super(session);
        setScrollable(false);
    }

    /**
     * Exposes the same config under the ComparisonConfig type that the dialog contract requires.
     */
    @Override
    public ComparisonConfig getSettings() {
        return getSettings4();
    }

    protected abstract MonitorThresholds getSettings4();

    protected boolean isTimeAxisHidden() {
        return false;
    }

    protected boolean showsBookmarks() {
        return true;
    }

    /**
     * Grid lines and bookmarks are loaded only when the time axis is shown, and bookmarks
     * additionally need showsBookmarks; scale to fit is always loaded. applyChanges follows the
     * same conditions, so hidden controls do not write to the config.
     */
    @Override
    protected void updateControls() {
        MonitorThresholds settings = getSettings4();
        if (!isTimeAxisHidden()) {
            gridLinesSelector.setSelectedValue(settings.getTimeAxisGridLines());
            if (showsBookmarks()) {
                bookmarksSelector.setSelectedValue(settings.getBookmarkMode());
            }
        }
        scaleToFitBox.setSelected(settings.isScaleToFit());
    }

    @Override
    protected boolean applyChanges() {
        MonitorThresholds settings = getSettings4();
        if (!isTimeAxisHidden()) {
            settings.setTimeAxisGridLines(gridLinesSelector.getSelectedValue());
            if (showsBookmarks()) {
                settings.setBookmarkMode(bookmarksSelector.getSelectedValue());
            }
        }
        settings.setScaleToFit(scaleToFitBox.isSelected());
        // There is no validation at this level, so this always succeeds; subclasses that delegate
        // here last pass this true on.
        return true;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        gridLinesSelector = new EnumComboBox<GridLineMode>(GridLineMode.values());
        bookmarksSelector = new EnumComboBox<BookmarkMode>(BookmarkMode.values());
        scaleToFitBox = new JCheckBox(FrontendMessages.getMessage("scale.to.fit.checkbox"));
    }

    @Override
    protected void buildPanel() {
        super.buildPanel();

        // Rows are added in this order: prefix panels, the time-axis panel with scale to fit,
        // bookmarks and time-axis grid lines when shown, then custom panels. For example,
        // GridLinesSettingsPage's vertical grid row lands after the time-axis grid row.
        JPanel panel = getContentPanel();
        addPrefixPanels(panel);

        panel.add(createScaleToFitPanel());

        if (!isTimeAxisHidden()) {
            if (showsBookmarks()) {
                panel.add(FormUtils.createLabeledRow(FrontendMessages.getMessage("show.bookmarks.title"), bookmarksSelector));
            }
            panel.add(FormUtils.createLabeledRow(FrontendMessages.getMessage("grid.lines.time.axis.title"), gridLinesSelector));
        }

        addCustomPanels(panel);
    }

    protected void addCustomPanels(JPanel panel) {
    }

    protected void addPrefixPanels(JPanel panel) {
    }

    /**
     * The "split 2" constraint puts the check box and its help component in one cell, and the help
     * is attached to scaleToFitBox.
     */
    private JPanel createScaleToFitPanel() {
        JPanel panel = createTitledRowPanel(FrontendMessages.getMessage("time.axis.title"));
        panel.add(scaleToFitBox, "split 2");
        panel.add(new TreeEditSupport(FrontendMessages.getHtml("telemetry.scale.to.fit",
                "If selected, the time scale shows the total extent of the axis. " +
                        "If deselected, the time axis can be scrolled with a scroll bar on the bottom and the zooming actions are enabled." +
                        "<p>If the current time is visible, the view is in <b>auto-follow mode</b> where the time " +
                        "axis is scrolled automatically when new data arrives to always show the current time. " +
                        "If you are not in auto-follow mode because you scrolled back in time, just move the scroll bar to the " +
                        "right end of the time scale to re-enable auto-following.</p>"),
                new JComponent[]{scaleToFitBox}));

        return panel;

    }
}
