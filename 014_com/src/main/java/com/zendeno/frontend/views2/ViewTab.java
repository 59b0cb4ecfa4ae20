package com.zendeno.frontend.views2;

import com.welneria.framework.gui.ToggleableValue;
import com.welneria.framework.gui.tabs.LazyTab;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.AutoUpdatable;

/**
 * Tab whose content is created on demand from a ToggleableValue and checked against the expected
 * view class once loaded.
 */
public class ViewTab    extends LazyTab<AutoUpdatable<SessionFrame>>
{

  public ViewTab(String title, Class<? extends AutoUpdatable<SessionFrame>> viewClass, ToggleableValue<? extends AutoUpdatable<SessionFrame>> holder)
  {
    super(title, viewClass, holder);
    // A mismatched class fails immediately, before viewLoaded and the connection state are applied
    // to the view.
    holder.addListener(-100, view -> {
      if(view.getClass() != viewClass)
      {
        throw new RuntimeException("Expected view class " + viewClass.getName() + ", got " + view.getClass().getName());
      }
      viewLoaded();
      ConnectionState.applyState(view);
    });
  }
}
