/*
 * Base table view for one probe's data inside a probe detail view. On construction it registers
 * with the session controller as a trigger listener and as the handler for TrackedProbeResponse
 * messages. repaintView sends a request for the probe's event data, and onResponse hands only
 * responses whose name matches this probe's key to the subclass's onProbeData. A FreezeViewAction
 * created in onInit goes into the menu and toolbar and gates requests, priority and cursor reset,
 * so onInit must run before repaintView, getPriority or resetCursor. Table selection changes reach
 * subclasses through updateSelectionState.
 */
package com.zendeno.frontend.i.f.probeview;

import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.agent.probe.structures.AdditionalData;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.comm.response.TrackedProbeResponse;
import com.zendeno.core.model2.ProbeData;
import com.zendeno.core.model2.ProfileData;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.export.BaseViewPanel;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.export.SectionContainer;
import com.zendeno.frontend.history.table.Column;
import com.zendeno.frontend.history.table.ColumnType;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.frontend.history.table.TableModelBase;
import com.zendeno.frontend.history.table.TableView;
import com.zendeno.frontend.views.ProbesView;
import com.zendeno.frontend.views.ViewKeys;
import com.zendeno.frontend.ui.recording.FreezeViewAction;
import com.zendeno.frontend.probe.ProbeCard;
import com.zendeno.frontend.probe.ProbeDetailView;
import com.zendeno.frontend.probe.ProbeSettings;
import com.zendeno.frontend.probe.SelectableView;
import com.zendeno.session.view.ViewBase;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class AbstractProbeView extends TableView implements ResponseListener,
        SelectableView, ViewKeys, ListSelectionListener
{
    /**
     * Detail view that owns this table. It supplies the probe settings, the probe key and the
     * delegate panel.
     */
    private ProbeDetailView session;
    /**
     * Freeze toggle, created in onInit and shown in both the popup menu and the toolbar.
     */
    private FreezeViewAction popupMenu4;

    /**
     * Value returned by the most recent requestProbeEventData call, exposed through getProbeIndex.
     * It stays 0 until a request is sent.
     */
    private int probeIndex;

    /**
     * True for STRING, INTERNED_STRING and OBJECT fields, and false for numeric and all other data
     * types.
     */
    public static boolean resolvePath(AdditionalData field)
    {
        DataType type = field.getDataType();
        return type == DataType.STRING

                || type == DataType.INTERNED_STRING

                || type == DataType.OBJECT;
    }

    /**
     * Maps INT and LONG to INTEGER_NUMBER and FLOAT and DOUBLE to FRACTIONAL_NUMBER. Every other
     * type, including STRING and OBJECT, maps to STRING.
     */
    public static ColumnType classifyValue(AdditionalData field)
    {
        DataType type = field.getDataType();
        if (type == DataType.INT || type == DataType.LONG)
        {
            return ColumnType.INTEGER_NUMBER;
        }
        else if (type == DataType.FLOAT || type == DataType.DOUBLE)
        {
            return ColumnType.FRACTIONAL_NUMBER;
        }
        else
        {
            return ColumnType.STRING;
        }
    }

    protected AbstractProbeView(ProbeDetailView detail, String viewName)
    {
        super(detail.getConfig());
        this.session = detail;
        setPanelName(viewName);

        ProfilingSessionController sessionControl = ((FrontendFrame)getSession()).getSessionControl();
        sessionControl.addTriggerListener(this);

        // The same object serves as the trigger listener and the TrackedProbeResponse handler, and
        // removeFromContainer later removes the trigger listener.
        sessionControl.addMessageHandler(TrackedProbeResponse.class, this);
    }

    @Override
    public void valueChanged(ListSelectionEvent e)
    {
        // Skips selection events fired while the filtered table is rebuilding its rows, so a
        // refill does not toggle the row actions.
        if (getFilteredTable().isUpdating())
        {
            return;
        }
        // When the second table exists it carries the selection, matching the listener added in
        // onLayoutDone.
        JTable table = getTable2() != null ? getTable2() : getTable();
        // getSelectedRow returns -1 when nothing is selected, so row > -1 means at least one row
        // is selected.
        int row = table.getSelectedRow();
        updateSelectionState(row > -1);
    }

    protected abstract void onProbeData(TrackedProbeResponse tppr);

    /**
     * Called when the table selection changes; subclasses enable their row actions.
     */
    protected void updateSelectionState(boolean selected)
    {
    }

    public ProbeDetailView getDetailView()
    {
        return session;
    }

    @Override
    protected BaseViewPanel getDelegate()
    {
        return session.getSession();
    }

    protected FreezeViewAction getPopupMenu3()
    {
        // The freeze action, which is null before onInit runs.
        return popupMenu4;
    }

    public ProbeSettings getProbeInfo()
    {
        // Settings of the detail view's current node, read on every call.
        return getDetailView().getNode();
    }

    @Override
    public ViewBase getActiveNode()
    {
        return null;
    }

    /**
     * A new active settings node changes what the view shows, so the rows are requested again.
     */
    @Override
    protected void onActiveNodeChanged()
    {
        repaintView();
    }

    protected void setupExtraComponents() { }

    public ProbesView getNestedView()
    {
        return (ProbesView) super.getParentContainer();
    }

    @Override
    public synchronized void repaintView()
    {
        ProfilingSessionController sessionControl = ((FrontendFrame)getSession()).getSessionControl();
        // No request while the session is stopped or the view is frozen. popupMenu4 is only set in
        // onInit, so this relies on that having run.
        if (!sessionControl.isRunning() || popupMenu4.isFrozen())
        {
            return;
        }
        // The request is issued while holding the filtered table's lock, so it cannot overlap with
        // other code that holds that lock. probeIndex is written under both this view's monitor
        // and that lock.
        synchronized (getFilteredTable().getLock())
        {
            probeIndex = sessionControl.requestProbeEventData(getProbeName());
        }
    }

    public int getProbeIndex()
    {
        return probeIndex;
    }

    @Override
    public ExportView getFileChooser()
    {
        return this;
    }

    @Override
    public boolean applyProperties(Properties props)
    {
        return true;
    }

    protected ProbeData getProbeData(ProfileData profile)
    {
        // Looked up by this probe's key together with the node's agent probe.
        return profile.getProbeData(getProbeName(), getDetailView().getNode().getAgentProbe());
    }

    @Override
    public boolean isViewEnabled(String key)
    {
        // Only the "probeTimeLine" key can be enabled, and only while the node records events and
        // this component is showing. Every other key returns false.
        return key.equals("probeTimeLine") && getDetailView().getNode().isRecordingEvents() && isShowing();
    }

    @Override
    public void removeFromContainer()
    {
        refreshRowHeights();

        super.removeFromContainer();

        // After the superclass detaches the view, the trigger listener is taken off the
        // controller, so trigger events stop arriving here.
        ProfilingSessionController sessionControl = ((FrontendFrame)getSession()).getSessionControl();
        sessionControl.removeTriggerListener(this);
        sessionControl.setSource(this);
    }

    @Override
    public void onResponse(ResponseEvent event)
    {
        ProfilingData data = event.getResponse();
        // Any response that is not a TrackedProbeResponse is ignored.
        if (!(data instanceof TrackedProbeResponse))
        {
            return;
        }
        TrackedProbeResponse probeEventData = (TrackedProbeResponse) data;
        // Responses for another probe key are dropped, so each view on the shared controller acts
        // only on its own probe's data.
        if (!probeEventData.getName().equals(getProbeName()))
        {
            return;
        }
        onProbeData(probeEventData);
    }

    protected String getProbeName()
    {
        // Key of the detail view's current node. It is used both when requesting data and when
        // filtering responses.
        return session.getNode().getKey();
    }

    public void clearSelection()
    {
        // null is passed as the row list, and the raw ArrayList cast selects which setRows
        // overload is called.
        getFilteredTable().setRows((ArrayList) null);
    }

    @Override
    protected void onInit()
    {
        super.onInit();
        popupMenu4 = new FreezeViewAction(this);
        // The freeze action starts disabled when the controller's getDefaultAction returns true,
        // and enabled otherwise.
        popupMenu4.setEnabled(!((FrontendFrame)getSession()).getSessionControl().getDefaultAction());
    }

    @Override
    protected void layoutPanel()
    {
        super.layoutPanel();
        JComponent component = getScrollPane();
        // The scroll pane's background is set to white after the superclass layout has run.
        component.setBackground(Color.WHITE);
    }

    @Override
    protected void onLayoutDone()
    {
        super.onLayoutDone();
        if (getTable2() != null)
        {
            // The listener goes on exactly one selection model: the second table's when it exists,
            // otherwise the main table's. Each selection change therefore reaches valueChanged
            // once.
            getTable2().getSelectionModel().addListSelectionListener(this);
        }
        else
        {
            getTable().getSelectionModel().addListSelectionListener(this);
        }
    }

    @Override
    protected void configureMenu(MenuBuilder menu)
    {
        // The freeze action is added to the menu with high priority before the superclass adds its
        // items.
        menu.addAction(popupMenu4, MenuBuilder.PRIORITY_HIGH);
        super.configureMenu(menu);
    }

    @Override
    protected void configureToolbar(ButtonBarBuilder toolbar)
    {
        super.configureToolbar(toolbar);
        // In the toolbar the freeze action is added after the superclass items, with normal
        // priority.
        toolbar.addAction(popupMenu4, ButtonBarBuilder.PRIORITY_NORMAL);
    }

    protected boolean hasTotaledColumns()
    {
        // Returns true at the first column marked totaled. It returns false when no column is
        // totaled or the column list is empty.
        for (Column column : (List<Column>) getFilteredTable().getColumns())
        {
            if (column.isTotaled())
            {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void addHtmlItems(List list)
    {
        ((ProbeCard) getDetailView().getSession()).addProbeInfo(list);
        // Probe details from the ProbeCard are added to the list before the superclass adds its
        // own items.
        super.addHtmlItems(list);
    }

    @Override
    public int getPriority()
    {
        FrontendFrame frame = (FrontendFrame)getSession();
        // Priority is whatever the freeze action's filterRow returns for the frame's profiled
        // method count.
        return popupMenu4.filterRow(frame.getProfiledMethodCount());
    }

    protected String getParentViewKey()
    {
        return "nestedView";
    }

    @Override
    public void resetCursor()
    {
        super.resetCursor();
        // Resetting the cursor also disables the freeze action.
        popupMenu4.setEnabled(false);
    }

    protected TableModelBase createColumnSet()
    {
        // By default there is no column set. Subclasses override this to provide the row model
        // returned by createRowModel.
        return null;
    }

    @Override
    protected MonitorTableModel createRowModel()
    {
        return createColumnSet();
    }

    @Override
    public SectionContainer getParentContainer()
    {
        // The parent is the enclosing ProbesView, obtained through a cast in getNestedView, so any
        // other parent type throws ClassCastException.
        return getNestedView();
    }
}
