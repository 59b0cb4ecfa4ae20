/*
 * Colorization action with a fixed color key: the label given at construction is both its menu
 * text and the key it adds.
 */
package com.zendeno.frontend.flamegraph.colorization;

import com.zendeno.frontend.j.a.flamegraph.FlameGraphPanel;

import javax.swing.Action;

public class ColorizationItem extends ColorizationAction {

  private String label;

  public ColorizationItem(String label, FlameGraphPanel panel) {
    super(panel);
    this.label = label;
    putValue(Action.NAME, label);
  }

  @Override
  protected String getColorKey() {
    return label;
  }
}
