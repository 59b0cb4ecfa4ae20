/*
 * Base class for the probe detail tabs. Each subclass fixes a view key, which is stored as the
 * action's "buttonText" value. On click, that key is passed to select on the ProbeDetailView taken
 * from the probe settings' card. Subclasses supply the panel through createView.
 */
package com.zendeno.frontend.i.f.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.export.BaseViewPanel;
import com.zendeno.frontend.probe.ProbeDetailView;
import com.zendeno.frontend.probe.ProbeSettings;

import java.awt.event.ActionEvent;

public abstract class ProbeListTab extends ToolbarAction
{
    private String viewKey;
    private ProbeSettings info;

    protected ProbeListTab(ProbeSettings info, String viewKey)
    {
        this.info = info;
        this.viewKey = viewKey;
        this.putValue("buttonText", viewKey);
    }

    public abstract BaseViewPanel createView(ProbeDetailView session);

    public String getViewKey()
    {
        return viewKey;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The detail view is looked up on every click rather than cached.
        getSession().select(viewKey);
    }

    protected ProbeDetailView getSession()
    {
        return info.getCard();
    }
}
