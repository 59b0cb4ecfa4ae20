/*
 * Editable and reorderable list of session configurations that keeps ConfigManager in step with
 * the list. itemsChanged writes the whole list to ConfigManager and saves it asynchronously. Moves
 * up and down only set reloadPending, which refreshIfPending turns into a save and which setItems
 * clears. Selection changes enable the CopyAction, StartAction and SynchronizeConfigAction and ask
 * the owning OpenSessionPanel to recheck whether opening is possible. Edits and double-clicks are
 * handed on to that owner panel.
 */
package com.zendeno.frontend.startcenter;

import com.welneria.framework.gui.ComponentLayout;
import com.welneria.framework.gui.list.editable.EditableListPanel;
import com.welneria.framework.gui.menu.LayoutLevels;
import com.welneria.framework.gui.renderer.ItemRenderer;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.names.NameUtils;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.session.ConfigSyncMode;
import com.zendeno.config.session.SessionType;
import com.zendeno.frontend.dialogs.ConfigSync;
import com.zendeno.frontend.startcenter.actions.CopyAction;
import com.zendeno.frontend.startcenter.actions.StartAction;
import com.zendeno.frontend.startcenter.actions.SynchronizeConfigAction;

import java.awt.Dimension;
import java.util.List;

import javax.swing.JMenuItem;

public class SessionsPanel extends EditableListPanel<SessionConfig> {
    private static final Dimension PREFERRED_SIZE = new Dimension(300, 210);
    private CopyAction newAction;
    private StartAction editAction;
    private SynchronizeConfigAction remoteAction;
    /**
     * Set by moves up and down and cleared only by setItems, so it can still be true after
     * refreshIfPending has already saved.
     */
    private boolean reloadPending = false;
    private JMenuItem remoteMenuItem;

    public SessionsPanel(OpenSessionPanel openSessionPanel) {
        super(openSessionPanel);
        setPreferredSize(PREFERRED_SIZE);
    }

    @Override
    public void setItems(List<? extends SessionConfig> list) {
        super.setItems(list);
        this.reloadPending = false;
    }

    public void refreshIfPending() {
        if (this.reloadPending) {
            saveSessions();
        }
    }

    public SessionConfig getSelectedSession() {
        int[] indices = getSelectedIndices();
        // Zero selected items and several selected items both give null.
        if (indices.length == 1) {
            return (SessionConfig) getListItems().get(indices[0]);
        }
        return null;
    }

    @Override
    protected void selectionChanged() {
        super.selectionChanged();
        SessionConfig selectedSession = getSelectedSession();
        boolean hasSelection = selectedSession != null;
        this.newAction.setEnabled(hasSelection);
        this.editAction.setEnabled(hasSelection);
        // Synchronizing applies only to a single remote-attach session whose sync mode is not
        // MANUAL; once the popup menu has been built, its item is hidden in every other case.
        boolean canSync = hasSelection && selectedSession.getConnectionType() == SessionType.REMOTE_ATTACH && selectedSession.getConfigSyncMode() != ConfigSyncMode.MANUAL;
        this.remoteAction.setEnabled(canSync);
        if (this.remoteMenuItem != null) {
            this.remoteMenuItem.setVisible(canSync);
        }
        // Lets the owner recompute availability and fire openEnabled if availability changed.
        getOwnerPanel().updateOpenEnabled(false);
    }

    @Override
    public String getItemName(boolean plural) {
        return plural ? "sessions" : "session";
    }

    @Override
    protected void createActions() {
        super.createActions();
        this.newAction = new CopyAction(this);
        this.editAction = new StartAction(this);
        this.remoteAction = new SynchronizeConfigAction(this);
    }

    @Override
    protected void registerKeyBindings() {
        super.registerKeyBindings();
        ComponentLayout.bindAction(1, this, this.newAction);
    }

    @Override
    protected void configureToolbar(LayoutLevels layoutLevels) {
        super.configureToolbar(layoutLevels);
        layoutLevels.addAction(this.newAction, LayoutLevels.PRIORITY_HIGH);
    }

    @Override
    protected void configurePopupMenu(MenuBuilder menuBuilder) {
        menuBuilder.addAction(getAddAction(), MenuBuilder.PRIORITY_NORMAL + 10);
        menuBuilder.addAction(this.newAction, MenuBuilder.PRIORITY_NORMAL + 10);
        menuBuilder.addAction(getRemoveAction(), MenuBuilder.PRIORITY_NORMAL + 10);
        // The menu item is kept so selectionChanged can hide it when synchronizing does not apply.
        this.remoteMenuItem = menuBuilder.addAction(this.remoteAction, MenuBuilder.PRIORITY_NORMAL + 10);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 10);
        menuBuilder.addAction(getMoveUpAction(), MenuBuilder.PRIORITY_NORMAL + 10);
        menuBuilder.addAction(getMoveDownAction(), MenuBuilder.PRIORITY_NORMAL + 10);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 10);
        menuBuilder.addAction(this.editAction, MenuBuilder.PRIORITY_NORMAL + 10);
    }

    @Override
    protected ItemRenderer createRenderer() {
        return new SessionCellRenderer();
    }

    @Override
    protected boolean isSorted() {
        return false;
    }

    @Override
    protected boolean isReorderable() {
        return true;
    }

    @Override
    protected void itemsChanged() {
        super.itemsChanged();
        saveSessions();
    }

    @Override
    protected void editSelected() {
        int[] indices = getSelectedIndices();
        if (indices.length == 1) {
            SessionConfig sessionConfig = (SessionConfig) getListItems().get(indices[0]);
            selectItem(sessionConfig);
            // The result of chooseSession is not used; afterwards the selection is scrolled back
            // into view.
            getOwnerPanel().chooseSession(sessionConfig);
            ensureSelectionVisible();
        }
    }

    @Override
    protected void moveSelectionUp() {
        // A move only marks the order as needing a save; refreshIfPending writes it later.
        this.reloadPending = true;
        super.moveSelectionUp();
    }

    @Override
    protected void moveSelectionDown() {
        this.reloadPending = true;
        super.moveSelectionDown();
    }

    @Override
    protected void itemDoubleClicked() {
        // A double-click opens only when exactly one item is selected.
        if (getSelectedIndices().length == 1) {
            openSelected();
        }
    }

    public void openSelected() {
        getOwnerPanel().fireAction();
    }

    public void copySession() {
        SessionConfig selectedSession = getSelectedSession();
        if (selectedSession != null) {
            SessionConfig sessionConfig = new SessionConfig();
            sessionConfig.setDemoSession(false);
            // The id generated for the new config is set again after importConfig, so the copy
            // keeps its own id rather than whatever the import set.
            String id = sessionConfig.getId();
            sessionConfig.importConfig(selectedSession.exportConfig());
            sessionConfig.setId(id);
            // For example, a session named Demo becomes "Copy of Demo", and NameUtils adjusts the
            // name if needed so it is unique among the listed items.
            NameUtils.assignUniqueName("Copy of " + sessionConfig.getName(), sessionConfig, getListItems());
            addItem(sessionConfig);
            selectItem(sessionConfig);
            saveSessions();
        }
    }

    private void saveSessions() {
        ConfigManager configManager = ConfigManager.getInstance();
        // The items from collectItems become ConfigManager's session list, which is then saved in
        // the background.
        configManager.setSessions(collectItems());
        configManager.saveAsync();
    }

    private OpenSessionPanel getOwnerPanel() {
        return (OpenSessionPanel) getOwnerComponent();
    }

    public void showSessionDetails() {
        SessionConfig selectedSession = getSelectedSession();
        // Does nothing unless exactly one session is selected.
        if (selectedSession != null) {
            ConfigSync.synchronizeWithReset(selectedSession, true);
        }
    }
}
