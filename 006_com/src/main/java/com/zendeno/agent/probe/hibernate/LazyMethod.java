/*
 * Holds a method name and its resolved Method, set by MethodLoader; both invoke helpers throw
 * NullPointerException while it is unresolved.
 */
package com.zendeno.agent.probe.hibernate;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class LazyMethod {
    volatile Method method;

    String name;

    public LazyMethod(String name) {
        this.name = name;
    }

    Object invokeNoArgs(Object criterion) throws InvocationTargetException, IllegalAccessException {
        // Method.invoke treats a null argument array as no arguments.
        return method.invoke(criterion, (Object[]) null);
    }

    Object invokeWith(Object criterion, Object[] args) throws InvocationTargetException, IllegalAccessException {
        return method.invoke(criterion, args);
    }
}
