/*
 * Adds a formatted common label to a record toggle action and lets callers switch it off and
 * disable it in one step.
 */
package com.zendeno.frontend.views.toolbar.freeze;

import com.welneria.framework.util.ArgumentSplitter;
import com.zendeno.frontend.MainWindow;

/**
 * Record toggle action that additionally publishes a common name.
 */
public abstract class CommonNameAction extends RecordToggleAction
{
  public CommonNameAction(MainWindow session)
  {
    super(session);
  }

  protected abstract String getCommonLabel();

  public void deactivate()
  {
    this.setEnabled(false);
    this.setRecordingState(false);
  }

  @Override
  protected void initialize()
  {
    super.initialize();

    // Stored under the same key as PROPERTY_COMMON_NAME, after the base initialization has shown
    // the off state.
    putValue("commonName", ArgumentSplitter.format(getCommonLabel()));
  }
}
