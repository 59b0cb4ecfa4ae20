/*
 * Base for table views that show probe data. It is built from a ProbeViewContext, gets its title
 * and view-registry entry on late initialization, and refreshes through updateView while the
 * frontend's listener hub is running. The view listens both to the hub and to row selection in the
 * nested table, or in the main table when there is none, so that it can enable selection actions.
 * Subclasses supply refreshData and the row model through createModel.
 */
package com.zendeno.frontend.controlobject;

import com.welneria.framework.event.ActivityListener;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.agent.probe.structures.ProbeValue;
import com.zendeno.agent.probe.structures.ValueKind;
import com.zendeno.common.ChangeEvent;
import com.zendeno.common.probe.ProbeInfo;
import com.zendeno.core.data.DataEvent;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.export.ChartHost;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.export.ViewBase;
import com.zendeno.frontend.table.rows.ColumnModel;
import com.zendeno.frontend.base.views.table.ColumnType;
import com.zendeno.frontend.base.views.table.nested.AbstractTableView;
import com.zendeno.frontend.base.views.table.nested.RowModel;
import com.zendeno.frontend.base.views.table.nested.RowSource;
import com.zendeno.frontend.views.ControlModel;
import com.zendeno.frontend.views.ViewRegistry;
import com.zendeno.frontend.views.ViewTarget;
import com.zendeno.frontend.views.common.toolbar.ViewToolbar;
import com.zendeno.frontend.views.probe.ProbeDescriptor;
import com.zendeno.frontend.views.probe.ProbeViewContext;
import com.zendeno.frontend.views.probe.ProbeViewHost;

import java.util.List;
import java.util.Properties;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Base class of probe-based table view implementations.
 *
 */

public abstract class NestedView<T, M extends RowModel<T>, S extends RowSource<T>>
        extends AbstractTableView implements ActivityListener, ProbeViewHost,
        ViewTarget, ListSelectionListener {

    private ProbeViewContext context;
    private final String title;

    private ViewToolbar toolbar;

    /**
     * Maps a probe value kind to a column type. Any integer kind and LONG give INTEGER_NUMBER,
     * FLOAT and DOUBLE give FRACTIONAL_NUMBER and BOOLEAN gives BOOLEAN. Every other kind falls
     * back to STRING.
     */
    public static ColumnType toValueType(ProbeValue value) {
        ValueKind kind = value.getKind();
        if (!ValueKind.isIntType(kind) && kind != ValueKind.LONG) {
            if (kind != ValueKind.FLOAT && kind != ValueKind.DOUBLE) {
                if (kind == ValueKind.BOOLEAN) {
                    return ColumnType.BOOLEAN;
                }
                return ColumnType.STRING;
            }
            return ColumnType.FRACTIONAL_NUMBER;
        }
        return ColumnType.INTEGER_NUMBER;
    }

    public static int getRowHeight(boolean isThumbNail) {
        // A thumbnail row is 250 high and a full row 400.
        return isThumbNail ? 250 : 400;
    }

    /**
     * Constructs the view.
     *
     * @param context - the context.
     * @param title   - the title string of the view.
     */

    protected NestedView(ProbeViewContext context, String title) {
        super(context.getFrontend());
        this.context = context;
        this.title = title;
        // initialize() runs inside this constructor, so any overridden hook it reaches runs before
        // subclass field initializers have been assigned.
        initialize();
    }   
    
    /**
     * Final and empty, so subclasses cannot react here. Refreshes go through updateView instead.
     */
    @Override
    public final void dataChanged(DataEvent evt) {
    }

    @Override
    protected boolean hasInfoPanel() {
        return false;
    }

    @Override
    public void activate() {
        // Late initialization must finish before the superclass activates the view.
        initializeView();
        super.activate();
    }
    
    public void initializeView() {
        lateInit();
    }

    /**
     * Initializes the view and registers it with the view registry.
     */

    @Override
    public void doLateInit() {
        // Runs at most once. A second call throws, which keeps the view from being registered
        // twice.
        if (isInitialized()) {
            throw new IllegalStateException();
        }
        setViewTitle(title);
        ViewRegistry.register(this);
    }

    @Override
    public Object getData() {
        // Before late initialization the superclass data is returned. After it, the data comes
        // from the nested table's row model if there is a nested table, otherwise from this view's
        // row model.
        if (isInitialized()) {
            Object result = null;
            if (hasNestedTable()) {
                result = ((RowModel<?>) getNestedView().getModel()).getData();
            }
            else {
                result = getRowModel().getData();
            }
            return result;
        }
        else {
            return super.getData();
        }
    }

    /**
     * Updates the enabled state depending on whether a row is selected.
     */
    
    @Override
    public void valueChanged(ListSelectionEvent evt) {
        // Selection changes during a row-model update are ignored, so a refresh does not toggle
        // the actions. The table checked is the same one registerListeners attached to.
        if (!getRowModel().isUpdating()) {
            boolean enableComp = (getNestedTable() != null ? getNestedTable() : getTable()).getSelectedRow() > -1;
            setSelectionActionsEnabled(enableComp);
        }
    }

    @Override
    public ProbeViewContext getContext() {
        return context;
    }

    @Override
    protected ViewBase getViewBase() {
        return context.getViewBase();
    }

    protected ViewToolbar getToolbar() {
        return toolbar;
    }

    protected ProbeDescriptor getSettings() {
        return getContext().getDescriptor();
    }
    
    @Override
    public ProbeInfo getProbeInfo() {
        return null;
    }

    public ControlModel getModel() {
        return (ControlModel) super.getViewModel();
    }

    @Override
    public synchronized void updateView() {
        // The method is synchronized, so it does not overlap with onChange. Data is refreshed only
        // after initialization, while the listener hub is running and while the toolbar is not
        // frozen.
        if (!isInitialized()) {
            return;
        }        
        if (((Frontend) getFrontend()).getListenerHub().isRunning()
                && !toolbar.isFrozen()) {
            refreshData();
        }
    }

    protected abstract void refreshData();

    /**
     * Returns <code>true</code> since the view can be exported.
     * 
     * @return <code>true</code> 
     */
    @Override
    public boolean isExportable() {
        return true;
    }

    @Override
    public ExportView getExportView() {
        return this;
    }

    @Override
    public boolean applyProperties(Properties properties) {
        return true;
    }

    @Override
    public boolean supportsFeature(String requiredFeature) {
        // All three conditions must hold, so the only feature this view can report is
        // "probeTimeLine", and only when the context has the timeline enabled and the superclass
        // supports it.
        return super.supportsFeature(requiredFeature)
                       && requiredFeature.equals("probeTimeLine")
                       && getContext().isTimeLineEnabled();
    }

    @Override
    public void destroy() {
        // The superclass is torn down first. The listener is then removed from the hub through the
        // same method that handles teardown before late initialization.
        super.destroy();
        destroyBeforeLateInit();
    }
    
    @Override
    public void destroyBeforeLateInit() {
        ((Frontend) getFrontend()).getListenerHub().removeListener(this);
    }

    protected String getViewKey() {
        return context.getDescriptor().getName();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        
        toolbar = new ViewToolbar(this);
        // The toolbar is disabled for a read-only hub. deactivate disables it in every case.
        toolbar.setEnabled(!((Frontend) getFrontend()).getListenerHub().isReadOnly());
    }

    @Override
    protected void configureTable() {
        super.configureTable();
        ((RowSource<?>) getTableComponent()).setBackground(GuiUtils.getLazyTextColor());
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();
        // Listens on the nested table when one exists, matching the table that valueChanged reads
        // the selected row from.
        if (getNestedTable() != null) {
            getNestedTable().getSelectionModel().addListSelectionListener(this);
        } else {
            getTable().getSelectionModel().addListSelectionListener(this);
        }
        ((Frontend) getFrontend()).getListenerHub().addListener(this);
    }

    @Override
    protected void fillMenu(MenuBuilder menuBuilder) {
        // The toolbar goes into both the menu and the tool bar only when usesToolbar is true,
        // which is the default.
        if (usesToolbar()) {
            menuBuilder.addAction(toolbar, MenuBuilder.PRIORITY_HIGH);
        }
        super.fillMenu(menuBuilder);
    }

    protected boolean usesToolbar() {
        return true;
    }

    @Override
    protected void fillToolBar(ToolBarBuilder builder) {
        super.fillToolBar(builder);
        if (usesToolbar()) {
            builder.addAction(toolbar, ToolBarBuilder.PRIORITY_NORMAL);
        }
    }

    @Override
    public boolean hasTotalLineTable() {
        return true;
    }

    @Override
    public void setItems(List list) {
        // The context's view base receives the list before the table does.
        getContext().getViewBase().setItems(list);
        super.setItems(list);
    }

    @Override
    public int getToolbarExtent() {
        // The toolbar is created in createComponents, so this call needs the components to exist
        // already.
        return toolbar.getExtent(((Frontend) getFrontend()).getDisplayMode());
    }

    @Override
    protected String getViewId() {
        return "nestedView";
    }

    @Override
    public void deactivate() {
        super.deactivate();
        toolbar.setEnabled(false);        
    }

    /**
     * Creates a model for this view.
     *
     * @return the model.
     */

    protected M createModel() {
        // The default gives no model, and createTableModel passes it on unchanged, so subclasses
        // that need a table model override this.
        return null;
    }

    @Override
    public synchronized void onChange(ChangeEvent evt) {
        super.onChange(evt);
        // Only changes whose key matches this view's probe info rebuild the rows. The nested table
        // is repainted if present, otherwise the main table.
        if (evt.getKey().equals(getProbeInfo().getKey())) {
            getRowModel().refreshRows();
            if (hasNestedTable()) {
                getNestedTable().repaint();
            }
            else {
                getTable().repaint();
            }
        }
    }

    @Override
    protected ColumnModel createTableModel() {
        return createModel();
    }

    @Override
    public ChartHost getViewModel() {
        return getModel();
    }

}
