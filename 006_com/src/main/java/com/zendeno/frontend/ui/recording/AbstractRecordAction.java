/*
 * Derives every name, toolbar text and tooltip of a record toggle from one item name supplied by
 * subclasses, with an optional qualifier added to the first toolbar word. Idle texts start with
 * "Record", recording texts with "Stop" or "Stop Recording".
 */
package com.zendeno.frontend.ui.recording;

import com.welneria.framework.platform.StringUtils;
import com.zendeno.frontend.FrontendFrame;

public abstract class AbstractRecordAction extends ToggleRecordingAction {

  public AbstractRecordAction(FrontendFrame owner) {
    super(owner);
  }

  protected abstract String getItemName();

  protected abstract String getToolbarItemName();

  @Override
  protected void initState() {
    super.initState();
    // Must keep calling super first, since the parent sets the idle appearance and disables the
    // action before these extra keys are added.
    putValue(COMMON_NAME_KEY, StringUtils.capitalize(getItemName()));
    putValue("componentName", "record");
  }

  @Override
  protected String getIdleName() {
    return "Record " + StringUtils.capitalizeWords(getItemName());
  }

  @Override
  protected String[] getIdleToolbarText() {
    // Toolbar text has two lines; the qualifier is appended with no space, so a subclass qualifier
    // must include any leading space it needs.
    return new String[] {"Record" + getQualifier(), getToolbarItemName()};
  }

  protected String getQualifier() {
    return "";
  }

  @Override
  protected String getIdleTooltip() {
    return "Record " + getItemName();
  }

  @Override
  protected String getRecordingName() {
    return "Stop Recording " + StringUtils.capitalizeWords(getItemName());
  }

  @Override
  protected String[] getRecordingToolbarText() {
    return new String[] {"Stop" + getQualifier(), getToolbarItemName()};
  }

  @Override
  protected String getRecordingTooltip() {
    return "Stop recording " + getItemName();
  }

}
