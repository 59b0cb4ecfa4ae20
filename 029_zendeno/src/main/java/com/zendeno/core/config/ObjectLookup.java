/*
 * Finds a ThreadRecord by a long id; DebugFlags extends this interface.
 */
package com.zendeno.core.config;

import com.zendeno.core.heap2.ThreadRecord;

public interface ObjectLookup {

	ThreadRecord findObject(long id);
}
