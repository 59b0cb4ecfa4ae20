package com.zendeno.agent;

/**
 * Callback contract for intercepted methods. Enter runs before the target, and exactly one of exit
 * or exception exit follows, depending on how the target completed.
 */
public interface Interceptor {

    /**
     * Callee method for interception.
     *
     * @param invocationContext the invocation context
     * @param object the recorded object
     * @param methodReturnType the return type of the intercepted method
     * @param methodClass the class that contains the intercepted method
     * @param methodName the name of the intercepted method
     * @param methodSignature the signature of the intercepted method
     * @param parameters the parameters passed to the method
     * @throws Throwable any throwable
     */
    public void interceptionEnter(InvocationContext invocationContext, Object object, Class methodReturnType, String methodClass, String methodName, String methodSignature, Object[] parameters) throws Throwable;

    /**
     * Callee method to handle any exceptions thrown by the target method.
     *
     * @param invocationContext the invocation context
     * @param object the recorded object
     * @param methodReturnType the return type of the intercepted method
     * @param methodClass the class that contains the intercepted method
     * @param methodName the name of the intercepted method
     * @param methodSignature the signature of the intercepted method
     * @param th the throwable that was thrown by the target method
     * @throws Throwable any throwable
     */
    public void interceptionExceptionExit(InvocationContext invocationContext, Object object, Class methodReturnType, String methodClass, String methodName, String methodSignature, Throwable th) throws Throwable;

    /**
     * Callee method for interception.
     *
     * @param invocationContext the invocation context
     * @param object the recorded object
     * @param methodReturnType the return type of the intercepted method
     * @param methodClass the class that contains the intercepted method
     * @param methodName the name of the intercepted method
     * @param methodSignature the signature of the intercepted method
     * @param retVal the returned value
     * @throws Throwable any throwable
     */
    public void interceptionExit(InvocationContext invocationContext, Object object, Class methodReturnType, String methodClass, String methodName, String methodSignature, Object retVal) throws Throwable;

    /**
     * Checks whether the given method should be intercepted.
     *
     * @param className the name of the class to be checked
     * @param methodName the name of the method to be checked
     * @param methodSignature the signature of the method to be checked
     * @return true if this method should be intercepted, false otherwise
     */
    public boolean isInterceptable(String className, String methodName, String methodSignature);

}
