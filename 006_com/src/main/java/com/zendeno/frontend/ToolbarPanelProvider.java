/*
 * ComponentSource that returns whatever the owning StatusBar's createPanel returns, calling it
 * again on every request.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.balloon.ComponentSource;

import javax.swing.JComponent;

class ToolbarPanelProvider implements ComponentSource {
  final StatusBar owner;

  ToolbarPanelProvider(StatusBar owner) {
    this.owner = owner;
  }

  @Override
  public JComponent createComponent() {
    return this.owner.createPanel();
  }
}
