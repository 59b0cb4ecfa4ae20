/*
 * Opens the bundled API documentation when the action fires, building a file URL for the
 * overview-summary.html page inside the directory AttachPaths.getJavadocDir returns.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.attach.AttachPaths;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.install4j.api.Util;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.MalformedURLException;

public class ApiDocumentationAction extends ToolbarAction {
  public ApiDocumentationAction() {
    // NAME is used as the menu label and SHORT_DESCRIPTION as the tooltip, both read from the
    // message bundle.
    putValue(NAME, FrontendMessages.getMessage("api.documentation.action"));
    putValue(SMALL_ICON, FrontendUtil.spacerIcon);
    putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("api.documentation.description"));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    try {
      // If the file cannot be turned into a URL, the stack trace is only printed and the user sees
      // nothing.
      Util.showUrl(new File(AttachPaths.getJavadocDir(), "overview-summary.html").toURI().toURL());
    } catch (MalformedURLException ex) {
      ex.printStackTrace();
    }
  }
}
