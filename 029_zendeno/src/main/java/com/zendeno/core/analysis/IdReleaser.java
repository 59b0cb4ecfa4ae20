/*
 * Callback that takes a whole collection of ids to release in one call.
 */
package com.zendeno.core.analysis;

import java.util.Collection;

public interface IdReleaser {
	void releaseIds(Collection<Long> ids);
}
