/*
 * Comparison view that builds hot spot rows from the root nodes of its first and second contexts,
 * passing along the controller's show-difference setting, and exposes its controller as the root
 * model.
 */
package com.zendeno.frontend.treeview.hotspot;

import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.comparison.views.ComparisonInfo;
import com.zendeno.frontend.f.b.aggregation.DiffView;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.view.config.difference.HotspotsBaseSettings;

import java.util.ArrayList;

public abstract class HotSpotTreeProvider extends DiffView {

  protected HotSpotTreeProvider(ComparisonInfo info, AnalysisHost host) {
    super(info, host);
  }

  protected abstract HotSpotController getController();

  public ArrayList<?> getNodeValue(HotSpotController controller) {
    // Without a first context the result is null rather than a list; when a first context exists,
    // the second one is dereferenced without a check.
    if (getFirstContext() == null) {
      return null;
    }
    HotspotsBaseSettings settings = controller.getSettings();
    return buildDifferences(getFirstContext().getRootNode(), getSecondContext().getRootNode(), settings.isShowDifference());
  }

  @Override
  protected ExportableView getRootModel() {
    return getController();
  }
}
