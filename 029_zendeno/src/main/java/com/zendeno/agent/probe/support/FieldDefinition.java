package com.zendeno.agent.probe.support;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * One hook of a probe class, with its interception flags and the kinds of its parameter and of
 * its return value.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldDefinition {
    String name();

    long flags() default 0;

    ArgumentKind parameterType() default ArgumentKind.VOID;

    ArgumentKind returnType() default ArgumentKind.VOID;
}
