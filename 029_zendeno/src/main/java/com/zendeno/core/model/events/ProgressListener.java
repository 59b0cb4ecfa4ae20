/*
 * Callback for progress updates, with NONE as a listener that ignores them.
 */
package com.zendeno.core.model.events;

public interface ProgressListener {
	ProgressListener NONE = progressInfo -> {};

	void progressAvailable(ProgressInfo progressInfo);
}
