/*
 * Enumerates four reference kinds, each with a localized label, a localized adjective and the name
 * of the java.lang.ref class it stands for. toString yields the label, and describe joins the
 * adjectives of several kinds into one localized phrase.
 */
package com.zendeno.core.model;

import com.welneria.framework.text.TextUtils;
import com.zendeno.core.CoreMessages;

import java.lang.ref.PhantomReference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.stream.Collectors;

public enum ReferenceType2 {
    SOFT(CoreMessages.getString("weak.reference.type.soft"), CoreMessages.getString("weak.reference.type.soft.adjective"), SoftReference.class.getName()),
    WEAK(CoreMessages.getString("weak.reference.type.weak"), CoreMessages.getString("weak.reference.type.weak.adjective"), WeakReference.class.getName()),
    PHANTOM(CoreMessages.getString("weak.reference.type.phantom"), CoreMessages.getString("weak.reference.type.phantom.adjective"), PhantomReference.class.getName()),
    /**
     * FinalReference is package-private in java.lang.ref and cannot be named by a class literal
     * here, so its name is written as a string.
     */
    FINALIZER(CoreMessages.getString("weak.reference.type.finalizer"), CoreMessages.getString("weak.reference.type.finalizer.adjective"), "java.lang.ref.FinalReference");

    private final String label;
    private final String className;
    private final String adjective;

    /**
     * The parameters come in the order label, adjective, class name, which differs from the order
     * of the fields above.
     */
    private ReferenceType2(String label, String adjective, String className) {
        this.label = label;
        this.className = className;
        this.adjective = adjective;
    }

    @Override
    public String toString() {
        return this.label;
    }

    public String getClassName() {
        return this.className;
    }

    /**
     * Returns an empty string for an empty collection. Otherwise it joins the adjectives with the
     * given conjunction style and inserts them into the singular or plural message.
     */
    public static String describe(Collection<ReferenceType2> referenceTypes, TextUtils.Conjunction style, boolean plural) {
        if (referenceTypes.isEmpty()) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(TextUtils.joinWords(referenceTypes.stream().map(referenceType -> referenceType.adjective).collect(Collectors.toList()), style));
        String list = stringBuilder.toString();
        return plural ? CoreMessages.getString("0.references", new Object[]{list}) : CoreMessages.getString("0.reference", new Object[]{list});
    }
}
