/*
 * Keeps one TelemetryRow per telemetry element and rebuilds the list model from the collection a
 * subclass supplies whenever refresh runs. refresh reuses rows from the previous map, so a row and
 * the listener it registered survive across refreshes. It also records the largest graph depth,
 * swaps in the new map, and lays out the rows view with that depth minus the session's row offset.
 * A frozen flag suppresses refresh, and onReset drops all cached rows. Hit testing, row names and
 * element conversion all cast rows to TelemetryRow and delegate to the row or to the view's header
 * renderer.
 */
package com.zendeno.frontend.d.b.i.timeline;

import com.jidesoft.swing.DefaultOverlayable;
import com.zendeno.common.monitor.MonitorThresholds;
import com.zendeno.core.data.RowBase;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.ListItem;
import com.zendeno.frontend.display.base.ListViewBase;
import com.zendeno.frontend.display.base.PanelContext;
import com.zendeno.frontend.display.base.graph.ContentElement;
import com.zendeno.frontend.display.base.graph.SelectableListModel;
import com.zendeno.frontend.display.base.graph.TimelinePanelBase;
import com.zendeno.frontend.display.base.graph.TimelineViewBase;
import com.zendeno.frontend.monitor.settings.GraphTypeSettingsDialog;
import com.zendeno.frontend.monitor.settings.SettingsPageBase;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * Base class for telemetry panels.
 */
@SuppressWarnings("serial")
public abstract class TelemetryPanel extends TimelinePanelBase
{
    private static final Icon notAvailableIcon = FrontendUtil.loadImage("not_available_16.png");
    
    /**
     * Cache of rows keyed by telemetry element. refresh replaces it with a map holding only the
     * elements of the latest list, so elements that are no longer listed lose their rows and new
     * elements get fresh ones.
     */
    private Map<ContentElement<MainWindow,?>, TelemetryRow> rowsByTelemetry =
            new HashMap<>();
    
    /** The maximum depth of the graphs in all rows. */
    private int maxDepth;
    
    /**
     * Set through setFrozen; while true, refresh returns before touching the list model, the row
     * map or the layout.
     */
    private boolean frozen;
    
    /**
     * Create a new telemetry panel for the given context.
     * 
     * @param context a non-null context
     */
    public TelemetryPanel(PanelContext context)
    {
        super(context);
    }
    
    /**
     * Supplies the elements that refresh turns into rows; the iteration order of this collection
     * becomes the order of rows in the list model.
     */
    protected abstract Collection<? extends ContentElement<MainWindow,?>> getTelemetryList();
        
    public TelemetryRow toRow(Object element)
    {
        // Unchecked cast, also reached through convertToRow: the element must already be a
        // TelemetryRow, otherwise a ClassCastException is thrown.
        return (TelemetryRow)element;
    }
    
    @Override
    protected ListViewBase<? extends ListItem> createListView()
    {
        return new TelemetryListView(this);
    }
    
    protected String _getRowName(TelemetryRow row)
    {
        return row.getTelemetry().getName();
    }
    
    /**
     * Returns the active thresholds
     * 
     * @return the non-null thresholds
     */
    @Override
    public MonitorThresholds getMonitorThresholds()
    {
        return getSessionView().getThresholds();
    }
    
    @Override
    protected void onLayoutChanged()
    {
        super.onLayoutChanged();
        adjustRowOffset();
    }
    
    @Override
    public void onReset()
    {
        super.onReset();
        // With the cache cleared, the next refresh creates a new TelemetryRow for every element
        // instead of reusing the old ones.
        rowsByTelemetry.clear();
    }
    
    /**
     * While frozen, {@link #refresh(boolean)} does nothing.
     */
    public void setFrozen(boolean frozen)
    {
        this.frozen = frozen;
    }
    
    /**
     * Rebuilds the rows from the current telemetries.
     * 
     * @param resetScrollPosition whether the scroll position of the rows view is reset
     */
    public void refresh(boolean resetScrollPosition)
    {
        if (frozen)
            return;
        
        Collection<? extends ContentElement<MainWindow,?>> all = getTelemetryList();
        
        SelectableListModel listModel = getListModel();
        // The list model is emptied first and then refilled below in the order of
        // getTelemetryList.
        listModel.clear();
        
        Map<ContentElement<MainWindow,?>, TelemetryRow> updatedRowsByTelemetry =
                new HashMap<>();
        
        // Starts at -1, so an empty telemetry list leaves maxDepth at -1. Otherwise it ends as the
        // largest depth; for example, depths 0, 2 and 1 give 2.
        int newDepth = -1;
        
        for (ContentElement<MainWindow,?> telemetry : all)
        {
            // Reusing the existing row keeps its cached scale and labels and avoids a second
            // listener on the same telemetry, because the TelemetryRow constructor adds itself as
            // a listener.
            TelemetryRow row = rowsByTelemetry.get(telemetry);
            if (row == null)
                row = new TelemetryRow(telemetry, (TelemetryRowsView)getRowsView());
            
            listModel.addElement(row);

            updatedRowsByTelemetry.put(telemetry, row);
            
            newDepth = Math.max(newDepth, telemetry.getTelemetry().getDepth());
        }
        
        maxDepth = newDepth;
        rowsByTelemetry = updatedRowsByTelemetry;
        
        // The rows are cleared and the depth is set before refreshLayout runs, so the layout pass
        // works on the rows and depth built above.
        updateRowsLayout();
        refreshLayout();
        
        if (resetScrollPosition)
            ((TelemetryRowsView)getRowsView()).resetScroll();
    }

    private void updateRowsLayout()
    {
        clearRows();
        
        // The view depth is the deepest graph minus the session's row offset. For example,
        // maxDepth 3 with offset 1 gives depth 2. With no telemetries the depth is -1 minus the
        // offset.
        getRowsView().setDepth(maxDepth - ((TelemetryRowsView)getRowsView()).getRowOffset());
        getRowsModel().refreshModel();
    }

    @Override
    protected void updateEmptyState(DefaultOverlayable overlayable, JLabel label, boolean hasContent)
    {
        ((TelemetryRowsView)getRowsView()).getHeaderPanel().setVisible(hasContent);
        ((TelemetryRowsView)getRowsView()).getRowsPanel().setVisible(hasContent);
        
        // With content, only the overlay is hidden. Without content, the header and rows panels
        // were just hidden, and the overlay shows the not-available icon with the no-matching
        // message.
        if (hasContent)
        {
            overlayable.setOverlayVisible(false);
        }
        else
        {
            label.setIcon(notAvailableIcon);
            label.setText(FrontendMessages.getMessage("no.matching.telemetries.label"));
            overlayable.setOverlayVisible(true);
        }
    }
    
    protected boolean hitTestRow(TelemetryRow row, int x, int y)
    {
        // Delegates to the header renderer, so a row counts as hit only when the point falls
        // inside its header bounds, not anywhere in its graph area.
        return ((TelemetryRowsView)getRowsView()).getHeaderRenderer().containsPoint(row, x, y);
    }

    @Override
    protected boolean hitTestRow(RowBase row, int x, int y)
    {
        // The RowBase override casts the row and calls the TelemetryRow overload above.
        return hitTestRow((TelemetryRow)row, x, y);
    }

    @Override
    protected String getRowName(RowBase row)
    {
        return _getRowName((TelemetryRow)row);
    }

    @Override
    public RowBase convertToRow(Object element)
    {
        return toRow(element);
    }

    @Override
    protected SettingsPageBase createSettingsPage()
    {
        // The window is cast to MainWindow, so this panel must sit in a MainWindow when the
        // settings page is created.
        return new GraphTypeSettingsDialog((MainWindow)getWindow());
    }
    
    @Override
    protected TimelineViewBase createView()
    {    
        // The timeline view is the rows view; subclasses supply a different one by overriding
        // createRowsView.
        return createRowsView();
    }
    
    /**
     * Creates the timeline view for this panel.
     * 
     * @return a non-null view
     */
    protected TelemetryRowsView createRowsView()
    {
        return new TelemetryRowsView(this);
    }
}
