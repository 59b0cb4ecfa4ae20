/*
 * Toggle action that starts and stops recording in a connection events view, supplying the icons,
 * message texts and on-state test that ToggleAction needs. The icons and texts are fixed for every
 * instance; only isActive reads live state, from the first entry of the probe set's recording
 * flags. ToggleAction calls isActive only while the shared record action is on, to decide whether
 * this toggle shows as on.
 */
package com.zendeno.frontend.j.g.e.actions;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.display.probes.events.ConnectionEventsView;

import javax.swing.Icon;

public class OpenConnectionsAction extends ToggleAction {
   /**
    * The icons are loaded once, when the class is initialized, and shared by every instance.
    */
   private static final Icon OPEN_RECORD_16 = FrontendUtil.loadImage("record_open_connections_16.png");
   private static final Icon OPEN_RECORD_24 = FrontendUtil.loadImage("record_open_connections_24.png");
   private static final Icon OPEN_STOP_16 = FrontendUtil.loadImage("stop_open_connections_16.png");
   private static final Icon OPEN_STOP_24 = FrontendUtil.loadImage("stop_open_connections_24.png");

   public OpenConnectionsAction(ConnectionEventsView view) {
      super(view);
   }

   @Override
   protected Icon getIcon() {
      return OPEN_RECORD_16;
   }

   @Override
   protected Icon getLargeIcon() {
      return OPEN_RECORD_24;
   }

   @Override
   protected Icon getStopIcon() {
      return OPEN_STOP_16;
   }

   @Override
   protected Icon getStopLargeIcon() {
      return OPEN_STOP_24;
   }

   @Override
   protected boolean isActive() {
      // Index 0 of the recording flags is the flag this toggle mirrors, so the array must have at
      // least one entry or this call throws.
      return this.getView().getProbeContext().getProbeSet().getRecordingFlags()[0];
   }

   @Override
   public String getCommonName() {
      // A fixed name, so every instance shares it, unlike RecordEventsAction, which builds its
      // name from the probe set key.
      return "openConnections";
   }

   @Override
   protected String showOffState() {
      return FrontendMessages.getMessage("record.leaks.label");
   }

   @Override
   public String getOffName() {
      return FrontendMessages.getMessage("record.leaks.action");
   }

   @Override
   protected String getOffToolbarText() {
      return FrontendMessages.getMessage("record.leaks.toolbar");
   }

   @Override
   protected String getOffDescription() {
      return FrontendMessages.getMessage("record.leaks.description");
   }

   @Override
   public String getOnName() {
      return FrontendMessages.getMessage("stop.leaks.action");
   }

   @Override
   protected String getOnToolbarText() {
      return FrontendMessages.getMessage("stop.leaks.toolbar");
   }

   @Override
   protected String getOnDescription() {
      return FrontendMessages.getMessage("stop.leaks.description");
   }
}
