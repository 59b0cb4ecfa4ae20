/*
 * Turns a JMenu into a tool-bar toggle action. The toggle button it creates drops the menu's popup
 * below itself. Choosing an item copies that item's icons and toolbar text onto this action, so
 * the button shows the last choice. init wires up the popup, the item listeners and the starting
 * item's values, and must run before any button is created, because the toggle model reads the
 * menu field. All buttons of one instance share the single popup, and each toggle model adds its
 * own popup listener to it. A static one-shot flag lets a caller right-align the next popup shown.
 */
package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class MenuToolButton extends ActionBinder
{
   /**
    * One-shot flag shared by all instances; the next toggle model that opens a popup reads it and
    * clears it.
    */
   private static boolean alignPopupRight;

   public static synchronized void alignNextPopupRight() {
      alignPopupRight = true;
   }

   private JMenu menu;

   protected MenuToolButton()
   {
   }

   public MenuToolButton(JMenu menu, int activeItemIndex)
   {
      // The action starts disabled. The setEnabled override also disables the menu, so init must
      // have set menu first.
      init(menu, activeItemIndex);
      setEnabled(false);
   }

   protected void init(JMenu menu, int activeItemIndex)
   {
      this.menu = menu;

      ComponentConfigurer.registerComponent(menu.getPopupMenu());

      addMenuListener(menu);

      setNameWithMnemonic(menu.getText());
      addItemListeners();
      // activeItemIndex picks which item's icon and toolbar text the button starts with.
      copyItemProperties(activeItemIndex);

      // Registers updateMenuUI, so the menu's UI is refreshed whenever ComponentConfigurer calls
      // this listener.
      ComponentConfigurer.addListener(this, MenuToolButton::updateMenuUI);
   }

   protected void addMenuListener(JMenu menu)
   {
      menu.getPopupMenu().addPopupMenuListener(new PopupMenuListener()
      {
         @Override
         public void popupMenuWillBecomeVisible(PopupMenuEvent e)
         {
            onMenuShown(menu.getPopupMenu());
         }

         @Override
         public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
         {
         }

         @Override
         public void popupMenuCanceled(PopupMenuEvent e)
         {
         }
      });
   }

   private void updateMenuUI()
   {
      menu.updateUI();
   }

   @Override
   public JButton createButton(boolean useActionLabel, boolean isolatedActionBinding)
   {
      // Only toggle buttons can present this action; a request for a plain button is refused.
      throw new UnsupportedOperationException();
   }

   @Override
   public JToggleButton createToggleButton(boolean useActionLabel, boolean isolatedActionBinding)
   {
      JToggleButton button = super.createToggleButton(useActionLabel, isolatedActionBinding);
      button.putClientProperty(BUTTON_ACTION_KEY, this);

      // The superclass bound the button to its default model. The button is unbound, given the
      // popup model and bound again, so the binding acts on the new model.
      unbindButton(button);
      button.setModel(new PopupToggleModel(button));
      bindButton(button, useActionLabel);

      return button;
   }

   /**
    * Keeps the toggle selected while the popup is open, so the button looks pressed for as long as
    * the menu shows.
    */
   private class PopupToggleModel extends JToggleButton.ToggleButtonModel
   {
      private JToggleButton button;
      /**
       * hiding is true only while the popup listener itself deselects the button. That is the one
       * moment a deselect may pass while the popup is still visible.
       */
      private boolean hiding = false;
      /**
       * Last rollover state that was asked for; it is restored when the popup hides, so the hover
       * look matches the mouse again.
       */
      private boolean rolloverState = false;

      private PopupToggleModel(JToggleButton button)
      {
         this.button = button;

         menu.getPopupMenu().addPopupMenuListener(new PopupMenuListener()
         {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
               hiding = true;

               if (isSelected())
                  setSelected(false);

               if (isRollover())
                  setRollover(rolloverState);

               hiding = false;
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e)
            {
            }
         });
      }

      @Override
      public void setSelected(boolean b)
      {
         if (b)
         {
            super.setSelected(true);

            Rectangle bounds = button.getBounds();
            JPopupMenu popupMenu = menu.getPopupMenu();

            int x;

            if (MenuToolButton.alignPopupRight)
            {
               // Right alignment puts the popup's right edge on the button's right edge: bounds.x
               // 100, width 24 and popup preferred width 150 give x = 100 + 24 - 150 = -26 in the
               // parent's coordinates.
               x = bounds.x + bounds.width - popupMenu.getPreferredSize().width;
               MenuToolButton.alignPopupRight = false;
            }
            else
            {
               x = bounds.x;
            }

            popupMenu.show(button.getParent(), x, bounds.y + bounds.height);
         }
         else
         {
            // A deselect is ignored while the popup shows, so a mouse release or second toggle
            // cannot clear the selection early; the popup listener clears it when the menu closes.
            if (hiding || !menu.getPopupMenu().isVisible())
               super.setSelected(false);
         }
      }

      @Override
      public void setRollover(boolean b)
      {
         rolloverState = b;

         // While the popup is open, rollover can be turned on but not off, so the button stays
         // highlighted until the popup hides.
         if (hiding || b || !menu.getPopupMenu().isVisible())
            super.setRollover(b);
      }
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
      Object source = e.getSource();

      // Only events from menu items count. The chosen item's non-null icons and toolbar text
      // replace the current ones, and a missing value leaves the previous one in place.
      if (source instanceof JMenuItem)
      {
         if (shouldCopyIcons())
         {
            JMenuItem item = (JMenuItem) source;
            Action action = item.getAction();

            Object smallIcon = action.getValue("SmallIcon");

            if (smallIcon != null)
               putValue("SmallIcon", smallIcon);

            Object largeIcon = action.getValue("largeIcon");

            if (largeIcon != null)
               putValue("largeIcon", largeIcon);

            Object toolbarText = action.getValue("toolbarText");

            if (toolbarText != null)
               putValue("toolbarText", toolbarText);
         }
      }
   }

   /**
    * Subclasses return false to keep the button's own icons instead of following the chosen item.
    */
   protected boolean shouldCopyIcons()
   {
      return true;
   }

   @Override
   public void setEnabled(boolean enabled)
   {
      super.setEnabled(enabled);
      menu.setEnabled(enabled);
   }

   public JMenu getMenu()
   {
      return menu;
   }

   public void clickItem(int index)
   {
      // Acts as if the item at index had been chosen. The index must be within the popup's
      // components, and a component that is not a JMenuItem changes nothing.
      actionPerformed(new ActionEvent(menu.getPopupMenu().getComponent(index), 0, null));
   }

   protected JMenuItem addItem(ActionBinder action, JMenu menu)
   {
      JMenuItem item = menu.add(action);
      action.applyComponentName(item);
      return item;
   }

   /**
    * Only items already in the popup when init runs get this action as a listener.
    */
   private void addItemListeners()
   {
      JPopupMenu m = menu.getPopupMenu();
      int count = m.getComponentCount();

      for (int i = 0; i < count; i++)
      {
         Component component = m.getComponent(i);

         if (component instanceof JMenuItem)
         {
            JMenuItem item = (JMenuItem) component;
            item.addActionListener(this);
         }
      }
   }

   private void copyItemProperties(int index)
   {
      if (shouldCopyIcons())
      {
         JPopupMenu m = menu.getPopupMenu();

         // An empty menu leaves the action's values as they are. Otherwise the item at index must
         // be a JMenuItem with an action, and its values are copied over, null included.
         if (m.getComponentCount() == 0)
            return;

         JMenuItem item = (JMenuItem) m.getComponent(index);

         Action action = item.getAction();

         putValue("SmallIcon", action.getValue("SmallIcon"));
         putValue("largeIcon", action.getValue("largeIcon"));
         putValue("toolbarText", action.getValue("toolbarText"));
      }
   }

   /**
    * Hook called each time the popup is about to show, with that popup as the argument; it does
    * nothing here.
    */
   protected void onMenuShown(JPopupMenu menu)
   {
   }

   /**
    * Menu item that mirrors the enabled state and the small icon of the enclosing button; the icon is
    * taken once, when the item is created.
    */
   public class MenuAction extends JMenuItem
   {
      public MenuAction(String name)
      {
         super(name);
         setIcon((Icon) MenuToolButton.this.getValue("SmallIcon"));
         setName(MenuToolButton.this.getClass().getName());

         // Keeps the item's enabled state in step with the enclosing action's "enabled" property
         // changes.
         MenuToolButton.this.addPropertyChangeListener(evt ->
         {
            if (evt.getPropertyName().equals("enabled"))
               setEnabled((Boolean) evt.getNewValue());
         });

         setEnabled(MenuToolButton.this.isEnabled());
      }
   }
}
