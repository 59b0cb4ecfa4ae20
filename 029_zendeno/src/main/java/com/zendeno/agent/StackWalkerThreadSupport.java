/*
 * Inspects the current thread's stack with StackWalker. hasFrame checks for a frame whose class
 * and method names both match exactly. indexOfFrame reports which of several class and method
 * pairs matches some frame.
 */
package com.zendeno.agent;

public class StackWalkerThreadSupport extends i {

    @Override
    public boolean hasFrame(final String className, final String methodName) {
        StackWalker stackWalker = StackWalker.getInstance();
        return stackWalker.walk(stackFrameStream ->
            stackFrameStream.anyMatch(stackFrame ->
                                          stackFrame.getClassName().equals(className) &&
                                              stackFrame.getMethodName().equals(methodName)));
    }

    @Override
    public int indexOfFrame(final String[] classNames, final String[] methodNames) {
        StackWalker stackWalker = StackWalker.getInstance();
        return stackWalker.walk(stackFrameStream -> {
            return stackFrameStream.mapToInt(stackFrame -> {
                for (int i = 0; i < classNames.length; i++) {
                    String className = classNames[i];
                    String methodName = methodNames[i];
                    if (stackFrame.getClassName().equals(className) && stackFrame.getMethodName().equals(methodName)) {
                        return i;
                    }
                }
                return -1;
            }).filter(i -> i > -1).findAny();
        }).orElse(-1);
    }

}
