/*
 * Base dialog for timeline-style views that edits time or horizontal gridlines, bookmarks and
 * scale-to-fit of a TimelineViewSettings supplied by the subclass. Overridable hooks shape it.
 * hasNoAxisOptions drops both gridlines and bookmarks from layout, load and apply, while
 * showsBookmarks drops only bookmarks. showsScaleToFit only hides the scale-to-fit section, whose
 * value is still loaded and applied. isTimeAxis picks between time and horizontal wording.
 * addAxisSettings inserts panels before the built-in ones, and addExtraSettings adds them after.
 * The constructor hides the header but does not call initialize, which concrete subclasses do.
 */
package com.zendeno.frontend.settings3;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.PanelFactory;
import com.zendeno.view.settings.TimelineViewSettings;
import com.zendeno.config.views.ViewSettings;
import com.zendeno.views.options.BookmarkType;
import com.zendeno.views.options.GridlineType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.menu.ActiveViewHolder;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class AxisSettingsPanel<V extends ActiveViewHolder> extends ViewSettingsDialog<V> {

    /**
     * All three components are created whatever the hooks return; the hooks only decide which ones
     * are shown and used.
     */
    private EnumRadioButtonGroup<GridlineType> gridLinesCombo;
    private EnumRadioButtonGroup<BookmarkType> bookmarksCombo;
    private JCheckBox scaleToFitCheckBox;

    protected AxisSettingsPanel(V frontend) {
        super(frontend);
        setShowHeader(false);
    }

    public abstract TimelineViewSettings getTimelineSettings();

    protected boolean hasNoAxisOptions() {
        return false;
    }

    protected boolean showsBookmarks() {
        return true;
    }

    @Override
    protected void loadSettings() {
        TimelineViewSettings settings = getTimelineSettings();
        // With no axis options the combos are never set and keep their initial state.
        if (!hasNoAxisOptions()) {
            gridLinesCombo.setSelectedItem(settings.getTimeGridlines());
            if (showsBookmarks()) {
                bookmarksCombo.setSelectedItem(settings.getBookmarks());
            }
        }
        // Loaded even when showsScaleToFit hides the section.
        scaleToFitCheckBox.setSelected(settings.isScaleToFit());
    }

    @Override
    protected boolean applySettings() {
        TimelineViewSettings settings = getTimelineSettings();
        if (!hasNoAxisOptions()) {
            settings.setTimeGridlines(gridLinesCombo.getSelectedItem());
            if (showsBookmarks()) {
                settings.setBookmarks(bookmarksCombo.getSelectedItem());
            }
        }
        // Written back even when hidden, so it keeps the value loaded earlier; apply always
        // reports success.
        settings.setScaleToFit(scaleToFitCheckBox.isSelected());
        return true;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        gridLinesCombo = new EnumRadioButtonGroup<>(GridlineType.values());
        bookmarksCombo = new EnumRadioButtonGroup<>(BookmarkType.values());
        scaleToFitCheckBox = new JCheckBox(FrontendMessages.getMessage("scale.to.fit.checkbox"));
    }


    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        JPanel contentPanel = getContentPanel();
        // The order is fixed: the axis hook, then scale-to-fit, bookmarks, gridlines, and finally
        // the extra settings.
        addAxisSettings(contentPanel);
        if (showsScaleToFit()) {
            contentPanel.add(createScaleToFitPanel());
        }
        if (!hasNoAxisOptions()) {
            if (showsBookmarks()) {
                contentPanel.add(PanelFactory.createTitledGroupPanel(FrontendMessages.getMessage("show.bookmarks.title"), bookmarksCombo));
            }
            JPanel gridPanel = PanelFactory.createTitledGroupPanel(
                    isTimeAxis() ? FrontendMessages.getMessage("grid.lines.time.axis.title") : FrontendMessages.getMessage("grid.lines.horizontal.axis.title"), gridLinesCombo);
            contentPanel.add(gridPanel);
        }

        // Called last so subclass additions appear below the built-in sections.
        addExtraSettings(contentPanel);
    }

    protected boolean showsScaleToFit() {
        return true;
    }

    protected boolean isTimeAxis() {
        return true;
    }

    /**
     * Empty hook; AbstractGridSettingsPanel uses it for the vertical gridline group.
     */
    protected void addExtraSettings(JPanel contentPanel) {
    }

    /**
     * Empty hook for panels that must precede the built-in sections.
     */
    protected void addAxisSettings(JPanel contentPanel) {
    }

    private JPanel createScaleToFitPanel() {
        JPanel panel = createOptionsPanel(
            isTimeAxis() ? FrontendMessages.getMessage("time.axis.title") : FrontendMessages.getMessage("horizontal.axis.title"));
        // "split 2" lets the check box share its cell with the help label added next.
        panel.add(scaleToFitCheckBox, "split 2");
        String toolTipText = getScaleToFitDescription();
        // The help label shows the description and is linked to the check box.
        panel.add(new HelpLabel(toolTipText, new JComponent[]{scaleToFitCheckBox}));
        return panel;
    }

    private String getScaleToFitDescription() {
        // The time axis text describes scrolling and auto-follow; the untimed text describes only
        // horizontal scrolling and zooming.
        return isTimeAxis() ? FrontendMessages.getHtml("telemetry.scale.to.fit", "If selected, the time scale shows the total extent of the axis. If deselected, the time axis can be scrolled with a scroll bar on the bottom and the zooming actions are enabled.<p>If the current time is visible, the view is in <b>auto-follow mode</b> where the time axis is scrolled automatically when new data arrives to always show the current time. If you are not in auto-follow mode because you scrolled back in time, just move the scroll bar to the right end of the time scale to re-enable auto-following.</p>")
                            : FrontendMessages.getHtml("telemetry.untimed.scale.to.fit", "If selected, the horizontal scale shows the total extent of the axis. If deselected, the horizontal axis can be scrolled for greater detail with a scroll bar on the bottom and the zooming actions are enabled.");
    }

    @Override
    public ViewSettings getSettingsModel() {
        return getTimelineSettings();
    }
}
