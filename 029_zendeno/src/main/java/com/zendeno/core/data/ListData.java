/*
 * Base for profiling data that exposes its content as a list of named entries.
 */
package com.zendeno.core.data;

import com.zendeno.core.heap2.NamedEntry;

import java.util.List;

public abstract class ListData<T extends NamedEntry> extends ProfilingData {

	public abstract List<T> getItems();

}
