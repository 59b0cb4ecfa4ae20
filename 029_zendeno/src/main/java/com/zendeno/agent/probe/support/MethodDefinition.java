package com.zendeno.agent.probe.support;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A probe method that hands on a value of the intercepted call: the argument at index (or the
 * return value with onReturn) of the given kind, or the listed arguments, optionally through an
 * accessor.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface MethodDefinition {
    String name();

    ArgumentKind kind() default ArgumentKind.OBJECT;

    /**
     * -1 when no argument index is given.
     */
    int index() default -1;

    boolean onReturn() default false;

    ArgumentKind[] arguments() default {};

    boolean withAccessor() default false;

    /**
     * The index of the argument that the probe method's return value replaces, -1 for none.
     */
    int returnArgument() default -1;
}
