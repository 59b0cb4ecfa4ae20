/*
 * Lists the stored sessions as a SelectorList owned by an OpenSessionPanel, adding three actions
 * of its own (CopyAction, StartSessionAction, SynchronizeConfigAction) to the inherited edit,
 * delete and move actions. Each change of action states re-evaluates which actions apply and asks
 * the owner to re-check openability. Edits are written back to ConfigManager: removals and copies
 * save at once, while moves only set refreshPending and are saved later by refreshIfPending.
 * setItems replaces the contents and clears that flag.
 */
package com.zendeno.frontend.startcenter;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.list.SelectorList;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.welneria.framework.gui.quicksearch.QuickSearchRenderer;
import com.welneria.framework.filedialog.NameUtils;
import com.zendeno.frontend.panels.SessionDetailsDialog;
import com.zendeno.frontend.startcenter.actions.CopyAction;
import com.zendeno.frontend.startcenter.actions.StartSessionAction;
import com.zendeno.frontend.startcenter.actions.SynchronizeConfigAction;
import com.zendeno.frontend.Messages2;
import com.zendeno.settings.ConfigManager;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.settings2.ConfigSyncMode;
import com.zendeno.settings2.SessionType;

import java.awt.Dimension;
import java.util.List;

import javax.swing.JMenuItem;

public class SessionListPanel extends SelectorList<SessionConfig2>
{
    /**
     * Preferred list size in pixels, 300 wide by 210 high.
     */
    private static final Dimension PREFERRED_SIZE = new Dimension(300, 210);

    private CopyAction editAction3;
    private StartSessionAction deleteAction2;
    private SynchronizeConfigAction attachAction;
    /**
     * Set by a move up or down and cleared only by setItems; while set, refreshIfPending saves the
     * list.
     */
    private boolean refreshPending = false;

    private JMenuItem remoteAttachMenuItem;

    public SessionListPanel(OpenSessionPanel openSessionPanel)
    {
        super(openSessionPanel);
        setPreferredSize(PREFERRED_SIZE);
    }

    @Override
    public void updateUI()
    {
        super.updateUI();
    }

    @Override
    public void setItems(List<? extends SessionConfig2> items)
    {
        super.setItems(items);
        refreshPending = false;
    }

    public void refreshIfPending()
    {
        if (refreshPending) {
            saveSessions();
        }
    }

    public SessionConfig2 getSelectedSession()
    {
        int[] indices = getSelectedIndices2();
        // With indices {2} the third item is returned; with no selection or two selected rows the
        // result is null.
        return indices.length == 1 ? getItemList().get(indices[0]) : null;
    }

    @Override
    protected void updateActionStates()
    {
        // Runs after the base class has updated its own actions.
        super.updateActionStates();
        SessionConfig2 conf = getSelectedSession();
        boolean enableActions = conf != null;
        editAction3.setEnabled(enableActions);
        deleteAction2.setEnabled(enableActions);
        // The sync action needs a single selected session of type REMOTE_ATTACH whose sync mode is
        // not MANUAL; in every other case its menu item is hidden.
        boolean enableAttach = enableActions
                && conf.getSessionType() == SessionType.REMOTE_ATTACH
                && conf.getConfigSyncMode() != ConfigSyncMode.MANUAL;
        attachAction.setEnabled(enableAttach);
        // The item exists only after configureMenu has run.
        if (remoteAttachMenuItem != null) {
            remoteAttachMenuItem.setVisible(enableAttach);
        }
        // Passing false makes the owner fire OPEN_ENABLED only when openability changed since the
        // last call.
        getOwnerPanel().setActive(false);
    }

    @Override
    protected String getEditDescription()
    {
        return Messages2.getString("edit.session.description");
    }

    @Override
    protected String getAddActionName()
    {
        return Messages2.getString("add.session.action");
    }

    @Override
    protected String getAddDescription()
    {
        return Messages2.getString("add.session.description");
    }

    @Override
    protected String getDeleteConfirmation(int numSelected)
    {
        return Messages2.getString("delete.sessions.alert", numSelected);
    }

    @Override
    protected void createActions()
    {
        super.createActions();
        editAction3 = new CopyAction(this);
        deleteAction2 = new StartSessionAction(this);
        attachAction = new SynchronizeConfigAction(this);
    }

    @Override
    protected void bindActions()
    {
        super.bindActions();
        KeyBindings.register(1, this, editAction3);
    }

    @Override
    protected void configureToolBar(ToolBarBuilder builder)
    {
        super.configureToolBar(builder);
        builder.addButton(editAction3, ToolBarBuilder.PRIORITY_LOW);
    }

    @Override
    protected void configureMenu(MenuBuilder menu)
    {
        menu.addAction(getEditAction(), MenuBuilder.PRIORITY_MEDIUM);
        menu.addAction(editAction3, MenuBuilder.PRIORITY_MEDIUM);
        menu.addAction(getDeleteAction(), MenuBuilder.PRIORITY_MEDIUM);
        // The returned item is kept so updateActionStates can show or hide it.
        remoteAttachMenuItem = menu.addAction(attachAction, MenuBuilder.PRIORITY_MEDIUM);
        menu.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
        menu.addAction(getMoveUpAction(), MenuBuilder.PRIORITY_MEDIUM);
        menu.addAction(getMoveDownAction(), MenuBuilder.PRIORITY_MEDIUM);
        menu.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
        menu.addAction(deleteAction2, MenuBuilder.PRIORITY_MEDIUM);
    }

    @Override
    protected QuickSearchRenderer createCellRenderer()
    {
        return new SessionCellRenderer();
    }

    @Override
    protected boolean hasAddAction()
    {
        return false;   // no "Add" functionality
    }

    @Override
    protected boolean hasEditAction()
    {
        return true;
    }

    @Override
    protected void removeSelected()
    {
        super.removeSelected();
        // A removal is saved right away instead of being left pending.
        saveSessions();
    }

    @Override
    protected void beforeDelete()
    {
        SessionConfig2 conf = findSoleSelectedItem();
        if (conf != null) {
            setSelectedItem(conf);
            getOwnerPanel().editSession(conf);
            requestListFocus();
        }
    }

    @Override
    protected void doMoveUp()
    {
        // The flag is set before the move so that refreshIfPending later writes the new order.
        refreshPending = true;
        super.doMoveUp();
    }

    @Override
    protected void doMoveDown()
    {
        refreshPending = true;
        super.doMoveDown();
    }

    @Override
    protected void onDoubleClick()
    {
        // A double-click with several rows selected does nothing.
        if (getSelectedIndices2().length == 1) {
            activateSelected();
        }
    }

    public void activateSelected()
    {
        // The owner forwards an ActionEvent to its listener, such as the dialog hosting it.
        getOwnerPanel().onActivate();
    }

    public void copySession()
    {
        SessionConfig2 sessionCopyFrom = getSelectedSession();
        // Does nothing when no session or more than one session is selected.
        if (sessionCopyFrom == null) {
            return;
        }
        SessionConfig2 copy = new SessionConfig2();
        copy.setTemplate(false);
        // keep the new session's own id when copying the settings
        String name = copy.getId();
        copy.setSettings(sessionCopyFrom.getSettings());
        copy.setId(name);
        // Makes the name unique among the listed sessions, starting from "Copy of " plus the
        // copy's current name.
        NameUtils.makeUniqueName("Copy of " + copy.getName(), copy, getItemList());
        addItem(copy);
        // Selecting the copy and saving at once persists the new session straight away.
        setSelectedItem(copy);
        saveSessions();
    }

    public void showSessionDetails()
    {
        SessionConfig2 conf = getSelectedSession();
        if (conf != null) {
            SessionDetailsDialog.show(conf, true);
        }
    }

    /* internal operations */

    private void saveSessions()
    {
        ConfigManager manager = ConfigManager.getInstance();
        manager.setSessions(getItems());
        // Hands the current items to ConfigManager and saves them asynchronously.
        manager.saveAsync();
    }

    private OpenSessionPanel getOwnerPanel()
    {
        // The owner passed to the constructor is an OpenSessionPanel, so the cast holds.
        return (OpenSessionPanel) getOwner();
    }
}
