/*
 * A runtime-visible container that groups several Probe2 declarations on one element.
 */
package com.zendeno.agent.probe.define;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Probes {
    Probe2[] value();
}
