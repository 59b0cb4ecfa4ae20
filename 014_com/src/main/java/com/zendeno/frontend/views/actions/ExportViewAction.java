/*
 * Forwards Export View activations to a per-view target action and mirrors that target's enabled
 * state. setTarget moves the listener registration from the old target to the new one. The action
 * is enabled only when it is not suppressed and a target exists and is itself enabled.
 */
package com.zendeno.frontend.views.actions;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.welneria.framework.gui.SwingLafUtils;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class ExportViewAction extends ToolbarAction implements PropertyChangeListener
{
    public static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyBindings.MENU_MASK);

    private static final Icon smallIcon = DialogUtil.loadIcon("export_16.png");
    private static final Icon largeIcon = DialogUtil.loadIcon("export_24.png");

    private Action target;
    /**
     * Starts true, so the action stays disabled until setSuppressed(false) is called.
     */
    private boolean suppressed = true;

    public ExportViewAction()
    {
        setEnabled(false);

        putValue(NAME, "Export View");
        putValue("toolbarText", "Export");
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, "Export view or its data to an external format like HTML or XML");
        putValue(ACCELERATOR_KEY, shortcut);
    }

    public void setTarget(Action target)
    {
        // Unregisters first, so an old target can no longer change this action's enabled state
        // after being replaced.
        detachTarget();
        this.target = target;
        if (target != null){
            target.addPropertyChangeListener(this);
        }

        updateEnabled();
    }

    private void detachTarget()
    {
        if (target != null){
            target.removePropertyChangeListener(this);
        }
    }

    public void setSuppressed(boolean suppressed)
    {
        this.suppressed = suppressed;
        updateEnabled();
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // With no target set, an activation does nothing.
        if (target != null){
            target.actionPerformed(e);
        }
    }

    private void updateEnabled()
    {
        // setEnabled fires property changes that reach Swing components, so the update is run on
        // the event thread.
        SwingLafUtils.runOnEventThread(() ->
            setEnabled(!suppressed && target != null && target.isEnabled()));
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        // Only changes to the enabled property are relayed; other target properties are ignored.
        if (evt.getPropertyName().equals("enabled")){
            setEnabled((Boolean)evt.getNewValue());
        }
    }
}
