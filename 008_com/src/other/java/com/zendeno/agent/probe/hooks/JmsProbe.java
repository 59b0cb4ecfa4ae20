/*
 * Records JMS message handling as timed payloads and events: onMessage calls on listener or
 * message-driven bean objects become asynchronous events, and receive or receiveNoWait calls on
 * consumers become synchronous ones. Entry pushes a payload on callStack and exit pops it,
 * recording it only when no outer intercepted call remains; an exception exit pops it without
 * recording. The description comes from an optional configured script or, failing that, from the
 * message's JMS destination read by reflection, and for receive it is filled in on exit from the
 * returned message.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.agent.probe.ConfigScope;
import com.zendeno.agent.probe.ProbeConfig;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.Script;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.ThreadLocalStack;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

public class JmsProbe extends BaseProbe {
    private static final String MESSAGE_LISTENER_INTERFACE = "javax.jms.MessageListener";
    private static final String MESSAGE_DRIVEN_BEAN_INTERFACE = "javax.ejb.MessageDrivenBean";
    private static final String ON_MESSAGE_METHOD = "onMessage";
    private static final String ON_MESSAGE_DESCRIPTOR = "(Ljavax/jms/Message;)V";
    private static final String MESSAGE_CONSUMER_INTERFACE = "javax.jms.MessageConsumer";
    private static final String RECEIVE_METHOD = "receive";
    private static final String RECEIVE_NO_WAIT_METHOD = "receiveNoWait";
    private static final String RECEIVE_DESCRIPTOR = "()Ljavax/jms/Message;";
    private static final String RECEIVE_TIMEOUT_DESCRIPTOR = "(J)Ljavax/jms/Message;";
    /**
     * Event types; each indexes customTypeNames, so 0 is Synchronous message and 1 is Asynchronous
     * message, and the Messages count covers both.
     */
    public static final int SYNCHRONOUS_TYPE = 0;
    public static final int ASYNCHRONOUS_TYPE = 1;
    /**
     * Set only by setConfiguration from a ScriptProbeSetting; while null, describeMessage uses the
     * destination instead.
     */
    private Script script;
    /**
     * Holds one payload for each intercepted call whose exit has not yet been seen, with the
     * innermost on top.
     */
    private ThreadLocalStack callStack = new ThreadLocalStack();

    public InterceptionMethod[] getInterceptionMethods() {
        // Entries give only a method name and descriptor, so the interface checks in
        // isOnMessageCall and isReceiveCall decide which calls are recorded.
        return new InterceptionMethod[]{new InterceptionMethod("onMessage", "(Ljavax/jms/Message;)V"), new InterceptionMethod("receive", "()Ljavax/jms/Message;"), new InterceptionMethod("receive", "(J)Ljavax/jms/Message;"), new InterceptionMethod("receiveNoWait", "()Ljavax/jms/Message;")};
    }

    public ProbeMetaData getMetaData() {
        MetaDataImpl metaData = (MetaDataImpl)ProbeMetaData.create("JMS").payload(true).events(true).telemetry(true);
        metaData.addCountTelemetry("Messages", new int[]{SYNCHRONOUS_TYPE, ASYNCHRONOUS_TYPE});
        metaData.customTypeNames(new String[]{"Synchronous message", "Asynchronous message"});
        return metaData;
    }

    public void interceptionEnter(InterceptorContext context, Object obj, Class cls, String className, String methodName, String methodDesc, Object[] args) {
        if (!context.isRecording()) {
            return;
        }

        // A null target can't be checked against the listener and consumer interfaces, so it is
        // skipped here and on both exits.
        if (obj == null) {
            return;
        }

        if (this.isOnMessageCall(context, obj, methodName, methodDesc)) {
            this.pushMessage(this.describeMessage(args[0]));
        } else if (this.isReceiveCall(context, obj, methodName, methodDesc)) {
            // The received message is not known until the call returns, so the description starts
            // as null and is set in popAndRecord.
            this.pushMessage((String)null);
        }

    }

    public void interceptionExit(InterceptorContext context, Object obj, Class cls, String className, String methodName, String methodDesc, Object retVal) {
        if (!context.isRecording()) {
            return;
        }

        if (obj == null) {
            return;
        }

        // An empty stack means entry pushed nothing for this call, for instance because recording
        // was off then, so there is nothing to pop.
        if (this.callStack.isEmpty()) {
            return;
        }

        if (this.isOnMessageCall(context, obj, methodName, methodDesc)) {
            // onMessage keeps the description made on entry, so null is passed.
            this.popAndRecord(context, (String)null, ASYNCHRONOUS_TYPE);
        } else if (this.isReceiveCall(context, obj, methodName, methodDesc)) {
            this.popAndRecord(context, this.describeMessage(retVal), SYNCHRONOUS_TYPE);
        }

    }

    public void interceptionExceptionExit(InterceptorContext context, Object obj, Class cls, String className, String methodName, String methodDesc, Throwable ex) {
        if (!context.isRecording()) {
            return;
        }

        if (obj == null) {
            return;
        }

        if (this.callStack.isEmpty()) {
            return;
        }

        if (this.isOnMessageCall(context, obj, methodName, methodDesc) || this.isReceiveCall(context, obj, methodName, methodDesc)) {
            // The payload is dropped so the stack stays paired with the calls, and a failed
            // message call produces no event.
            this.callStack.pop();
        }

    }

    private void pushMessage(String description) {
        JmsPayload jmsPayload = new JmsPayload(description);
        AnnotationHandler.fillAnnotationInfo(jmsPayload, true);
        this.callStack.push(jmsPayload);
    }

    private void popAndRecord(InterceptorContext context, String description, int type) {
        JmsPayload jmsPayload = (JmsPayload)this.callStack.pop();
        if (jmsPayload != null) {
            // A null description keeps the one set on entry.
            if (description != null) {
                jmsPayload.setDescription(description);
            }

            // only the outermost nested call is recorded
            if (this.callStack.isEmpty()) {
                // When onMessage calls receive, the inner receive pops with one entry left and is
                // discarded; onMessage then pops to an empty stack and is recorded as
                // asynchronous.
                jmsPayload.calculateTime();
                context.addPayloadInfo(jmsPayload);
                context.addEvent(context.createCustomEvent(jmsPayload, type, null));
            }

        }
    }

    private boolean isOnMessageCall(InterceptorContext context, Object obj, String methodName, String methodDesc) {
        // Matches only on an object implementing either interface and only with the exact
        // javax.jms.Message descriptor.
        return (context.implementsInterface(obj, "javax.jms.MessageListener") || context.implementsInterface(obj, "javax.ejb.MessageDrivenBean")) && AnnotationHandler.isTargetMethod(methodName, methodDesc, "onMessage", "(Ljavax/jms/Message;)V");
    }

    private boolean isReceiveCall(InterceptorContext context, Object obj, String methodName, String methodDesc) {
        return context.implementsInterface(obj, "javax.jms.MessageConsumer") && (AnnotationHandler.isTargetMethod(methodName, methodDesc, "receive", "()Ljavax/jms/Message;") || AnnotationHandler.isTargetMethod(methodName, methodDesc, "receive", "(J)Ljavax/jms/Message;") || AnnotationHandler.isTargetMethod(methodName, methodDesc, "receiveNoWait", "()Ljavax/jms/Message;"));
    }

    private String describeMessage(Object message) {
        StringBuffer stringBuffer = new StringBuffer();
        if (message == null) {
            stringBuffer.append("null message");
        } else {
            try {
                String scriptDescription = null;
                // If the script throws or returns null, the description falls back to the
                // destination text.
                if (this.script != null) {
                    try {
                        scriptDescription = (String)this.script.evaluate(new Object[]{message});
                    } catch (Throwable ignored) {
                    }
                }

                if (scriptDescription != null) {
                    stringBuffer.append(scriptDescription);
                } else {
                    try {
                        // getJMSDestination is looked up on the runtime class and made accessible,
                        // so the call also works when the implementing class is not public.
                        Object destination = AccessController.doPrivileged(new PrivilegedExceptionAction() {
                            public Object run() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
                                Method getJMSDestinationMethod = message.getClass().getMethod("getJMSDestination", CLASSES_NO_PARAMETERS);
                                getJMSDestinationMethod.setAccessible(true);
                                return getJMSDestinationMethod.invoke(message, OBJECTS_NO_PARAMETERS);
                            }
                        });
                        stringBuffer.append("Destination: ");
                        // StringBuffer.append(Object) writes a null destination as the text null.
                        stringBuffer.append(destination);
                    } catch (Throwable ignored) {
                        // If the destination can't be read, the description stays empty.
                        stringBuffer.append("");
                    }
                }
            } catch (Exception e) {
                stringBuffer.append("invalid message");
            }
        }

        return stringBuffer.toString();
    }

    public void setConfiguration(ProbeConfig probeConfig, ConfigScope configScope, boolean changed) {
        // Other config types leave the current script unchanged.
        if (probeConfig instanceof ScriptProbeSetting) {
            this.script = ((ScriptProbeSetting)probeConfig).getScript();
        }

    }

    /**
     * Payload whose description can be replaced after creation; popAndRecord times it with
     * calculateTime before it is added.
     */
    private static class JmsPayload extends BasePayloadInfo {
        public JmsPayload(String description) {
            super(description);
        }

        public int getType() {
            return -2;
        }
    }
}
