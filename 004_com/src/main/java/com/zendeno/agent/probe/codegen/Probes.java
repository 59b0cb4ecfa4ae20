/*
 * Runtime-visible list of ProbeInfo2 entries on a class, inherited by its subclasses.
 */
package com.zendeno.agent.probe.codegen;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface Probes {
    ProbeInfo2[] value();
}
