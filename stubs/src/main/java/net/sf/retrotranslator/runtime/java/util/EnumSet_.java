// Stand-in for retrotranslator-runtime's EnumSet_: the served jar (class version 48) hides its generic signatures from javac; same members, with generics.
package net.sf.retrotranslator.runtime.java.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

/**
 * A set of the constants of one {@link Enum_} class, kept in a table indexed by ordinal; it iterates
 * in ordinal order and takes no null.
 */
public class EnumSet_<E extends Enum_<E>> extends AbstractSet<E> implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private final Class<E> elementType;
    /** slots[i] is the member whose ordinal is i, or null. */
    private Enum_<?>[] slots;
    private int size;
    private transient int modCount;

    private EnumSet_(Class<E> elementType) {
        if (elementType == null) {
            throw new NullPointerException("elementType");
        }
        this.elementType = elementType;
        this.slots = new Enum_<?>[8];
    }

    /** All constants of an enum class, in ordinal order. */
    private static <E extends Enum_<E>> Enum_<?>[] constantsOf(Class<E> type) {
        Enum_<?>[] constants = Constants.of(type);
        if (constants == null) {
            throw new ClassCastException(type.getName() + " is not an enum type");
        }
        return constants;
    }

    /** Reaches Enum_'s protected lookup of an enum's constants; never instantiated. */
    private static final class Constants extends Enum_<Constants> {
        private static final long serialVersionUID = 1L;

        private Constants() {
            super(null, 0);
        }

        static Enum_<?>[] of(Class<?> type) {
            return getEnumConstants(type);
        }
    }

    public static <E extends Enum_<E>> EnumSet_<E> noneOf(Class<E> elementType) {
        return new EnumSet_<E>(elementType);
    }

    public static <E extends Enum_<E>> EnumSet_<E> allOf(Class<E> elementType) {
        EnumSet_<E> set = noneOf(elementType);
        for (Enum_<?> constant : constantsOf(elementType)) {
            set.add(elementType.cast(constant));
        }
        return set;
    }

    /** The constants of the other set's enum class that it does not hold. */
    public static <E extends Enum_<E>> EnumSet_<E> complementOf(EnumSet_<E> other) {
        EnumSet_<E> set = noneOf(other.elementType);
        for (Enum_<?> constant : constantsOf(other.elementType)) {
            if (!other.contains(constant)) {
                set.add(other.elementType.cast(constant));
            }
        }
        return set;
    }

    /** A copy; a collection that is no EnumSet_ must hold at least one element (it names the type). */
    public static <E extends Enum_<E>> EnumSet_<E> copyOf(Collection<E> elements) {
        if (elements instanceof EnumSet_) {
            return ((EnumSet_<E>) elements).clone();
        }
        Iterator<E> iterator = elements.iterator();
        if (!iterator.hasNext()) {
            throw new IllegalArgumentException("Collection is empty");
        }
        EnumSet_<E> set = noneOf(iterator.next().getDeclaringClass());
        set.addAll(elements);
        return set;
    }

    public static <E extends Enum_<E>> EnumSet_<E> copyOf(EnumSet_<E> other) {
        return other.clone();
    }

    public static <E extends Enum_<E>> EnumSet_<E> of(E e1) {
        EnumSet_<E> set = noneOf(e1.getDeclaringClass());
        set.add(e1);
        return set;
    }

    public static <E extends Enum_<E>> EnumSet_<E> of(E e1, E e2) {
        EnumSet_<E> set = of(e1);
        set.add(e2);
        return set;
    }

    public static <E extends Enum_<E>> EnumSet_<E> of(E e1, E e2, E e3) {
        EnumSet_<E> set = of(e1, e2);
        set.add(e3);
        return set;
    }

    public static <E extends Enum_<E>> EnumSet_<E> of(E e1, E e2, E e3, E e4) {
        EnumSet_<E> set = of(e1, e2, e3);
        set.add(e4);
        return set;
    }

    public static <E extends Enum_<E>> EnumSet_<E> of(E e1, E e2, E e3, E e4, E e5) {
        EnumSet_<E> set = of(e1, e2, e3, e4);
        set.add(e5);
        return set;
    }

    @SafeVarargs
    public static <E extends Enum_<E>> EnumSet_<E> of(E first, E... rest) {
        EnumSet_<E> set = of(first);
        for (E e : rest) {
            set.add(e);
        }
        return set;
    }

    /** The constants from {@code from} to {@code to}, both included, by ordinal. */
    public static <E extends Enum_<E>> EnumSet_<E> range(E from, E to) {
        if (from.compareTo(to) > 0) {
            throw new IllegalArgumentException(from + " > " + to);
        }
        Class<E> type = from.getDeclaringClass();
        EnumSet_<E> set = noneOf(type);
        for (Enum_<?> constant : constantsOf(type)) {
            if (constant.ordinal() >= from.ordinal() && constant.ordinal() <= to.ordinal()) {
                set.add(type.cast(constant));
            }
        }
        return set;
    }

    /** The slot of a member of this set's enum class, or -1 for anything else. */
    private int slotOf(Object o) {
        if (!(o instanceof Enum_)) {
            return -1;
        }
        Enum_<?> e = (Enum_<?>) o;
        if (e.getDeclaringClass() != elementType) {
            return -1;
        }
        return e.ordinal();
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public boolean contains(Object o) {
        int i = slotOf(o);
        return i >= 0 && i < slots.length && slots[i] == o;
    }

    public boolean add(E e) {
        if (e == null) {
            throw new NullPointerException();
        }
        if (e.getDeclaringClass() != elementType) {
            throw new ClassCastException(e.getDeclaringClass().getName() + " != " + elementType.getName());
        }
        int i = e.ordinal();
        if (i < 0) {
            throw new IllegalArgumentException("Negative ordinal: " + e);
        }
        if (i >= slots.length) {
            Enum_<?>[] grown = new Enum_<?>[Math.max(i + 1, slots.length * 2)];
            System.arraycopy(slots, 0, grown, 0, slots.length);
            slots = grown;
        }
        if (slots[i] == e) {
            return false;
        }
        if (slots[i] == null) {
            size++;
        }
        slots[i] = e;
        modCount++;
        return true;
    }

    public boolean remove(Object o) {
        if (!contains(o)) {
            return false;
        }
        slots[slotOf(o)] = null;
        size--;
        modCount++;
        return true;
    }

    public void clear() {
        if (size > 0) {
            java.util.Arrays.fill(slots, null);
            size = 0;
            modCount++;
        }
    }

    /** Iterates in ordinal order. */
    public Iterator<E> iterator() {
        return new Iterator<E>() {
            private int next = seek(0);
            private int last = -1;
            private int expectedModCount = modCount;

            private int seek(int from) {
                int i = from;
                while (i < slots.length && slots[i] == null) {
                    i++;
                }
                return i;
            }

            public boolean hasNext() {
                return next < slots.length;
            }

            public E next() {
                if (modCount != expectedModCount) {
                    throw new ConcurrentModificationException();
                }
                if (next >= slots.length) {
                    throw new NoSuchElementException();
                }
                last = next;
                next = seek(next + 1);
                return elementType.cast(slots[last]);
            }

            public void remove() {
                if (last < 0) {
                    throw new IllegalStateException();
                }
                if (modCount != expectedModCount) {
                    throw new ConcurrentModificationException();
                }
                slots[last] = null;
                size--;
                last = -1;
                expectedModCount = ++modCount;
            }
        };
    }

    @SuppressWarnings("unchecked")
    public EnumSet_<E> clone() {
        try {
            EnumSet_<E> copy = (EnumSet_<E>) super.clone();
            copy.slots = slots.clone();
            copy.modCount = 0;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
