/*
 * A menu titled "Sort " plus the source's title that rebuilds its items from the SortSource each
 * time it opens. Every enabled MoveItemAction becomes a radio item in one ButtonGroup, so at most
 * one item shows as selected; a null option list leaves the menu empty.
 */
package com.zendeno.frontend.widgets;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.view.detail.action.MoveItemAction;

import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class SortMenu extends JMenu {
   public SortMenu(SortSource source) {
      super("Sort " + source.getTitle());
      this.setIcon(IconLoader.SORT_ICON);
      this.addMenuListener(new MenuListener() {
         public void menuSelected(MenuEvent e) {
            // This runs on every menu selection, so clearing first keeps items from piling up
            // across openings.
            SortMenu.this.removeAll();
            ButtonGroup group = new ButtonGroup();
            List<MoveItemAction> entries = source.getSortOptions();
            if (entries != null) {
               for (MoveItemAction entry : entries) {
                  // Disabled options are left out entirely rather than shown greyed.
                  if (entry.isEnabled()) {
                     JRadioButtonMenuItem button = new JRadioButtonMenuItem(entry);
                     SortMenu.this.add(button);
                     group.add(button);
                  }
               }
            }

         }

         public void menuDeselected(MenuEvent e) {
         }

         public void menuCanceled(MenuEvent e) {
         }
      });
   }
}
