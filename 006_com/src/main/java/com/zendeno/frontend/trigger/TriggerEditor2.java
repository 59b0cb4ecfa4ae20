package com.zendeno.frontend.trigger;

import com.zendeno.frontend.settings.triggers.editor.SavedPage;
import com.zendeno.frontend.triggers.TriggerEditDialog;

/**
 * Common base of the trigger wizard pages; narrows the page model to a TriggerEditDialog.
 */
public abstract class TriggerEditor2 extends SavedPage {

  protected TriggerEditor2(TriggerEditDialog model, String className) {
    super(model, className);
  }

  public TriggerEditDialog getModel() {
    // The cast fails if the page was built with a model that is not a TriggerEditDialog.
    return (TriggerEditDialog)getWizard();
  }

}
