package com.zendeno.frontend.view;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.window.BaseFrame;

import javax.swing.Icon;

/**
 * Decides per model whether a contextual panel can show data. When it cannot, it supplies the
 * message, icon and fix action. The type is Cloneable so that a panel can hold its own copy.
 */
public abstract class ViewContext<F extends BaseFrame> implements Cloneable {
    /**
     * Returns whether the contextual panel is available with the current settings.
     *
     * @param model the involved frontend window.
     * @return <code>true</code> if the panel is available.
     */
    public abstract boolean isAvailable(F model);

    /**
     * Returns a message as to why the contextual panel is not available with the current settings.
     *
     * @param model the involved frontend window.
     * @return the unavailable message, maybe <code>null</code>.
     */
    public abstract String getUnavailableMessage(F model);

    /**
     * Returns an icon as to why the contextual panel is not available with the current settings.
     *
     * @param model the involved frontend window.
     * @return the unavailable icon, maybe <code>null</code>.
     */
    public abstract Icon getIcon(F model);


    /**
     * Returns an action which can be used to change the view states to be
     * available.
     *
     * @param model the involved frontend window.
     * @return the action to fix the problem, or <code>null</code> if no problem exists
     * or if it cannot be automatically fixed.
     */
    public abstract ToolbarAction getAction(F model);

    /**
     * Returns a separate instance of these rules for another panel to hold.
     */
    public abstract ViewContext<F> copy();

}
