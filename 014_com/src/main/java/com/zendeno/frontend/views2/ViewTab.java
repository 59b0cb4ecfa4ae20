package com.zendeno.frontend.views2;

import com.welneria.framework.lazy.LazyValue;
import com.welneria.framework.gui.tabs.LazyTab;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.AutoUpdatable;

/**
 * Tab whose content is created on demand from a LazyValue and checked against the expected
 * view class once loaded.
 */
public class ViewTab    extends LazyTab<AutoUpdatable<SessionFrame>>
{

  public ViewTab(String title, Class<? extends AutoUpdatable<SessionFrame>> viewClass, LazyValue<? extends AutoUpdatable<SessionFrame>> holder)
  {
    super(title, viewClass, holder);
    // A mismatched class fails immediately, before viewLoaded and the connection state are applied
    // to the view.
    holder.addListenerWithPriority(-100, view -> {
      if(view.getClass() != viewClass)
      {
        throw new RuntimeException("Expected view class " + viewClass.getName() + ", got " + view.getClass().getName());
      }
      viewLoaded();
      ConnectionState.applyState(view);
    });
  }
}
