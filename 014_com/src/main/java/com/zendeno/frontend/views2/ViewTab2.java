/*
 * A tab described by a ViewType: its title and view class go to the ViewTab superclass along with
 * the lazy holder, and its key answers the Tabbed contract.
 */
package com.zendeno.frontend.views2;

import com.welneria.framework.lazy.LazyValue;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.ui.widgets.Tabbed;

public class ViewTab2 extends ViewTab implements Tabbed {

  private ViewType type;

  public ViewTab2(
    ViewType type,
    LazyValue<? extends AutoUpdatable<SessionFrame>> holder)
  {
    super(type.getTitle(), type.getViewClass(), holder);
    this.type = type;
  }

  public ViewType getViewType() {
    return type;
  }

  @Override
  public String getKey() {
    return type.getKey();
  }
}
