package com.welneria.framework.gui.actions;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

/**
 * What a view fills with its actions: a menu or tool bar panel whose entries go into ordered
 * groups, the primary group before the secondary one.
 */
public interface ActionContainer {

  Integer PRIMARY = 100;
  Integer SECONDARY = 300;

  JMenuItem add(Action action, Integer group);

  JMenuItem add(JMenuItem item, Integer group);

  JComponent add(JComponent component, Integer group);

  void addSeparator(Integer group);
}
