package com.zendeno.agent.probe.interceptor;

/**
 * Interface for all customized probe interceptor
 */
public interface Interceptor {
    /**
     * Called when a method is entered.
     *
     * @param c          the owner of the method being entered
     * @param holder     this object holds the probe script map
     * @param target     the target object
     * @param parameters object containing the method parameters
     * @param id         id of code probe
     */
    void methodEnter(Class c, ScriptMapHolder holder,
                            Object target, Object parameters[], int id) throws Exception;

    /**
     * Called when a method is exited.
     *
     * @param trigger the object passed on method exit
     * @param c          the owner of the method being exited
     * @param methodHolder object holding the probe script map
     * @param id         id of code probe
     */
    void methodExit(Object trigger, Class c,
                           ScriptMapHolder methodHolder, int id)
            throws Exception;

    /**
     * Called when a method is exited by throwing an exception.
     *
     * @param t          the thrown exception
     * @param c          the owner of the method being exited
     * @param methodHolder object holding the probe script map
     * @param id         id of code probe
     */
    void methodException(Throwable t, Class c,
                                ScriptMapHolder methodHolder, int id)
            throws Exception;

    /** called when interceptor is unloaded */
    void cleanup();
}
