/*
 * Describes one probe: its name, flags, argument, extra and return type descriptors, and an index.
 */
package com.zendeno.agent.probe.codegen;

public @interface ProbeInfo2 {
    String name();
    int flags() default 0;
    TypeDescriptor[] argTypes() default {};
    TypeDescriptor[] extraTypes() default {};
    TypeDescriptor returnType() default TypeDescriptor.UNKNOWN;
    int index() default 0;
}
