/*
 * Renders JMX operations and their parameters as Java-like signature text and resolves parameter
 * open types. Each type comes from the value of the descriptor's first field when the descriptor
 * has fields, and otherwise from the declared type name. appendType then prints arrays as the
 * element type plus brackets, composite and tabular types as bracketed tags, simple types by their
 * Java name, and anything else as Object. A SignatureStyle supplies the name decoration and the
 * text around the return type.
 */
package com.zendeno.mbean.model;

import com.google.common.primitives.Primitives;

import java.util.ArrayList;
import java.util.List;

import javax.management.Descriptor;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularType;

/**
 * Describes operations and their parameters, using the types from their JMX descriptors.
 */
public class OperationDescriber {
	private OperationDescriber() {
	}

	/**
	 * Produces the name, the parameter list and the return type, for example reset(int count)
	 * followed by the return type placed between beforeReturnType and afterReturnType.
	 */
	public static String describeOperation(MBeanOperationInfo operation, SignatureStyle style) {
		StringBuilder buffer = new StringBuilder();
		style.appendName(buffer, operation.getName());
		style.afterName(buffer);
		buffer.append('(');

		boolean firstParameter = true;
		for (MBeanParameterInfo mBeanParameterInfo : operation.getSignature()) {
			if (firstParameter) {
				firstParameter = false;
			} else {
				buffer.append(", ");
			}
			appendTypeOf(buffer, mBeanParameterInfo.getDescriptor(), mBeanParameterInfo.getType());
			buffer.append(' ');
			style.appendName(buffer, mBeanParameterInfo.getName());
		}

		buffer.append(')');
		style.beforeReturnType(buffer);
		appendTypeOf(buffer, operation.getDescriptor(), operation.getReturnType());
		style.afterReturnType(buffer);
		return buffer.toString();
	}

	/**
	 * Returns the information of all parameters of the given operation.
	 *
	 * @throws UnresolvedTypeException if a parameter type cannot be resolved to an open type.
	 */
	public static List<ParameterSignature> parametersOf(MBeanOperationInfo operationInfo, SignatureStyle style)
	throws UnresolvedTypeException {
		List<ParameterSignature> retval = new ArrayList<ParameterSignature>();
		for (MBeanParameterInfo param : operationInfo.getSignature()) {
			OpenType type = parameterOpenType(param);
			String display = describeParameter(param, param.getType(), style);
			// Each entry bundles the resolved open type, the raw declared type, the display text
			// and OpenTypes' mapping of the open type. A single unresolvable parameter aborts the
			// whole list with UnresolvedTypeException.
			ParameterSignature ph = new ParameterSignature(type, param.getType(), display, OpenTypes.forOpenType(type));
			retval.add(ph);
		}
		return retval;
	}

	/**
	 * Unlike a parameter type, an unresolved return type yields null rather than an exception.
	 */
	public static OpenType returnOpenType(MBeanOperationInfo operation) {
		Object type = typeOf(operation.getDescriptor(), operation.getReturnType());
		if (type instanceof OpenType)
			return (OpenType) type;
		else
			return null;
	}

	private static OpenType parameterOpenType(MBeanParameterInfo param)
	throws UnresolvedTypeException {
		Descriptor descriptor = param.getDescriptor();
		String paramType = param.getType();

		Object openType = typeOf(descriptor, paramType);
		if (openType instanceof OpenType)
			return (OpenType) openType;
		else
			throw new UnresolvedTypeException();
	}

	private static String describeParameter(MBeanParameterInfo param, String paramType, SignatureStyle style) {
		Descriptor descriptor = param.getDescriptor();
		StringBuilder buffer = new StringBuilder();
		appendTypeOf(buffer, descriptor, paramType);
		buffer.append(' ');
		style.appendName(buffer, param.getName());
		return buffer.toString();
	}

	private static void appendTypeOf(StringBuilder buffer, Descriptor descriptor, String declaredType) {
		appendType(buffer, typeOf(descriptor, declaredType));
	}

	/**
	 * Any descriptor field counts, not only one named openType, so the first field's value is
	 * returned whatever it is. Callers check instanceof before treating the result as an OpenType.
	 */
	private static Object typeOf(Descriptor descriptor, String declaredType) {
		String[] names = descriptor.getFieldNames();
		if (names != null && names.length > 0) {
			return descriptor.getFieldValue(names[0]);
		} else {
			return OpenTypes.fromTypeName(declaredType);
		}
	}

	private static void appendType(StringBuilder buffer, Object openType) {
		if (openType instanceof ArrayType) {
			ArrayType arrayType = (ArrayType) openType;
			appendType(buffer, arrayType.getElementOpenType());
			int dimension = arrayType.getDimension();
			// Nested arrays add one pair of brackets per dimension, so a two-dimensional int array
			// prints as int[][].
			buffer.append("[]".repeat(dimension));
		} else if (openType instanceof TabularType) {
			buffer.append("[Tabular]");
		} else if (openType instanceof CompositeType) {
			buffer.append("[Composite]");
		} else if (openType instanceof SimpleType) {
			SimpleType simpleType = (SimpleType) openType;
			buffer.append(simpleTypeName(simpleType));
		} else {
			buffer.append("Object");
		}
	}

	/**
	 * Returns a Java name for the simple type, using the primitive name for wrapper types as per
	 * {@link Primitives#unwrap(Class)}.
	 */
	private static String simpleTypeName(SimpleType simpleType) {
		// The type name is loaded as a class and mapped to its primitive if it is a wrapper, so
		// java.lang.Integer prints as int while java.lang.String is unchanged. A name that cannot
		// be loaded is printed as it is.
		String className = simpleType.getTypeName();
		try {
			Class<?> clazz = Class.forName(className);
			clazz = Primitives.unwrap(clazz);
			return clazz.getName();
		} catch (ClassNotFoundException cnfe) {
			return className;
		}
	}
}
