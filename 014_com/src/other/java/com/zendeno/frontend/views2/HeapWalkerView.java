/*
 * Wraps the heap walker in a lazily created tab and moves profiling settings between it and the
 * data set: onProfilingEvent writes the view's viewing-history and new-dump flags into the data
 * set, and onProfilingEventData hands the data set to the view's applySettings. refreshData and
 * onDataReset go through getModel, so they build the view if it does not exist yet.
 */
package com.zendeno.frontend.views2;

import com.welneria.framework.lazy.LazyValue;
import com.zendeno.core.comm.LoadConnection;
import com.zendeno.core.data.DataSet;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.ViewColumn;

import javax.swing.Icon;

public class HeapWalkerView    extends CpuViewBase
{
  public static final String TITLE = "Heap Walker";

  private static final String ID = "zendeno.heapWalker";

  private static final Icon ICON_SMALL = IconLoader.load("heapwalker_16.png");
  private static final Icon ICON_LARGE = IconLoader.load("heapwalker_32.png");

  private LazyValue<com.zendeno.frontend.views2.heapwalker.HeapWalkerView> modelHolder;

  /**
   * Marks the view as usable offline; the ViewAvailability instance is returned as a ViewColumn,
   * so it must be of that type.
   */
  private static ViewColumn<SessionFrame> createSettings()
  {
    ViewAvailability settings = new ViewAvailability();
    settings.setOffline(true);
    return settings;
  }

  public HeapWalkerView(SessionFrame parent)
  {
    super(parent, createSettings());
    setTitle(TITLE);
  }

  @Override
  public Icon getIcon(boolean largeIcon)
  {
    return largeIcon ? ICON_LARGE : ICON_SMALL;
  }

  @Override
  public String getTitle()
  {
    return ID;
  }

  public com.zendeno.frontend.views2.heapwalker.HeapWalkerView getModel()
  {
    return modelHolder.get();
  }

  public void refreshData()
  {
    getModel().refresh();

  }

  @Override
  public void onProfilingEvent(DataSet dataSet)
  {
    modelHolder.ifLoaded(view -> {
      dataSet.setViewingHistory(view.isViewingHistory());
      dataSet.setUseNewDump(view.isUseNewDump());
    });
  }

  @Override
  public void onProfilingEventData(DataSet dataSet, LoadConnection connection)
  {
    modelHolder.ifPresent(view -> view.applySettings(dataSet));
  }

  @Override
  public void onDataReset()
  {
    // getModel constructs the heap walker on first use, so a reset before the view was ever built
    // still creates it just to call confirmDiscard.
    com.zendeno.frontend.views2.heapwalker.HeapWalkerView model = getModel();
    model.confirmDiscard();
  }

  @Override
  protected void createComponents()
  {
    super.createComponents();
    modelHolder = new LazyValue<com.zendeno.frontend.views2.heapwalker.HeapWalkerView>(() -> new com.zendeno.frontend.views2.heapwalker.HeapWalkerView(this));
  }

  @Override
  protected void layoutPanels()
  {
    super.layoutPanels();
    addTab(new ViewTab2(ViewType.HEAP_WALKER, modelHolder));
  }
}
