/*
 * A JButton that drops a popup menu below itself when pressed and stays pressed until the popup
 * closes. The popup is either passed in or built on first use by createMenuSource, which runs at
 * most once. A custom model shows the popup on press and holds the pressed and rollover looks
 * while the popup is open. It also reads a static one-shot flag shared by all instances for right
 * alignment.
 */
package com.welneria.framework.gui;

import java.awt.Rectangle;

import javax.swing.DefaultButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class PopupButton extends JButton
{
   /**
    * One-shot flag for all PopupButtons; the next press that shows a popup reads it and clears it.
    */
   private static boolean alignPopupRight;

   public static synchronized void alignNextPopupRight() {
      alignPopupRight = true;
   }

   public static final Icon SCROLL_DOWN_ICON = CommonIcons.svgIcon("scroll_down.svg", 12);

   private JPopupMenu popup;
   /**
    * Set after the first call to createMenuSource, so that method is not called again, even when
    * it returned null.
    */
   private boolean menuCreated = false;

   public PopupButton(String text, JPopupMenu source)
   {
      super(text);
      popup = source;

      if (isPopupEnabled())
         setupButton();
   }

   public PopupButton(String text, MenuSourceProvider provider, JPopupMenu component)
   {
      this(text, provider.getIcon(), component);
   }

   public PopupButton(String text, Icon icon, JPopupMenu source)
   {
      super(text, icon);
      popup = source;

      if (isPopupEnabled())
         setupButton();
   }

   public PopupButton(Icon icon, JPopupMenu source)
   {
      super(icon);
      popup = source;

      if (isPopupEnabled())
         setupButton();
   }

   /**
    * Subclasses return false to keep the default button model and skip everything setupButton
    * installs.
    */
   protected boolean isPopupEnabled()
   {
      return true;
   }

   @Override
   public void setEnabled(boolean b)
   {
      super.setEnabled(b);

      if (popup != null)
         popup.setEnabled(b);
   }

   public JPopupMenu getPopupMenu()
   {
      return getOrCreateMenu();
   }

   protected void setupButton()
   {
      setModel(new PopupButtonModel());

      if (getText() == null || getText().isEmpty())
         ToolbarAction.applyStandardSize(this);

      // The extra toolbar styling applies only to the shared ellipsis icon with null text; the
      // icon is compared by identity.
      if (getIcon() == CommonIcons.ellipsisIcon && getText() == null)
         IconLoader.styleToolbarButton(this);

      if (popup != null)
         ComponentConfigurer.registerComponent(popup);
   }

   private JPopupMenu getOrCreateMenu()
   {
      // When a popup was passed in, createMenuSource is never called.
      if (popup == null && !menuCreated)
      {
         popup = createMenuSource();

         if (popup != null)
            ComponentConfigurer.registerComponent(popup);

         menuCreated = true;
      }

      return popup;
   }

   protected JPopupMenu createMenuSource()
   {
      return null;
   }

   protected void onPopupShown()
   {
   }

   private class PopupButtonModel extends DefaultButtonModel
   {
      private boolean hiding = false;
      private boolean rolloverState = false;
      private boolean listenerAdded = false;

      @Override
      public void setPressed(boolean b)
      {
         if (b)
         {
            super.setPressed(true);

            Rectangle bounds = getBounds();
            JPopupMenu menu = getOrCreateMenu();

            if (menu != null)
            {
               // The listener is added once per model, on the first press that finds a menu,
               // because the menu may not exist before then.
               if (!listenerAdded)
               {
                  menu.addPopupMenuListener(new PopupMenuListener()
                  {
                     @Override
                     public void popupMenuWillBecomeVisible(PopupMenuEvent e)
                     {
                        onPopupShown();
                     }

                     @Override
                     public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
                     {
                        hiding = true;

                        if (isPressed())
                           setPressed(false);

                        if (isRollover())
                           setRollover(rolloverState);

                        hiding = false;
                     }

                     @Override
                     public void popupMenuCanceled(PopupMenuEvent e)
                     {
                     }
                  });

                  listenerAdded = true;
               }

               int x;

               if (alignPopupRight)
               {
                  // Right alignment: bounds.x 10, width 20 and menu width 120 give x = 10 + 20 -
                  // 120 = -90, so the menu ends at the button's right edge.
                  x = bounds.x + bounds.width - menu.getPreferredSize().width;
                  alignPopupRight = false;
               }
               else
               {
                  x = bounds.x;
               }

               menu.show(getParent(), x, bounds.y + bounds.height);
            }
         }
         else
         {
            // A release is ignored while the popup is visible, so the button stays pressed; the
            // popup listener sets hiding and releases it when the menu closes. With no menu, a
            // release always passes.
            if (hiding || getOrCreateMenu() == null || !getOrCreateMenu().isVisible())
               super.setPressed(false);
         }
      }

      @Override
      public void setRollover(boolean b)
      {
         rolloverState = b;

         // Rollover can be switched off only when no popup is showing or while hiding. The
         // requested state is kept and restored on hide.
         if (hiding || b || getOrCreateMenu() == null || !getOrCreateMenu().isVisible())
            super.setRollover(b);
      }
   }
}
