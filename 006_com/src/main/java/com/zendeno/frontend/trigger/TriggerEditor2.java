package com.zendeno.frontend.trigger;

import com.zendeno.frontend.settings.triggers.editor.SavedPage;
import com.zendeno.frontend.config.triggers.TriggerModel;

/**
 * Common base of the trigger wizard pages; narrows the page model to a TriggerModel.
 */
public abstract class TriggerEditor2 extends SavedPage {

  protected TriggerEditor2(TriggerModel model, String className) {
    super(model, className);
  }

  public TriggerModel getModel() {
    // The cast fails if the page was built with a model that is not a TriggerModel.
    return (TriggerModel)getPageModel();
  }

}
