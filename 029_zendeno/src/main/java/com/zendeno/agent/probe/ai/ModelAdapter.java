/*
 * Gives reflective access to model library objects. Each method takes an untyped target and reads
 * or builds one part of it, so callers such as ModelRequestAdapter deal only in Object values.
 */
package com.zendeno.agent.probe.ai;

public interface ModelAdapter {

    Object createRequest(Object target, Object argument);

    void bindRequest(Object target, Object argument, Object value);

    Object getMessage(Object target);

    String getRole(Object target);

    String getText(Object target);

    Object getContent(Object target);

    Object getRawInstruction(Object target);

    int getTokenCount(Object target);

    int getRoleCode(Object target);

    Object getInput(Object target);

    Object getOutput(Object target);

    String getStringContent(Object target);
}
