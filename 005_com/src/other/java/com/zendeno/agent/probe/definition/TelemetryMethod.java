/*
 * Pairs a telemetry annotation with the name and return type of a parameterless method that
 * supplies the value, and resolves that method reflectively on demand. Static helpers classify
 * return types as numeric or floating and test whether a format is plain. setDecimals keeps
 * divisor equal to ten to the power of decimals.
 */
package com.zendeno.agent.probe.definition;

import com.zendeno.agent.probe.runtime.check.MethodChecker;
import com.zendeno.agent.util.reflect.ReflectionUtil;
import com.zendeno.api.probe.injected.telemetry.Telemetry;
import com.zendeno.api.probe.injected.telemetry.TelemetryFormat;
import com.zendeno.api.probe.injected.telemetry.TelemetryUnit;

import java.lang.reflect.Method;
import java.math.BigDecimal;

import org.objectweb.asm.Type;

public class TelemetryMethod
{
	protected Method method;

	private final Telemetry annotation;

	private final boolean plain;

	protected final String name;
	
	private final Type returnType; 

	private int decimals = 0;

	private int divisor = 1;

	/**
	 * Caches the given Method, so resolveMethod returns it without a lookup.
	 */
	public TelemetryMethod(Telemetry annotation, boolean plain, Method method)
	{
		this(annotation, plain, method.getName(), Type.getReturnType(method));
		this.method = method;
	}

	public TelemetryMethod(Telemetry annotation, boolean plain, String name, Type returnType)
	{
		this.annotation = annotation;
		this.plain = plain;
		this.name = name;
		this.returnType = returnType;
	}

	public boolean isPlain()
	{
		return plain;
	}

	public Telemetry getAnnotation()
	{
		return annotation;
	}

	/**
	 * Example: 2 decimals give divisor 100, and zero or negative values give 1. Above 9 decimals
	 * the int product overflows.
	 */
	public void setDecimals(int decimals)
	{
		this.decimals = decimals;
		int divisor = 1;
		for (int i = 0; i < decimals; i++)
		{
			divisor *= 10;
		}
		this.divisor = divisor;
	}

	public int getDecimals()
	{
		return decimals;
	}

	public int getDivisor()
	{
		return divisor;
	}

	public boolean isFloating()
	{
		return isFloatingType(returnType);
	}
	
	/**
	 * After this, the next resolveMethod call looks the method up again.
	 */
	public void clearMethod()
	{
		method = null;
	}
	
	/**
	 * Looks up a public no-argument method by name. If the method is missing or MethodChecker
	 * rejects it, method stays null and a later call tries again.
	 */
	public Method resolveMethod(Class<?> cls)
	{
		if (method == null && cls != null)
		{
			try
			{
				Method m = cls.getMethod(name);
				if (MethodChecker.isSupported(m))
				{
					method = ReflectionUtil.makeAccessible(m);
				}
			}
			catch (NoSuchMethodException e)
			{
			}
		}
		return method;
	}

	private static boolean isFloatingType(Type returnType)
	{
		return (returnType.equals(Type.DOUBLE_TYPE) ||
				returnType.equals(Type.FLOAT_TYPE) ||
				returnType.equals(DOUBLE_OBJECT_TYPE) ||
				returnType.equals(FLOAT_OBJECT_TYPE) ||
				returnType.equals(BIG_DECIMAL_TYPE));
	}

	private static final Type DOUBLE_OBJECT_TYPE = Type.getType(Double.class);
	private static final Type FLOAT_OBJECT_TYPE = Type.getType(Float.class);
	private static final Type INTEGER_OBJECT_TYPE = Type.getType(Integer.class);
	private static final Type SHORT_OBJECT_TYPE = Type.getType(Short.class);
	private static final Type LONG_OBJECT_TYPE = Type.getType(Long.class);
	private static final Type BYTE_OBJECT_TYPE = Type.getType(Byte.class);
	private static final Type BIG_DECIMAL_TYPE = Type.getType(BigDecimal.class);

	/**
	 * Accepts the six numeric primitives, their boxed types and BigDecimal; char, boolean and
	 * other Number types are rejected.
	 */
	public static boolean isNumericType(Type returnType)
	{
		return (returnType.equals(Type.INT_TYPE) ||
				returnType.equals(Type.LONG_TYPE) ||
				returnType.equals(Type.BYTE_TYPE) ||
				returnType.equals(Type.SHORT_TYPE) ||
				returnType.equals(Type.FLOAT_TYPE) ||
				returnType.equals(Type.DOUBLE_TYPE) ||
				returnType.equals(BIG_DECIMAL_TYPE) ||
				returnType.equals(INTEGER_OBJECT_TYPE) ||
				returnType.equals(LONG_OBJECT_TYPE) ||
				returnType.equals(BYTE_OBJECT_TYPE) ||
				returnType.equals(SHORT_OBJECT_TYPE) ||
				returnType.equals(FLOAT_OBJECT_TYPE) ||
				returnType.equals(DOUBLE_OBJECT_TYPE));
	}

	/**
	 * A format is plain only when its unit is PLAIN, its scale is 0 and it is not stacked.
	 */
	public static boolean isPlainFormat(TelemetryFormat format)
	{
		return format.value() == TelemetryUnit.PLAIN && format.scale() == 0 && !format.stacked();
	}
}
