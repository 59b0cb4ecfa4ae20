/*
 * Wraps an OpenSessionPanel in a confirmation dialog whose OK button, relabeled as the open
 * action, follows the panel's OPEN_ENABLED changes. The dialog is both the panel's action listener
 * and its property listener: an activation from the panel triggers applySize, and OPEN_ENABLED
 * events set the OK button's enabled state. Showing the dialog reloads the session list and
 * disables OK, and hiding it writes out any pending reordering.
 */
package com.zendeno.frontend.startcenter;

import com.welneria.framework.gui.ConfirmDialog;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.Messages2;
import com.zendeno.settings.SessionConfig2;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.JComponent;

public class OpenSessionDialog extends ConfirmDialog
{
    private static final int DEFAULT_WIDTH = 500;
    private static final int DEFAULT_HEIGHT = 350;

    private FrontendContext frontend;
    private OpenSessionPanel openPanel;

    public OpenSessionDialog(FrontendContext frontend)
    {
        super(frontend.getMainFrame());
        this.frontend = frontend;
        initialize();
    }

    @Override
    protected String createTitle()
    {
        return Messages2.getString("open.session.title");
    }

    @Override
    protected JComponent getScaledSavedBounds()
    {
        return openPanel;
    }

    /**
     * Null unless exactly one session is selected in the list.
     */
    public SessionConfig2 getCredentials()
    {
        return openPanel.getSelectedSession();
    }

    /* event handling */

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The panel sends events with itself as source when a session is activated, for example by
        // a double-click; all other events go to the base dialog.
        if (e.getSource() == openPanel) {
            applySize();
        }
        else {
            super.actionPerformed(e);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        // The new value is the Boolean fired by setActive, unboxed here.
        if (evt.getSource() == openPanel && evt.getPropertyName().equals(OpenSessionPanel.OPEN_ENABLED)) {
            getOkButton().setEnabled((boolean)evt.getNewValue());
        }
        else {
            super.propertyChange(evt);
        }
    }

    @Override
    public void setVisible(boolean visible)
    {
        if (visible) {
            // resetOpenEnabled reloads the sessions and clears the cached state, so the next
            // selection change fires OPEN_ENABLED again; OK stays disabled until then.
            openPanel.resetOpenEnabled();   // make sure we update the OK button on becoming visible
            getOkButton().setEnabled(false);
        }
        else {
            // Saves the list only if a move left it pending.
            openPanel.refreshSessions();
        }

        super.setVisible(visible);
    }

    /* layout factory */

    @Override
    protected int getPreferredWidth()
    {
        return DEFAULT_WIDTH;
    }

    @Override
    protected int getPreferredHeight()
    {
        return DEFAULT_HEIGHT;
    }

    @Override
    protected void createButtons()
    {
        super.createButtons();
        // The dialog passes itself as the panel's listener, with compact false.
        openPanel = new OpenSessionPanel(frontend, this, false);
        getOkButton().setText(Messages2.getString("open.action"));
    }

    /* internal operations */

    @Override
    protected void addListeners()
    {
        super.addListeners();
        // Needs openPanel, which createButtons creates.
        openPanel.addPropertyChangeListener(this);
    }
}
