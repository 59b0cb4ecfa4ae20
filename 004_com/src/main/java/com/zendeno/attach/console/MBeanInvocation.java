/*
 * Pairs an argument array with the matching type-name signature that an MBean invoke call needs.
 * The class-based constructors all reduce to the String form by taking each class name.
 */
package com.zendeno.attach.console;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MBeanInvocation {
    /**
     * Both arrays are null, for operations that take no parameters.
     */
    public static final MBeanInvocation EMPTY = new MBeanInvocation((Object[])null, (String[])null);

    private static String[] signatureOf(Class[] signature) {
        String[] signatures = new String[signature.length];
        for (int i = 0; i < signature.length; i++) {
            signatures[i] = signature[i].getName();
        }
        return signatures;
    }

    private Object[] arguments;
    private String[] signature;

    /**
     * Uses the runtime class, so a boxed Boolean gives java.lang.Boolean; callers that need a
     * primitive type pass it explicitly.
     */
    public MBeanInvocation(Object argument) {
        this(argument, argument.getClass());
    }

    public MBeanInvocation(Object argument, Class argumentType) {
        this(new Object[] { argument }, new String[] { argumentType.getName() });
    }

    public MBeanInvocation(Object[] arguments, Class[] signature) {
        this(arguments, signatureOf(signature));
    }

    public MBeanInvocation(Object[] arguments, String[] signature) {
        this.arguments = arguments;
        this.signature = signature;
    }

    /**
     * The array itself is returned, so callers can overwrite argument values in place.
     */
    public Object[] getArguments() {
        return arguments;
    }

    public String[] getSignature() {
        return signature;
    }

    public MBeanInvocation append(Object argument, String argSignature) {
        return new MBeanInvocation(appendTo(arguments, argument), appendTo(signature, argSignature));
    }

    /**
     * The original array is left unchanged: because the list is one element longer, toArray
     * allocates a new array of the same runtime type.
     */
    private <E> E[] appendTo(E[] array, E element) {
        List<E> list = new ArrayList<>(Arrays.asList(array));
        list.add(element);
        return list.toArray(array);
    }
}
