/*
 * Wraps a SessionSelectorPanel below a label and fits it to the ActionPanel contract: getHelpTopic
 * answers with the selected session, and the panel type is TYPE_SESSION. Opening is enabled only
 * when exactly one session is selected. resetOpenState reloads the table from ConfigManager, and
 * reloadSessions saves pending edits.
 */
package com.zendeno.frontend.start;

import com.welneria.framework.gui.WindowUtil;
import com.zendeno.config.AgentConfig;
import com.zendeno.config.ConfigManager;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.session.SessionEditDialog;
import com.zendeno.frontend.windows.FrontendWindow;

import java.awt.event.ActionListener;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class AvailableSessionsPanel extends ActionPanel {
    public static final String TITLE = wrapHtml(FrontendMessages.getMessage("startcenter.start.session.toolbar"));
    private SessionSelectorPanel selector;
    private boolean compact;

    public AvailableSessionsPanel(FrontendWindow owner, ActionListener editListener, boolean compact) {
        super(owner, editListener);
        this.compact = compact;
        createSelector();
        layoutComponents();
        // The initial open state is computed only after the selector exists.
        updateOpenEnabled(false);
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public void resetOpenState() {
        super.resetOpenState();
        // setSessions also clears the selector's pending flag, so add or remove edits made before
        // this call no longer trigger a save.
        this.selector.setSessions(ConfigManager.getInstance().getSessions());
    }

    @Override
    public void onHide() {
        super.onHide();
        this.selector.stopEditing();
    }

    @Override
    public AgentConfig getHelpTopic() {
        return this.selector.getSelectedSession();
    }

    public void reloadSessions() {
        this.selector.reloadIfPending();
    }

    public void addSession(AgentConfig sessionConfig) {
        this.selector.selectItem(sessionConfig);
        this.selector.scrollToSelection();
    }

    /**
     * Returns true, after applying the dialog's changes, when the user closes the edit dialog
     * without cancelling. On cancel it returns false and applies nothing.
     */
    public boolean editSession(AgentConfig sessionConfig) {
        SessionEditDialog dialog = SessionEditDialog.create(WindowUtil.getActiveWindow(), this.getOwner());
        dialog.setSessionConf(sessionConfig);
        dialog.setVisible(true);
        boolean proceed = !dialog.isCanceled();
        if (proceed) {
            dialog.applyChanges();
        }

        return proceed;
    }

    @Override
    public PanelType getPanelType() {
        return PanelType.TYPE_SESSION;
    }

    @Override
    protected boolean computeOpenEnabled() {
        // The null check covers calls made before createSelector has assigned the field.
        return this.selector != null && this.selector.getSelectedSession() != null;
    }

    private void createSelector() {
        this.selector = new SessionSelectorPanel(this);
    }

    private void layoutComponents() {
        // For example, compact true gives "wrap, insets n n 0 n", which has no bottom inset, and
        // false gives "wrap, insets 0". In both cases the second row grows to fill the height.
        this.setLayout(new MigLayout("wrap" + (this.compact ? ", insets n n 0 n" : ", insets 0"), "[grow]", "[][grow]"));
        this.add(new JLabel(FrontendMessages.getMessage("available.sessions.label")));
        this.add(this.selector, "grow");
    }
}
