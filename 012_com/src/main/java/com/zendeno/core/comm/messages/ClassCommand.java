/*
 * A MethodCommand whose hasExtendedRecord hook returns true.
 */
package com.zendeno.core.comm.messages;

public class ClassCommand extends MethodCommand {
	protected boolean hasExtendedRecord() {
		return true;
	}
}
