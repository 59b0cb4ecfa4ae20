/*
 * A toolbar action bound to one mark kind and one mark spec. Its name, tooltip, icon and shortcut
 * come from both, and performing it calls host.mark with that pair.
 */
package com.zendeno.frontend.monitor.popup.action;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.monitor.popup.MarkHost;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class MarkAction extends ToolbarAction {
  private MarkHost host;
  private MarkHost.MarkKind kind;
  private MarkHost.MarkSpec spec;

  public MarkAction(MarkHost host, MarkHost.MarkKind kind, MarkHost.MarkSpec spec) {
    this.host = host;
    this.kind = kind;
    this.spec = spec;

    // The kind formats the spec's text, and the shortcut joins the spec's key code with the kind's
    // modifiers. The same spec under another kind therefore gets a different label and
    // accelerator.
    String text = kind.format(spec.getText());
    putValue(Action.NAME, text);
    putValue(Action.SHORT_DESCRIPTION, text);
    putValue(Action.SMALL_ICON, spec.getIcon());
    putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(spec.getKeyCode(), kind.getModifiers()));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    host.mark(kind, spec);
  }

  public MarkHost.MarkSpec getSpec() {
    return spec;
  }
}
