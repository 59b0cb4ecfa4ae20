/*
 * Names one probe parameter, its accepted types and its position, -1 by default.
 */
package com.zendeno.agent.probe.codegen;

public @interface ProbeParam {
    String name();
    TypeDescriptor[] types() default {};
    int position() default -1;
}
