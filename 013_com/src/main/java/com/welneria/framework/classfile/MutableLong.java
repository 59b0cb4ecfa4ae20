/*
 * Holds one long that callers change in place by setting, incrementing or adding; sums past
 * Long.MAX_VALUE wrap around.
 */
package com.welneria.framework.classfile;

import java.io.Serializable;

public class MutableLong implements Serializable {

	public MutableLong( long val )		{ this.value = val; }
	public MutableLong()				{}
	public long getValue()				{ return value; }
	public void setValue(long val)		{ this.value = val; }

	public void increment()				{ this.value += 1L; }
	public void add( long more)			{ this.value += more; }

	public long value;
}
