/*
 * Base for start-center panels that fire a shared action listener and sit as leaf nodes in a
 * navigation tree. Subclasses report what to open through getPanelType and whether opening is
 * possible through computeOpenEnabled. updateOpenEnabled turns changes in that state into property
 * change events, and most navigation callbacks are empty defaults a subclass can override.
 */
package com.zendeno.frontend.start;

import com.welneria.framework.gui.ButtonStyler;
import com.welneria.framework.gui.nav.NavigationNode;
import com.zendeno.app.FeatureFlags;
import com.zendeno.config.AgentConfig;
import com.zendeno.frontend.windows.FrontendWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class ActionPanel extends JPanel implements NavigationNode {
    public static final String OPEN_ENABLED_PROPERTY = "openEnabled";

    private FrontendWindow owner;
    private ActionListener action;

    /**
     * Each # becomes a line break; for example, Open#Snapshots gives <html><div
     * align=center>Open<br>Snapshots</div>.
     */
    protected static String wrapHtml(String text) {
        String innerText = String.join("<br>", text.split("#"));
        return "<html><div align=center>" + innerText + "</div>";
    }

    /**
     * Last state reported through OPEN_ENABLED_PROPERTY; it starts as false.
     */
    private boolean openState = false;

    protected ActionPanel(FrontendWindow owner, ActionListener action) {
        this.owner = owner;
        this.action = action;
    }

    public abstract PanelType getPanelType();

    /**
     * Fires only on a change unless force is true. The old value is passed as the opposite of the
     * new one, so a forced event is not dropped by the property change support, which skips events
     * whose old and new values are equal.
     */
    public void updateOpenEnabled(boolean force) {
        boolean newState = computeOpenEnabled();
        if (force || (newState != openState)) {
            firePropertyChange(OPEN_ENABLED_PROPERTY, !newState, newState);
            openState = newState;
        }
    }

    /**
     * Calls the listener passed to the constructor, with this panel as the source; subclasses set
     * their state first so the listener can read it.
     */
    public void performAction() {
        action.actionPerformed(new ActionEvent(this, 0, null));
    }

    protected FrontendWindow getOwner() {
        return owner;
    }

    protected boolean computeOpenEnabled() {
        return false;
    }

    public void resetOpenState() {
        openState = false;
    }

    /**
     * The tooltip is cleared after construction, because a button built from an Action takes its
     * tooltip from the action's short description.
     */
    protected JButton createButton(Action action) {
        JButton button = new JButton(action);
        if (FeatureFlags.isToolbarStyleEnabled()) {
            ButtonStyler.applyToolbarStyle(button);
        }
        button.setToolTipText(null);
        return button;
    }

    public void onOption(QuickstartOption option) {}

    public boolean isAvailable() {
        return true;
    }

    public void attachPanel(JPanel panel) {}

    public void onActivated(boolean activated) {}

    public AgentConfig getHelpTopic() {
        return null;
    }

    @Override
    public Collection<? extends NavigationNode> getChildNodes() {
        return null;
    }

    @Override
    public Icon getNodeIcon(boolean collapsed) {
        return null;
    }

    @Override
    public JComponent getNodeComponent() {
        return this;
    }

    @Override
    public void nodeShown() {
    }

    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public void nodeHidden() {
    }

    @Override
    public boolean isExpandable() {
        return false;
    }

    @Override
    public void nodeDisposed() {
    }

    public boolean isDecorated() {
        return true;
    }
}
