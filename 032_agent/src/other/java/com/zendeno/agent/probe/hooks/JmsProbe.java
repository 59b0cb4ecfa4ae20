/*
 * Records JMS message handling as timed payloads and custom events, for both the javax and jakarta
 * APIs. MessageListener.onMessage is intercepted as asynchronous processing, and
 * MessageConsumer.receive and receiveNoWait as synchronous receives. Each call pairs a start
 * method with either an end method, which emits an event, or a cancel method, which drops it. A
 * per-thread NestingState counts how deeply the calls are nested, so only the first call that
 * opens a payload produces an event. The description comes from a configured script or, when the
 * script gives none, from a DestinationResolver.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.ThreadLocalRegistry;
import com.zendeno.agent.ThreadManagerRegistry;
import com.zendeno.agent.AgentContext;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.annotations.ProbeConfigType;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.scripts.JmsScript;
import com.zendeno.agent.threads.ThreadLocalFactory;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.JmsType;
import com.zendeno.api.agent.probe.PayloadInfo;
import com.zendeno.api.agent.probe.ProbeMetaData;

/**
 * Probe implementation for JMS.
 */
public class JmsProbe extends AbstractProbe
{
    private static final String MESSAGE_LISTENER_CLASS = "javax.jms.MessageListener";
    private static final String MESSAGE_CONSUMER_CLASS = "javax.jms.MessageConsumer";
    private static final String JAKARTA_MESSAGE_LISTENER_CLASS = "jakarta.jms.MessageListener";
    private static final String JAKARTA_MESSAGE_CONSUMER_CLASS = "jakarta.jms.MessageConsumer";

    /**
     * Custom event types; the name order in customTypeNames matches these ids.
     */
    public static final int SYNC_TYPE = 0;
    public static final int ASYNC_TYPE = 1;

    public static final String MESSAGES_GROUP = "Messages";
    public static final String SYNC_MESSAGE_NAME = "Synchronous message";
    public static final String ASYNC_MESSAGE_NAME = "Asynchronous message";

    /**
     * Set from JmsProbeConfig: an optional description script and switches for each message kind.
     */
    private JmsScript script;
    private boolean synchronousEnabled = true;
    private boolean asynchronousEnabled = true;

    /**
     * Each thread gets its own NestingState through the registry's ThreadLocal factory.
     */
    private ThreadLocal<NestingState> nestingState = ThreadLocalRegistry.instance().create(new ThreadLocalFactory()
    {
        public NestingState newValue()
        {
            return new NestingState();
        }

        public Object initialValue()
        {
            return newValue();
        }
    });

    @Override
    public InterceptionDefinition[] getInterceptionMethods()
    {
        // onMessage passes its message argument to the hook. Both receive overloads and
        // receiveNoWait share the one receive hook, tagged with the JMS flavor so the matching API
        // is used.
        return new InterceptionDefinition[]{
            new InterceptionDefinition(MESSAGE_LISTENER_CLASS, "onMessage", "(Ljavax/jms/Message;)V", 8208L).hook("onMessage").hookArgs(new int[] { 0 }).type(JmsType.JMS),
            new InterceptionDefinition(MESSAGE_CONSUMER_CLASS, "receive", "()Ljavax/jms/Message;", 687194775568L).hook("receive").type(JmsType.JMS),
            new InterceptionDefinition(MESSAGE_CONSUMER_CLASS, "receive", "(J)Ljavax/jms/Message;", 687194775568L).hook("receive").type(JmsType.JMS),
            new InterceptionDefinition(MESSAGE_CONSUMER_CLASS, "receiveNoWait", "()Ljavax/jms/Message;", 687194775568L).hook("receive").type(JmsType.JMS),
            new InterceptionDefinition(JAKARTA_MESSAGE_LISTENER_CLASS, "onMessage", "(Ljakarta/jms/Message;)V", 8208L).hook("onMessage").hookArgs(new int[] { 0 }).type(JmsType.JAKARTA_JMS),
            new InterceptionDefinition(JAKARTA_MESSAGE_CONSUMER_CLASS, "receive", "()Ljakarta/jms/Message;", 687194775568L).hook("receive").type(JmsType.JAKARTA_JMS),
            new InterceptionDefinition(JAKARTA_MESSAGE_CONSUMER_CLASS, "receive", "(J)Ljakarta/jms/Message;", 687194775568L).hook("receive").type(JmsType.JAKARTA_JMS),
            new InterceptionDefinition(JAKARTA_MESSAGE_CONSUMER_CLASS, "receiveNoWait", "()Ljakarta/jms/Message;", 687194775568L).hook("receive").type(JmsType.JAKARTA_JMS)
        };
    }

    /**
     * Constructor.
     */
    public JmsProbe()
    {
        super(true);
    }

    /**
     * Retrieve the nesting state for the current thread.
     *
     * @return nesting state for the current thread
     */
    private NestingState nesting()
    {
        return nestingState.get();
    }

    /**
     * Called when an asynchronous message starts.
     *
     * @param resolver destination resolver
     * @param message  message object
     */
    public void onAsyncMessage(DestinationResolver resolver, Object message)
    {
        // When the listener is disabled, recording is off or the message is null, enter() still
        // runs, so the depth stays balanced with the exit done by endAsyncMessage or
        // cancelAsyncMessage.
        NestingState state = nesting();
        if (asynchronousEnabled && contextImpl.isRecording() && message != null)
        {
            startPayload(state, describeMessage(message, resolver));
        }
        else
        {
            state.enter();
        }
    }

    /**
     * Called when an asynchronous messages ends.
     */
    public void endAsyncMessage()
    {
        // A null description keeps the one set at the start from the message.
        finishPayload(nesting(), null, ASYNC_TYPE);
    }

    /**
     * Called when processing an asynchronous message fails.
     */
    public void cancelAsyncMessage()
    {
        // The payload that exit returns is dropped, so a failed message records no event, although
        // the payload is still cleared.
        nesting().exit();
    }

    /**
     * Called when a synchronous message is received.
     */
    public void onSyncReceive()
    {
        NestingState state = nesting();
        if (synchronousEnabled && contextImpl.isRecording())
        {
            // The message is not known until receive returns, so the payload starts without a
            // description and gets one in endSyncReceive.
            startPayload(state, (String)null);
        }
        else
        {
            state.enter();
        }
    }

    /**
     * Called when a synchronous message has completed.
     *
     * @param message     received message, may be null
     * @param destination destination resolver
     */
    public void endSyncReceive(Object message, DestinationResolver destination)
    {
        // A null message, such as from receiveNoWait when nothing is waiting, is described as
        // "null message".
        finishPayload(nesting(), describeMessage(message, destination), SYNC_TYPE);
    }

    /**
     * Called when the receiving of a synchronous message fails.
     */
    public void cancelSyncReceive()
    {
        nesting().exit();
    }

    /**
     * Returns the probe meta data.
     *
     * @return meta data for this probe
     */
    @Override
    public ProbeMetaData getMetaData()
    {
        MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("JMS").payload(true).events(true).telemetry(true);
        // A single count telemetry covers both message types.
        metaData.addCountTelemetry(MESSAGES_GROUP, new int[] { SYNC_TYPE, ASYNC_TYPE }, "ms", true);
        metaData.customTypeNames(SYNC_MESSAGE_NAME, ASYNC_MESSAGE_NAME);
        return metaData;
    }

    /**
     * Helper method to start a payload.
     *
     * @param state nesting state
     * @param in payload description
     */
    private void startPayload(NestingState state, String in)
    {
        // enter() always raises the depth, but it returns true only when no payload is open, so a
        // nested call only deepens the count.
        if (state.enter())
        {
            JmsPayload payload = new JmsPayload(contextImpl, in);
            ProbeHandler.fillTimingAndId(contextImpl, payload);
            state.setPayload(payload);
        }
    }

    /**
     * The payload is returned only when the call that opened it exits. It is then timed, set as
     * the thread's payload and added as a custom event of the given type.
     */
    private void finishPayload(NestingState state, String description, int type)
    {
        BasePayloadInfo payload = state.exit();
        if (payload != null)
        {
            if (description != null)
            {
                payload.setDescription(contextImpl, description);
            }
            payload.calculateTime(contextImpl);
            contextImpl.setPayload(state.threadManager, (PayloadInfo) payload);
            contextImpl.addEvent(contextImpl.createCustomEvent(payload, type, null));
        }
    }

    private String describeMessage(Object message, DestinationResolver destinationResolver)
    {
        StringBuilder sb = new StringBuilder();
        if (message == null)
        {
            sb.append("null message");
        }
        else
        {
            try
            {
                String description = null;
                // Script errors are ignored, so the destination is used instead.
                if (script != null)
                {
                    try
                    {
                        description = script.getDescription(AgentContext.current(), message);
                    } catch (Throwable e)
                    {
                        // ignore
                    }
                }
                if (description != null)
                {
                    sb.append(description);
                }
                else
                {
                    // If the resolver throws before anything is appended, the description stays an
                    // empty string.
                    try
                    {
                        Object destination = destinationResolver.resolve(message);
                        sb.append("Destination: ");
                        sb.append(destination);
                    }
                    catch (Throwable e)
                    {
                        // ignore
                    }
                }
            }
            catch (Exception e)
            {
                sb.append("invalid message");
            }
        }
        return sb.toString();
    }

    @Override
    public void setConfiguration(ProbeConfiguration probeConfiguration, ProbeConfigType configType, boolean activated)
    {
        // Script and switches change only for a JmsProbeConfig; other configuration types keep
        // their current values.
        super.setConfiguration(probeConfiguration, configType, activated);
        if (probeConfiguration instanceof JmsProbeConfig)
        {
            JmsProbeConfig config = (JmsProbeConfig)probeConfiguration;
            script = config.getScript();
            synchronousEnabled = config.isSynchronousEnabled();
            asynchronousEnabled = config.isAsynchronousEnabled();
        }
    }

    /**
     * Resolves the destination of a message; the message is typed as Object, so one resolver shape
     * serves both the javax and jakarta interceptions.
     */
    public interface DestinationResolver
    {
        Object resolve(Object message);
    }

    private static class JmsPayload extends BasePayloadInfo
    {
        public JmsPayload(ProbeContext context, String description)
        {
            super(context, description);
        }

        @Override
        public int getType()
        {
            return -2;
        }
    }

    static class NestingState
    {
        /**
         * Captured on the thread that creates this state, and passed to setPayload when a payload
         * finishes.
         */
        public final ProbeThreadManager threadManager = ThreadManagerRegistry.instance();

        private BasePayloadInfo payload;
        /**
         * depth counts the start calls that have not exited yet. maxDepth is the depth at which
         * the open payload was started, or 0 when no payload is open.
         */
        private int depth;
        private int maxDepth;

        public NestingState()
        {
        }

        public boolean enter()
        {
            depth++;
            return payload == null;
        }

        public void setPayload(BasePayloadInfo payload)
        {
            this.payload = payload;
            maxDepth = depth;
        }

        /**
         * For example, an outer call opens a payload at depth 1, so maxDepth is 1. A nested call
         * raises the depth to 2 and its exit brings it back to 1, which is not below 1, so it
         * returns null. The outer exit drops the depth to 0, which is below 1, so it returns the
         * payload. The depth > 0 guard makes an unmatched exit do nothing.
         */
        public BasePayloadInfo exit()
        {
            if (depth > 0)
            {
                depth--;

                // A payload can also open in a nested call: if the outer call was not recording,
                // the depth is 1 and no payload is open; the inner call opens one at depth 2, so
                // the inner exit returns it and the outer exit returns null.
                if (depth < maxDepth)
                {
                    BasePayloadInfo result = this.payload;
                    payload = null;
                    maxDepth = 0;
                    return result;
                }
            }
            return null;
        }
    }
}
