package com.zendeno.frontend.stacktrace;

import com.welneria.framework.gui.components.LinkLabel;
import com.zendeno.frontend.view.Messages;

/**
 * Link label whose text is the inline.async.executions.link.label message.
 */
public class InlineAsyncExecutionsLink extends LinkLabel {
	public InlineAsyncExecutionsLink() {
		super(Messages.getMessage("inline.async.executions.link.label"));
	}
}
