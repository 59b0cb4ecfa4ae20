/*
 * Lets the attach dialog start a remote-attach session: a RemoteSessionPanel is filled from the
 * stored remote-attach settings when the panel is built, and createSession copies its inputs into
 * a new temporary session and writes them back to those settings.
 */
package com.zendeno.frontend.attach.ui;

import com.welneria.common.ui.ConfigPanel;
import com.zendeno.attach.AttachableVm;
import com.zendeno.frontend.attach.AttachPanelType;
import com.zendeno.frontend.common.remote.RemoteSessionPanel;
import com.zendeno.session.Session;
import com.zendeno.session.SettingsStore;
import com.zendeno.session.config.SessionType;

import net.miginfocom.swing.MigLayout;

public class RemoteAttachPanel extends AbstractAttachPanel {
   private RemoteSessionPanel sessionSelector;

   /**
    * The selector must exist before layoutComponents adds it, so these two calls keep this order.
    */
   public RemoteAttachPanel(AttachDialog parent) {
      super(parent);
      this.initSessionSelector();
      this.layoutComponents();
   }

   private void initSessionSelector() {
      this.sessionSelector = new RemoteSessionPanel(ConfigPanel.PanelStyle.FULL, true);
      this.sessionSelector.loadFrom(SettingsStore.getInstance().getRemoteAttachSettings());
   }

   private void layoutComponents() {
      this.setLayout(new MigLayout("wrap, insets 0", "[grow]"));
      this.add(this.sessionSelector, "growx");
   }

   @Override
   public Session createSession() {
      Session session = new Session();
      session.setTemporary(true);
      session.setName("Remote attach");
      session.setSessionType(SessionType.REMOTE_ATTACH);
      session.setPresetIndex(5);
      // applyTo fills the session from the panel's inputs, and storing and saving right after
      // means the next panel built here loads what was entered this time.
      this.sessionSelector.applyTo(session);
      this.sessionSelector.storeTo(SettingsStore.getInstance().getRemoteAttachSettings());
      SettingsStore.getInstance().save();
      return session;
   }

   @Override
   public AttachPanelType getType() {
      return AttachPanelType.TYPE_ATTACH_REMOTE;
   }

   @Override
   public void onShow() {
   }

   /**
    * Always ready, so whether the entered data is usable is left to isInputValid, which defers to
    * the session panel.
    */
   @Override
   public boolean isReady() {
      return true;
   }

   @Override
   public boolean isInputValid() {
      return this.sessionSelector.isInputValid();
   }

   @Override
   public AttachableVm getSelectedVm() {
      return null;
   }
}
