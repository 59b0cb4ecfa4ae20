/*
 * Base for interceptor probes that traces method entry, normal exit and exceptional exit to
 * standard output. Each trace is a header line, then indented fields, then a blank line.
 * Subclasses call the print helpers from their interception callbacks. getMode reports TYPE_ONE,
 * which InterceptionAdapter.getMode passes on for these probes, and describeCreation returns a
 * fixed placeholder text.
 */
package com.zendeno.agent.probe;

import com.zendeno.api.agent.probe.InterceptorProbe;

import java.util.Arrays;

/**
 * Base class for interceptor probes, with debug output of intercepted calls.
 */
public abstract class AbstractAnnotationProbe extends BaseProbe implements InterceptorProbe
{
    /**
     * TYPE_ONE is what getMode reports by default. InterceptionAdapter also returns 1 for probes
     * that are not of this type, so both paths give the same mode.
     */
    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;

    protected static int colorEnter2 = 0xff00c400;
    protected static int colorExit2 = 0xff0000dc;
    protected static int colorException2 = 0xffc8ff64;

    protected static int colorDefault = 0xff64c8ff;


    /**
     * Shared empty arrays, so callers with no classes or arguments need not allocate a new array
     * on each call.
     */
    protected static final Class NO_CLASSES[] = new Class[0];
    protected static final Object NO_ARGS[] = new Object[0];

    protected void printEnter(String declaringClass, String methodName,
                               String methodDescriptor, Object tgt, Object[] args) {
        System.out.println("annotation enter with ");
        // Prints the runtime class, so a subclass shows its own name rather than this base class.
        System.out.println("  type " + this.getClass().getName());
        System.out.println("  declaringClass " + declaringClass);
        System.out.println("  methodName " + methodName);
        System.out.println("  methodSignature " + methodDescriptor);
        System.out.println("  object " + tgt);
        // Arrays.asList throws on a null array, so args must not be null here; an empty array such
        // as NO_ARGS prints as [].
        System.out.println("  parameters " + Arrays.asList(args));
        System.out.println();
    }

    protected void printExit(String declaringClass, String methodName,
                              String methodDescriptor, Object tgt, Object retVal) {
        System.out.println("annotation exit with ");
        System.out.println("  type " + this.getClass().getName());
        System.out.println("  declaringClass " + declaringClass);
        System.out.println("  methodName " + methodName);
        System.out.println("  methodSignature " + methodDescriptor);
        System.out.println("  object " + tgt);
        System.out.println("  return value " + retVal);
        System.out.println();
    }

    protected void printException(String declaringClass, String methodName,
                                   String methodDescriptor, Object tgt, Throwable th) {
        System.out.println("annotation exception exit with ");
        System.out.println("  type " + this.getClass().getName());
        System.out.println("  declaringClass " + declaringClass);
        System.out.println("  methodName " + methodName);
        System.out.println("  methodSignature " + methodDescriptor);
        System.out.println("  object " + tgt);
        System.out.println("  throwable " + th);
        System.out.println();
    }

    public int getMode()
    {
        return TYPE_ONE;
    }


    
    /**
     * default implementation does not know how to describe created Object.
     */
    public String describeCreation(Object o)
    {
        return "<no creation info available>";
    }


}
