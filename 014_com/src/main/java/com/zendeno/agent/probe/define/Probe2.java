/*
 * Describes one probe by name, value type, parameter and return types, and an order.
 */
package com.zendeno.agent.probe.define;

public @interface Probe2 {
    String name();

    TypeDescriptor[] paramTypes() default {};

    TypeDescriptor valueType() default TypeDescriptor.UNKNOWN;

    TypeDescriptor[] returnTypes() default {};

    int order() default 0;
}
