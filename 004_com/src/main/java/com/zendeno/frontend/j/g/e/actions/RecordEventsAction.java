/*
 * Toggle action that starts and stops event recording for an events view, supplying ToggleAction
 * with record and stop icons, localized texts and the test for whether recording is running. Both
 * isActive and getCommonName read the probe set reached through the view's probe context, so they
 * reflect that probe set at the moment of each call rather than a value cached at construction.
 */
package com.zendeno.frontend.j.g.e.actions;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.display.probes.events.EventsView;

import javax.swing.Icon;

public class RecordEventsAction extends ToggleAction {
   private static final Icon RECORD_16 = FrontendUtil.loadImage("record_events_16.png");
   private static final Icon RECORD_24 = FrontendUtil.loadImage("record_events_24.png");
   private static final Icon STOP_16 = FrontendUtil.loadImage("stop_events_16.png");
   private static final Icon STOP_24 = FrontendUtil.loadImage("stop_events_24.png");

   public RecordEventsAction(EventsView view) {
      super(view);
   }

   @Override
   protected Icon getIcon() {
      return RECORD_16;
   }

   @Override
   protected Icon getLargeIcon() {
      return RECORD_24;
   }

   @Override
   protected Icon getStopIcon() {
      return STOP_16;
   }

   @Override
   protected Icon getStopLargeIcon() {
      return STOP_24;
   }

   @Override
   protected boolean isActive() {
      // Read on every state refresh, so the toggle follows the probe set's event-recording flag as
      // it changes.
      return this.getView().getProbeContext().getProbeSet().isRecordingEvents();
   }

   @Override
   public String getCommonName() {
      // The probe set key plus a suffix gives each probe set its own name; a key of abc yields
      // abc_events.
      return this.getView().getProbeContext().getProbeSet().getKey() + "_events";
   }

   @Override
   protected String showOffState() {
      return FrontendMessages.getMessage("record.events.label");
   }

   @Override
   public String getOffName() {
      return FrontendMessages.getMessage("record.events.action");
   }

   @Override
   protected String getOffToolbarText() {
      return FrontendMessages.getMessage("record.events.toolbar");
   }

   @Override
   protected String getOffDescription() {
      return FrontendMessages.getMessage("record.events.description");
   }

   @Override
   public String getOnName() {
      return FrontendMessages.getMessage("stop.events.action");
   }

   @Override
   protected String getOnToolbarText() {
      return FrontendMessages.getMessage("stop.events.toolbar");
   }

   @Override
   protected String getOnDescription() {
      return FrontendMessages.getMessage("stop.events.description");
   }
}
