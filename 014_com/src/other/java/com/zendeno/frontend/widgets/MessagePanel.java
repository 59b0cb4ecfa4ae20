/*
 * A panel that shows one message centred in its area, with the not-available icon beside the text,
 * inside a fill layout tied to the given parent view.
 */
package com.zendeno.frontend.widgets;

import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.frontend.views.widgets.panels.Base;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class MessagePanel<F extends ProfilerWindow> extends Base<F> {
   public MessagePanel(String message, AutoUpdatable<F> parent) {
      super(parent);
      this.setLayout(new MigLayout("fill"));
      JLabel label = new JLabel(message);
      label.setIcon(ViewColumn.notAvailableIcon);
      this.add(label, "align 50% 50%");
   }
}
