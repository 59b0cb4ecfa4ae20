/*
 * Extends JMenu and also exposes the platform's menu shortcut modifier in shortcutMask.
 */
package com.app.ui;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * This menu removes the tooltip from every menu item added to it.
 */
public class ShortcutMenu extends JMenu
{
   public static int shortcutMask;
   
   static
   {
      // In headless mode the Toolkit cannot report the mask, so Ctrl is used.
      if (GraphicsEnvironment.isHeadless())
      {
         shortcutMask = KeyEvent.CTRL_MASK;
      }
      else
      {
         shortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
      }
   }

   public ShortcutMenu(String name)
   {
      super(name);
   }
   
   public ShortcutMenu(Action action)
   {
      super(action);
   }

   public JMenuItem add(JMenuItem menuItem)
   {
      super.add(menuItem);
      menuItem.setToolTipText(null);
      return menuItem;
   }

   public JMenuItem add(Action action)
   {
      // super.add(Action) builds the item from the action, which can give it the action's tooltip;
      // the tooltip is cleared afterwards.
      JMenuItem menuItem = super.add(action);
      menuItem.setToolTipText(null);
      return menuItem;
   }
}
