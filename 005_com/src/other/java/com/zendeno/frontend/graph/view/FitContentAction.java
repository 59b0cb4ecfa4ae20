/*
 * Action that calls fitContent on its graph panel, with name and tooltip from the message bundle.
 * Both icons are loaded once per class and shared by all instances.
 */
package com.zendeno.frontend.graph.view;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class FitContentAction extends GraphAction {
   private static final Icon largeIcon = DialogUtil.loadIcon("zoom_fit_24.png");
   private static final Icon smallIcon = DialogUtil.loadIcon("zoom_fit_16.png");

   public FitContentAction(GraphPanel graph) {
      super(graph);
      this.configure();
   }

   public FitContentAction() {
      this.configure();
   }

   /**
    * Both constructors run this, so an instance without a panel gets the same name, tooltip and
    * icons.
    */
   private void configure() {
      this.putValue("Name", FrontendMessages.getMessage("fit.content.action"));
      this.putValue("ShortDescription", FrontendMessages.getMessage("fit.content.description"));
      this.putValue("SmallIcon", smallIcon);
      this.putValue("largeIcon", largeIcon);
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      this.graph.fitContent();
   }
}
