/*
 * Boxes primitives by returning each argument under its wrapper return type, so autoboxing does
 * the conversion; the compiler chooses the overload from the argument's static type.
 */
package com.zendeno.agent.util;

@SuppressWarnings({ "UnusedDeclaration" })
public class PrimitiveWrapper
{
	public static Boolean wrap(boolean b)
	{
		return b;
	}

	public static Byte wrap(byte b)
	{
		return b;
	}

	public static Short wrap(short s)
	{
		return s;
	}

	public static Integer wrap(int i)
	{
		return i;
	}

	public static Long wrap(long l)
	{
		return l;
	}

	public static Character wrap(char c)
	{
		return c;
	}

	public static Float wrap(float f)
	{
		return f;
	}

	public static Double wrap(double d)
	{
		return d;
	}

	// An already-boxed argument such as an Integer resolves here rather than to wrap(int), and is
	// returned unchanged, null included.
	public static Object wrap(Object o)
	{
		return o;
	}

	// Same results as the matching wrap overload.
	public static Boolean __ejt_wrap(boolean b)
	{
		return b;
	}

	public static Byte __ejt_wrap(byte b)
	{
		return b;
	}

	public static Short __ejt_wrap(short s)
	{
		return s;
	}

	public static Integer __ejt_wrap(int i)
	{
		return i;
	}

	public static Long __ejt_wrap(long l)
	{
		return l;
	}

	public static Character __ejt_wrap(char c)
	{
		return c;
	}

	public static Float __ejt_wrap(float f)
	{
		return f;
	}

	public static Double __ejt_wrap(double d)
	{
		return d;
	}

	public static Object __ejt_wrap(Object o)
	{
		return o;
	}
}
