/*
 * Instruments JMS message delivery for both the javax and jakarta packages: listener onMessage
 * calls are recorded as asynchronous messages and consumer receive calls as synchronous ones. Each
 * before hook enters a per-thread CallState scope and, when recording is on, creates a timed
 * payload only at the outermost level. Each after hook exits that scope; when the outermost scope
 * closes, it completes the payload and reports it with an event of type 0 or 1. Error hooks only
 * close the scope. Message text comes from a configured JmsScript when it yields one, otherwise
 * from the destination found by a MessageDestinationResolver.
 */
package com.zendeno.agent.probe.apache5;

import com.zendeno.agent.AgentContext;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.ProbeConfig;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.codegen.ConfigMode;
import com.zendeno.agent.probe.context.ProbeContext3;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.scripts.JmsScript;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.ProbeLibrary;
import com.zendeno.agent.util.reflection.MethodLookup;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.lang.reflect.Method;

public class JmsProbe
extends AbstractProbe {
    private static final String JAVAX_MESSAGE_LISTENER = "javax.jms.MessageListener";
    private static final String JAVAX_MESSAGE_CONSUMER = "javax.jms.MessageConsumer";
    private static final String JAKARTA_MESSAGE_LISTENER = "jakarta.jms.MessageListener";
    private static final String JAKARTA_MESSAGE_CONSUMER = "jakarta.jms.MessageConsumer";
    public static final int TYPE_SYNCHRONOUS = 0;
    public static final int TYPE_ASYNCHRONOUS = 1;
    public static final String MESSAGES_TELEMETRY_NAME = "Messages";
    public static final String SYNCHRONOUS_MESSAGE_NAME = "Synchronous message";
    public static final String ASYNCHRONOUS_MESSAGE_NAME = "Asynchronous message";
    private JmsScript jmsScript;
    /**
     * Both start on and are replaced by setConfiguration whenever it receives a JmsProbeConfig.
     */
    private boolean recordSynchronous = true;
    private boolean recordAsynchronous = true;
    /**
     * One CallState per thread, so nesting on one thread never mixes with calls on another.
     */
    private ThreadLocal<CallState> callStateHolder = new ThreadLocal<CallState>(){

        protected CallState createCallState() {
            return new CallState();
        }

        @Override
        protected CallState initialValue() {
            return this.createCallState();
        }
    };

    public InterceptionMethod[] getInterceptionMethods() {
        // Eight definitions: javax and jakarta each cover onMessage, receive(), receive(long) and
        // receiveNoWait. The descriptor strings pin exact signatures, and only the onMessage
        // entries pass parameter 0, the message, to the enter hook.
        return new InterceptionMethod[]{new InterceptionDefinition(JAVAX_MESSAGE_LISTENER, "onMessage", "(Ljavax/jms/Message;)V", 8224).setTargetMethodName("onMessageCheck").setEnterParameterIndices(new int[]{0}).library(ProbeLibrary.JMS), new InterceptionDefinition(JAVAX_MESSAGE_CONSUMER, "receive", "()Ljavax/jms/Message;", 8224).setTargetMethodName("receiveCheck").library(ProbeLibrary.JMS), new InterceptionDefinition(JAVAX_MESSAGE_CONSUMER, "receive", "(J)Ljavax/jms/Message;", 8224).setTargetMethodName("receiveCheck").library(ProbeLibrary.JMS), new InterceptionDefinition(JAVAX_MESSAGE_CONSUMER, "receiveNoWait", "()Ljavax/jms/Message;", 8224).setTargetMethodName("receiveCheck").library(ProbeLibrary.JMS), new InterceptionDefinition(JAKARTA_MESSAGE_LISTENER, "onMessage", "(Ljakarta/jms/Message;)V", 8208).setTargetMethodName("onMessage").setEnterParameterIndices(new int[]{0}).library(ProbeLibrary.JAKARTA_JMS), new InterceptionDefinition(JAKARTA_MESSAGE_CONSUMER, "receive", "()Ljakarta/jms/Message;", 8208).setTargetMethodName("receive").library(ProbeLibrary.JAKARTA_JMS), new InterceptionDefinition(JAKARTA_MESSAGE_CONSUMER, "receive", "(J)Ljakarta/jms/Message;", 8208).setTargetMethodName("receive").library(ProbeLibrary.JAKARTA_JMS), new InterceptionDefinition(JAKARTA_MESSAGE_CONSUMER, "receiveNoWait", "()Ljakarta/jms/Message;", 8208).setTargetMethodName("receive").library(ProbeLibrary.JAKARTA_JMS)};
    }

    public JmsProbe() {
        super(true);
    }

    private CallState getCallState() {
        return this.callStateHolder.get();
    }

    public void beforeOnMessage(Class listenerClass, MessageDestinationResolver resolver, Object thiz, Object message) {
        CallState callState = this.getCallState();
        // Also requires the listener class to implement the javax MessageListener interface. The
        // description is built now because the message arrives as an argument.
        if (this.recordAsynchronous && this.contextImpl.isRecording() && message != null && this.contextImpl.implementsInterface(listenerClass, JAVAX_MESSAGE_LISTENER)) {
            this.recordMessage(callState, this.describeMessage(callState, message, resolver));
        } else {
            // Enters the scope even when not recording, so the matching exit keeps the depth
            // balanced.
            callState.enterScope();
        }
    }

    public void afterOnMessage(Class listenerClass, MessageDestinationResolver resolver) {
        // Asynchronous completion: the description was set at entry, so none is passed here, and
        // the event type is 1.
        this.afterReceiveEnd(listenerClass, resolver);
    }

    public void onMessageError(Throwable throwable, Class listenerClass, MessageDestinationResolver resolver) {
        // On failure the scope is closed, and any pending payload is dropped without being
        // reported.
        this.onListenerFinish(throwable, listenerClass, resolver);
    }

    public void beforeReceive(Class listenerClass, MessageDestinationResolver resolver, Object thiz) {
        CallState callState = this.getCallState();
        if (this.recordSynchronous && this.contextImpl.isRecording() && this.contextImpl.implementsInterface(listenerClass, JAVAX_MESSAGE_CONSUMER)) {
            // For receive the message is not known yet, so the payload starts without a
            // description and afterReceiveUnchecked fills it in from the return value.
            this.recordMessage(callState, null);
        } else {
            callState.enterScope();
        }
    }

    public void afterReceive(Object message, Class listenerClass, MessageDestinationResolver resolver) {
        this.afterReceiveUnchecked(message, listenerClass, resolver);
    }

    public void onReceiveError(Throwable throwable, Class listenerClass, MessageDestinationResolver resolver) {
        this.onReceiveFinish(throwable, listenerClass, resolver);
    }

    /**
     * Same as beforeOnMessage, without the interface check.
     */
    public void beforeOnMessageUnchecked(Class listenerClass, MessageDestinationResolver resolver, Object thiz, Object message) {
        CallState callState = this.getCallState();
        if (this.recordAsynchronous && this.contextImpl.isRecording() && message != null) {
            this.recordMessage(callState, this.describeMessage(callState, message, resolver));
        } else {
            callState.enterScope();
        }
    }

    public void afterReceiveEnd(Class listenerClass, MessageDestinationResolver resolver) {
        CallState callState = this.getCallState();
        this.finishPayload(callState, null, 1);
    }

    public void beforeReceiveUnchecked(Class listenerClass, MessageDestinationResolver resolver, Object thiz) {
        CallState callState = this.getCallState();
        if (this.recordSynchronous && this.contextImpl.isRecording()) {
            this.recordMessage(callState, null);
        } else {
            callState.enterScope();
        }
    }

    public void afterReceiveUnchecked(Object message, Class listenerClass, MessageDestinationResolver resolver) {
        CallState callState = this.getCallState();
        // A null return, as from receiveNoWait when no message is waiting, is described as "null
        // message"; event type 0 marks a synchronous message.
        this.finishPayload(callState, this.describeMessage(callState, message, resolver), 0);
    }

    public void onListenerFinish(Throwable throwable, Class listenerClass, MessageDestinationResolver resolver) {
        CallState callState = this.getCallState();
        callState.exitScope();
    }

    public void onReceiveFinish(Throwable throwable, Class listenerClass, MessageDestinationResolver resolver) {
        CallState callState = this.getCallState();
        callState.exitScope();
    }

    @Override
    public ProbeMetaData getMetaData() {
        // The count telemetry covers types 0 and 1. The custom type names follow the order of
        // TYPE_SYNCHRONOUS and TYPE_ASYNCHRONOUS.
        ProbeMetaData metaData = ProbeMetaData.create("JMS").payload(true).events(true).telemetry(true);
        ((MetaDataImpl)metaData).addCountTelemetry(MESSAGES_TELEMETRY_NAME, new int[]{0, 1}, "ms", true);
        ((MetaDataImpl)metaData).customTypeNames(SYNCHRONOUS_MESSAGE_NAME, ASYNCHRONOUS_MESSAGE_NAME);
        return metaData;
    }

    private void recordMessage(CallState callState, String description) {
        // A payload is created, timed and stored only when none is pending, which is the outermost
        // scope on this thread; nested calls only deepen the scope.
        if (callState.enterScope()) {
            JmsPayloadInfo payloadInfo = new JmsPayloadInfo(this.contextImpl, description);
            ProbeHandler.fillTimingAndId(this.contextImpl, payloadInfo);
            callState.setPayload(payloadInfo);
        }
    }

    private void finishPayload(CallState callState, String description, int type) {
        // A payload comes back only when the scope that created it closes; for nested exits it is
        // null and nothing is reported.
        BasePayloadInfo payloadInfo = callState.exitScope();
        if (payloadInfo != null) {
            // A non-null description replaces the one given at creation.
            if (description != null) {
                payloadInfo.setDescription(this.contextImpl, description);
            }
            payloadInfo.calculateTime(this.contextImpl);
            this.contextImpl.addPayloadInfo(payloadInfo);
            this.contextImpl.addEvent(this.contextImpl.createCustomEvent(payloadInfo, type, null));
        }
    }

    private String describeMessage(CallState callState, Object message, MessageDestinationResolver resolver) {
        StringBuilder builder = new StringBuilder();
        if (message == null) {
            builder.append("null message");
        } else {
            try {
                String description = null;
                // Script failures are swallowed and treated as no description, so the destination
                // fallback is used.
                if (this.jmsScript != null) {
                    try {
                        description = this.jmsScript.getDescription(AgentContext.getScriptContext(), message);
                    }
                    catch (Throwable throwable) {}
                }
                if (description != null) {
                    builder.append(description);
                } else {
                    try {
                        // If obtaining the destination throws, nothing is appended and the
                        // description is empty.
                        Object destination = resolver.getDestination(message);
                        builder.append("Destination: ");
                        builder.append(destination);
                    }
                    catch (Throwable throwable) {}
                }
            }
            catch (Exception exception) {
                builder.append("invalid message");
            }
        }
        return builder.toString();
    }

    @Override
    public void setConfiguration(ProbeConfig probeConfig, ConfigMode configMode, boolean createAllScripts) {
        super.setConfiguration(probeConfig, configMode, createAllScripts);
        // Other config types leave the script and both flags as they were.
        if (probeConfig instanceof JmsProbeConfig) {
            JmsProbeConfig jmsProbeConfig = (JmsProbeConfig)probeConfig;
            this.jmsScript = jmsProbeConfig.getJmsResolver();
            this.recordSynchronous = jmsProbeConfig.getRecordSynchronous();
            this.recordAsynchronous = jmsProbeConfig.getRecordAsynchronous();
        }
    }

    // Tracks nesting per thread so that only the outermost call records a payload
    static class CallState {
        /**
         * payload is the one pending payload of this thread. depth counts open scopes, and
         * depthMark is the depth at which the payload was stored, or 0 when there is none.
         */
        private BasePayloadInfo payload;
        private int depth;
        private int depthMark;

        CallState() {
        }

        public boolean enterScope() {
            // Counts the scope even for callers that do not record, so exits stay balanced.
            ++this.depth;
            return this.payload == null;
        }

        public void setPayload(BasePayloadInfo payload) {
            this.payload = payload;
            this.depthMark = this.depth;
        }

        public int getDepthMark() {
            return this.depthMark;
        }

        public BasePayloadInfo exitScope() {
            // Example: the outer enter makes depth 1 and setPayload sets mark 1; a nested enter
            // makes depth 2 and returns false. The nested exit leaves depth 1, not below the mark,
            // so it returns null; the outer exit leaves depth 0, below 1, so the payload is
            // returned and cleared. Without a payload the mark is 0 and the depth never drops
            // below it. The guard makes an extra exit at depth 0 a no-op.
            if (this.depth > 0) {
                --this.depth;
                if (this.depth < this.depthMark) {
                    BasePayloadInfo basePayloadInfo = this.payload;
                    this.payload = null;
                    this.depthMark = 0;
                    return basePayloadInfo;
                }
            }
            return null;
        }
    }

    private static class JmsPayloadInfo
    extends BasePayloadInfo {
        public JmsPayloadInfo(ProbeContext3 contextImpl, String description) {
            super(contextImpl, description);
        }

        @Override
        public int getType() {
            return -2;
        }
    }

    public static abstract class MessageDestinationResolver {
        private final Method getDestinationMethod;

        /**
         * The constructor calls the abstract loadMessageClass, so a subclass implementation runs
         * before the subclass's own fields are initialised and must not depend on them.
         */
        public MessageDestinationResolver() {
            Method method = null;
            try {
                // The no-argument getJMSDestination method is looked up once here. On failure the
                // throwable goes to ProbeHandler and the method stays null.
                method = MethodLookup.findMethod(this.loadMessageClass(), "getJMSDestination", CLASSES_NO_PARAMETERS).method;
            }
            catch (Throwable throwable) {
                ProbeHandler.handleThrowable(throwable);
            }
            this.getDestinationMethod = method;
        }

        public Object getDestination(Object message) {
            // A missing method, or any failure while invoking it, yields an empty string rather
            // than an exception.
            if (this.getDestinationMethod != null) {
                try {
                    return this.getDestinationMethod.invoke(message, OBJECTS_NO_PARAMETERS);
                }
                catch (Throwable throwable) {
                    return "";
                }
            }
            return "";
        }

        protected abstract Class loadMessageClass() throws ClassNotFoundException;
    }
}
