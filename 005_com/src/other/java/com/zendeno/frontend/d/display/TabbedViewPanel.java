/*
 * Group panel that shows its ViewPanel sections as tabs along the bottom of the content card. Each
 * tab holds a view's undock holder, and findSectionFor maps a tab component back to its view; a
 * tab change refreshes the selected view or, with no tab selected, clears the owner's data and
 * action bindings. The tab pane is created in buildComponents, placed in layoutComponents and
 * given its listeners in bindListeners, following the base panel's init order. Mouse handling
 * opens a view's popup menu over its tab and routes middle clicks to an overridable hook.
 */
package com.zendeno.frontend.d.display;

import com.welneria.framework.gui.DataHolder;
import com.welneria.framework.gui.FocusHighlighter;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.menu.ActiveViewHolder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class TabbedViewPanel<F extends ActiveViewHolder>
   extends FilterSectionPanel<F>
   implements ChangeListener
{
   private SeparatedTabbedPane tabbedPane;

   public TabbedViewPanel(F owner, DetailColumn<F> policy)
   {
      super(owner, policy);
   }

   public String getSelectedViewName()
   {
      // Null when no tab is selected or the selected component maps to no view.
      ViewPanel selectedView = findSectionFor((Component) tabbedPane.getSelectedComponent());
      return (selectedView != null) ? selectedView.getTitle() : null;
   }

   @Override
   public void stateChanged(ChangeEvent e)
   {
      // Only selection changes of the tab pane itself are handled.
      if (e.getSource() == tabbedPane) {
         updateSelection();
      }
   }

   /**
    * A selected tab gets its view refreshed, which installs that view's bindings; with nothing
    * selected, the owner's data holder and action are cleared and this panel's menus and buttons
    * removed.
    */
   protected void updateSelection()
   {
      Component selectedComponent = tabbedPane.getSelectedComponent();
      if (selectedComponent != null) {
         findSectionFor(selectedComponent).refresh();
      } else {
         getOwner().getDataBinding().setDataHolder((DataHolder) null);
         getOwner().getActionBinding().setAction((Action) null);
         detach();
      }
   }

   /**
    * Refreshes this group first, then the selected view only when the policy applies; while the
    * group shows its header instead of its tabs, the selected view is left alone.
    */
   @Override
   public void refresh()
   {
      super.refresh();

      if (getPolicy().isApplicable(this)) {
         ViewPanel viewPanel = findSectionFor((Component) tabbedPane.getSelectedComponent());
         if (viewPanel != null) {
            viewPanel.refresh();
         }
      }
   }

   /**
    * Finds the view through each tab's undock holder and selects its tab, also bringing its
    * floating window to the front when undocked; focus goes to the tab pane even when no tab
    * matches.
    */
   @Override
   public void showSection(ViewPanel<F> view)
   {
      for (int i = 0; i < tabbedPane.getTabCount(); i++) {
         ViewPanel.UndockHolder undockHolder = (ViewPanel.UndockHolder) tabbedPane.getComponentAt(i);
         if (undockHolder.getView() == view) {
            tabbedPane.setSelectedIndex(i);
            if (view.isUndocked()) {
               view.getDockWindow().toFront();

            }
            break;
         }
      }
      tabbedPane.requestFocus();
   }

   /**
    * Registers the view as a section before adding its tab, then makes the holder and its children
    * transparent.
    */
   protected void addView(String title, Icon icon, ViewPanel<F> view)
   {
      addSection(view);
      tabbedPane.addTab(title, icon, view);
      SwingUtils.makeTransparentRecursive(view.getUndockHolder());
   }

   protected int getSelectedIndex()
   {
      return tabbedPane.getSelectedIndex();
   }

   protected int getTabCount()
   {
      return tabbedPane.getTabCount();
   }

   protected ViewPanel<F> getSelectedView()
   {
      return findSectionFor((Component) tabbedPane.getSelectedComponent());
   }

   /**
    * Removing a tab can leave the selected index number unchanged; for example, removing tab 1 of
    * three while tab 1 is selected puts the old tab 2 at index 1. In that case the selection is
    * refreshed directly, whether or not the view at that index changed.
    */
   protected void removeView(ViewPanel<F> view)
   {
      int selectedIndex = getSelectedIndex();

      tabbedPane.remove(view.getUndockHolder());
      removeSection(view);

      if (selectedIndex == getSelectedIndex()) {
         updateSelection();
      }
   }

   protected void setViewTitle(String title, ViewPanel<F> view)
   {
      setTitleAt(title, tabbedPane.indexOfComponent(view.getUndockHolder()));
   }

   protected void setTitleAt(String title, int index)
   {
      tabbedPane.setTitleAt(index, title);
   }

   protected void setSelectedView(ViewPanel<F> view)
   {
      tabbedPane.setSelectedComponent(view.getUndockHolder());
   }

   @Override
   protected void buildComponents()
   {
      super.buildComponents();

      tabbedPane = new SeparatedTabbedPane(SwingConstants.BOTTOM);
   }

   @Override
   protected void layoutComponents()
   {
      super.layoutComponents();

      getContentPanel().add(tabbedPane, BorderLayout.CENTER);
   }

   @Override
   protected void bindListeners()
   {
      super.bindListeners();

      tabbedPane.addChangeListener(this);
      tabbedPane.addMouseListener(new MouseAdapter()
      {
         @Override
         public void mousePressed(MouseEvent e)
         {
            if (e.isPopupTrigger()) {
               showPopup(e);
            } else if (e.getButton() == MouseEvent.BUTTON2) {
               handleMiddleClick(e);
            }
         }

         @Override
         public void mouseReleased(MouseEvent e)
         {
            if (e.isPopupTrigger()) {
               showPopup(e);
            }
         }
      });
   }

   private void showPopup(MouseEvent e)
   {
      int x = e.getX();
      int y = e.getY();
      // A negative index means the click was not on a tab.
      int index = tabbedPane.indexAtLocation(x, y);
      if (index < 0) {
         return;
      }

      ViewPanel view = findSectionFor((Component) tabbedPane.getComponentAt(index));

      JPopupMenu popupMenu = view.getPopupMenu();
      // An empty popup menu is not shown.
      if (popupMenu.getComponentCount() > 0) {
         popupMenu.show(this, x, y);
      }
   }

   private void handleMiddleClick(MouseEvent e)
   {
      int index = tabbedPane.indexAtLocation(e.getX(), e.getY());
      if (index < 0) {
         return;
      }

      onMiddleClick(findSectionFor((Component) tabbedPane.getComponentAt(index)));
   }

   protected void onMiddleClick(ViewPanel<F> viewPanel)
   {
   }

   /**
    * Stops at the last tab rather than wrapping; with no tabs the index is -1 and nothing changes.
    */
   public void selectNext()
   {
      int selectedIndex = tabbedPane.getSelectedIndex();
      if (selectedIndex < tabbedPane.getTabCount() - 1) {
         tabbedPane.setSelectedIndex(selectedIndex + 1);
      }
   }

   /**
    * Stops at the first tab; an index of 0 or -1 leaves the selection as it is.
    */
   public void selectPrevious()
   {
      int selectedIndex = tabbedPane.getSelectedIndex();
      if (selectedIndex > 0) {
         tabbedPane.setSelectedIndex(selectedIndex - 1);
      }
   }

   /**
    * A first call focuses the tab strip, and a second one, while the strip has focus, moves into
    * the selected view's content. The highlight is queued so it runs after the focus change has
    * been processed.
    */
   public void focusSelected()
   {
      if (tabbedPane.hasFocus()) {
         getSelectedView().requestContentFocus();
      } else {
         tabbedPane.requestFocusInWindow();
      }

      EventQueue.invokeLater(FocusHighlighter::highlightFocusOwner);
   }
}
