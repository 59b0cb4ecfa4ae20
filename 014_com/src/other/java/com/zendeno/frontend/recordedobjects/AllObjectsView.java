/*
 * A view of all objects on the heap, backed by two ObjectTreeModel instances. createModel gives
 * the flat model and createModel2 the package-grouped one. Both source and saved objects come from
 * the config holder's classes. loadData starts an update and requests total heap usage only when
 * the controller is connected. The row limit is the controller's capacity for CountedSetResponse,
 * passed through the auto refresher.
 */
package com.zendeno.frontend.recordedobjects;

import com.zendeno.core.calltree.ClassRef;
import com.zendeno.core.recording.ObjectScope;
import com.zendeno.core.snapshot.CountedSetResponse;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.viewsettings.AllObjectsSettings;
import com.zendeno.frontend.viewsettings.ViewSettingsBase;
import com.zendeno.frontend.table.ContextMenuBuilder;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.views2.MemoryView;
import com.zendeno.frontend.views2.ViewType;
import com.zendeno.view.config.option.ObjectSource;

import java.util.Set;

public class AllObjectsView extends AbstractAggregationView
{
  public AllObjectsView( MemoryView v )
  {
    super( v );

    setViewType( ViewType.ALL_OBJECTS );
  }

  @Override
  public boolean needsUpdate( String visibleTab )
  {
    // A refresh is needed only when auto refresh is not frozen, the visible tab key is
    // "allObjects" and the view is on screen.
    return !getAutoRefresher().isFrozen()
           && visibleTab.equals( "allObjects" )
           && isShowing();
  }

  @Override
  public void onRefreshed()
  {
    super.onRefreshed();
    // Controls are enabled again after every refresh.
    setControlsEnabled( true );
  }

  @Override
  protected void createRootElement()
  {
    if( isShowing() )
    {
      ((SessionFrame) getTopFrame()).createMenus().update( this );
    }
  }

  @Override
  protected void loadData()
  {
    SessionFrame sf = (SessionFrame) getTopFrame();
    ProfilingController cont = sf.getController();

    // Without a connection, no update is started and nothing is requested.
    if( cont.isConnected() )
    {
      startUpdate();
      cont.requestTotalHeapUsage();
    }
  }

  @Override
  public int getRowLimit()
  {
    return getAutoRefresher().limitRowCount( ( (SessionFrame) getTopFrame() ).getController().getEffectiveCapacity( CountedSetResponse.class ) );
  }

  @Override
  public boolean isFiltered()
  {
    // This view always reports itself as unfiltered.
    return false;
  }

  @Override
  protected Set<ClassRef> getSourceObjects()
  {
    return getConfigHolder().getClasses();
  }

  @Override
  protected Set<ClassRef> getSavedObjects()
  {
    return getConfigHolder().getClasses();
  }

  @Override
  protected ViewSettingsBase createAggregationModel()
  {
    return new AllObjectsSettings( (SessionFrame) getTopFrame() );
  }

  protected ObjectTreeModel createHeaderPanel()
  {
    return new ObjectTreeModel( this, false );
  }

  protected ObjectTreeModel getCurrentModel()
  {
    // Each call creates a new package-mode model, and createModel2 relies on this.
    return new ObjectTreeModel( this, true );
  }

  @Override
  protected ContextMenuBuilder createContextMenu()
  {
    return new AllObjectsColumnPopulator( this );
  }

  @Override
  protected ObjectSource getFilterSettings()
  {
    return ObjectSource.ALL_OBJECTS;
  }

  @Override
  protected ObjectScope getReferenceType()
  {
    // No object scope applies here, so null is returned.
    return null;
  }

  @Override
  protected SortableTableModel createModel2()
  {
    return getCurrentModel();
  }

  @Override
  protected SortableTableModel createModel()
  {
    return createHeaderPanel();
  }
}
