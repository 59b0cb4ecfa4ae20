/*
 * Resolves each LazyMethod by name as a public no-argument method of the given type, inherited
 * ones included, when run as a privileged action. A name that is not found keeps its method null.
 */
package com.zendeno.agent.probe.hibernate;

import java.security.PrivilegedExceptionAction;

class MethodLoader implements PrivilegedExceptionAction {
    final LazyMethod[] methods;
    final Class<?> type;
    final CriteriaRenderer owner;

    MethodLoader(CriteriaRenderer owner, LazyMethod[] methods, Class<?> type) {
        this.owner = owner;
        this.methods = methods;
        this.type = type;
    }

    public Object run() throws Exception {
        for (LazyMethod method : methods) {
            try {
                method.method = type.getMethod(method.name, (Class<?>[]) null);
            } catch (Throwable t) {
                // methods that cannot be found are left unresolved
            }
        }
        return null;
    }
}
