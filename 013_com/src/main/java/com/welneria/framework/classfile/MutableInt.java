package com.welneria.framework.classfile;

/**
 * A simple numeric holder of a single primitive value,
 * aka a pointer to a primitive.
 */
public class MutableInt {

	public int getValue()		{ return value; }
	public void setValue(int val) 	{ this.value= val; }

	public void increment() { value++; }
	public void decrement() { value--; }

	private int value;
}
