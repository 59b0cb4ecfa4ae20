/*
 * Abstract hot-spot view whose rows come from the HotSpotTreeProvider given at construction.
 * getRows asks that provider for node values, and the provider reads this controller's
 * getSettings, which also serve as the payload settings.
 */
package com.zendeno.frontend.treeview.hotspot;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.view.ViewSettingsBase;
import com.zendeno.view.config.difference.HotspotsBaseSettings;

import java.util.ArrayList;

public abstract class HotSpotController extends HotSpotViewBase {

  public HotSpotController(HotSpotTreeProvider tree) {
    super(tree);
  }

  public HotSpotTreeProvider getTree() {
    return (HotSpotTreeProvider) super.getTreeOwner();
  }

  @Override
  protected AggregationLevel getCoreStats() {
    return getTree().getAggregationLevel();
  }

  public abstract HotspotsBaseSettings getSettings();

  @Override
  public String getTitle() {
    return "Hot Spots";
  }

  /**
   * Returns no tooltip for any column; HotSpotTableModel delegates its tooltips here.
   */
  public String getTooltip(String ctx) {
    return null;
  }

  @Override
  protected ArrayList<?> getRows() {
    HotSpotTreeProvider tree = getTree();
    return tree.getNodeValue(this);
  }

  @Override
  public ViewSettingsBase getPayloadSettings() {
    return getSettings();
  }

  @Override
  public AutoUpdatable getTreeOwner() {
    return getTree();
  }
}
