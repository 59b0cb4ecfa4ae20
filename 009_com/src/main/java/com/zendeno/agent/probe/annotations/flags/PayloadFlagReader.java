/*
 * Reads two boolean flags, payloads and reentrance, from a flags object whose class is known only
 * at run time, by looking up its public no-argument getters by name and invoking them
 * reflectively.
 */
package com.zendeno.agent.probe.annotations.flags;

import com.zendeno.agent.util.reflect.AccessibleHelper;

import java.lang.reflect.InvocationTargetException;

public class PayloadFlagReader extends ReflectiveFlags {

    PayloadFlagReader(Class<?> probeFlagsAgent) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        super(probeFlagsAgent);
    }

    @Override
    protected boolean hasPayloads(Class<?> flagsClass, Object flags) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // The cast unboxes the reflective result, so a getter that returns anything but a boolean
        // fails with ClassCastException, and a missing getter throws NoSuchMethodException.
        return (boolean) AccessibleHelper.makeAccessible(flagsClass.getMethod("isPayloads")).invoke(flags);
    }

    @Override
    protected boolean isReentrant(Class<?> flagsClass, Object flags) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return (boolean) AccessibleHelper.makeAccessible(flagsClass.getMethod("isReentrant")).invoke(flags);
    }

}
