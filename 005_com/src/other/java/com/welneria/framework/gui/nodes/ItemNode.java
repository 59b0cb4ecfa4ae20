/*
 * A tree node that stands for one item from an ItemProvider: it keeps only a name and an optional
 * item class, and it forwards component, activation, busy state, disposal and navigation history
 * to the item, calling source.get() again for each call.
 */
package com.welneria.framework.gui.nodes;

import com.welneria.framework.gui.ItemProvider;
import com.welneria.framework.gui.history.History;

import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JComponent;

public class ItemNode<T extends Node2> implements ItemHost {

  public ItemNode(String name, Class<? extends T> itemClass, ItemProvider<? extends T> source) {
    this.name = name;
    this.itemClass = itemClass;
    this.source = source;
  }

  /**
   * Without an item class, getItemClass falls back to the ItemHost default.
   */
  public ItemNode(String name, ItemProvider<? extends T> source) {
    this(name, null, source);
  }

  public T getItem() {
    return source.get();
  }

  public ItemProvider<? extends T> getSource() {
    return source;
  }

  /**
   * Returns null rather than an empty collection, while isLeaf still returns false.
   */
  @Override
  public Collection<? extends T> getChildren() {
    return null;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Icon getIcon(boolean open) {
    return null;
  }

  @Override
  public JComponent getComponent() {
    return source.get().getComponent();
  }

  @Override
  public void activate() {
    source.get().activate();
  }

  @Override
  public boolean isBusy() {
    return source.get().isBusy();
  }

  @Override
  public void dispose() {
    source.get().dispose();
  }

  @Override
  public boolean isLeaf() {
    return false;
  }

  /**
   * The enabled state comes from source.isAvailable() alone and does not call source.get().
   */
  @Override
  public boolean isEnabled() {
    return source.isAvailable();
  }

  @Override
  public void deactivate() {
    source.get().deactivate();
  }

  @Override
  public Class<?> getItemClass() {
    if (itemClass != null) {
      return itemClass;
    }
    return ItemHost.super.getItemClass();
  }

  /**
   * The item value is the provider's item itself, fetched through getItem.
   */
  @Override
  public Object getItemValue() {
    return getItem();
  }

  @Override
  public History getNavigationHistory(MouseEvent e) {
    return source.get().getNavigationHistory(e);
  }

  private String name;
  private Class<? extends T> itemClass;
  private ItemProvider<? extends T> source;

}
