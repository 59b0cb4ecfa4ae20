package com.zendeno.agent.probe.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A probe hook that is intercepted with the given interception flags.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface FlaggedMethod {
    String name();

    long flags();
}
