/*
 * Enumerates the four Java reference kinds. Each has a localized label returned by `toString`, a
 * localized adjective, and the fully qualified name of the matching reference class. `describe`
 * joins the adjectives of a collection through `ListFormatter` into one phrase, then wraps it in a
 * plural or singular localized message.
 */
package com.zendeno.core.heap;

import com.welneria.framework.text.ListFormatter;
import com.zendeno.core.CoreMessages;

import java.lang.ref.PhantomReference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.stream.Collectors;

public enum WeakRefType {
    SOFT(CoreMessages.getString("weak.reference.type.soft.radio"), CoreMessages.getString("weak.reference.type.soft.adjective"), SoftReference.class.getName()),
    WEAK(CoreMessages.getString("weak.reference.type.weak.radio"), CoreMessages.getString("weak.reference.type.weak.adjective"), WeakReference.class.getName()),
    PHANTOM(CoreMessages.getString("weak.reference.type.phantom.radio"), CoreMessages.getString("weak.reference.type.phantom.adjective"), PhantomReference.class.getName()),
    /**
     * `FinalReference` is package-private in `java.lang.ref`, so its name is written as a literal
     * instead of coming from a class literal.
     */
    FINALIZER(CoreMessages.getString("weak.reference.type.finalizer.radio"), CoreMessages.getString("weak.reference.type.finalizer.adjective"), "java.lang.ref.FinalReference");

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

    public static String describe(Collection<WeakRefType> types, ListFormatter.Joiner joiner, boolean addPostfix) {
        // An empty collection returns an empty string without any message lookup.
        if (types.isEmpty()) {
            return "";
        } else {
            StringBuilder b = new StringBuilder();
            // The adjectives are joined in the collection's iteration order.
            ListFormatter.join(types.stream().map((t) -> {
                return t.adjectiveLabel;
            }).collect(Collectors.toList()), joiner, b);
            String adjectives = b.toString();
            // Only the flag chooses between the plural and singular key, not the collection size.
            // A single type with `addPostfix` set to true still gets the plural message.
            return addPostfix ? CoreMessages.getString("0.references", new Object[]{adjectives}) : CoreMessages.getString("0.reference", new Object[]{adjectives});
        }
    }
}
