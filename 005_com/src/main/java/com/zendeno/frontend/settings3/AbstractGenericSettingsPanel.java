/*
 * Makes the grid settings panel available for any ActiveViewHolder type, without adding behaviour.
 */
package com.zendeno.frontend.settings3;

import com.zendeno.frontend.menu.ActiveViewHolder;

public abstract class AbstractGenericSettingsPanel<V extends ActiveViewHolder> extends AbstractGridSettingsPanel<V> {

  protected AbstractGenericSettingsPanel(V frontend) {
    super(frontend);
  }
}
