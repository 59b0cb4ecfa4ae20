/*
 * The three clipboard operations that the copy, cut and paste actions invoke.
 */
package com.welneria.framework.gui.clipboard;

public interface ClipboardCommands {
	void copy();
	void cut();
	void paste();
}
