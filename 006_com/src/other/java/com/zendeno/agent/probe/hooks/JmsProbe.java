/*
 * Times JMS message handling by intercepting MessageListener.onMessage and the three
 * MessageConsumer receive calls. Each entry enters the current node of the timings tracker and
 * attaches a MessagePayloadInfo when recording is on for that kind of call. The matching exit or
 * result handler leaves the node, sets the description and time, and adds the payload plus a
 * custom event typed SYNCHRONOUS or ASYNCHRONOUS; the error handlers leave the node without
 * recording anything. Descriptions come from the resolver script or, failing that, from the
 * message's JMS destination.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.BaseInterceptorProbe;
import com.zendeno.agent.probe.Probe2;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.support.Node;
import com.zendeno.agent.probe.support.Nodes;
import com.zendeno.agent.probe.support.SettingsProvider;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.Script;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

public class JmsProbe extends BaseInterceptorProbe {
    private static final String LISTENER_CLASS = "javax.jms.MessageListener";
    private static final String CONSUMER_CLASS = "javax.jms.MessageConsumer";
    /**
     * These two values serve as event types in finishPayload and as telemetry indexes in
     * getMetaData.
     */
    public static final int SYNCHRONOUS = 0;
    public static final int ASYNCHRONOUS = 1;

    private Script resolver;
    private boolean recordSynchronous = true;
    private boolean recordAsynchronous = true;
    private Nodes timings = new Nodes();

    /**
     * The three receive signatures share the "receive" tag, and only onMessage passes parameter 0,
     * the message, to its enter handler.
     */
    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[] {
                new InterceptionDefinition(LISTENER_CLASS, "onMessage", "(Ljavax/jms/Message;)V", 8224)
                        .setTag("onMessage")
                        .setEnterParameterIndices(new int[] {0}),
                new InterceptionDefinition(CONSUMER_CLASS, "receive", "()Ljavax/jms/Message;", 8224)
                        .setTag("receive"),
                new InterceptionDefinition(CONSUMER_CLASS, "receive", "(J)Ljavax/jms/Message;", 8224)
                        .setTag("receive"),
                new InterceptionDefinition(CONSUMER_CLASS, "receiveNoWait", "()Ljavax/jms/Message;", 8224)
                        .setTag("receive"),
        };
    }

    /**
     * Every branch enters the node, with or without a payload, so the exit or error handler always
     * has an entry to leave; only a recorded listener call gets a payload, described at entry.
     */
    public void onMessageEnter(Class thisClass, Object thisObj, Object message) {
        if (recordAsynchronous && contextImpl.isRecording() && message != null) {
            if (contextImpl.implementsInterface(thisObj, LISTENER_CLASS)) {
                recordPayload2(describeMessage(message));
            } else {
                // Unknown object type
                ((Node) timings.get()).enter();
            }
        } else {
            // Not recorded, but the call is still tracked.
            ((Node) timings.get()).enter();
        }
    }

    /**
     * Passes no text because onMessageEnter already set the description when it created the
     * payload.
     */
    public void onMessageExit(Class thisClass, Object thisObj) {
        finishPayload(null, ASYNCHRONOUS);
    }

    /**
     * Leaves the node but discards any payload, so a failed delivery adds no payload or event.
     */
    public void onMessageError(Throwable throwable, Class thisClass, Object thisObj) {
        timings.exit();
    }


    /**
     * The received message is not known until receive returns, so here the payload starts without
     * a description.
     */
    public void onReceiveEnter(Class thisClass, Object thisObj) {
        if (recordSynchronous && contextImpl.isRecording()) {
            if (contextImpl.implementsInterface(thisObj, CONSUMER_CLASS)) {
                recordPayload2(null);  // No description possible, will be set on exit
            } else {
                // Unknown object type
                ((Node) timings.get()).enter();
            }
        } else {
            // Not recorded, but the call is still tracked.
            ((Node) timings.get()).enter();
        }
    }

    /**
     * A receive that returns null, as receiveNoWait can, is described as "null message".
     */
    public void onReceiveResult(Object result, Class thisClass, Object thisObj) {
        finishPayload(describeMessage(result), SYNCHRONOUS);
    }

    public void onReceiveError(Throwable throwable, Class thisClass, Object thisObj) {
        timings.exit();
    }

    @Override
    public ProbeMetaData getMetaData() {
        MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("JMS")
                .payload(true)
                .events(true)
                .telemetry(true);
        // Count telemetry covers indexes 0 and 1, and the type names are listed in the same order
        // as SYNCHRONOUS and ASYNCHRONOUS.
        metaData.addCountTelemetry("Messages", new int[] {SYNCHRONOUS, ASYNCHRONOUS}, "ms", true);
        metaData.customTypeNames(new String[] {"Synchronous message", "Asynchronous message"});
        return metaData;
    }

    private void recordPayload2(String text) {
        Node current = (Node) timings.get();
        // A payload is built only when enter() returns true; otherwise this call enters the node
        // without setting a payload.
        if (current.enter()) {
            MessagePayloadInfo payloadInfo = new MessagePayloadInfo(contextImpl, text);

            // Some of the information must be gathered before the method is called.
            ProbeHandler.fillTimingAndId(contextImpl, payloadInfo);

            current.setPayload(payloadInfo);
        }
    }

    private void finishPayload(String text, int eventType) {
        BasePayloadInfo payloadInfo = timings.exit();
        if (payloadInfo != null) {
            // The description is overwritten only when text is given, which keeps the one set at
            // entry for listener calls.
            if (text != null) {
                payloadInfo.setDescription(contextImpl, text);
            }
            payloadInfo.calculateTime(contextImpl);
            contextImpl.addPayloadInfo(payloadInfo);
            contextImpl.addEvent(contextImpl.createCustomEvent(payloadInfo, eventType, null));
        }
    }

    /**
     * Failures of the resolver script or of reading the destination are ignored.
     */
    private String describeMessage(Object message) {
        StringBuilder sb = new StringBuilder();

        if (message == null) {
            sb.append("null message");
        } else {
            try {
                String resolverString = null;
                // A non-null resolver result takes precedence; a script failure or a non-String
                // result is swallowed and leaves resolverString null, which falls back to the
                // destination.
                if (resolver != null) {
                    try {
                        resolverString = (String) resolver.evaluate(new Object[] {message});
                    } catch (Throwable t) {
                    }
                }

                if (resolverString != null) {
                    sb.append(resolverString);
                } else {
                    try {
                        PrivilegedExceptionAction destAction = new JmsDestinationAction(this, message);
                        // The destination lookup runs under doPrivileged; a destination object
                        // gives "Destination: " plus its toString, and a null destination gives
                        // "Destination: null".
                        Object destination = AccessController.doPrivileged(destAction);
                        sb.append("Destination: ");
                        sb.append(destination);
                    } catch (Throwable t) {
                        sb.append("");         // Reflection errors etc.
                    }
                }
            } catch (Exception e) {
                sb.append("invalid message");
            }
        }

        return sb.toString();
    }

    @Override
    public void setConfiguration(Probe2 probe,
            SettingsProvider provider, boolean readonly) {
        super.setConfiguration(probe, provider, readonly);
        // Any other config type leaves the previous resolver and flags unchanged, which at first
        // means no script and both flags true.
        if (probe instanceof JmsProbeConfig) {
            JmsProbeConfig jmsConfig = (JmsProbeConfig)probe;
            resolver = jmsConfig.getResolver();
            recordSynchronous = jmsConfig.getRecordSynchronous();
            recordAsynchronous = jmsConfig.getRecordAsynchronous();
        }
    }
}
