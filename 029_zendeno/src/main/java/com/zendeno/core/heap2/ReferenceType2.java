/*
 * Enumerates the four Java reference kinds, each with a localized label for selection controls, a
 * localized adjective and the fully qualified name of its reference class. describe turns a set of
 * kinds into one localized phrase. It joins their adjectives with a list formatter and inserts the
 * result into a singular or plural message.
 */
package com.zendeno.core.heap2;

import com.zendeno.core.CoreMessages;

import java.lang.ref.PhantomReference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.stream.Collectors;

public enum ReferenceType2 {
    SOFT(CoreMessages.getString("weak.reference.type.soft.radio"), CoreMessages.getString("weak.reference.type.soft.adjective"), SoftReference.class.getName()),
    WEAK(CoreMessages.getString("weak.reference.type.weak.radio"), CoreMessages.getString("weak.reference.type.weak.adjective"), WeakReference.class.getName()),
    PHANTOM(CoreMessages.getString("weak.reference.type.phantom.radio"), CoreMessages.getString("weak.reference.type.phantom.adjective"), PhantomReference.class.getName()),
    /**
     * FinalReference is not public, so its name is given as a string literal rather than through a
     * class literal.
     */
    FINALIZER(CoreMessages.getString("weak.reference.type.finalizer.radio"), CoreMessages.getString("weak.reference.type.finalizer.adjective"), "java.lang.ref.FinalReference");

    private final String radioLabel;
    private final String referenceClassName;
    private final String adjectiveLabel;

    ReferenceType2(String radioLabel, String adjectiveLabel, String referenceClassName) {
        this.radioLabel = radioLabel;
        this.referenceClassName = referenceClassName;
        this.adjectiveLabel = adjectiveLabel;
    }

    /**
     * Returns the selection-control label, so the constants render directly in UI lists.
     */
    public String toString() {
        return radioLabel;
    }

    public String getReferenceClassName() {
        return referenceClassName;
    }

    /**
     * An empty collection yields an empty string without consulting the message bundle; otherwise
     * the adjectives are joined in the collection's iteration order.
     */
    public static String describe(Collection<ReferenceType2> referenceTypes, com.welneria.framework.localization.ListFormatter.ListConjunction listFormat, boolean plural) {
        if (referenceTypes.isEmpty()) {
            return "";
        } else {
            StringBuilder builder = new StringBuilder();
            com.welneria.framework.localization.ListFormatter.appendTo(referenceTypes.stream().map(weakReferenceType -> weakReferenceType.adjectiveLabel).collect(Collectors.toList()), listFormat, builder);
            String listStr = builder.toString();
            return plural ? CoreMessages.getString("0.references", listStr) : CoreMessages.getString("0.reference", listStr);
        }
    }
}
