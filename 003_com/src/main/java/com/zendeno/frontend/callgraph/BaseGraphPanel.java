/*
 * Makes the call graph dialog's wizard steps resizable, with no description text.
 */
package com.zendeno.frontend.callgraph;

import com.welneria.framework.wizard.WizardStep;

public abstract class BaseGraphPanel extends WizardStep {

  public BaseGraphPanel(CallGraphDialog dlg, String helpId) {
    super(dlg, helpId);
  }

  @Override
  public String getDescription() {
    return null;
  }

  @Override
  protected boolean isResizable() {
    return true;
  }
}
