/*
 * Base table panel for a statistics view, which keeps the calculate view that owns it and its
 * calculate action. Row updates from setObjects are queued through SwingUtils.runLater and run the
 * beforeUpdate and afterUpdate hooks around the model change. Export headers gain a statistics
 * entry and the owning view's extra items. The context menu is a HeaderRenderer bound to this
 * panel.
 */
package com.zendeno.frontend.table.bar;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.d.b.calculation.CalculateAction;
import com.zendeno.frontend.d.b.grid.BaseTablePanel;
import com.zendeno.frontend.gui.display.grid.GridContextMenu;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.statistics.ui.AbstractCalculateView;
import com.zendeno.view.settings.ViewSettings;

import java.util.Arrays;
import java.util.List;

public abstract class ObjectListView<T, M extends SortableTableModel2<T>> extends BaseTablePanel<FrontendContext, T, M>
{
  public static final String SELECTED_PROPERTY = "selected";
  private AbstractCalculateView source;
  private CalculateAction options;

  /**
   * The panel's context is taken from the owning calculate view.
   */
  public ObjectListView(AbstractCalculateView<FrontendContext> source, CalculateAction options)
  {
    super(source.getContext());
    this.source = source;
    this.options = options;
  }

  @Override
  protected String getViewName()
  {
    return this.source.getName();
  }

  /**
   * Only clears the model's rows; new rows arrive through setObjects.
   */
  public void reloadTable()
  {
    getTableModel().clearRows();
  }

  protected AbstractCalculateView getSource()
  {
    return this.source;
  }

  @Override
  public void updateTableLayout()
  {
    applyTableSettings();
    // Fires the same property name as SELECTED_PROPERTY, going from false to true, after the table
    // settings are applied.
    firePropertyChange("selected", false, true);
  }

  public CalculateAction getOptions()
  {
    return this.options;
  }

  /**
   * The update is queued with SwingUtils.runLater rather than run here. The selection is cleared
   * before the rows are replaced, so no selection from the old rows carries over.
   */
  public void setObjects(List<T> list)
  {
    SwingUtils.runLater(() ->
    {
      beforeUpdate();
      getTable().clearSelection();
      getTableModel().setRows(list);
      afterUpdate();
    });
  }

  @Override
  protected void addExportHeaders(List<ItemDescriptor> headers)
  {
    // The statistics header comes first, ahead of the headers the superclass adds.
    headers.add(new ItemDescriptor(CommonMessages.getString("statistics.parameter.label"), "statistics", getName()));
    super.addExportHeaders(headers);
    if (this.source != null)
    {
      headers.addAll(Arrays.asList(this.source.getExtraItems()));
    }
  }

  protected void beforeUpdate()
  {
  }

  protected void afterUpdate()
  {
  }

  /**
   * ClassStatsView casts this result to ScaleProvider and MetricProvider and calls methods on it,
   * so a panel that backs that model must override this and return such settings.
   */
  @Override
  public ViewSettings getCurrentItem()
  {
    return null;
  }

  @Override
  protected GridContextMenu createContextMenu()
  {
    return new HeaderRenderer(this);
  }
}
