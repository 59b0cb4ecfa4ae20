/*
 * Base class for grid views of probe data inside a ProbeViewContainer. The constructor only calls
 * setupView. open triggers late initialization, and performLateInit then binds the probe by title
 * and registers the view in ViewRegistry. A ToolbarAction made in createActions holds the frozen
 * state and update interval. refreshIfNeeded calls the subclass's refreshData only when the view
 * is initialized, the session is live and the toolbar is not frozen. registerListeners adds the
 * view to the session state and dispose removes it. Table selection changes switch the toolbar
 * state. The static helpers map value descriptors to column types and choose row heights.
 */
package com.zendeno.frontend.controlobjects.base;

import com.welneria.framework.config.Configurable;
import com.welneria.framework.gui.SwingUtil;
import com.welneria.framework.gui.actions.MenuGroup;
import com.welneria.framework.gui.actions.ToolBarGroup;
import com.zendeno.agent.probe.structures.DataType;
import com.zendeno.agent.probe.structures.ValueDescriptor;
import com.zendeno.config.ProbeChangeEvent;
import com.zendeno.config.views.ProbeKey;
import com.zendeno.core.settings.ViewSettings;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.export.ExportContext;
import com.zendeno.frontend.export.ViewComponent;
import com.zendeno.frontend.export.ViewContext;
import com.zendeno.frontend.grid.ColumnTableModel;
import com.zendeno.frontend.grid.ColumnType;
import com.zendeno.frontend.framework.views.grid.table.AbstractGridView;
import com.zendeno.frontend.framework.views.grid.table.GridComponent;
import com.zendeno.frontend.framework.views.grid.table.RowModel;
import com.zendeno.frontend.probes.ProbeDataModel;
import com.zendeno.frontend.probes.ViewLifecycle;
import com.zendeno.frontend.probes.ViewRegistry;
import com.zendeno.frontend.probes.common.actions.ToolbarAction;
import com.zendeno.frontend.probeview.ProbeView;
import com.zendeno.frontend.probeview.ProbeViewContainer;
import com.zendeno.frontend.probeview.SessionProbeConfig;

import java.util.List;
import java.util.Properties;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Base class for probe data views
 */
public abstract class AbstractDataView<T, M extends RowModel<T>, S extends GridComponent<T>> extends AbstractGridView
  implements Configurable, ProbeView, ViewLifecycle, ListSelectionListener
{
  private ProbeViewContainer owner;
  /**
   * The title passed to bindProbe during late initialization.
   */
  private final String title;
  /**
   * Null until createActions runs; refreshIfNeeded, getUpdateInterval and disableAction all
   * dereference it.
   */
  private ToolbarAction toolbar;

  /**
   * Integral types and LONG map to INTEGER_NUMBER, FLOAT and DOUBLE to FRACTIONAL_NUMBER, BOOLEAN
   * to BOOLEAN, and any other type to STRING.
   */
  public static ColumnType toValueType(ValueDescriptor d)
  {
    ColumnType type;
    DataType dt = d.getDataType();
    if (DataType.isIntegral(dt) || dt == DataType.LONG)
    {
      type = ColumnType.INTEGER_NUMBER;
    }
    else if (dt == DataType.FLOAT || dt == DataType.DOUBLE)
    {
      type = ColumnType.FRACTIONAL_NUMBER;
    }
    else if (dt == DataType.BOOLEAN)
    {
      type = ColumnType.BOOLEAN;
    }
    else
    {
      type = ColumnType.STRING;
    }
    return type;
  }

  public static int getRowHeight(boolean minimal)
  {
    // Returns 250 for the minimal layout and 400 otherwise.
    return minimal ? 250 : 400;
  }

  protected AbstractDataView(ProbeViewContainer container, String title)
  {
    super(container.getDisplayOptions());
    owner = container;
    this.title = title;

    // setupView runs while the superclass is still constructing the object, so subclass field
    // initializers have not run yet.
    setupView();
  }

  @Override
  public final void updateSettings(ViewSettings settings)
  {
  }

  @Override
  protected boolean isRowSyncEnabled()
  {
    return false;
  }

  /** Overridden to enable late initialization. */
  @Override
  public void open()
  {
    // Late initialization happens before the superclass opens the view, so the probe is bound
    // before the view is shown.
    lateInitView();
    super.open();
  }

  public void lateInitView()
  {
    lateInit();
  }

  @Override
  public void performLateInit()
  {
    // Must run once: a second call on an initialized view throws.
    if (isInitialized())
    {
      throw new IllegalStateException();
    }
    bindProbe(title);

    ViewRegistry.register(this);
  }

  @Override
  public Object getSelection()
  {
    // Before initialization the superclass answers. When filtered, the selected item comes from
    // the filtered view's own row model.
    if (isInitialized())
    {
      if (isFiltered())
      {
        RowModel<?> model = (RowModel<?>) getFilteredView().getModel();
        return model.getSelectedItem();
      }
      else
      {
        return getRowModel().getSelectedItem();
      }
    }
    return super.getSelection();
  }

  @Override
  public void valueChanged(ListSelectionEvent e)
  {
    // Selection events fired while the row model is being updated are ignored.
    if (getRowModel().isUpdating())
    {
      return;
    }

    // Uses the filtered table when one exists, the same table registerListeners listens to; the
    // toolbar is enabled when any row is selected.
    updateToolbarState((getFilteredTable() != null ? getFilteredTable() : getTable()).getSelectedRow() > -1);
  }

  /** {@inheritDoc} */
  @Override
  public ProbeViewContainer getContainer()
  {
    return owner;
  }

  @Override
  protected ViewComponent getToolbarModel()
  {
    return owner.getContext();
  }

  /** Returns the toolbar. */
  protected ToolbarAction getToolbarAction()
  {
    return toolbar;
  }

  /** Returns the probe configuration. */
  protected SessionProbeConfig getProbeState()
  {
    // The probe configuration is the container's container.
    return getContainer().getContainer();
  }

  @Override
  public ProbeKey getProbeKey()
  {
    return null;
  }

  /** Returns the model. */
  public ProbeDataModel getDataModel()
  {
    // The superclass data source must be a ProbeDataModel.
    return (ProbeDataModel) super.getDataSource();
  }

  /**
   * Synchronized with probeChanged, so a refresh and probe-change handling do not interleave on
   * this view.
   */
  @Override
  public synchronized void refreshIfNeeded()
  {
    if (!isInitialized())
    {
      return;
    }
    // Live data is refreshed only while the toolbar is not frozen.
    if (((FrontendSession) getFrontendSession()).getSessionState().isLive() && !toolbar.isFrozen())
    {
      refreshData();
    }
  }

  /** Refreshes the view contents. */
  protected abstract void refreshData();

  /** {@inheritDoc} */
  @Override
  public boolean isDataView()
  {
    return true;
  }

  @Override
  public ExportContext getViewDescriptor()
  {
    return this;
  }

  @Override
  public boolean loadProperties(Properties p)
  {
    return true;
  }

  @Override
  public boolean canShow(String resName)
  {
    // Only the probeTimeLine resource is shown, and only when the superclass allows it and the
    // container has a timeline.
    return super.canShow(resName) && resName.equals("probeTimeLine") && getContainer().hasTimeline();
  }

  /**
   * Overridden to de-register the lifecycle.
   */
  @Override
  public void dispose()
  {
    super.dispose();
    // Removing the view from the session state also covers views that never reached late
    // initialization.
    destroyBeforeLateInit();
  }

  /** Destroys the view, even if late init has not been performed. */
  @Override
  public void destroyBeforeLateInit()
  {
    ((FrontendSession) getFrontendSession()).getSessionState().removeView(this);
  }

  protected String getProbeTitle()
  {
    return owner.getContainer().getName();
  }

  @Override
  protected void createActions()
  {
    super.createActions();
    // The toolbar starts disabled when the session is detached.
    this.toolbar = new ToolbarAction(this);
    this.toolbar.setEnabled(!((FrontendSession) getFrontendSession()).getSessionState().isDetached());
  }

  @Override
  protected void configureComponents()
  {
    // The main component must be a GridComponent; it takes the panel background.
    super.configureComponents();

    ((GridComponent<?>) getMainComponent()).setBackground(SwingUtil.getPanelBackground());
  }

  @Override
  protected void registerListeners()
  {
    super.registerListeners();

    // Listens on the filtered table when present, otherwise on the plain table, then adds the view
    // to the session state.
    if (getFilteredTable() != null)
    {
      getFilteredTable().getSelectionModel().addListSelectionListener(this);
    }
    else
    {
      getTable().getSelectionModel().addListSelectionListener(this);
    }
    ((FrontendSession) getFrontendSession()).getSessionState().addView(this);
  }

  @Override
  protected void addToolBarActions(ToolBarGroup group)
  {
    // The toolbar goes in the trailing toolbar slot before the superclass actions; in menus it is
    // added after them.
    if (isToolbarVisible())
    {
      group.add(toolbar, ToolBarGroup.TRAILING);
    }
    super.addToolBarActions(group);
  }

  /** Override to prevent the toolbar from showing. */
  protected boolean isToolbarVisible()
  {
    return true;
  }

  @Override
  protected void addMenuActions(MenuGroup group)
  {
    super.addMenuActions(group);
    if (isToolbarVisible())
    {
      group.add(toolbar, MenuGroup.TRAILING);
    }
  }

  /** {@inheritDoc} */
  @Override
  public boolean hasTotalLineTable()
  {
    return true;
  }

  @SuppressWarnings("rawtypes")
  @Override
  public void addExtraColumns(List columns)
  {
    getContainer().getContext().addColumns(columns);
    super.addExtraColumns(columns);
  }

  @Override
  public int getUpdateInterval()
  {
    // The toolbar decides the interval, with the session's default interval as its fallback.
    return toolbar.getUpdateInterval(((FrontendSession) getFrontendSession()).getDefaultInterval());
  }
  
  @Override
  protected String getViewName()
  {
    return "nestedView";
  }
  
  @Override
  public void disableAction()
  {
    // Also disables the toolbar owned by this view.
    super.disableAction();
    toolbar.setEnabled(false);
  }
  
  /**
   * Returns null by default; createRowModel returns whatever this yields.
   */
  protected M createDataModel()
  {
    return null;
  }

  @Override
  public synchronized void probeChanged(ProbeChangeEvent ev)
  {
    super.probeChanged(ev);
    // After the superclass handles the event, events for other probes are ignored here.
    if (!ev.getProbeId().equals(getProbeKey().getProbeId()))
    {
      return;
    }
    // Clears the selection and repaints whichever table is visible.
    getRowModel().clearSelection();
    if (isFiltered())
    {
      getFilteredTable().repaint();
    }
    else
    {
      getTable().repaint();
    }
  }
  
  @Override
  protected ColumnTableModel createRowModel()
  {
    return createDataModel();
  }
  
  /** {@inheritDoc} */
  @Override
  public ViewContext getDataSource()
  {
    // The data source is the same object as getDataModel.
    return getDataModel();
  }  
}
