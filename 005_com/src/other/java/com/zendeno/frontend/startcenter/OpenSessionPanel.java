/*
 * Shows the configured sessions in a SessionListPanel below a label and lets callers select, edit
 * and open them. The panel is openable only while exactly one session is selected, and the list
 * calls setActive after each change of its action states so that the base class can fire
 * OPEN_ENABLED. resetOpenEnabled reloads the list from ConfigManager, and hiding the panel clears
 * the selection.
 */
package com.zendeno.frontend.startcenter;

import com.welneria.framework.gui.BaseFrame;
import com.zendeno.frontend.Messages2;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.panels.SessionSettingsDialog;
import com.zendeno.settings.ConfigManager;
import com.zendeno.settings.SessionConfig2;

import java.awt.event.ActionListener;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

/**
 * The quick start panel for opening sessions.
 */
public class OpenSessionPanel extends AbstractStartPanel
{
    public static final String TOOLBAR_TITLE = toHtml(Messages2.getString("open.session.toolbar"));

    private SessionListPanel sessionList;
    private boolean compact;

    public OpenSessionPanel(ActiveViewHolder context, ActionListener listener, boolean compact)
    {
        super(context, listener);
        this.compact = compact;
        createList();
        buildLayout();
        // Sets the initial openEnabledState; fires only if a session is already selected.
        setActive(false);
    }

    @Override
    public String getTitle()
    {
        return TOOLBAR_TITLE;
    }

    @Override
    public void resetOpenEnabled()
    {
        super.resetOpenEnabled();

        // refresh the master sessions list
        sessionList.setItems(ConfigManager.getInstance().getSessions());
    }

    @Override
    public void onHide()
    {
        super.onHide();
        sessionList.clearSelection();
    }

    @Override
    public SessionConfig2 getSelectedSession()
    {
        return sessionList.getSelectedSession();
    }

    public void refreshSessions()
    {
        sessionList.refreshIfPending();
    }

    public void selectSession(SessionConfig2 sessionConfig2)
    {
        sessionList.setSelectedItem(sessionConfig2);
        // Focus moves to the list so keyboard actions apply to the new selection.
        sessionList.requestListFocus();
    }

    public boolean editSession(SessionConfig2 sessionConfig2)
    {
        SessionSettingsDialog settings = SessionSettingsDialog.forWindow(BaseFrame.getActiveWindow(), getContext());
        settings.setSessionConf(sessionConfig2);
        settings.setVisible(true);

        // Changes are persisted only when the dialog was not canceled, and the result tells the
        // caller whether that happened.
        boolean changed = !settings.isCanceled();
        if (changed) {
            settings.persist();
        }

        return changed;
    }

    @Override
    public ActionType getActionType()
    {
        return ActionType.TYPE_SESSION;
    }

    @Override
    protected boolean isOpenable()
    {
        // sessionList is null until createList has run.
        return sessionList != null && sessionList.getSelectedSession() != null;
    }

    /* list factory */

    private void createList()
    {
        sessionList = new SessionListPanel(this);
    }

    /* layout factory */

    private void buildLayout()
    {
        // Non-compact mode adds "insets 0" to give "wrap, insets 0"; compact mode keeps the
        // default insets.
        setLayout(new MigLayout("wrap" + (compact ? "" : ", insets 0"), "[grow]", "[][grow]"));

        JLabel label = new JLabel(Messages2.getString("available.sessions.label"));
        add(label);
        add(sessionList, "grow");
    }
}
