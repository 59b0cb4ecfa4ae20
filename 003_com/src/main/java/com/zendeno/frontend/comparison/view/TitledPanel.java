/*
 * Supplies a caption fixed at construction to the base titled panel that wraps a data view, and
 * marks the panel as removable.
 */
package com.zendeno.frontend.comparison.view;

import com.welneria.framework.gui.view.DataView;

public class TitledPanel extends BaseTitledPanel {
  private final String title;

  public TitledPanel(String title, DataView dataView, boolean expanded) {
    super(dataView, expanded);
    this.title = title;
  }

  @Override
  protected String getTitle() {
    return title;
  }

  @Override
  protected boolean isRemovable() {
    return true;
  }
}
