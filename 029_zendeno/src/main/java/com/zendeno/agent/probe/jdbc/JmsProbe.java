/*
 * Records JMS message receipt, for both the javax and jakarta namespaces, as timed payloads with
 * matching info events. The interception definitions name handlers for listener onMessage and
 * consumer receive and receiveNoWait methods. The begin methods, beginMessage and recordEmpty,
 * open a nesting level in the calling thread's CallState and may attach a payload. The end methods
 * close that level: completeMessage records a synchronous event, endEvent records an asynchronous
 * one, and discard or abortMessage drop the payload. Because CallState counts nesting, a begin
 * made while a payload is held creates none, and only the end that pops the creating level records
 * it.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.DefaultScriptContext;
import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.ThreadSupportProvider;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.probe.define.ToggleState;
import com.zendeno.agent.scripts.JmsScript;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.LoaderContextType;

/**
 * Intercepts Java Messaging Services method calls.
 * <p/>
 * Records temporal information as well as synchronous and asynchronous events!
 */
public class JmsProbe extends AbstractProbe {
    /**
     * Dotted type names for javax JMS. The jakarta pair below covers the same methods under the
     * jakarta namespace with its own loader context.
     */
    private static final String JMS_LISTENER_TYPE = "javax.jms.MessageListener";
    private static final String JMS_CONSUMER_TYPE = "javax.jms.MessageConsumer";

    private static final String JAKARTA_LISTENER_TYPE = "jakarta.jms.MessageListener";
    private static final String JAKARTA_CONSUMER_TYPE = "jakarta.jms.MessageConsumer";
    
    /**
     * Event type values that finishPayload passes to recordInfoEvent: completeMessage uses
     * SYNC_TYPE and endEvent uses ASYNC_TYPE. getMetaData registers the display names below in
     * this same order.
     */
    public static final int SYNC_TYPE = 0;
    public static final int ASYNC_TYPE = 1;

    public static final String MESSAGES_METRIC = "Messages";
    public static final String SYNC_TYPE_NAME = "Synchronous message";
    public static final String ASYNC_TYPE_NAME = "Asynchronous message";

    /**
     * Optional script for building message descriptions. It stays null until a
     * JmsProbeConfiguration supplies one, and while it is null describeMessage uses the resolver.
     */
    private JmsScript script;
    /**
     * Both flags start as true and change only through a JmsProbeConfiguration. captureEmpty gates
     * recordEmpty and captureMessages gates beginMessage.
     */
    private boolean captureEmpty = true;
    private boolean captureMessages = true;

    /**
     * Each thread gets its own CallState from the factory, so nesting counts and held payloads are
     * kept per thread.
     */
    private ThreadLocal<CallState> callState = ThreadSupportProvider.getSupport().createThreadLocal(CallState::new);

    /**
     * Supplies a message's destination to describeMessage. Its result is appended as text after
     * "Destination: ", and any Throwable it throws is swallowed.
     */
    public interface MessageResolver {
        Object resolve(Object message);
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // Each entry gives the owner type, method name, JVM descriptor, a flag value, a handler
        // name and a loader context. The onMessage entries also pass argument 0, the message.
        return new InterceptionDefinition[] {
                new InterceptionDefinition(JMS_LISTENER_TYPE, "onMessage", "(Ljavax/jms/Message;)V", 8208L).handlerName("onMessage").argumentIndices(new int[] { 0 }).loaderContext(LoaderContextType.JMS),
                new InterceptionDefinition(JMS_CONSUMER_TYPE, "receive", "()Ljavax/jms/Message;", 687194775568L).handlerName("receive").loaderContext(LoaderContextType.JMS),
                new InterceptionDefinition(JMS_CONSUMER_TYPE, "receive", "(J)Ljavax/jms/Message;", 687194775568L).handlerName("receive").loaderContext(LoaderContextType.JMS),
                new InterceptionDefinition(JMS_CONSUMER_TYPE, "receiveNoWait", "()Ljavax/jms/Message;", 687194775568L).handlerName("receive").loaderContext(LoaderContextType.JMS),

                new InterceptionDefinition(JAKARTA_LISTENER_TYPE, "onMessage", "(Ljakarta/jms/Message;)V", 8208L).handlerName("onMessage").argumentIndices(new int[] { 0 }).loaderContext(LoaderContextType.JAKARTA_JMS),
                new InterceptionDefinition(JAKARTA_CONSUMER_TYPE, "receive", "()Ljakarta/jms/Message;", 687194775568L).handlerName("receive").loaderContext(LoaderContextType.JAKARTA_JMS),
                new InterceptionDefinition(JAKARTA_CONSUMER_TYPE, "receive", "(J)Ljakarta/jms/Message;", 687194775568L).handlerName("receive").loaderContext(LoaderContextType.JAKARTA_JMS),
                new InterceptionDefinition(JAKARTA_CONSUMER_TYPE, "receiveNoWait", "()Ljakarta/jms/Message;", 687194775568L).handlerName("receive").loaderContext(LoaderContextType.JAKARTA_JMS)
        };
        
    }

    public JmsProbe() {
        super(true);
    }
    
    private CallState currentState() {
        return callState.get();
    }

    public void beginMessage(MessageResolver resolver, Object message) {
        CallState jmsCallState = currentState();
        // When capture is off or the context is disabled, only the nesting level is raised. The
        // matching end or discard call then still has a level to pop, and it returns no payload.
        if (captureMessages && contextImpl.isEnabled()) {
            // A null message opens a level without a payload, so the matching takePayload returns
            // null and nothing is recorded.
            if (message == null) {
                jmsCallState.enter();
                return;
            }

            startPayload(jmsCallState, describeMessage(message, resolver));
        } else {
            jmsCallState.enter();
        }
    }

    /**
     * Finishes the current level as an asynchronous event. The null id leaves the description that
     * was set when the payload began.
     */
    public void endEvent() {
        finishPayload(currentState(), null, ASYNC_TYPE);
    }

    /**
     * Pops one nesting level and drops any payload that this releases, without recording it.
     */
    public void discard() {
        currentState().takePayload();
    }

    /**
     * Finishes the current level as a synchronous event and replaces the description with one
     * built from the received message. A null message gives "null message".
     */
    public void completeMessage(Object message, MessageResolver resolver) {
        CallState jmsCallState = currentState();
        finishPayload(jmsCallState, describeMessage(message, resolver), SYNC_TYPE);
    }

    /**
     * Opens a payload with a null id only when captureEmpty is set and the context is enabled.
     * Otherwise it only enters, so the nesting stays balanced for the later end call.
     */
    public void recordEmpty() {
        if (captureEmpty && contextImpl.isEnabled()) {
            startPayload(currentState(), (String) null);
        } else {
            currentState().enter();
        }
    }

    public void abortMessage() {
        discard();
    }

    @Override
    public ProbeMetaData getMetaData () {
        ProbeMetaData metaData = ProbeMetaData.create("JMS").payload(true).events(true).telemetry(true);

        // Counts messages over both event types, 0 and 1, which are the values of SYNC_TYPE and
        // ASYNC_TYPE.
        metaData.addCountTelemetry(MESSAGES_METRIC, new int[] { 0, 1 }, "ms", true);

        // Order matters here: the first name goes with type 0 (SYNC_TYPE) and the second with type
        // 1 (ASYNC_TYPE).
        metaData.customTypeNames(SYNC_TYPE_NAME, ASYNC_TYPE_NAME);

        return metaData;
    }

    private void startPayload(CallState jmsCallState, String id) {
        // enter always raises the nesting level first. When an outer call already holds a payload,
        // no new one is made, so a nested receive inside onMessage is covered by the outer
        // payload.
        if (!jmsCallState.enter()) {
            return;
        }

        JmsPayload payload = new JmsPayload(contextImpl, id);
        ProbeHandler.fillTimingAndId(contextImpl, payload);
        // setPayload records the current nesting as the level at which takePayload will later
        // release this payload.
        jmsCallState.setPayload(payload);
    }

    private void finishPayload(CallState jmsCallState, String id, int eventType) {
        // Pops one level. A payload comes back only when this pop drops below the level that
        // created it; otherwise the result is null and the method stops.
        BasePayloadInfo jmsPayload = jmsCallState.takePayload();
        if (jmsPayload == null) {
            return;
        }

        if (id != null) {
            jmsPayload.setDescription(contextImpl, id);
        }

        // Time is calculated before recording. The info event carries the given type and is
        // attached through the thread manager held in this thread's CallState.
        jmsPayload.calculateTime(contextImpl);
        contextImpl.recordPayload(jmsCallState.threadManager, jmsPayload);

        contextImpl.attach(jmsCallState.threadManager, contextImpl.recordInfoEvent(jmsCallState.threadManager, jmsPayload, eventType, null));
    }

    /**
     * Tries its best to extract the destination from a JMS message object.
     */
    private String describeMessage(Object message, MessageResolver resolver) {
        StringBuilder builder = new StringBuilder();
        if (message == null) {
            builder.append("null message");
            return builder.toString();
        }

        try {
            String description = null;
            // The script is tried first. A script that throws is ignored and treated like a null
            // description, so the resolver is asked instead.
            if (script != null) {
                try {
                    description = script.getDescription(DefaultScriptContext.getInstance(), message);
                } catch (Throwable t) {
                }
            }
            if (description != null) {
                builder.append(description);
            } else {
                // ask the resolver for the destination
                try {
                    Object destination = resolver.resolve(message);
                    builder.append("Destination: ");
                    builder.append(destination);
                } catch (Throwable t) {
                }
            }
        } catch (Exception e) {
            builder.append("invalid message");
        }

        return builder.toString();
    }

    @Override
    public void setConfiguration(ProbeConfiguration configuration, ToggleState settings, boolean target) {
        super.setConfiguration(configuration, settings, target);

        // Only a JmsProbeConfiguration changes the script and capture flags. Any other
        // configuration keeps the current values.
        if (configuration instanceof JmsProbeConfiguration) {
            JmsProbeConfiguration tf = (JmsProbeConfiguration) configuration;

            script = tf.getScript();
            captureEmpty = tf.isCaptureEmpty();
            captureMessages = tf.isCaptureMessages();
        }
    }
    
    /**
     * Payload whose only change from BasePayloadInfo is the fixed type code returned by getType.
     */
    private static class JmsPayload extends BasePayloadInfo {
        public JmsPayload (ProbeContext contextImpl, String id) {
            super(contextImpl, id);
        }

        @Override
        public int getType() {
            return -2;
        }
    }

    /**
     * Per-thread nesting counter with at most one held payload. Trace: onMessage begins, so
     * nesting is 1, a payload is set and discardNesting is 1. A nested receive begins, nesting is
     * 2 and enter returns false. Its end pops to 1, and 1 < 1 is false, so it returns null. The
     * outer end pops to 0 < 1 and returns the payload, then resets.
     */
    static class CallState {
        /**
         * Obtained once, when the CallState is created on the thread that first reads it.
         */
        public final ProbeThreadManager threadManager = ZendeNoThreadManager.getZendeNoThreadManager();
        private BasePayloadInfo payload;
        /**
         * nesting counts the open begin calls. discardNesting is the level at which the held
         * payload was set, and 0 when no payload is held.
         */
        private int nesting;
        private int discardNesting;

        public boolean enter() {
            nesting++;
            return payload == null;
        }

        public void setPayload (BasePayloadInfo payload) {
            this.payload = payload;
            this.discardNesting = nesting;
        }

        public BasePayloadInfo takePayload () {
            // With nesting already 0, extra end calls return null and change nothing. With no
            // payload set, discardNesting is 0, nesting can never drop below it, and null is
            // returned.
            if (nesting > 0) {
                nesting--;
                if (nesting < discardNesting) {
                    BasePayloadInfo result = payload;
                    payload = null;
                    discardNesting = 0;
                    return result;
                }
            }
            
            return null;
        }
    }
}
