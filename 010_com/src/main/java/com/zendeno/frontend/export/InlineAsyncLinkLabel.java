package com.zendeno.frontend.export;

import com.welneria.framework.gui.link.LinkLabel;
import com.zendeno.frontend.view.Messages;

/**
 * Link label whose text comes from the inline async executions message key.
 */
public class InlineAsyncLinkLabel extends LinkLabel {
  public InlineAsyncLinkLabel() {
    super(Messages.get("inline.async.executions.link.label"));
  }
}
