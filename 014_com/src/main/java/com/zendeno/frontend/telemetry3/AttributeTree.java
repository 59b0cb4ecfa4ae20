/*
 * Adapts the MBean browser so it can pick one numeric attribute inside an AttributePicker, with
 * the title, tree and refresh turned off. The detail area is a BrowserTabContent built for this
 * browser, and its attributes panel is an MBeanBrowserNode. The owning picker is kept so that
 * selection changes can update its busy state, and createLeftPanel reaches the attribute panel
 * through the detail panel's AttributesAction.
 */
package com.zendeno.frontend.telemetry3;

import com.welneria.framework.gui.CenteredLabelPanel;
import com.zendeno.frontend.views2.CpuViewBase;
import com.zendeno.frontend.mbean.MBeanBrowser;
import com.zendeno.frontend.views2.mbean.detail.MBeanTabContext;
import com.zendeno.frontend.mbean.attributes.AttributesAction;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class AttributeTree extends MBeanBrowser
{
    private AttributePicker owner;

    public AttributeTree(CpuViewBase frontend, AttributePicker owner)
    {
        super(frontend);
        // The picker is stored before anything else can call back into it, because showNoSelection
        // and createBrowserSettings both use it.
        this.owner = owner;
        setTitle("Browser");
    }

    public AttributePicker createBrowserSettings()
    {
        return owner;
    }

    @Override
    protected boolean showsTitle()
    {
        return false;
    }

    @Override
    protected String getTopGap()
    {
        return "0 5 0 5";
    }

    @Override
    protected String getBottomGap()
    {
        return "0 5 0 0";
    }

    /**
     * The empty body means no scroll pane settings are applied here.
     */
    @Override
    protected void configureScrollPane(JScrollPane jsp)
    {

    }

    @Override
    protected void configurePanel(JPanel panel)
    {
        panel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
    }

    @Override
    protected MBeanTabContext createDetailPanel()
    {
        return new BrowserTabContent(this);
    }

    @Override
    protected CenteredLabelPanel createNoSelectionPanel()
    {
        CenteredLabelPanel clp = new CenteredLabelPanel("Please choose an MBean and select an attribute value with a numeric type");
        clp.setBackground(null);
        return clp;
    }

    @Override
    public boolean isTreeEnabled()
    {
        return false;
    }

    @Override
    public boolean isRefreshAllowed()
    {
        return false;
    }

    @Override
    protected void showNoSelection()
    {
        // The inherited empty view is shown first, then the picker's busy state is cleared so it
        // does not stay busy with nothing selected.
        super.showNoSelection();
        owner.setBusy(false);
    }

    public MBeanBrowserNode createLeftPanel()
    {
        // Works only after the detail panel exists, since the attribute panel comes from its
        // AttributesAction.
        return getDetailPanel().getAction(AttributesAction.class).getAttributesPanel();
    }
}
