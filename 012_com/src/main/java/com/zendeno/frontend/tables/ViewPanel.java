/*
 * Base Swing panel for the content of a dockable view: it has a white background and a bevel
 * border by default, each turned off by overriding a method, and a listener that asks the provider
 * to update its toolbars each time the panel is shown. usesWhiteBackground and hasBorder are
 * called from the constructor, before subclass fields are set, so overrides must not depend on
 * those fields. getMenuItems and getButtons return null here, meaning the panel adds nothing,
 * unless a subclass overrides them.
 */
package com.zendeno.frontend.tables;

import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.view.DockableView;

import java.awt.Color;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public abstract class ViewPanel<Model extends GraphModel> extends JPanel {
   private DockableView<Model> provider;

   protected ViewPanel(DockableView<Model> provider) {
      this.provider = provider;
      if(this.usesWhiteBackground()) {
         this.setBackground(Color.WHITE);
      }

      if(this.hasBorder()) {
         if(this.usesWhiteBackground()) {
            Color color = Color.WHITE;
            // 1 is BevelBorder.LOWERED; the shades are made darker from white so the edge matches
            // the white background.
            this.setBorder(BorderFactory.createBevelBorder(1, color.darker(), color, color.darker().darker(), color.darker()));
         } else {
            this.setBorder(BorderFactory.createLoweredBevelBorder());
         }
      }

      this.addComponentListener(new ComponentAdapter() {
         public void componentShown(ComponentEvent event) {
            // componentShown can fire while an ancestor is still hidden, so the toolbars are only
            // updated once the panel is really on screen.
            if(ViewPanel.this.isShowing()) {
               ViewPanel.this.onShown();
            }

         }
      });
   }

   public DockableView<Model> getProvider() {
      return this.provider;
   }

   public void onShown() {
      this.provider.updateToolbars();
   }

   protected boolean usesWhiteBackground() {
      return true;
   }

   protected boolean hasBorder() {
      return true;
   }

   public JMenuItem[] getMenuItems() {
      return null;
   }

   public AbstractButton[] getButtons() {
      return null;
   }
}
