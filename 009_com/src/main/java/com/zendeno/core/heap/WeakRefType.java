package com.zendeno.core.heap;

import com.welneria.framework.text.ListFormatter;
import com.zendeno.core.Messages;

import java.lang.ref.PhantomReference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Each constant holds a radio label, an adjective for sentences and the reference class name.
 */
public enum WeakRefType {
    SOFT(Messages.getString("weak.reference.type.soft.radio"), Messages.getString("weak.reference.type.soft.adjective"), SoftReference.class.getName()),
    WEAK(Messages.getString("weak.reference.type.weak.radio"), Messages.getString("weak.reference.type.weak.adjective"), WeakReference.class.getName()),
    PHANTOM(Messages.getString("weak.reference.type.phantom.radio"), Messages.getString("weak.reference.type.phantom.adjective"), PhantomReference.class.getName()),
    /**
     * Given as a string literal instead of a class literal.
     */
    FINALIZER(Messages.getString("weak.reference.type.finalizer.radio"), Messages.getString("weak.reference.type.finalizer.adjective"), "java.lang.ref.FinalReference");

    private final String radioLabel;
    private final String className;
    private final String adjectiveLabel;

    private WeakRefType(String label, String adjective, String className) {
        this.radioLabel = label;
        this.className = className;
        this.adjectiveLabel = adjective;
    }

    public String toString() {
        return this.radioLabel;
    }

    public String getClassName() {
        return this.className;
    }

    /**
     * Joins the adjective labels and wraps them in a singular or plural message; an empty
     * collection gives "".
     */
    public static String describe(Collection<WeakRefType> types, ListFormatter.Joiner joiner, boolean addPostfix) {
        if (types.isEmpty()) {
            return "";
        } else {
            StringBuilder b = new StringBuilder();
            ListFormatter.join(types.stream().map((t) -> {
                return t.adjectiveLabel;
            }).collect(Collectors.toList()), joiner, b);
            String adjectives = b.toString();
            return addPostfix ? Messages.format("0.references", new Object[]{adjectives}) : Messages.format("0.reference", new Object[]{adjectives});
        }
    }
}
