/*
 * Restricts a file chooser to .html files, passing that extension and a description looked up from
 * Messages to MultiFileFilter.
 */
package com.welneria.framework.html;

import com.welneria.framework.gui.Messages;
import com.install4j.runtime.filechooser.MultiFileFilter;

public class HtmlFileFilter extends MultiFileFilter {

  public static final String HTML_EXTENSION = ".html";

  public HtmlFileFilter() {
    super(HTML_EXTENSION, Messages.getString("file.type.html"));
  }
}
