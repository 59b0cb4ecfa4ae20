/*
 * Represents a Java type either as a resolved Class or, when none is available, as a bare type
 * name, and the constructor used decides which. Each accessor checks isResolved and either defers
 * to the Class or derives its answer from the name string.
 */
package com.welneria.scripting;

/**
 * Wraps either a resolved class or the name of a class that could not be
 * resolved.
 */
public class ClassWrapper {
	public static final ClassWrapper VOID = new ClassWrapper(void.class);
	public static final ClassWrapper BOOLEAN = new ClassWrapper(boolean.class);
	public static final ClassWrapper OBJECT = new ClassWrapper(Object.class);
	public static final ClassWrapper THROWABLE = new ClassWrapper(Throwable.class);
	public static final ClassWrapper CLASS = new ClassWrapper(Class.class);
	public static final ClassWrapper CLASS_LOADER = new ClassWrapper(ClassLoader.class);
	public static final ClassWrapper STRING = new ClassWrapper(String.class);

	private Class type;
	private String name;

	public ClassWrapper(Class type) {
		this.type = type;
	}

	public ClassWrapper(String name) {
		this.name = name;
	}

	public Class getType() {
		return type;
	}

	public String getName() {
		return isResolved() ? type.getName() : name;
	}

	public boolean isResolved() {
		return type != null;
	}

	public String getCanonicalName() {
		return isResolved() ? type.getCanonicalName() : name;
	}

	public String getSimpleName() {
		// With no dot in the name, lastIndexOf gives -1, so the whole name is returned;
		// "java.util.List[]" gives "List[]".
		return isResolved() ? type.getSimpleName() : name.substring(name.lastIndexOf(".") + 1);
	}

	public boolean isArray() {
		return isResolved() ? type.isArray() : name.contains("[]");
	}

	/**
	 * Simplistic means of finding the base type name
	 * @return simple name of the class without any array brackets.
	 */
	public String getBaseSimpleName() {
		String canonicalName = getCanonicalName();
		// For "java.lang.String[][]" this yields "String[][]" and then "String".
		return canonicalName.substring(canonicalName.lastIndexOf(".") + 1).replaceAll("\\[\\]", "");
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ClassWrapper that = (ClassWrapper) o;

		// A resolved wrapper never equals an unresolved one, because the other side's null field
		// fails either comparison.
		if (isResolved()) return type.equals(that.type);
		return name.equals(that.name);
	}

	@Override
	public int hashCode() {
		int result = type != null ? type.hashCode() : 0;
		result = 31 * result + (name != null ? name.hashCode() : 0);
		return result;
	}

	public boolean isPrimitive() {
		// Unresolved names are never reported as primitive.
		return isResolved() && type.isPrimitive();
	}

	@Override
	public String toString() {
		return "ClassWrapper{" + (isResolved() ? type : "unresolved='" + name + '\'') + '}';
	}
}
