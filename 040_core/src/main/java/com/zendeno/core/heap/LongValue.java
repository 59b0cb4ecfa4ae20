/*
 * Holds one boxed 64-bit value that reads and writes itself through the command stream's
 * long-value methods, boxing via the retrotranslator _Long.valueOf.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.CommandArgs;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

import net.sf.retrotranslator.runtime.java.lang._Long;

/**
 * A 64 bit value.
 *
 */
public class LongValue implements CommandArgs {
	/**
	 * Null until read, setValue or the one-argument constructor assigns it.
	 */
	protected Long value;

	public LongValue() {
	}

	public LongValue(Long value) {
		this.value = value;
	}

	public Long getValue() {
		return value;
	}

	public void setValue(long l) {
		value = _Long.valueOf(l);
	}

	public void read(CommandReader in) throws IOException {
		value = _Long.valueOf(in.readLongValue());
	}

	public void write(CommandWriter out) throws IOException {
		out.writeLongValue(value);
	}
}
