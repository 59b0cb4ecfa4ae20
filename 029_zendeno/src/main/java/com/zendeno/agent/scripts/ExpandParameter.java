package com.zendeno.agent.scripts;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a script interface whose single parameter is expanded into a variable argument list when
 * the script method is generated (read by the script compiler's ScriptMethod.withExpansionOf).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ExpandParameter {
}
