package com.zendeno.core.communication;

import java.util.Collection;

/**
 * A consumer of object ids.
 */
public interface ObjectIdConsumer {

	/**
	 * Receives a batch of object ids.
	 */
	void accept(Collection<Long> objectIds);
}
