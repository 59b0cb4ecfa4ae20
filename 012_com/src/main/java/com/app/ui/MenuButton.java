/*
 * Toggle button that opens a JMenu's popup directly beneath itself, showing the menu's text left
 * of a menu icon. Its selection tracks the popup: selecting shows the popup and deselecting hides
 * it. When the popup closes, it deselects the button and stamps the time, so the press that closed
 * it can be recognised.
 */
package com.app.ui;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JToggleButton;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class MenuButton extends JToggleButton
{
  private static final Icon MENU_ICON = ToolButtons.loadIcon("menu_12.png");

  private JMenu menu;
  private long popupHideTime;
  private long elapsedSinceHide;

  public MenuButton(JMenu menu)
  {
    this.menu = menu;
    setText(menu.getText());
    setIcon(MENU_ICON);
    setHorizontalTextPosition(LEFT);
    // Pinning the minimum and maximum to the preferred size stops layouts from stretching the
    // button.
    Dimension d = getPreferredSize();
    setMinimumSize(d);
    setMaximumSize(d);

    setFocusable(false);

    addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent e)
      {
        // popupHideTime starts at 0, so before any hide this value is huge and the first click
        // opens the popup.
        elapsedSinceHide = System.currentTimeMillis() - popupHideTime;
      }
    });

    addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if (isSelected())
        {
          //  The popup menu automatically hides when you press the button so
          //  don't show it in that case or it reappears.
          if (elapsedSinceHide < 80)
          {
            setSelected(false);
          }
          else
          {
            Rectangle b = getBounds();
            // Bounds are in the parent's coordinates, so showing relative to the parent puts the
            // popup's top-left at the button's bottom-left corner.
            menu.getPopupMenu().show(MenuButton.this.getParent(), b.x, b.y + b.height);
          }
        }
        else
        {
          menu.setPopupMenuVisible(false);
        }
      }
    });

    menu.getPopupMenu().addPopupMenuListener(new PopupMenuListener()
    {
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
      {
        if (isSelected())
        {
          setSelected(false);
          popupHideTime = System.currentTimeMillis();
        }
      }

      public void popupMenuWillBecomeVisible(PopupMenuEvent e)
      {
      }

      public void popupMenuCanceled(PopupMenuEvent e)
      {
      }
    });
  }

  public void setEnabled(boolean b)
  {
    super.setEnabled(b);
    menu.setEnabled(b);
  }

  public JMenu getMenu()
  {
    return menu;
  }
}
