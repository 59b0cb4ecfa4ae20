/*
 * Adds a vertical gridline radio group to the axis settings dialog. The subclass supplies one
 * TimelineGridSettings object, which also serves as the timeline settings and the settings model,
 * so the axis options and the vertical gridlines edit the same object. The group is placed through
 * addExtraSettings, which the axis panel calls at the end of its layout. It is loaded after and
 * applied before the superclass values. The dialog title is the view name followed by a localized
 * suffix.
 */
package com.zendeno.frontend.settings3;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.PanelFactory;
import com.zendeno.view.settings.TimelineGridSettings;
import com.zendeno.view.settings.TimelineViewSettings;
import com.zendeno.config.views.ViewSettings;
import com.zendeno.views.options.GridlineType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.menu.ActiveViewHolder;

import javax.swing.JPanel;

public abstract class AbstractGridSettingsPanel<V extends ActiveViewHolder> extends AxisSettingsPanel<V> {

    /**
     * Offers every GridlineType value; null until createComponents runs.
     */
    private EnumRadioButtonGroup<GridlineType> verticalGridCombo;

    protected AbstractGridSettingsPanel(V frontend) {
        super(frontend);
    }

    public abstract TimelineGridSettings getGridSettings();

    @Override
    protected void loadSettings() {
        super.loadSettings();
        TimelineGridSettings gridSettings = getGridSettings();
        verticalGridCombo.setSelectedItem(gridSettings.getVerticalGridlines());
    }

    @Override
    protected boolean applySettings() {
        TimelineGridSettings gridSettings = getGridSettings();
        gridSettings.setVerticalGridlines(verticalGridCombo.getSelectedItem());
        // Returns the superclass result, which AxisSettingsPanel always sets to true.
        return super.applySettings();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        verticalGridCombo = new EnumRadioButtonGroup<>(GridlineType.values());
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        // For example, a view name "X" gives the title "X " followed by the localized text.
        setTitle(getViewName() + " " + FrontendMessages.getMessage("view.settings.title"));
    }

    protected abstract String getViewName();

    @Override
    protected void addExtraSettings(JPanel contentPanel) {
        // This replaces the empty hook of the axis panel; an override that calls super, as
        // AbstractCheckedSettingsPanel does, keeps this group and adds after it.
        JPanel verticalGridPanel = PanelFactory.createTitledGroupPanel(FrontendMessages.getMessage("grid.lines.vertical.axis.title"), verticalGridCombo);
        contentPanel.add(verticalGridPanel);
    }

    @Override
    public TimelineViewSettings getTimelineSettings() {
        return getGridSettings();
    }

    @Override
    public ViewSettings getSettingsModel() {
        return getGridSettings();
    }
}
