/*
 * An item node that adds a fixed icon, used for both the open and closed states, and reports that
 * it is never busy without asking its item.
 */
package com.welneria.framework.gui.nodes;

import com.welneria.framework.gui.ItemProvider;
import com.welneria.framework.listener.Lazy;

import javax.swing.Icon;

public class IconEntry<T extends Node2> extends ItemNode<T> {

  public IconEntry(String name, Icon icon, Class<? extends T> itemClass, ItemProvider<? extends T> source) {
    super(name, itemClass, source);
    this.icon = icon;
  }

  public IconEntry(String name, Icon icon, Class<? extends T> itemClass, Lazy.Factory<? extends T> factory) {
    this(name, icon, itemClass, new ItemProvider<T>(factory));
  }

  @Override
  public Icon getIcon(boolean open) {
    return icon;
  }

  /**
   * Returning false here means the busy check never calls source.get(), unlike the inherited
   * version.
   */
  @Override
  public boolean isBusy() {
    return false;
  }

  private final Icon icon;

}
