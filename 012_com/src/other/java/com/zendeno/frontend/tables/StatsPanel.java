/*
 * Tabbed statistics view that owns one TableSettings object, created in buildHeader. It adds that
 * object to both the menu group and the toolbar group, and passes it to the empty-state panel. The
 * empty panel's two text lines are built from getStatsName and isPlural.
 */
package com.zendeno.frontend.tables;

import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.detail.MenuEntry;
import com.zendeno.frontend.view.detail.context.ExportContext;
import com.zendeno.frontend.view.detail.context.ImportContext;
import com.zendeno.frontend.view.detail.element.ElementInfo;
import com.zendeno.frontend.view.detail.tables.settings.TableSettings;
import com.zendeno.frontend.view.AbstractTabbedView;
import com.zendeno.frontend.view.ViewContext;

public abstract class StatsPanel<F extends GraphModel> extends TabbedStatsPanel<F>
{
    /**
     * Assigned only in buildHeader; until then the menus, toolbar and empty panel would receive
     * null.
     */
    private TableSettings settings;

    public StatsPanel(AbstractTabbedView<F> view)
    {
        super(view);
    }

    public StatsPanel(AbstractTabbedView<F> view, ViewContext<F> view1)
    {
        super(view, view1);
    }

    /**
     * Passes the settings straight to applySettings; this is how LabelledPanel pushes a
     * SettingsView's settings in.
     */
    public void setSettings(ElementInfo settings)
    {
        applySettings(settings);
    }

    public TableSettings getSettings()
    {
        return settings;
    }

    public MenuEntry[] getToolbarItems()
    {
        return new MenuEntry[0];
    }

    protected void buildHeader()
    {
        super.buildHeader();
        this.settings = new TableSettings(this);
    }

    protected void buildMenus(ImportContext context)
    {
        super.buildMenus(context);
        context.addEntry(settings, ImportContext.MENU_GROUP);
        context.beginGroup(ImportContext.MENU_GROUP);
    }

    protected void buildToolBar(ExportContext context)
    {
        super.buildToolBar(context);
        context.addEntry(settings, ExportContext.TOOLBAR_GROUP);
        context.beginGroup(ExportContext.TOOLBAR_GROUP);
    }

    protected LabeledButtonPanel createEmptyPanel()
    {
        LabeledButtonPanel panel;
        String statsName = getStatsName();
        String line1;
        String line2;
        // isPlural picks the verb and article. With the inherited defaults (the name "statistics",
        // isPlural false) the lines read "No statistics has been calculated. Press" and "to
        // prepare a new statistics".
        if (isPlural())
        {
            line1 = "No " + statsName + " have been calculated. Press";
            line2 = "to prepare new " + statsName;
        }
        else
        {
            line1 = "No " + statsName + " has been calculated. Press";
            line2 = "to prepare a new " + statsName;
        }

        // The press-button wording is split across two lines so the panel can place its button
        // between them.
        panel = new LabeledButtonPanel<F>(this, settings, line1, line2);
        return panel;
    }
}
