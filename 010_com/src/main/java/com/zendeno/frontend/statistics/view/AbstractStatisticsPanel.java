/*
 * Base for Swing panels shown as cards in a view. Each panel keeps its owning view and asks that
 * owner for a refresh through onShown when it becomes visible. The constructor reads isBordered to
 * decide on a separator-coloured line border. The menu, status and content accessors return null
 * here, so a caller can tell that no entry was supplied.
 */
package com.zendeno.frontend.statistics.view;

import com.welneria.framework.gui.ContentComponentProvider;
import com.welneria.framework.gui.toolbar.MenuItemSource;
import com.welneria.framework.gui.toolbar.ToolBarItemSource;
import com.install4j.runtime.beans.LazyUiManagerColor;
import com.zendeno.frontend.view.ProfileContext;
import com.zendeno.frontend.export.ViewBase;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/** Base class for the panels that are shown as cards in statistics views. The menu and status methods return
  null by default, subclasses can override them to supply their own entries. */
public abstract class AbstractStatisticsPanel
   <F extends ProfileContext>
   extends JPanel implements ContentComponentProvider
{
   private ViewBase<F> owner;

   protected AbstractStatisticsPanel(ViewBase<F> owner_) {
      owner = owner_;

      setOpaque(false);

      // isBordered is called from this constructor, so an override runs before the subclass's own
      // fields are assigned and must not read them.
      if (isBordered())
         setBorder(BorderFactory.createLineBorder(new LazyUiManagerColor("Separator.foreground")));

      addComponentListener(new ComponentAdapter() {
         @Override
         public void componentShown(ComponentEvent e) {
            // componentShown can fire while an ancestor is still hidden. The isShowing check lets
            // onShown, and with it refresh, run only when the panel is actually on screen.
            if (isShowing())
               onShown();
         }
      });
   }

   protected void onShown() {
      refresh();
   }

   public ViewBase<F> getOwner() {
      return owner;
   }

   public void refresh() {
      owner.requestRefresh();
   }

   protected boolean isBordered() {
      return false;
   }

   public MenuItemSource getHeaderMenu() {
      return null;
   }

   public MenuItemSource getToolbarMenu() {
      return null;
   }

   public ToolBarItemSource getStatusInfo() {
      return null;
   }

   @Override
   public JComponent getContentComponent() {
      return null;
   }

}
