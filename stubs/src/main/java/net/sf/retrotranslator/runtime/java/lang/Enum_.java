// Stand-in for retrotranslator-runtime's Enum_: the served jar (class version 48) hides its generic signatures from javac; same members, with generics.
package net.sf.retrotranslator.runtime.java.lang;

import java.io.InvalidObjectException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Base class of the back-ported enums: each constant is built with its name and ordinal, and
 * registers itself under its enum class, so that {@link #valueOf(Class, String)} and
 * {@link #getEnumConstants(Class)} (called by the jar's {@code _Class.getEnumConstants}) find it.
 * Enums that also hand their constants array to {@link #setEnumConstants(Class, Enum_[])} are
 * registered a second time there, which changes nothing for constants already known.
 */
public abstract class Enum_<E extends Enum_<E>> implements Comparable<E>, Serializable {

    private static final long serialVersionUID = 1L;

    /** Constants by name, per enum class; kept with the class, so it unloads with it. */
    private static final ClassValue<ConcurrentMap<String, Enum_<?>>> CONSTANTS =
            new ClassValue<ConcurrentMap<String, Enum_<?>>>() {
                @Override
                protected ConcurrentMap<String, Enum_<?>> computeValue(Class<?> type) {
                    return new ConcurrentHashMap<String, Enum_<?>>();
                }
            };

    private static final Comparator<Enum_<?>> BY_ORDINAL = new Comparator<Enum_<?>>() {
        public int compare(Enum_<?> a, Enum_<?> b) {
            return Integer.compare(a.ordinal, b.ordinal);
        }
    };

    private final String name;
    private final int ordinal;

    protected Enum_(String name, int ordinal) {
        this.name = name;
        this.ordinal = ordinal;
        if (name != null) {
            CONSTANTS.get(getDeclaringClass()).putIfAbsent(name, this);
        }
    }

    public final String name() {
        return name;
    }

    public final int ordinal() {
        return ordinal;
    }

    public String toString() {
        return name;
    }

    public final boolean equals(Object other) {
        return this == other;
    }

    public final int hashCode() {
        return System.identityHashCode(this);
    }

    /** Constants are unique: they cannot be cloned. */
    protected final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException(getClass().getName());
    }

    /** Orders the constants of one enum by their ordinals. */
    public final int compareTo(E other) {
        Enum_<?> that = other;
        if (that.getDeclaringClass() != getDeclaringClass()) {
            throw new ClassCastException(that.getDeclaringClass().getName() + " is not "
                    + getDeclaringClass().getName());
        }
        return Integer.compare(ordinal, that.ordinal);
    }

    /** The enum class; for a constant with its own body (a subclass), the class above it. */
    @SuppressWarnings("unchecked")
    public final Class<E> getDeclaringClass() {
        Class<?> type = getClass();
        while (type.getSuperclass() != Enum_.class) {
            type = type.getSuperclass();
        }
        return (Class<E>) type;
    }

    public static <T extends Enum_<T>> T valueOf(Class<T> enumType, String name) {
        if (name == null) {
            throw new NullPointerException("Name is null");
        }
        if (!isEnumType(enumType)) {
            throw new IllegalArgumentException(enumType.getName() + " is not an enum type");
        }
        Enum_<?> constant = CONSTANTS.get(enumType).get(name);
        if (constant == null) {
            initialize(enumType);
            constant = CONSTANTS.get(enumType).get(name);
        }
        if (constant == null) {
            throw new IllegalArgumentException("No enum const " + enumType + "." + name);
        }
        return enumType.cast(constant);
    }

    /** Keeps the one instance of each constant when it is read back from a stream. */
    protected Object readResolve() throws InvalidObjectException {
        Class<?> type = getDeclaringClass();
        Enum_<?> constant = CONSTANTS.get(type).get(name);
        if (constant == null) {
            initialize(type);
            constant = CONSTANTS.get(type).get(name);
        }
        if (constant == null) {
            throw new InvalidObjectException("No enum const " + type + "." + name);
        }
        return constant;
    }

    /**
     * The constants of an enum class in ordinal order, in a new array of that class's type; null when
     * the class is no enum class (as {@code Class.getEnumConstants} does).
     */
    protected static Enum_<?>[] getEnumConstants(Class<?> enumType) {
        if (!isEnumType(enumType)) {
            return null;
        }
        initialize(enumType);
        List<Enum_<?>> constants = new ArrayList<Enum_<?>>(CONSTANTS.get(enumType).values());
        constants.sort(BY_ORDINAL);
        Enum_<?>[] result = (Enum_<?>[]) Array.newInstance(enumType, constants.size());
        return constants.toArray(result);
    }

    /** Registers the given constants of an enum class, so that valueOf finds them by name. */
    protected static void setEnumConstants(Class<?> enumType, Enum_<?>[] constants) {
        if (constants == null) {
            return;
        }
        ConcurrentMap<String, Enum_<?>> byName = CONSTANTS.get(enumType);
        for (Enum_<?> constant : constants) {
            if (constant != null && constant.name != null) {
                byName.putIfAbsent(constant.name, constant);
            }
        }
    }

    /** A class declared as extending Enum_ directly (a constant's own subclass is not one). */
    private static boolean isEnumType(Class<?> type) {
        return type.getSuperclass() == Enum_.class;
    }

    /** Runs the enum class's static initializer, which builds (and so registers) the constants. */
    private static void initialize(Class<?> type) {
        try {
            Class.forName(type.getName(), true, type.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            // a class its own loader cannot find by name (a hidden class): nothing to run
        }
    }
}
