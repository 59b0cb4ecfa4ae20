/*
 * Fills in every idle and active text of RecordAction from two names supplied by subclasses. For a
 * target name "heap data" and short name "Heap", the toolbar reads Record/Heap or Stop/Heap. The
 * menu names use the capitalised target name and the tooltips use it as given.
 */
package com.zendeno.frontend.recording;

import com.zendeno.frontend.MainWindow;
import com.welneria.framework.util.TextUtils;

public abstract class TargetRecordAction extends RecordAction
{
  public TargetRecordAction(MainWindow context)
  {
    super(context);
  }

  protected abstract String getTargetName();

  protected abstract String getTargetShortName();

  @Override
  protected String getIdleName()
  {
    return "Record " + TextUtils.capitalize(getTargetName());
  }

  @Override
  protected String[] getIdleToolbarText()
  {
    return new String[]{"Record", getTargetShortName()};
  }

  @Override
  protected String getIdleTooltip()
  {
    return "Record " + getTargetName();
  }

  @Override
  protected String getActiveName()
  {
    return "Stop Recording " + TextUtils.capitalize(getTargetName());
  }

  @Override
  protected String[] getActiveToolbarText()
  {
    return new String[]{"Stop", getTargetShortName()};
  }

  @Override
  protected String getActiveTooltip()
  {
    return "Stop recording " + getTargetName();
  }
}
