/*
 * Produces short display strings for JMX values according to their open type, and classifies
 * values as simple or complex. Arrays, recognized by open type or by runtime class, become an
 * element count. Composite and tabular values become a bracketed type label. Anything else becomes
 * its text, with dates in a fixed format and null shown as [null].
 */
package com.zendeno.mbean.model;

import com.welneria.framework.util.CustomDateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularType;

public class ValueFormatter {
	/**
	 * Shared by all calls to formatScalar, with a pattern that gives second precision on a 24-hour
	 * clock.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new CustomDateFormat("yyyy-MM-dd HH:mm:ss");

	public static String format(Object value, OpenType openType) {
		if (openType instanceof ArrayType) {
			return arraySummary(value);
		} else if (openType instanceof CompositeType || openType instanceof TabularType) {
			return value == null ? nullLabel() : "[" + typeLabel(openType) + "]";
		} else if (isArray2(value)) {
			return arraySummary(value);
		} else {
			return formatScalar(value, openType);
		}
	}

	public static boolean isComplexValue(Object value, OpenType openType) {
		if (value == null)
			return true;
		// A null value counts as complex, as does any value whose open type is not a SimpleType,
		// including array types. A non-null value with no open type counts as simple.
		return openType != null && !(openType instanceof SimpleType);
	}

	public static boolean isArray2(Object value) {
		return value != null && value.getClass().isArray();
	}

	public static boolean isSimpleType(OpenType openType) {
		if (openType instanceof SimpleType)
			return true;
		else if (openType instanceof ArrayType) {
			return OpenTypes.isSimpleArray((ArrayType) openType);
		}
		return false;
	}

	private static String typeLabel(OpenType openType) {
		if (openType instanceof CompositeType) {
			CompositeType t = (CompositeType) openType;
			// Composite types whose name begins with java.util.Map's class name are shown as map
			// entry instead of their full type name.
			if (t.getTypeName().startsWith(Map.class.getName()))
				return "map entry";
		}
		return openType.getTypeName();
	}

	private static String nullLabel() {
		return "[null]";
	}

	private static String formatScalar(Object value, OpenType openType) {
		if (value == null)
			return nullLabel();
		else if (openType == SimpleType.DATE && value instanceof Date)
			return DATE_FORMAT.format(((Date) value));
		else
			return value.toString();
	}

	private static int arrayLength(Object value) {
		if (isArray2(value)) {
			return ((Object[]) value).length;
		}
		return 0;
	}

	private static String arraySummary(Object value) {
		if (value == null)
			return nullLabel();
		else
			return "[" + arrayLength(value) + " elements]";
	}
}
