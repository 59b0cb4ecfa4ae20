/*
 * A non-leaf tree node that only groups children under a name and one icon, the same whether open
 * or closed; its lifecycle calls do nothing, it is never busy, and its component is an empty panel
 * created on first request and then reused.
 */
package com.welneria.framework.gui.nodes;

import java.util.Arrays;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class CompositeNode implements Node2 {

  /**
   * The collection is kept as given, not copied, so later changes to it show up in getChildren.
   */
  public CompositeNode(String name, Icon icon, Collection<? extends Node2> children) {
    this.name = name;
    this.icon = icon;
    this.children = children;
  }

  public CompositeNode(String name, Icon icon, Node2... children) {
    this(name, icon, Arrays.asList(children));
  }

  @Override
  public void activate() {
  }

  @Override
  public void deactivate() {
  }

  @Override
  public void dispose() {
  }
  @Override
  public Collection<? extends Node2> getChildren() {
    return children;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public boolean isBusy() {
    return false;
  }

  @Override
  public Icon getIcon(boolean open) {
    return icon;
  }

  @Override
  public JComponent getComponent() {
    if (panel == null) {
      panel = new JPanel();
    }
    return panel;
  }

  @Override
  public boolean isLeaf() {
    return false;
  }

  private final String name;
  private final Icon icon;
  private Collection<? extends Node2> children;

  private JPanel panel;

}
