/*
 * A placeholder leaf node with nothing in it: it has an empty name, returns null for its children,
 * icon and component, does nothing on lifecycle calls and is never busy, so callers must accept
 * null from these getters.
 */
package com.welneria.framework.gui.nodes;

import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JComponent;

public class EmptyNode implements Node2 {

  @Override
  public Collection<? extends Node2> getChildren() {
    return null;
  }

  @Override
  public String getName() {
    return "";
  }

  @Override
  public Icon getIcon(boolean open) {
    return null;
  }

  @Override
  public JComponent getComponent() {
    return null;
  }

  @Override
  public void activate() {
  }

  @Override
  public void deactivate() {
  }

  @Override
  public boolean isBusy() {
    return false;
  }

  @Override
  public void dispose() {
  }

  @Override
  public boolean isLeaf() {
    return true;
  }

}
