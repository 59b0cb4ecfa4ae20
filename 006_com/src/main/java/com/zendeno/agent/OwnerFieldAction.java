/*
 * PrivilegedAction whose run asks LockManager.findOwnerField for the OwnerField of the class given
 * at construction.
 */
package com.zendeno.agent;

import java.security.PrivilegedAction;

final class OwnerFieldAction implements PrivilegedAction {
    final Class targetClass;

    OwnerFieldAction(Class targetClass) {
        this.targetClass = targetClass;
    }

    public OwnerField getOwnerField() {
        return LockManager.findOwnerField(targetClass);
    }

    public Object run() {
        return getOwnerField();
    }
}
