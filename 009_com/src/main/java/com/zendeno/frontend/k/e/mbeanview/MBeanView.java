/*
 * Base for filterable MBean table views that can have one extra toolbar action, supplied by the
 * subclass. That action is placed in the toolbar, the status bar and the popup menu. It also fires
 * on Enter, or on a double click away from a row, when enabled. Its enabled state is recomputed
 * from the requested flag, whether the session is active, and the subclass's canTakeSnapshot and
 * canRemoveSnapshot answers. onShow enables actions and resetCursor disables them. Without
 * snapshots, activate shows a placeholder instead of the table.
 */
package com.zendeno.frontend.k.e.mbeanview;

import com.welneria.framework.gui.ButtonSpec;
import com.welneria.framework.gui.builder.StatusBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.result.table.TablePopupMenu;
import com.zendeno.frontend.result.table.view.filter.FilterPanelBase;
import com.zendeno.frontend.result.table.view.filter.FilterSettings;
import com.zendeno.frontend.views.mbean.MBeanPanel;
import com.zendeno.model.help.HelpTopic;

import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JTable;

public abstract class MBeanView<T, M extends MBeanTableBase<T>, S extends FilterSettings> extends FilterPanelBase<FrontendFrame, T, M, S> implements SnapshotListener {

    /**
     * May stay null when the subclass supplies no action. Every use checks for null first.
     */
    private ButtonSpec toolbarAction;
    private MBeanPanel owner;

    public MBeanView(MBeanPanel owner, String viewKey) {
        super(owner.getMainFrame());
        this.owner = owner;
        setViewKey(viewKey);
    }

    /**
     * May return null when the view has no extra action.
     */
    protected abstract ButtonSpec createToolbarAction();

    protected abstract boolean canRemoveSnapshot();

    protected abstract boolean canTakeSnapshot();

    @Override
    public String getDisplayName() {
        return owner.getDisplayName();
    }

    public MBeanPanel getOwner() {
        return owner;
    }

    public ButtonSpec getToolbarAction() {
        return toolbarAction;
    }

    @Override
    protected void initializeActions() {
        // Assigned before super.initializeActions, so anything that call triggers already sees the
        // action.
        toolbarAction = createToolbarAction();
        super.initializeActions();
    }

    @Override
    protected void buildPrimaryToolbar(MenuBuilder menuBuilder) {
        super.buildPrimaryToolbar(menuBuilder);

        // Toolbar order: base items first, then the owner's items, then this view's action
        // followed by a separator.
        owner.addToolbarItems(menuBuilder);

        // append the toolbar action
        if (toolbarAction != null) {
            menuBuilder.addAction(toolbarAction, MenuBuilder.PRIORITY_NORMAL);
            menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        }
    }

    @Override
    protected void buildStatusBar(StatusBarBuilder statusBarBuilder) {
        super.buildStatusBar(statusBarBuilder);

        owner.addStatusItems(statusBarBuilder);

        if (toolbarAction != null) {
            statusBarBuilder.addAction(toolbarAction, StatusBarBuilder.DEFAULT_OPTIONS);
        }
    }

    @Override
    protected void configureTable(JTable table, JScrollPane scrollPane) {
        super.configureTable(table, scrollPane);

        table.getSelectionModel().addListSelectionListener(createSelectionListener(table));
        table.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Enter is consumed even when no action fires, so the table's own Enter handling
                // never runs.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    if (hasSelectedAction()) {
                        // The event's source is the key adapter, with id 0 and no command. The
                        // action only needs it to be non-null.
                        toolbarAction.actionPerformed(new ActionEvent(this, 0, null));
                    }
                    e.consume();
                }
            }
        });
    }

    @Override
    public boolean isEmptySelection() {
        return !hasSelectedAction();
    }

    @Override
    public boolean handleMouseClick(JTable table, MouseEvent e) {
        // a double click triggers the toolbar action if it is enabled
        if (e.getClickCount() == 2 && !isPointOnRow(table, e.getPoint())) {
            if (activateSelected()) {
                e.consume();
            }

            // Reports the click as handled even when nothing fired, so the base handler never sees
            // these double clicks.
            return true;
        }

        return super.handleMouseClick(table, e);
    }

    /**
     * Activates the current selected row with the toolbar action, if any.
     *
     * @return whether any activation happened
     */
    protected boolean activateSelected() {
        if (hasSelectedAction()) {
            toolbarAction.actionPerformed(new ActionEvent(this, 0, null));
            return true;
        }

        return false;
    }

    @Override
    protected void applyEnabled(boolean enabled) {
        super.applyEnabled(enabled);

        if (toolbarAction != null) {
            // Example: enabled=true with an inactive session gives false. It gives true only when
            // the session is active and canTakeSnapshot also holds.
            enabled = enabled && ((FrontendFrame)getFrame()).getSession().isActive() && canTakeSnapshot();
            toolbarAction.setEnabled(enabled);
        }
    }

    @Override
    public void attachListener() {
        super.attachListener();
        ((MBeanTableBase)getTable()).reloadData();
    }

    @Override
    public void onShow() {
        super.onShow();
        // Showing the view requests enabled actions. setActionsEnabled still applies the
        // canRemoveSnapshot gate.
        setActionsEnabled(true);
    }

    @Override
    public void resetCursor() {
        super.resetCursor();
        // Resetting the cursor always disables the toolbar action, because false passes through
        // every check.
        setActionsEnabled(false);
    }

    protected void setActionsEnabled(boolean enableActions) {
        // Combined with applyEnabled, the action ends up enabled only when the flag,
        // canRemoveSnapshot, an active session and canTakeSnapshot are all true.
        applyEnabled(enableActions && canRemoveSnapshot());
    }

    @Override
    protected TablePopupMenu createPopupMenu() {
        // The popup appends this view's toolbar action after the base table menu items.
        return new MBeanViewToolbarAction(this);
    }

    @Override
    public HelpTopic getHelpTopic() {
        return null;
    }

    @Override
    protected int getRowOffset() {
        // Adds 2 to the base class's row offset.
        return super.getRowOffset() + 2;
    }

    @Override
    protected String getViewKey() {
        return "mbeanView";
    }

    @Override
    protected boolean isFilterEnabled() {
        return true;
    }

    private boolean hasSelectedAction() {
        // The action must exist and be enabled. Enter, double click and isEmptySelection all go
        // through this check.
        return toolbarAction != null && toolbarAction.isEnabled();
    }

    @Override
    public void activate() {
        // without any snapshot, a placeholder is shown instead of the view
        if (getOwner().hasSnapshots()) {
            // Only with snapshots does the normal activation run. Otherwise the placeholder
            // replaces it.
            super.activate();
        }
        else {
            showPlaceholder();
        }
    }
}
