/*
 * Lists saved AgentConfig sessions in a searchable table and keeps them in ConfigManager. Adding
 * or removing a row only sets reloadPending. The list is written back when reloadIfPending finds
 * that flag set, each time the table is shown, and right after a copy; setSessions clears the
 * flag. updateActionStates enables edit, delete and the add action to match the selection and
 * makes the owning AvailableSessionsPanel recompute its open state. Activating a single row
 * triggers that panel's action.
 */
package com.zendeno.frontend.start;

import com.welneria.framework.gui.ActionBindings;
import com.welneria.framework.gui.table.SelectorTableModel;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.util.NameUtil;
import com.zendeno.config.AgentConfig;
import com.zendeno.config.ConfigManager;
import com.zendeno.session.setting.ConfigSyncMode;
import com.zendeno.session.setting.SessionType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.session.ProfilerBase;
import com.zendeno.frontend.start.actions.AddSessionAction;
import com.zendeno.frontend.start.actions.DeleteSessionAction;
import com.zendeno.frontend.start.actions.EditSessionAction;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JMenuItem;

public class SessionSelectorPanel extends com.welneria.framework.gui.selector.table.TableSelector<AgentConfig> {
    /**
     * Preferred size of 300 by 210 pixels.
     */
    private static final Dimension PREFERRED_SIZE = new Dimension(300, 210);
    private EditSessionAction editAction;
    private DeleteSessionAction deleteAction;
    private AddSessionAction addAction;
    /**
     * Set when a row is added or removed and cleared by setSessions; reloadIfPending reads it to
     * decide whether a save is due.
     */
    private boolean reloadPending = false;
    private JMenuItem addMenuItem;

    public SessionSelectorPanel(AvailableSessionsPanel panel) {
        super(panel);
        setPreferredSize(PREFERRED_SIZE);
    }

    @Override
    public void updateUI() {
        super.updateUI();
    }

    @Override
    public void setSessions(List<? extends AgentConfig> sessions) {
        super.setSessions(sessions);
        // Cleared once the list has been replaced from the caller's source, so the freshly loaded
        // list does not count as unsaved.
        reloadPending = false;
    }

    public void reloadIfPending() {
        if (reloadPending) {
            saveSessions();
        }
    }

    public AgentConfig getSelectedSession() {
        int[] selectedRows = getSelectedRows();
        // For example, one selected row returns that row's item, while zero or two selected rows
        // return null.
        if (selectedRows.length == 1) {
            return getRowItems().get(selectedRows[0]);
        } else {
            return null;
        }
    }

    @Override
    protected void updateActionStates() {
        super.updateActionStates();
        AgentConfig selectedSession = getSelectedSession();
        boolean hasSelection = selectedSession != null;
        editAction.setEnabled(hasSelection);
        deleteAction.setEnabled(hasSelection);
        // Add is offered only for a selected REMOTE_ATTACH session whose sync mode is not MANUAL.
        // Otherwise its menu item is hidden, not just disabled.
        boolean enableAddAction = hasSelection && selectedSession.getSessionType() == SessionType.REMOTE_ATTACH && selectedSession.getSyncMode() != ConfigSyncMode.MANUAL;
        addAction.setEnabled(enableAddAction);
        // addMenuItem stays null until addMenuItems has run.
        if (addMenuItem != null) {
            addMenuItem.setVisible(enableAddAction);
        }
        // The owning panel recomputes from the new selection whether Open is enabled.
        getSessionsPanel().updateOpenEnabled(false);
    }

    @Override
    protected String getEditDescription() {
        return FrontendMessages.getMessage("edit.session.description");
    }

    @Override
    protected String getAddActionName() {
        return FrontendMessages.getMessage("add.session.action");
    }

    @Override
    protected String getAddDescription() {
        return FrontendMessages.getMessage("add.session.description");
    }

    @Override
    protected String getDeleteAlert(int count) {
        return FrontendMessages.getMessage("delete.sessions.alert", (Object)count);
    }

    @Override
    protected void createActions() {
        super.createActions();
        this.editAction = new EditSessionAction(this);
        this.deleteAction = new DeleteSessionAction(this);
        // These actions must exist before updateActionStates, initToolbar and the menu builders
        // use them.
        this.addAction = new AddSessionAction(this);
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        ActionBindings.bind(1, this, this.editAction);
    }

    @Override
    protected void addPopupItems(MenuBuilder popupMenu) {
        super.addPopupItems(popupMenu);
        popupMenu.addAction(this.editAction, MenuBuilder.PRIORITY_TOP);
    }

    @Override
    protected void addMenuItems(MenuBuilder menu) {
        menu.addAction(getAddAction(), MenuBuilder.DEFAULT_GROUP);
        menu.addAction(this.editAction, MenuBuilder.DEFAULT_GROUP);
        menu.addAction(getCopyAction(), MenuBuilder.DEFAULT_GROUP);
        // Only this menu item is kept, so that updateActionStates can hide it.
        this.addMenuItem = menu.addAction(this.addAction, MenuBuilder.DEFAULT_GROUP);
        menu.addSeparator(MenuBuilder.DEFAULT_GROUP);
        menu.addAction(getMoveUpAction(), MenuBuilder.DEFAULT_GROUP);
        menu.addAction(getMoveDownAction(), MenuBuilder.DEFAULT_GROUP);
        menu.addSeparator(MenuBuilder.DEFAULT_GROUP);
        menu.addAction(this.deleteAction, MenuBuilder.DEFAULT_GROUP);
    }

    @Override
    protected SelectorTableModel createTableModel() {
        return new SessionTableModel();
    }

    @Override
    protected boolean allowsSearch() {
        return true;
    }

    @Override
    protected void onShow() {
        super.onShow();
        // Each time the table is shown, all current items are written to ConfigManager and saved.
        saveSessions();
    }

    @Override
    protected void triggerAdd() {
        // Adding a session goes through the owner's new-session action, with a synthetic event of
        // id 0 and no command.
        getSessionsPanel().getOwner().getNewSessionAction().actionPerformed(new ActionEvent(this, 0, null));
    }

    @Override
    protected void updateSelected() {
        // Selects the current item, opens the session edit dialog, then scrolls the selection into
        // view; a null current item does nothing.
        AgentConfig s = getCurrentItem();
        if (s != null) {
            selectItem(s);
            getSessionsPanel().editSession(s);
            scrollToSelection();
        }
    }

    @Override
    protected void onRowAdded() {
        reloadPending = true;
        super.onRowAdded();
    }

    @Override
    protected void onRowRemoved() {
        reloadPending = true;
        super.onRowRemoved();
    }

    @Override
    protected void onSelectionActivated() {
        // Fires only when exactly one row is selected.
        if (getSelectedRows().length == 1) {
            refreshSessions();
        }

    }

    public void refreshSessions() {
        getSessionsPanel().performAction();
    }

    public void copySession() {
        AgentConfig sessionConf = getSelectedSession();
        if (sessionConf != null) {
            // Only the group is taken from the selected session; every other setting comes from a
            // new AgentConfig, which is marked as not from a template.
            AgentConfig newSessionConf = new AgentConfig();
            newSessionConf.setFromTemplate(false);
            String newSessionName = newSessionConf.nextName();
            newSessionConf.setGroup(sessionConf.getGroup());
            newSessionConf.setName(newSessionName);
            // The name gets a "Copy of " prefix and is made unique against the table's row items.
            NameUtil.makeUnique("Copy of " + newSessionConf.getName(), newSessionConf, getRowItems());
            addItem(newSessionConf);
            selectItem(newSessionConf);
            // The copy is saved at once instead of waiting for reloadIfPending.
            saveSessions();
        }
    }

    private void saveSessions() {
        ConfigManager configManager = ConfigManager.getInstance();
        // All items are pushed to ConfigManager first and then written asynchronously.
        configManager.setSessions(getItems());
        configManager.saveAsync();
    }

    private AvailableSessionsPanel getSessionsPanel() {
        // The cast holds when the parent panel is the AvailableSessionsPanel passed to the
        // constructor.
        return (AvailableSessionsPanel)getParentPanel();
    }

    public void editSession() {
        // Nothing opens unless exactly one session is selected.
        AgentConfig sessionConf = getSelectedSession();
        if (sessionConf != null) {
            ProfilerBase.open(sessionConf, true);
        }
    }
}
