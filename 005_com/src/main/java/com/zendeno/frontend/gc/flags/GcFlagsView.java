/*
 * Table view listing the garbage collector flags from the most recent GC update data. Updates
 * arrive either from the event bus, which the constructor subscribes to, or from a snapshot
 * through applyState; both go through handleFlagsEvent, which remembers the data for attach and
 * queues the table reload on the Swing event thread. The reload replaces every row and then tries
 * to reselect the previously selected flag by name.
 */
package com.zendeno.frontend.gc.flags;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.agent.gc.messages.FlagValue;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.events.DataListener;
import com.zendeno.core.snapshot.GcUpdateData;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.sections.FeatureKeys;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probes2.ProfileObserver;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;
import com.zendeno.frontend.ui.display.grid.filter.FilterMenu;
import com.zendeno.frontend.table.filter.FilterTable;
import com.zendeno.view.settings.ViewSettings;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import javax.swing.JTable;

public class GcFlagsView extends FilterTable implements DataListener, ProfileObserver, FeatureKeys
{
  private GcTabContainer owner;
  private GcUpdateData flagsEvent;

  public GcFlagsView(GcTabContainer owner)
  {
    super(owner.getPanelContext());
    this.owner = owner;
    setTitle(ToolbarAction.unescapeMnemonics(ProbeMessages.getString("gc.flags.view.action")));
    // Registers as a feature-key provider and as a listener for GcUpdateData, so
    // profilingDataAvailable receives those events.
    EventBus bus = ((FrontendContext) getFrontendContext()).m();
    bus.register((FeatureKeys)this);
    bus.addListener(GcUpdateData.class, this);
  }

  @Override
  public GcTabContainer getContext()
  {
    return owner;
  }

  @Override
  public ViewSettings getSelection()
  {
    return null;
  }

  @Override
  protected SortableTableModel2 createDataModel()
  {
    return createTableModel();
  }

  protected GcFlagsTableModel createTableModel()
  {
    return new GcFlagsTableModel(this);
  }

  @Override
  protected SortableTableModel2 createFilterModel()
  {
    return createAltTableModel();
  }

  protected GcFlagsTableModel createAltTableModel()
  {
    return null;
  }

  @Override
  protected FilterMenu createMenu()
  {
    return createFlagsRow();
  }

  protected GcFlagsRow createFlagsRow()
  {
    return new GcFlagsRow(this);
  }

  @Override
  public void requestRefresh()
  {
    owner.refresh();
  }

  @Override
  public boolean isFeatureEnabled(String featureKey)
  {
    // A feature is enabled only if the base class enables it and its key is probeTimeLine; every
    // other key is turned off for this view.
    boolean enabled = super.isFeatureEnabled(featureKey);
    if (!enabled)
    {
      return false;
    }
    if (featureKey.equals("probeTimeLine"))
    {
      return true;
    }
    return false;
  }
  
  @Override
  public void onActivate(boolean activated)
  {
    if (activated)
    {
      // Reloads the model each time the view becomes active; deactivation does nothing.
      GcFlagsTableModel model = (GcFlagsTableModel) getModel();
      model.refreshData();
    }
  }

  @Override
  public void attach(GcSnapshot snapshot)
  {
    // Hands the last received update data to the snapshot; before any update has arrived
    // flagsEvent is still null, and that null is what gets stored.
    snapshot.setGcUpdateData(flagsEvent);
  }

  @Override
  public void applyState(GcSnapshot snapshot)
  {
    handleFlagsEvent(snapshot.getGcUpdateData());
  }

  @Override
  public BasePanel getModelView()
  {
    return this;
  }

  @Override
  public boolean canLoad(Properties properties)
  {
    return false;
  }
  
  @Override
  public void profilingDataAvailable(DataEvent event)
  {
    ProfilingData data = event.getData();
    if (data instanceof GcUpdateData)
    {
      handleFlagsEvent((GcUpdateData) data);
    }
  }
  
  private void handleFlagsEvent(GcUpdateData data)
  {
    // Stored on the calling thread so attach can save it later, before the table itself is
    // updated.
    flagsEvent = data;
    // Swing components must be changed on the event dispatch thread, so the reload is queued
    // there; the flags map is read only when the task runs.
    EventQueue.invokeLater(() -> refreshFlags(data.getFlags()));
  }

  private void refreshFlags(Map<String, FlagValue> flags)
  {
    JTable table = getTableComponent();
    GcFlagsTableModel model = (GcFlagsTableModel) getModel();
    // JTable reports -1 when nothing is selected, which leaves selectedFlag null and skips the
    // restore step.
    int selectedRow = table.getSelectedRow();
    Map.Entry<String, FlagValue> selectedFlag = (selectedRow > -1) 
        ? model.getRow(selectedRow) : null;
    // Copies the entries into a new list, so every row is replaced by the current flag set.
    model.setRows(new ArrayList<>(flags.entrySet()));
    // keep the previously selected flag selected after reloading the rows
    if (selectedFlag != null)
    {
      int index = model.findRow(selectedFlag);
      if (index > -1)
      {
        table.getSelectionModel().setSelectionInterval(index, index);
      }
      else
      {
        // The old flag is no longer present, so the selection change is reported with false.
        selectionChanged(false);
      }
    }
  }
}
