/*
 * Shows the classes allocated at one selected call stack as a filterable table, with a summary
 * panel above it and a call stack selector below it. The base view sets things up through
 * initActions, initPanels, layoutPanels and bindListeners. Layout and listener code use the panels
 * and actions that the earlier steps create, so those steps must run in that order.
 * ShowClassesAction creates the view and calls showAllocations, which fills the table, the summary
 * panel and the session display. A session panel is created lazily and closed on dispose.
 * Profiling selection events whose key matches the selected class trigger a refresh while the
 * connection is up.
 */
package com.zendeno.frontend.j.e.allocations;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.config.ProfilingEvent;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.view.AllocationClassSettings;
import com.zendeno.config.view.ViewBase;
import com.zendeno.core.command.result.ClassesResult;
import com.zendeno.core.model.ClassRow;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.dialogs.session.SessionDisplay;
import com.zendeno.frontend.dialogs.session.SessionPanel;
import com.zendeno.frontend.gui.base.ViewInfo;
import com.zendeno.frontend.gui.base.table.SelectionHost;
import com.zendeno.frontend.gui.base.table.TableFactory;
import com.zendeno.frontend.gui.base.table.TableView;
import com.zendeno.frontend.gui.base.table.ViewHelper;
import com.zendeno.frontend.gui.base.table.actions.PrimaryAction;
import com.zendeno.frontend.gui.base.table.actions.SecondaryAction;
import com.zendeno.frontend.views.ViewContainer;
import com.zendeno.frontend.analysis.actions.AnalysisAction;
import com.zendeno.frontend.views.common.analysis.actions.AnalysisSelection;
import com.zendeno.frontend.calltree.CallStackNode;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JTable;

/**
 * Passed as the host to both table actions and to the summary panel; the summary panel reaches the
 * context and the show-classes action through it.
 */
public class AllocationClassesView extends TableView implements ViewInfo, SelectionHost {

    private PrimaryAction primaryAction;
    private SecondaryAction secondaryAction;
    private CallStackSelector spotSelector;
    private AllocationPanel summaryPanel;
    /**
     * Set once in the constructor and handed to the summary panel, which returns it as its
     * analysis action.
     */
    private AnalysisAction showClassesAction;
    /**
     * Stays null until getSessionDisplay finds a session, so dispose closes it only if it was
     * created.
     */
    private SessionPanel sessionPanel;

    public AllocationClassesView(ViewContainer viewContainer, AnalysisAction showClassesAction) {
        super(viewContainer);
        this.showClassesAction = showClassesAction;
        setTitle("Allocation Classes");
    }

    @Override
    public SessionConfig getSessionConfig() {
        return ((FrontendContext) getContext()).getSessionConf();
    }

    @Override
    public String getSelectedClassName() {
        // Returns null when no row is selected; otherwise the row's name is formatted with the
        // current name format setting.
        ClassRow row = getSelectedClass();
        if (row == null) {
            return null;
        } else {
            return row.getDisplayName(((FrontendContext) getContext()).getFormatSettings().getNameFormat());
        }
    }

    public CallStackSelector getSpotSelector() {
        return spotSelector;
    }

    @Override
    public String getTooltip() {
        return null;
    }

    @Override
    public String getStatusText() {
        return null;
    }

    @Override
    protected boolean supportsFilter() {
        return true;
    }

    public PrimaryAction getPrimaryAction() {
        return primaryAction;
    }

    public SecondaryAction getSecondaryAction() {
        return secondaryAction;
    }

    @Override
    protected void buildMenu(MenuBuilder menu) {
        super.buildMenu(menu);
        menu.add(primaryAction, MenuBuilder.PRIORITY_NORMAL);
        menu.add(secondaryAction, MenuBuilder.PRIORITY_NORMAL);
        menu.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    }

    protected ClassListTable createClassTable() {
        return new ClassListTable(this);
    }

    /**
     * No side table by default; getSideTable returns whatever this yields, so a subclass can
     * override it to add one.
     */
    protected ClassListTable createSideTable() {
        return null;
    }

    public AllocationClassSettings getClassSettings() {
        return getConfig().getAllocationSettings();
    }

    @Override
    public String getViewName() {
        return "Classes";
    }

    @Override
    protected ViewHelper createViewHelper() {
        return new AllocationViewHelper(this);
    }

    @Override
    protected void initActions() {
        super.initActions();
        primaryAction = new PrimaryAction(getContext(), this);
        secondaryAction = new SecondaryAction(getContext(), this);
    }

    @Override
    protected void initPanels() {
        super.initPanels();
        spotSelector = new CallStackSelector((FrontendContext) getContext());
        summaryPanel = new AllocationPanel(this);
    }

    @Override
    protected void layoutPanels() {
        super.layoutPanels();
        JPanel mainPanel = getMainPanel();
        mainPanel.add(summaryPanel, BorderLayout.NORTH);
        mainPanel.add(spotSelector, BorderLayout.SOUTH);
        updateButtons();
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        JTable table = getTable();
        // Enables both actions the first time a row becomes selected; nothing here disables them
        // when the selection goes away, and onSelectionCleared does nothing.
        table.getSelectionModel().addListSelectionListener(e -> {
            if (!primaryAction.isEnabled() && table.getSelectedRow() > -1) {
                primaryAction.setEnabled(true);
                secondaryAction.setEnabled(true);
            }
        });
        spotSelector.bindTo(this);
    }

    @Override
    public void dispose() {
        super.dispose();
        // The selector is reset after the base dispose, and the session panel is closed only if
        // getSessionDisplay created one.
        spotSelector.reset();
        if (sessionPanel != null) {
            sessionPanel.close();
        }
    }

    @Override
    protected void onSelectionCleared() {
        // NOOP
    }

    @Override
    public void clearClasses() {
        ((ClassListTable) getTableModel()).setRows((ArrayList) null);
    }

    private ClassRow getSelectedClass() {
        // A negative index means no row is selected, which yields null.
        int row = getTable().getSelectedRow();
        if (row >= 0) {
            ClassListTable table = (ClassListTable) getTableModel();
            return (ClassRow) table.getRow(row);
        } else {
            return null;
        }
    }

    public void showAllocations(AnalysisSelection spot, ClassesResult result) {
        // Resets the selector's filter before the rows are replaced, because
        // ClassListTable.isExcluded checks each row against this selector's stack filter.
        spotSelector.setFilter("");
        ((ClassListTable) getTableModel()).setRows(result.getClasses());
        // The selection must be a CallStackNode, or this cast throws ClassCastException.
        summaryPanel.showAllocations((CallStackNode) spot, result);
        // May pass null when there is no session, because getSessionDisplay creates a panel only
        // when one exists.
        show(getSessionDisplay());
    }

    public AnalysisAction getShowClassesAction() {
        return showClassesAction;
    }

    @Override
    public SessionDisplay getSessionDisplay() {
        // Created on the first call, and only when a session exists; later calls reuse it, and
        // without a session null is returned.
        if (sessionPanel == null) {
            if (hasSession()) {
                sessionPanel = new SessionPanel((FrontendContext) getContext());
            }
        }
        return sessionPanel;
    }

    @Override
    public synchronized void onSelectionChanged(ProfilingEvent event) {
        super.onSelectionChanged(event);
        AllocationClassSettings classSettings = getClassSettings();
        if (event.getKey().equals(classSettings.getSelectedClassId())
                && ((FrontendContext) getContext()).getConnection().isConnected()) {
            refreshView();
        }
    }

    @Override
    protected TableFactory getSideTable() {
        return createSideTable();
    }

    @Override
    protected TableFactory getClassTable() {
        return createClassTable();
    }

    @Override
    public ViewBase getViewSettings() {
        return getClassSettings();
    }
}
