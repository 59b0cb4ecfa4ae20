/*
 * Base for the start-center panels, each a JPanel that also serves as a Node2 with mostly empty or
 * null defaults that subclasses override. A subclass reports through isOpenable whether something
 * can be opened, and setActive turns that into an OPEN_ENABLED property change for listeners.
 * onActivate forwards a plain ActionEvent, with the panel as source, to the listener given at
 * construction. openEnabledState remembers the last value fired so that later calls fire only on a
 * change, and resetOpenEnabled clears it.
 */
package com.zendeno.frontend.startcenter;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.nodes.Node2;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.probe.SystemEnvironment;
import com.zendeno.settings.SessionConfig2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

abstract public class AbstractStartPanel extends JPanel implements Node2
{
    public static final String OPEN_ENABLED = "openEnabled";

    private ActiveViewHolder context;
    private ActionListener listener;

    /**
     * Splits on '#' and joins the parts with line breaks inside a centered div, so "Open#Session"
     * becomes "<html><div align=center>Open<br>Session</div>".
     */
    protected static String toHtml(String text)
    {
        // '#' separates the lines of the title
        String[] lines = text.split("#");
        return "<html><div align=center>" + String.join("<br>", lines) + "</div>";
    }

    /**
     * Last OPEN_ENABLED value fired; starts false, matching the default of isOpenable.
     */
    private boolean openEnabledState = false;

    protected AbstractStartPanel(ActiveViewHolder context, ActionListener listener)
    {
        this.context = context;
        this.listener = listener;
    }

    abstract public ActionType getActionType();

    /**
     * Fires when x is true or when openability changed since the last call. The old value passed
     * is always the negation of the new one, so the event is never dropped for equal values; with
     * x false and the state unchanged, nothing fires.
     */
    public void setActive(boolean x)
    {
        boolean newState = isOpenable();
        if (x || newState != openEnabledState) {
            firePropertyChange(OPEN_ENABLED, !newState, newState);
            openEnabledState = newState;
        }
    }

    public void onActivate()
    {
        // The listener tells which panel was activated from the event source; the id is 0 and the
        // command is null.
        listener.actionPerformed(new ActionEvent(this, 0, null));
    }

    protected ActiveViewHolder getContext()
    {
        return context;
    }

    protected boolean isOpenable()
    {
        return false;
    }

    /**
     * Clearing the cached state makes the next setActive compare against false, so a panel that is
     * openable fires again.
     */
    public void resetOpenEnabled()
    {
        openEnabledState = false;
    }

    protected JButton createButton(Action action)
    {
        // The button takes its text, icon and enabled state from the action; on macOS it also goes
        // through SwingLafUtils.resetButtonStyle.
        JButton button = new JButton(action);
        if (SystemEnvironment.isMac()) {
            SwingLafUtils.resetButtonStyle(button);
        }
        // Clears the tooltip that the action's description would otherwise set on the button.
        button.setToolTipText(null);
        return button;
    }

    public void onOptionSelected(QuickStartOption option)
    {

    }

    public boolean isSelectable()
    {
        return true;
    }

    public void onPanelAdded(JPanel panel)
    {

    }

    public void onVisibilityChanged(boolean visible)
    {

    }

    public SessionConfig2 getSelectedSession()
    {
        return null;
    }

    @Override
    public Collection<? extends Node2> getChildNodes()
    {
        return null;
    }

    @Override
    public Icon getIcon(boolean selected)
    {
        return null;
    }

    @Override
    public JComponent getComponent()
    {
        return this;
    }

    @Override
    public void onShow()
    {

    }

    @Override
    public boolean isModified()
    {
        return false;
    }

    @Override
    public void onHide()
    {

    }

    @Override
    public boolean isEditable()
    {
        return false;
    }

    @Override
    public void applyChanges()
    {

    }

    public boolean allowsMultiple()
    {
        return true;
    }
}
