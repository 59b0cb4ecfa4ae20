/*
 * Supplies the list side of a telemetry panel without items of its own, since createItems returns
 * an empty array, and hands reloading back to the owning TelemetryPanel. getPanelModel is
 * overridden to return getPanel, which casts the base class's panel model to TelemetryPanel, so
 * both yield the same object.
 */
package com.zendeno.frontend.d.b.i.timeline;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.ViewTitle;
import com.zendeno.frontend.display.base.ListItem;
import com.zendeno.frontend.display.base.ListViewBase;
import com.zendeno.frontend.display.base.PanelModel;

/**
 * The list view of a telemetry panel.
 */
@SuppressWarnings("serial")
public class TelemetryListView extends ListViewBase<ListItem>
{
    /**
     * Creates a new list view for the given panel.
     * 
     * @param panel a non-null panel
     */
    public TelemetryListView(TelemetryPanel panel)
    {
        super(panel);
        
        setBackground(SwingLafUtils.getPanelBackground());
    }
    
    protected TelemetryPanel getPanel()
    {
        return (TelemetryPanel)super.getPanelModel();
    }

    @Override
    protected ViewTitle getTitle()
    {
        return ViewTitle.of("telemetries");
    }

    @Override
    public String getTooltip()
    {
        return null;
    }

    @Override
    protected ListItem[] createItems()
    {
        return new ListItem[0];
    }

    @Override
    protected void reloadItems()
    {
        getPanel().reloadTelemetries();
    }

    @Override
    public String getActionKey()
    {
        return "showTelemetries";
    }

    @Override
    protected PanelModel getPanelModel()
    {
        return getPanel();
    }
}
