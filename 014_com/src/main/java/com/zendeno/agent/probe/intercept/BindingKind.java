/*
 * Lists the sources a probe method parameter can be bound to.
 */
package com.zendeno.agent.probe.intercept;

public enum BindingKind {
    CONTEXT, PARAMETER, RETURN, THIS, EXCEPTION, DECLARING_CLASS
}
