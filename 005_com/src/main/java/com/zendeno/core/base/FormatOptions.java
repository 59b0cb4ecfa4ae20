/*
 * Declares a single lookup that resolves a numeric id to a ThreadRecord; AgentConnection inherits
 * it.
 */
package com.zendeno.core.base;

import com.zendeno.core.model.ThreadRecord;

public interface FormatOptions {
	ThreadRecord resolveObject(long id);
}
