/*
 * A link label whose text is the localized message for inline async executions.
 */
package com.zendeno.frontend.export;

import com.app.ui.LinkLabel;
import com.zendeno.frontend.FrontendMessages;

public class InlineAsyncLinkLabel extends LinkLabel {
  public InlineAsyncLinkLabel() {
    super(FrontendMessages.getMessage("inline.async.executions.link.label"));
  }
}
