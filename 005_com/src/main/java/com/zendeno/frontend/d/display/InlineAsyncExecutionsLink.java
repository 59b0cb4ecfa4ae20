package com.zendeno.frontend.d.display;

import com.welneria.framework.gui.hyperlink.StyledLabelHyperlink;
import com.zendeno.frontend.view.Messages2;

/**
 * A hyperlink that shows a fixed, localized label.
 */
public class InlineAsyncExecutionsLink extends StyledLabelHyperlink {
  public InlineAsyncExecutionsLink() {
    super(Messages2.getMessage("inline.async.executions.link.label"));
  }
}
