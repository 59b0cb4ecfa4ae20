/*
 * Base for table views embedded in the MBean browser. Each view may have one "open" action created
 * by its subclass, which is placed in both the toolbar and the action bar. The action fires on
 * Enter, on a double click, or through openSelectedItem. It is enabled only while the view is
 * active, the subclass allows it, the session is live and requiresSelection returns true.
 * onActivate and onDeactivate drive this through setActionsEnabled. The context name comes from
 * the parent browser view, and showView shows an empty view until the parent is ready.
 */
package com.zendeno.frontend.view2;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.toolbar.ActionBarBuilder;
import com.install4j.api.Util;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.backend.config.ComparisonConfig;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.table.BaseTableView;
import com.zendeno.frontend.display.base.table.RowSelection;
import com.zendeno.frontend.display.base.table.TableDataModel;
import com.zendeno.frontend.display.base.table.TableHelper;
import com.zendeno.frontend.views.mbeans.MBeanBrowserView;

import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JTable;

public abstract class MBeanTableView<T, M extends TableDataModel<T>, S extends RowSelection> extends BaseTableView<MainWindow, T, M, S> implements SelectionAware {
    /**
     * Null when createBottomAction returns null. Then the action is added to no bar and no key or
     * mouse trigger fires it.
     */
    private ToolbarAction openAction;
    private MBeanBrowserView parentView;

    public MBeanTableView(MBeanBrowserView parentView, String title) {
        super(parentView.getParentGroup());
        this.parentView = parentView;
        this.setTitle(title);
    }

    protected abstract ToolbarAction createBottomAction();

    protected abstract boolean allowsActionWhenEnabled();

    protected abstract boolean requiresSelection();

    @Override
    public String getContextName() {
        return this.parentView.getContextName();
    }

    public MBeanBrowserView getParentView() {
        return this.parentView;
    }

    public ToolbarAction getActionButton() {
        return this.openAction;
    }

    @Override
    protected void initComponents() {
        // Assigned before the superclass setup runs, so it is already set for any bar filling done
        // during that call.
        this.openAction = this.createBottomAction();
        super.initComponents();
    }

    @Override
    protected void fillToolbar(ToolBarBuilder builder) {
        super.fillToolbar(builder);
        if (this.openAction != null) {
            builder.addAction(this.openAction, ToolBarBuilder.PRIORITY_HIGH);
            builder.addSpacer(ToolBarBuilder.PRIORITY_NORMAL + 90);
        }
    }

    @Override
    protected void fillActionBar(ActionBarBuilder builder) {
        super.fillActionBar(builder);
        if (this.openAction != null) {
            builder.addAction(this.openAction, ActionBarBuilder.POSITION_END);
        }
    }

    @Override
    protected void setupTable(JTable table, JScrollPane scrollPane) {
        super.setupTable(table, scrollPane);
        table.getSelectionModel().addListSelectionListener(this.createSelectionListener(table));
        table.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    if (MBeanTableView.this.hasActiveAction()) {
                        MBeanTableView.this.openAction.actionPerformed(new ActionEvent(this, 0, null));
                    }
                    // Enter is consumed even when no action runs, so the table never applies its
                    // own Enter handling.
                    e.consume();
                }
            }
        });
    }

    @Override
    public boolean allowsDefaultAction() {
        // The default action is allowed only when this view's own action would not take the event.
        return !this.hasActiveAction();
    }

    @Override
    public boolean handleMouseClick(JTable table, MouseEvent e) {
        // A double click that is not over a control counts as handled even if nothing opens. The
        // event is consumed only when the action ran.
        if (e.getClickCount() == 2 && !this.isOverControl(table, e.getPoint())) {
            if (this.openSelectedItem()) {
                e.consume();
            }
            return true;
        }
        return super.handleMouseClick(table, e);
    }

    protected boolean openSelectedItem() {
        if (this.hasActiveAction()) {
            this.openAction.actionPerformed(new ActionEvent(this, 0, null));
            return true;
        }
        return false;
    }

    @Override
    protected void updateEnabledState(boolean enabled) {
        super.updateEnabledState(enabled);
        if (this.openAction != null) {
            // Example: a dead session keeps the action disabled even when the view is active and
            // the subclass allows it.
            boolean open = enabled && ((MainWindow) this.getOwnerWindow()).getSession().isLive() && this.requiresSelection();
            this.openAction.setEnabled(open);
        }
    }

    @Override
    public void attach() {
        super.attach();
        this.getTablePane().reset();
    }

    @Override
    public void onActivate() {
        super.onActivate();
        this.setActionsEnabled(true);
    }

    @Override
    public void onDeactivate() {
        super.onDeactivate();
        this.setActionsEnabled(false);
    }

    protected void setActionsEnabled(boolean enabled) {
        // Example: if allowsActionWhenEnabled returns false, onActivate still passes false, so the
        // action stays disabled.
        this.updateEnabledState(enabled && this.allowsActionWhenEnabled());
    }

    @Override
    protected TableHelper createTableHelper() {
        return new MBeanTableViewHelper(this);
    }

    @Override
    public ComparisonConfig getComparisonConfig() {
        return null;
    }

    @Override
    protected boolean isFilterable() {
        return false;
    }

    // Dark look and feel on Linux needs one pixel less padding
    @Override
    protected int getRowHeightPadding() {
        if (GuiUtils.isDarkLookAndFeel() && Util.isLinux()) {
            return super.getRowHeightPadding() + 1;
        }
        return super.getRowHeightPadding() + 2;
    }

    @Override
    protected boolean isEmbedded() {
        return true;
    }

    @Override
    public String getStatusText() {
        return "";
    }

    @Override
    protected void updateStatus() {

    }

    @Override
    protected String getViewId() {
        return "mbeanView";
    }

    private boolean hasActiveAction() {
        return this.openAction != null && this.openAction.isEnabled();
    }

    @Override
    public void showView() {
        // Until the parent browser view is ready, the empty view is shown in place of the table.
        if (this.getParentView().isReady()) {
            super.showView();
        } else {
            this.showEmptyView();
        }
    }
}
