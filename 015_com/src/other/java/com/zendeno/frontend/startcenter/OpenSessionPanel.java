/*
 * Start-center page that lists the saved session configurations from ConfigManager and opens the
 * selected one. Opening is possible only when exactly one session is selected. The list reports
 * selection changes back through updateOpenEnabled and double-clicks through fireAction.
 * chooseSession shows the session settings dialog for one session and reports whether it was
 * saved.
 */
package com.zendeno.frontend.startcenter;

import com.welneria.framework.gui.ResourceStrings;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.dialogs.SessionSettingsDialog;
import com.zendeno.frontend.FrontendContext;

import java.awt.event.ActionListener;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class OpenSessionPanel extends SessionPanel {
    public static final String TITLE = "<html><center>Open<br>Session";
    private SessionsPanel sessionList;
    private boolean compact;

    public OpenSessionPanel(FrontendContext mainFrame, ActionListener actionListener, boolean compact) {
        super(mainFrame, actionListener);
        this.compact = compact;
        // The list must exist before the layout adds it; the initial updateOpenEnabled(false)
        // fires only if availability differs from the starting value, false.
        createList();
        buildLayout();
        updateOpenEnabled(false);
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public void reset() {
        super.reset();
        // Reloading the list through setItems also clears any pending save of a reordering.
        this.sessionList.setItems(ConfigManager.getInstance().getSessions());
    }

    @Override
    public void requestNodeFocus() {
        super.requestNodeFocus();
        this.sessionList.requestListFocus();
    }

    @Override
    public SessionConfig getSession() {
        return this.sessionList.getSelectedSession();
    }

    public void refresh() {
        this.sessionList.refreshIfPending();
    }

    public void selectSession(SessionConfig sessionConfig) {
        this.sessionList.selectItem(sessionConfig);
        this.sessionList.ensureSelectionVisible();
    }

    public boolean chooseSession(SessionConfig sessionConfig) {
        SessionSettingsDialog sessionSettingsDialog = SessionSettingsDialog.getInstance(ResourceStrings.getParentWindow(), getContext());
        sessionSettingsDialog.setSessionConf(sessionConfig);
        sessionSettingsDialog.setVisible(true);
        // Any outcome other than cancelling counts as saved, and refreshAfterSave is called only
        // in that case.
        boolean saved = !sessionSettingsDialog.isCancelled();
        if (saved) {
            sessionSettingsDialog.refreshAfterSave();
        }
        return saved;
    }

    @Override
    public ActionType getType() {
        return ActionType.TYPE_SESSION;
    }

    @Override
    protected boolean isAvailable() {
        // Also returns false while the list has not been created yet.
        return (this.sessionList == null || this.sessionList.getSelectedSession() == null) ? false : true;
    }

    private void createList() {
        this.sessionList = new SessionsPanel(this);
    }

    private void buildLayout() {
        // A panel that is not compact gets zero insets.
        setLayout(new MigLayout("wrap" + (this.compact ? "" : ", insets 0"), "[grow]", "[][grow]"));
        add(new JLabel("Available session configurations:"));
        add(this.sessionList, "grow");
    }
}
