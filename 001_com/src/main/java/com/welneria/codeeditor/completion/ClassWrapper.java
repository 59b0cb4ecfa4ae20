/*
 * Wraps either a reflected type (a Class or a ParameterizedType) or an unresolved type name, and
 * derives the names that generated Java source needs from it. These are the qualified name, a
 * source form with generic arguments, a simple name and a suggested variable name. Each
 * constructor sets only one of the two fields, and isResolved tells every accessor which one to
 * read. The constants wrap common types so callers can compare against them with equals.
 */
package com.welneria.codeeditor.completion;

import com.welneria.codegen.ReservedWords;
import com.welneria.framework.platform.StringUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.StringJoiner;

public class ClassWrapper {

    public static final ClassWrapper VOID = new ClassWrapper(void.class);
    public static final ClassWrapper BOOLEAN = new ClassWrapper(boolean.class);
    public static final ClassWrapper OBJECT = new ClassWrapper(Object.class);
    public static final ClassWrapper THROWABLE = new ClassWrapper(Throwable.class);
    public static final ClassWrapper CLASS = new ClassWrapper(Class.class);
    public static final ClassWrapper CLASS_LOADER = new ClassWrapper(ClassLoader.class);
    public static final ClassWrapper STRING = new ClassWrapper(String.class);
    public static final ClassWrapper LONG = new ClassWrapper(Long.TYPE);
    public static final ClassWrapper OBJECT_ARRAY = new ClassWrapper(Object[].class);

    private java.lang.reflect.Type type;
    private String unresolvedName;

    public ClassWrapper(java.lang.reflect.Type type) {
        if (!(type instanceof ParameterizedType) && !(type instanceof Class)) {
            // Other Type kinds, such as type variables or wildcards, are rejected here.
            throw new IllegalArgumentException("Can only handle Class and ParameterizedType, not " + type.getClass());
        }
        this.type = type;
    }

    public ClassWrapper(String unresolvedName) {
        this.unresolvedName = unresolvedName;
    }

    public Class<?> getRawClass() {
        return switch (type) {
            // Unresolved wrappers give null, so callers use getRawClass only once isResolved is
            // true.
            case null -> null;
            case Class c -> c;
            case ParameterizedType parameterizedType -> (Class<?>) parameterizedType.getRawType();
            default -> throw new IllegalStateException(type.getClass().getName());
        };
    }

    public String getName2() {
        return isResolved()
                ? getRawClass().getName()
                : unresolvedName;
    }

    public boolean isResolved() {
        return type != null;
    }

    public String getSourceName() {
        return isResolved() ? buildSourceName() : unresolvedName;
    }

    private String buildSourceName() {
        if (this.type instanceof ParameterizedType) {
            // Parameterized types use the reflective type name, which includes the actual
            // arguments, e.g. java.util.List<java.lang.String>.
            return this.type.getTypeName();
        }

        Class clazz = getRawClass();
        if (clazz.isArray()) {
            StringBuilder brackets = new StringBuilder();
            Class rootComponent = clazz;
            // Removes one array level per pass: int[][] ends with root int and brackets "[][]",
            // giving "int[][]".
            while (rootComponent.isArray()) {
                brackets.append("[]");
                rootComponent = rootComponent.getComponentType();
            }
            return formatClassName(rootComponent) + brackets;
        } else {
            return formatClassName(clazz);
        }
    }

    private static String formatClassName(Class<?> clazz) {
        // Class is handled here as Class<?>. Going through the type-parameter rule below, its
        // unbounded T would give Class<Object> instead.
        if (clazz == Class.class) {
            return "java.lang.Class<?>";
        }

        // The canonical name writes nested classes with dots and is null for local and anonymous
        // classes.
        String withSimpleGenerics = clazz.getCanonicalName();

        TypeVariable<? extends Class<?>>[] typeParameters = clazz.getTypeParameters();
        // Append type arguments if present
        if (typeParameters.length > 0) {
            StringJoiner upgraded = new StringJoiner(",", "<", ">");
            for (TypeVariable<? extends Class<?>> variable : typeParameters) {
                // Unbounded type variables become Object, bounded ones a wildcard
                if (isUnboundedVariable(variable)) {
                    // For example, java.util.Map becomes java.util.Map<Object,Object>, while Enum
                    // with its bound E extends Enum<E> becomes java.lang.Enum<?>.
                    upgraded.add("Object");
                } else {
                    upgraded.add("?");
                }

            }
            withSimpleGenerics += upgraded;
        }
        return withSimpleGenerics;
    }

    private static boolean isUnboundedVariable(TypeVariable<? extends Class<?>> var) {
        try {
            var bounds = var.getBounds();
            // A single Object bound counts as unbounded, since that is the bound reported for a
            // plain <T>.
            return bounds.length == 0 || (bounds.length == 1 && bounds[0].equals(Object.class));
        } catch (Exception e) {
            // Bounds could not be resolved; treat the variable as bounded
            return false;
        }
    }

    public String getSimpleName2() {
        return isResolved()
                ? getRawClass().getSimpleName()
                : unresolvedName.substring(unresolvedName.lastIndexOf(".") + 1);
    }

    public boolean isArray2() {
        return isResolved()
                ? getRawClass().isArray()
                : unresolvedName.contains("[]");
    }

    private String getShortName() {
        return (isResolved() ? getRawClass().getCanonicalName() : unresolvedName)
                .substring((isResolved() ? getRawClass().getCanonicalName() : unresolvedName).lastIndexOf(".") + 1)
                .replaceAll("\\[\\]", "");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ClassWrapper that = (ClassWrapper) o;

        // Which field is compared depends only on whether this side is resolved: a resolved
        // wrapper compares types, an unresolved one compares names.
        if (isResolved()) {
            return this.type.equals(that.type);
        } else {
            return this.unresolvedName.equals(that.unresolvedName);
        }
    }

    @Override
    public int hashCode() {
        // Combines both fields, so equal wrappers of either kind also get equal hashes.
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (unresolvedName != null ? unresolvedName.hashCode() : 0);
        return result;
    }

    public boolean isPrimitive2() {
        return isResolved() && getRawClass().isPrimitive();
    }

    public String getVariableName() {

        String name;
        boolean isArray = isArray2();

        if (isPrimitive2() && !isArray) {
            // Non-array primitives use the first letter of the type name, e.g. long gives "l".
            return getName2().substring(0, 1);
        } else {
            if (isArray) {
                name = getShortName();
            } else {
                name = getSimpleName2();
            }

        }

        // Strip the enclosing class of nested class names
        int dollarPos = name.indexOf("$");
        // Keeps the text after the first $, so "Outer$Inner" becomes "Inner".
        if (dollarPos > -1) {
            name = name.substring(dollarPos + 1);
        }

        String scrubbed = StringUtils.lowerLeadingCaps(name);

        if (!isArray) {
            // A lowered name that is a reserved word shrinks to its first letter.
            if (ReservedWords.isReservedWord(scrubbed)) {
                scrubbed = scrubbed.substring(0, 1);
            }
        } else {
            // Arrays get a suffix, e.g. String[] gives "stringArray" as lowerLeadingCaps lowercases
            // the first letter.
            scrubbed = scrubbed + "Array";
        }

        // Array names get the Array suffix and skip the reserved-word check.
        return scrubbed;
    }

    @Override
    public String toString() {
        return "ClassWrapper{" +
                (isResolved()
                        ? type
                        : "unresolved='" + unresolvedName + "'")
                + "}";
    }

}
