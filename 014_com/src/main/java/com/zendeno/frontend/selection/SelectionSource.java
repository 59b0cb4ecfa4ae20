package com.zendeno.frontend.selection;

import com.zendeno.frontend.session.RetransformLimits;

import java.util.Iterator;

/**
 * Defines a provider for the contents of a package selection dialog.
 */
public interface SelectionSource {
	/**
	 * The text for the heading in the package selection dialog.
	 *
	 * @return The text.
	 */
	String label();

	/**
	 * The retransformation limits for the session.
	 *
	 * @return The limits.
	 */
	RetransformLimits.RetransformLimit limits();

	/**
	 * Whether the extended filtering in {@link com.zendeno.core.calltree.FilterLevel} will be applied.
	 *
	 * @return <tt>true</tt> if extended filtering will be applied.
	 */
	boolean isExtended();

	/**
	 * Returns all class names for which the user has to choose.
	 *
	 * @return The class names.
	 */
	Iterator<String> classNames();
}
