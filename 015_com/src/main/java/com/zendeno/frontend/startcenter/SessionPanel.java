/*
 * Abstract base for the start-center pages that can open something. Each subclass reports the kind
 * of action it stands for through getType, and whether opening is currently possible through
 * isAvailable. updateOpenEnabled turns isAvailable into openEnabled property-change events, which
 * a listening dialog can use to enable its button. fireAction sends an ActionEvent, with the panel
 * itself as the source, to the listener given at construction. The NavigationNode methods here are
 * plain defaults that subclasses override as needed.
 */
package com.zendeno.frontend.startcenter;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.navigation.NavigationNode;
import com.zendeno.common.Environment;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.FrontendContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class SessionPanel extends JPanel implements NavigationNode {
    private FrontendContext context;
    /**
     * Holds the last availability reported through updateOpenEnabled; reset sets it back to false,
     * so the next true result fires again.
     */
    private boolean enabled = false;
    public static final String OPEN_ENABLED_PROPERTY = "openEnabled";
    private ActionListener listener;

    protected SessionPanel(FrontendContext context, ActionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public abstract ActionType getType();

    public void updateOpenEnabled(boolean forceEvent) {
        boolean availabe = isAvailable();
        if (forceEvent || availabe != this.enabled) {
            // The old value is always the opposite of the new one, so the event is never dropped
            // as unchanged; this lets forceEvent resend the current state.
            firePropertyChange(OPEN_ENABLED_PROPERTY, !availabe, availabe);
            this.enabled = availabe;
        }
    }

    public void fireAction() {
        this.listener.actionPerformed(new ActionEvent(this, 0, null));
    }

    protected FrontendContext getContext() {
        return this.context;
    }

    /**
     * Defaults to false, so a subclass that does not override this method never enables opening.
     */
    protected boolean isAvailable() {
        return false;
    }

    public void reset() {
        this.enabled = false;
    }

    @Override
    public JComponent getNodeComponent() {
        return this;
    }

    protected JButton createButton(Action action) {
        JButton jButton = new JButton(action);
        if (Environment.CURRENT.useStyledButtons()) {
            EditorUiUtils.applyButtonStyle(jButton);
        }
        jButton.setToolTipText(null);
        return jButton;
    }

    @Override
    public Collection<? extends NavigationNode> getChildNodes() {
        return null;
    }

    @Override
    public void nodeShown() {
    }

    @Override
    public boolean isNodeHighlighted() {
        return false;
    }

    public boolean isSelectable() {
        return true;
    }

    public boolean isNavigable() {
        return true;
    }

    @Override
    public Icon getNodeIcon(boolean selected) {
        return null;
    }

    @Override
    public void nodeHidden() {
    }

    @Override
    public boolean isNodeClosable() {
        return false;
    }

    public void addPanel(JPanel jPanel) {
    }

    public void setBusy(boolean busy) {
    }

    public void onItemSelected(StartType item) {
    }

    @Override
    public void requestNodeFocus() {
    }

    public SessionConfig getSession() {
        return null;
    }
}
