package com.selmevel.ui.chooser;

import java.io.IOException;

/**
 * Decides which classes of a source a search returns.
 */
public interface ClassAcceptor {
	/**
	 * May read the class file of the entry, which can fail.
	 */
	boolean accept(ClassEntry entry) throws IOException;
}
