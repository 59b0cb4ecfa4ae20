/*
 * Describes the object scope in a single line of text, with no detail rows and no HTML details.
 */
package com.zendeno.frontend.panel;

import com.zendeno.frontend.heapwalker.ComponentBase;

import java.awt.GridBagConstraints;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.JPanel;

public class ObjectScope extends ComponentBase {

  private boolean fullGc;
  private boolean recordedOnly;

  public ObjectScope(boolean fullGc, boolean recordedOnly) {
    this.fullGc = fullGc;
    this.recordedOnly = recordedOnly;
  }

  /**
   * The two flags give four possible titles. For example, recordedOnly false with fullGc true
   * gives "All objects after full GC".
   */
  protected String getValueText() {
    StringBuffer retval = new StringBuffer();
    if (recordedOnly) {
      retval.append("Recorded");
    }
    else {
      retval.append("All");
    }
    retval.append(" objects");
    if (fullGc) {
      retval.append(" after full GC");
    }
    return retval.toString();
  }

  /**
   * Adds nothing, because the title carries the whole scope.
   */
  protected void addDetails(JPanel panel, GridBagConstraints gc) {
  }

  protected void writeDetailsHtml(PrintWriter out, File indexFile) {
  }
}
