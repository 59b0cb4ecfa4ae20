/*
 * Base for recording toggles in an events view: subclasses give icons, texts and isActive, and
 * this class keeps the toggle in step with the probe context's shared record action. Any property
 * change on that record action runs refreshState, which enables the toggle only while the record
 * action is both enabled and on, and forces the toggle off while recording is off.
 */
package com.zendeno.frontend.j.g.e.actions;

import com.welneria.framework.gui.BaseFrame;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.views.toolbar.freeze.CommonNameAction;
import com.zendeno.frontend.display.probes.events.EventsView;
import com.zendeno.frontend.display.probes.recording.RecordingAction;

public abstract class ToggleAction extends CommonNameAction {
   private final EventsView view;

   public ToggleAction(EventsView<?, ?> view) {
      super(view.getFrontend());
      this.view = view;
      this.getState().addPropertyChangeListener((e) -> {
         this.refreshState();
      });
      // Runs after the view field is assigned, because refreshState reaches the record action
      // through the view.
      this.initialize();
   }

   @Override
   protected void initialize() {
      super.initialize();
      this.refreshState();
   }

   protected abstract boolean isActive();

   private void refreshState() {
      RecordingAction state = this.getState();
      this.setEnabled(state.isEnabled() && state.isOn());
      if (!state.isOn()) {
         this.setOn(false);
      } else {
         // Only when recording is on does the subclass's isActive decide the toggle state.
         this.setOn(this.isActive());
      }

   }

   private RecordingAction getState() {
      return this.view.getProbeContext().getControls().getRecordAction();
   }

   @Override
   protected void onToggled(boolean isOn, BaseFrame persistentFrame) {
      // Toggling just forwards the new state to the view; buildRequest returns null, so no
      // bookmark request is made.
      this.view.setRecordingEnabled(isOn);
   }

   @Override
   protected BookmarkType buildRequest(boolean on) {
      return null;
   }

   protected EventsView getView() {
      return this.view;
   }
}
