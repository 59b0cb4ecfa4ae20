/*
 * Services the agent hands an interceptor probe: building PayloadInfo from a description and an
 * optional memento, matching objects and calls against interfaces and target methods, keeping
 * payloads on a push and pop stack, and turning payloads into open, close or custom ProbeEvents.
 */
package com.zendeno.api.agent.probe;

public interface InterceptorContext extends ProbeContext {
    PayloadInfo createPayloadInfo(String description);
    
    PayloadInfo createPayloadInfo(String description, Object memento);

    boolean implementsInterface(Object thiz, String interfaceName);

    boolean isTargetMethod(String className, String methodName, String descriptor,
                                  String interfaceClassRegEx);

    void addPayloadInfo(PayloadInfo payload);

    void push(PayloadInfo payload);

    PayloadInfo pop();

    boolean isPayloadStackEmpty();
    
    ProbeEvent createOpenEvent(PayloadInfo payload, Object result);

    ProbeEvent createCloseEvent(PayloadInfo payload, Object result);

    ProbeEvent createCustomEvent(PayloadInfo payload, int stateType, Object result);

    void startCustomState(Object result, int stateType);
    
    String getOpenEventDescription(Object payloadMemento);

}
