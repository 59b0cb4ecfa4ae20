/*
 * Action binder that adds a focus listener to each tree component the superclass creates, so that
 * giving a tree focus switches the data source's host to the HOTSPOTS tab.
 */
package com.zendeno.frontend.calltree.view;

import com.welneria.framework.gui.expansion.ServerAddress;
import com.zendeno.frontend.settings3.JfrEventsSettingsDialog;
import com.zendeno.frontend.calltree2.CallTreeActionBinder;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.eventcalc.EventsView;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

public class FocusTrackingPanel extends CallTreeActionBinder {
   private final EventsView dataSource;

   public FocusTrackingPanel(CallTreeContext context, EventsView dataSource) {
      super(context);
      this.dataSource = dataSource;
   }

   @Override
   protected ServerAddress createTreeComponent(String key, ThreadTreeModel model, CallTreeContext managerData) {
      ServerAddress result = super.createTreeComponent(key, model, managerData);
      // Each created component gets its own listener, added after the superclass has finished
      // building it.
      result.addFocusListener(new FocusAdapter() {
         @Override
         public void focusGained(FocusEvent e) {
            // Switching tabs on focus keeps the host's tab selection in line with the tree the
            // user is working in.
            FocusTrackingPanel.this.dataSource.getHost().selectTab(JfrEventsSettingsDialog.EventTab.HOTSPOTS);
         }
      });
      return result;
   }
}
