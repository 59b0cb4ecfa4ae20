/*
 * Chooser built from the script editor's trigger dialog name, description and the dialog itself;
 * it is always visible and uses the owning editor as its component.
 */
package com.zendeno.frontend.probe.tracking;

import com.zendeno.frontend.config.common.chooser.ChooserBase;

import javax.swing.JComponent;

class ScriptChooser extends ChooserBase {

  final ScriptEditor owner;

  ScriptChooser(ScriptEditor owner) {
    super(owner.getTriggerEditor().getName(), owner.getTriggerEditor().getDescription(), owner.getTriggerEditor());
    this.owner = owner;
    addListener(this);
  }

  @Override
  protected boolean isAlwaysVisible() {
    return true;
  }

  @Override
  protected JComponent getComponent() {
    return owner;
  }

}
