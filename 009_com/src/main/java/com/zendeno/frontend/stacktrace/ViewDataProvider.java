/*
 * Abstract source of a view's label, icon, tooltip and button spec for a given ProbeData. accepts
 * decides which ReportView a provider serves, and copy produces a separate instance.
 */
package com.zendeno.frontend.stacktrace;

import com.welneria.framework.gui.ButtonSpec;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.view.ProbeData;
import com.zendeno.frontend.sections.ViewAvailability;

import javax.swing.Icon;

public abstract class ViewDataProvider<F extends ProbeData> implements Cloneable {
  public static final Icon NOT_AVAILABLE_ICON = Resources.loadIcon("not_available_16.png");

  public abstract boolean accepts(ReportView<F> reportView);

  public abstract String getLabel(F probeData, ViewAvailability.ViewScope scope);

  public abstract Icon getIcon(F probeData);

  /**
   * Gives no tooltip by default; subclasses override this to supply one.
   */
  public String getTooltip(F probeData) {
    return null;
  }

  public abstract ButtonSpec createPanel(F probeData);

  public abstract ViewDataProvider<F> copy();
}
