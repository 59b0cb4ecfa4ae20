/*
 * Wraps either a reflected type, limited to Class or ParameterizedType, or an unresolved type
 * name, and derives source names and variable names from it. Each accessor branches on isResolved,
 * which holds when the reflected type is set; unresolved instances fall back to string handling of
 * the stored name. SnippetBuilder declares resolved types through getSourceName and unresolved
 * ones as Object, and toVariableName builds an identifier that it checks against ReservedWords.
 */
package com.welneria.codegen;

import com.welneria.framework.listener.ListUtil;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.StringJoiner;

/**
 * Wraps Type object for comparison
 */
public class TypeRef {

	public static final TypeRef VOID_TYPE = new TypeRef(void.class);
	public static final TypeRef BOOLEAN_TYPE = new TypeRef(boolean.class);
	public static final TypeRef OBJECT_TYPE = new TypeRef(Object.class);
	public static final TypeRef THROWABLE_TYPE = new TypeRef(Throwable.class);
	public static final TypeRef CLASS_TYPE = new TypeRef(Class.class);
	public static final TypeRef CLASS_LOADER_TYPE = new TypeRef(ClassLoader.class);
	public static final TypeRef STRING_TYPE = new TypeRef(String.class);
	public static final TypeRef LONG_TYPE = new TypeRef(Long.TYPE);
	public static final TypeRef OBJECT_ARRAY_TYPE = new TypeRef(Object[].class);
	private Type type;
	private String unresolvedName;

	public TypeRef(Type type) {
		// Rejects TypeVariable, WildcardType and GenericArrayType; a null type throws
		// NullPointerException while the message is built, and arrays, primitives and void pass as
		// Class objects.
		if (!(type instanceof ParameterizedType) && !(type instanceof Class)) {
			throw new IllegalArgumentException(
					"Can only handle Class and ParameterizedType, not " + type.getClass());
		}
		this.type = type;
	}

	/**
	 * Leaves type null, so this instance counts as unresolved.
	 */
	public TypeRef(String unresolvedName) {
		this.unresolvedName = unresolvedName;
	}

	public Class<?> getRawClass() {
		if (type == null) {
			return null;
		}
		if (type instanceof Class) {
			return (Class<?>) type;
		} else if (type instanceof ParameterizedType) {
			return (Class<?>) ((ParameterizedType) type).getRawType();
		}
		throw new IllegalStateException(type.getClass().getName());
	}

	/**
	 * Binary name of the raw class, e.g. "java.util.Map$Entry" for a nested class, or the stored
	 * string when unresolved.
	 */
	public String getName3() {
		return isResolved() ? getRawClass().getName() : unresolvedName;
	}

	public boolean isResolved() {
		return type != null;
	}

	public String getSourceName() {
		return isResolved() ? buildSourceName() : unresolvedName;
	}

	private String buildSourceName() {
		// Parameterized types use the reflection text, e.g. "java.util.List<java.lang.String>".
		if (type instanceof ParameterizedType) {
			return type.getTypeName();
		}
		Class<?> rcl = getRawClass();
		if (rcl == Class.class) {
			return "java.lang.Class<?>";
		} else {
			String sourceName = rcl.getCanonicalName();
			int typeParamCount = rcl.getTypeParameters().length;
			// A raw generic class gets Object for each type parameter, e.g. java.util.Map becomes
			// "java.util.Map<Object,Object>".
			if (typeParamCount > 0) {
				StringJoiner sj = new StringJoiner(",", "<", ">");
				for (int i = 0; i < typeParamCount; i++) {
					sj.add("Object");
				}
				sourceName += sj;
			}
			return sourceName;
		}
	}

	public String getSimpleName2() {
		// Unresolved names keep the text after the last dot, e.g. "a.b.Foo" gives "Foo"; a name
		// without a dot is returned whole.
		return isResolved() ? getRawClass().getSimpleName() :
				unresolvedName.substring(unresolvedName.lastIndexOf(".") + 1);
	}

	public boolean isArray2() {
		return isResolved() ? getRawClass().isArray() : unresolvedName.contains("[]");
	}

	public String getBaseName() {
		// Drops the package and every "[]" pair, e.g. "java.lang.String[][]" gives "String".
		String fcn = getSourceName();
		return fcn.substring(fcn.lastIndexOf(".") + 1).replaceAll("\\[\\]", "");
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		TypeRef other = (TypeRef) o;
		// Branches on this instance's state: a resolved receiver compares types, so an unresolved
		// other with a null type never matches; an unresolved receiver compares names.
		if (isResolved()) {
			return type.equals(other.type);
		} else {
			return unresolvedName.equals(other.unresolvedName);
		}
	}

	@Override
	public int hashCode() {
		// One of the two fields is null on each path, so equal instances always hash alike.
		int result = type != null ? type.hashCode() : 0;
		result = 31 * result + (unresolvedName != null ? unresolvedName.hashCode() : 0);
		return result;
	}

	public boolean isPrimitive2() {
		return isResolved() && getRawClass().isPrimitive();
	}

	public String toVariableName() {
		boolean isArray = isArray2();
		String name;
		// Non-array primitives use their first letter, e.g. int gives "i" and long gives "l".
		if (isPrimitive2() && !isArray) {
			name = getName3().substring(0, 1);
		} else {
			if (isArray) {
				name = getBaseName();
			} else {
				name = getSimpleName2();
			}
			// For names such as "Outer$Inner" only the text after the first $ is kept, giving
			// "Inner".
			int withinClass = name.indexOf("$");
			if (withinClass > -1) {
				name = name.substring(withinClass + 1);
			}
			name = ListUtil.decapitalize(name);
			// Non-array names that match a primitive or reserved word fall back to their first
			// letter; arrays skip that check and get "Array" appended, e.g. int[] gives
			// "intArray".
			if (!isArray &&
					(ReservedWords.isPrimitiveName(name) || ReservedWords.isReservedWord(name))) {
				name = name.substring(0, 1);
			} else if (isArray) {
				name += "Array";
			}
		}
		return name;
	}

	@Override
	public String toString() {
		return "ClassWrapper{" + (isResolved() ? type : "unresolved='" + unresolvedName + '\'') + '}';
	}
}
