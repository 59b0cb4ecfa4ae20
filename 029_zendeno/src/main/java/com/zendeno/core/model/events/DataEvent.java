/*
 * Event that carries one ProfilingData from its source to listeners; the data can be read but not
 * replaced.
 */
package com.zendeno.core.model.events;

import com.zendeno.core.data.ProfilingData;

import java.util.EventObject;

public class DataEvent extends EventObject {
	private ProfilingData data;

	public DataEvent(Object source, ProfilingData data) {
		super(source);
		this.data = data;
	}

	public ProfilingData getData() {
		return data;
	}
}
