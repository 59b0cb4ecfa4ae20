/*
 * Holds one double that callers read and replace in place, so a value can be shared or passed out
 * by reference.
 */
package com.welneria.framework.classfile;

import java.io.Serializable;

public class MutableDouble implements Serializable {

	public MutableDouble( double val )		{ this.value = val; }
	public MutableDouble()					{}
	public double getValue()				{ return value; }
	public void setValue(double val)		{ value = val; }

	public String toString() {
		return "MutableDouble{val=" + value + "}";
	}

	public double value;
}
