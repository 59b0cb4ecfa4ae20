/*
 * A link label that shows the message text stored under the inline async executions key and adds
 * no other behavior.
 */
package com.zendeno.frontend.stacktrace;

import com.welneria.framework.gui.components.LinkLabel;
import com.zendeno.frontend.FrontendMessages;

public class InlineAsyncExecutionsLink extends LinkLabel {
	public InlineAsyncExecutionsLink() {
		super(FrontendMessages.getMessage("inline.async.executions.link.label"));
	}
}
