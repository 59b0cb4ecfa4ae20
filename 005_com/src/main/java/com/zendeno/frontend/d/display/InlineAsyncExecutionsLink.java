/*
 * Hyperlink in a styled label whose text is the localized async-executions label.
 */
package com.zendeno.frontend.d.display;

import com.welneria.framework.gui.hyperlink.StyledLabelHyperlink;
import com.zendeno.frontend.FrontendMessages;

public class InlineAsyncExecutionsLink extends StyledLabelHyperlink {
  public InlineAsyncExecutionsLink() {
    super(FrontendMessages.getMessage("inline.async.executions.link.label"));
  }
}
