package com.zendeno.agent.probe.interceptor;

import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.util.collections.primitive.IntHashMap;
import com.zendeno.agent.util.collections.primitive.IntMap;
import com.zendeno.agent.probe.structures.InterceptionMethod;

/**
 * Dispatches interceptor method calls to a set of interceptors.
 */
public class InterceptorDispatcher extends AbstractProbe implements Interceptor {
    /** array of interceptors for each method */
    private IntMap<Interceptor[]> interceptors = new IntHashMap<Interceptor[]>();

    /** saved old interceptor array */
    private IntMap<Interceptor[]> savedInterceptors;

    /** constructor */
    public InterceptorDispatcher() {
        super(true);
    }

    /** cleanup logic */
    public void cleanup() {}

    /**
     * Set the interceptor map and clean up the interceptors of the previous map.
     */
    public void setInterceptors(IntMap<Interceptor[]> interceptors) {
        // The new map is installed before the old interceptors are cleaned up, so dispatch
        // switches over first. A failing cleanup stops cleanup of the remaining old interceptors
        // but is only printed, never rethrown.
        IntMap<Interceptor[]> old = this.interceptors;
        this.interceptors = interceptors;

        try {
            if (old != null) {
                for (Interceptor[] i : old.values()) {
                    if (i != null) {
                        for (Interceptor ii : i)
                            ii.cleanup();
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Clear interceptor map and clean up the previous interceptors.
     */
    public void clearInterceptors() {
        setInterceptors(new IntHashMap<Interceptor[]>());
    }

    /**
     * Saves old interceptors and sets new empty interceptor map.
     */
    public void pushInterceptors() {
        // Only one level is saved; a second push before a pop overwrites the saved map, and
        // interceptors added meanwhile are dropped on pop without cleanup.
        savedInterceptors = interceptors;
        interceptors = new IntHashMap<Interceptor[]>();
    }

    /**
     * Restores old interceptors.
     */
    public void popInterceptors() {
        // A pop without a matching push leaves the current map in place.
        if (savedInterceptors != null) {
            interceptors = savedInterceptors;
            savedInterceptors = null;
        }
    }

    /** adds an interceptor to an interceptor map */
    public static void addInterceptor(IntMap<Interceptor[]> interceptors,
                                      int key, Interceptor interceptor) {
        // Interceptors are kept in insertion order; the array is copied and replaced, never
        // changed in place, so a dispatch already iterating the old array is unaffected. For
        // example two entries become a new array of three with the new one last.
        Interceptor[] value = interceptors.get(key);
        Interceptor[] newValue;
        if (value == null) {
            newValue = new Interceptor[1];
        } else {
            newValue = new Interceptor[value.length + 1];
            System.arraycopy(value, 0, newValue, 0, value.length);
        }
        newValue[newValue.length - 1] = interceptor;
        interceptors.put(key, newValue);
    }

    /**
     * Called when a method is entered.
     *
     * @param c          the owner of the method being entered
     * @param methodHolder this object holds the probe script map
     * @param target     the target object
     * @param parameters object containing the method parameters
     * @param id         id of probe context
     */
    public void methodEnter(Class c, ScriptMapHolder methodHolder,
                            Object target, Object parameters[], int id) throws Exception {
        Interceptor[] value = interceptors.get(id);
        if (value != null) {
            for (Interceptor v : value)
                v.methodEnter(c, methodHolder, target, parameters, id);
        }
    }

    /**
     * Called when a method is exited.
     *
     * @param trigger    the object passed on method exit
     * @param c          the owner of the method being exited
     * @param methodHolder this object holds the probe script map
     * @param id         id of probe context
     */
    public void methodExit(Object trigger, Class c,
                           ScriptMapHolder methodHolder, int id)
                              throws Exception {
        Interceptor[] value = interceptors.get(id);
        if (value != null) {
            // Exit handlers run in reverse order of entry so the last interceptor entered is the
            // first to leave, mirroring nesting.
            for (int i = value.length - 1; i >= 0; i--)
                value[i].methodExit(trigger, c, methodHolder, id);
        }
    }

    /**
     * Called when a method is exited by throwing an exception.
     *
     * @param e          the thrown exception
     * @param c          the owner of the method being exited
     * @param methodHolder this object holds the probe script map
     * @param id         id of probe context
     */
    public void methodException(Throwable e, Class c,
                                ScriptMapHolder methodHolder, int id)
                                   throws Exception {
        Interceptor[] value = interceptors.get(id);
        if (value != null) {
            // Exception exits unwind in the same reverse order as normal exits.
            for (int i = value.length - 1; i >= 0; i--)
                value[i].methodException(e, c, methodHolder, id);
        }
    }

    /**
     * Returns an array of InterceptionMethods containing information
     * about the methods to be instrumented.
     *
     * @return null
     */
    public InterceptionMethod[] getInterceptionMethods() {
        return null;
    }
}
