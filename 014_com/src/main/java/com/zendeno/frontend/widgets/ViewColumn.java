/*
 * Abstract column definition for profiler windows of type W: it decides which titled panels it
 * accepts, formats values, supplies an icon and a toolbar action per window, and copies itself.
 */
package com.zendeno.frontend.widgets;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.views.ProfilerWindow;

import javax.swing.Icon;

public abstract class ViewColumn<W extends ProfilerWindow> implements Cloneable {
    
    public static final Icon notAvailableIcon = IconLoader.loadIcon("not_available_16.png");

    public abstract boolean accepts(TitledPanel<W> tp);
    
    public abstract String format(W win, String value);
    
    public abstract Icon getIcon(W win);
    
    public abstract ToolbarAction createAction(W win);
    
    public abstract ViewColumn<W> copy();
    
}
