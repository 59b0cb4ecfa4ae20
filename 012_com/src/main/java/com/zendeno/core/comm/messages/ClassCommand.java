package com.zendeno.core.comm.messages;

public class ClassCommand extends Context {
	/**
	 * Always reports an extended record to Context.
	 */
	protected boolean hasExtendedRecord() {
		return true;
	}
}
