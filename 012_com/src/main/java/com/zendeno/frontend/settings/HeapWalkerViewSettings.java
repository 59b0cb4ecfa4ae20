/*
 * Persisted heap walker options: a timeout for long operations, which defaults to 30 and which the
 * settings dialog labels in seconds, and two flags for the view helper dialog and for selection
 * steps. save writes all three into a new child of the given element. load reads them from that
 * child, passing the current values as defaults, and changes nothing when the child is missing.
 */
package com.zendeno.frontend.settings;

import com.zendeno.model.ConfigNode;

import org.jdom.Element;

public final class HeapWalkerViewSettings extends ConfigNode {
  private int timeout = 30;
  private boolean showViewHelperDialog = true;
  private boolean showSelectionSteps = false;

  public int getTimeout() {
    return timeout;
  }

  /**
   * No range check is done here; the dialog passes any integer it can parse, including zero or
   * negative values.
   */
  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public boolean isShowViewHelperDialog() {
    return showViewHelperDialog;
  }

  public void setShowViewHelperDialog(boolean showViewHelperDialog) {
    this.showViewHelperDialog = showViewHelperDialog;
  }

  public boolean isShowSelectionSteps() {
    return showSelectionSteps;
  }

  public void setShowSelectionSteps(boolean showSelectionSteps) {
    this.showSelectionSteps = showSelectionSteps;
  }


  //----- Save and load routines

  private static final String heapWalkerViewKey = "heapWalkerView",
                              timeoutKey = "timeout",
                              showViewHelperDialogKey = "showViewHelperDialog",
                              showSelectionStepsKey = "showSelectionSteps";

  public void save(Element parent) {
    Element settingsE = new Element(heapWalkerViewKey);
    writeInt(settingsE, timeoutKey, timeout);
    writeBoolean(settingsE, showViewHelperDialogKey, showViewHelperDialog);
    writeBoolean(settingsE, showSelectionStepsKey, showSelectionSteps);
    parent.addContent(settingsE);
  }

  public void load(Element parent) {
    Element settingsE = parent.getChild(heapWalkerViewKey);
    if (settingsE != null) {
      timeout = readInt(settingsE, timeoutKey, timeout);
      showViewHelperDialog = readBoolean(settingsE, showViewHelperDialogKey, showViewHelperDialog);
      showSelectionSteps = readBoolean(settingsE, showSelectionStepsKey, showSelectionSteps);
    }
  }
}
