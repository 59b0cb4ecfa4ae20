/*
 * Base for menu actions that add a package or class filter to the session. Subclasses pick the
 * filter type, label and icon. actionPerformed appends a matching FilterConfig to the session's
 * filter list, calls applyProfilingSettings and tells the user how to undo the change.
 */
package com.zendeno.frontend.filtermenu;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.a.filter.FilterConfig;
import com.zendeno.a.filter.FilterType;
import com.zendeno.settings.HelpTopic;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;

public abstract class FilterAction extends ToolbarAction {
    private String filterName;
    private AbstractCallTreeView owner;

    protected FilterAction(String filterName, AbstractCallTreeView owner) {
        this.filterName = filterName;
        this.owner = owner;
        // getLabel and getSizeMode run here, before any subclass instance initializers; for
        // "com.a." an include action gets the name "<html>Include <b>com.a.</b>".
        putValue(Action.NAME, "<html>" + getLabel() + " <b>" + filterName + "</b>");
        putValue(Action.SMALL_ICON, getSizeMode());
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        FilterConfig config = new FilterConfig(getType(), filterName);
        FrontendFrame frame = (FrontendFrame) owner.getSession();
        frame.getSession2().getFilters().getEntries().add(config);
        // Called only after the list has changed, so the new entry is part of what is applied.
        frame.applyProfilingSettings(frame.getWindowHandle(), true);
        FrontendUtil.showMessage(owner, "To revert this change, edit the session settings, activate the \"Filter Settings\" section\n" +
                "and delete the filter there.", JOptionPane.INFORMATION_MESSAGE, HelpTopic.ADD_FILTER_MESSAGE);
    }

    protected abstract FilterType getType();

    protected abstract String getLabel();

    protected abstract Icon getSizeMode();
}
