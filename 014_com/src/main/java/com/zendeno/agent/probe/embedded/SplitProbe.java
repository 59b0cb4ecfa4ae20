/*
 * Receives the calls intercepted on the Split, Payload and ThreadState marker classes that
 * getInterceptionMethods lists, and turns them into special-method timing and payload events. Each
 * thread has its own SplitState. In it, the timer gets exactly one entry per enter call: 0 when
 * nothing is recorded, NO_ID for a payload recorded on the probe's context, or an API method id.
 * The probe and payload queues get an entry only when that timer entry is nonzero. Each exit
 * handler pops one timer entry and, when it is nonzero, one probe and one payload, so enters and
 * exits must be balanced per thread. ThreadState calls only set or reset Agent's override thread
 * status.
 */
package com.zendeno.agent.probe.embedded;

import com.zendeno.agent.Agent;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.SplitDispatcher;
import com.zendeno.agent.probe.ProbeConfig;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.custom.CustomPayload;
import com.zendeno.agent.probe.define.ToggleState;
import com.zendeno.agent.probe.embedded.impl.AbstractProbe;
import com.zendeno.agent.probe.embedded.impl.EmbeddedProbeRegistry;
import com.zendeno.agent.probe.hooks.AbstractApiProbe;
import com.zendeno.agent.probe.hooks.ControllerApiProbe;
import com.zendeno.agent.probe.tracking.ProbeContext2;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.agent.util.collections.FifoQueue;
import com.zendeno.agent.util.collections.SplitStack;
import com.zendeno.agent.util.collections.SplitStateHandle;
import com.zendeno.agent.probe.structures.InterceptionMethod;

public class SplitProbe extends AbstractApiProbe
{
  private static final String SPLIT_CLASS = "com/zendeno/api/probe/embedded/Split";
  private static final String PAYLOAD_CLASS = "com/zendeno/api/probe/embedded/Payload";
  private static final String THREAD_STATE_CLASS = "com/zendeno/api/probe/embedded/ThreadState";

  /**
   * Marks a timer entry whose event is timed and added through the probe's context rather than
   * through a thread-manager special method; 0 means no probe or payload entry was pushed.
   */
  private static final long NO_ID = -1;

  /**
   * One SplitState per thread, so the handlers share nothing between threads; initialValue creates
   * it lazily on the first get in each thread.
   */
  private static ThreadLocal<SplitState> threadState = new ThreadLocal<SplitState>() {
    protected SplitState createState()
    {
      return new SplitState();
    }

    @Override
    protected SplitState initialValue()
    {
      return createState();
    }
  };

  /**
   * Static, so the most recent SplitConfig applied to any instance decides splitting for all
   * threads.
   */
  private static boolean splitEnabled = true;

  @Override
  public void setConfiguration(ProbeConfig config, ToggleState toggleState, boolean availabilityOnly)
  {
    super.setConfiguration(config, toggleState, availabilityOnly);

    // Any other config type leaves splitEnabled as it was.
    if (config instanceof SplitConfig)
    {
      SplitConfig sConfig = (SplitConfig) config;
      splitEnabled = sConfig.isSplitting();
    }
  }

  /**
   * Chooses the id handed to finishSplit: 0 if name is null, no probe is found, or splitting is
   * off and the probe is inactive; NO_ID if splitting is off but the probe is active; otherwise
   * the custom split id for name, with the probe's timingStamp as identity hash. For example, a
   * named split with both switches on and a found probe yields that id, which finishSplit then
   * pushes onto the timer.
   */
  public void enterSplit(Class callerClass, Object callerThis, Class probe, String name)
  {
    SplitState ss = threadState.get();

    long apiMethodId = 0;
    int identityHash = 0;
    AbstractProbe ft = null;
    try {
      if (name != null)
      {
        ft = ss.findProbe(callerClass, probe, true);
        if (ft != null) {
          if (SplitDispatcher.enabled && splitEnabled)
          {
            ft.setProbeClass(probe, false);
            identityHash = ft.timingStamp;
            apiMethodId = ProbeHandler.getCustomSplitMethodId(name);
          } else {
            // advise of the call even if splitting is disabled
            if (ft.isActive())
            {
              ft.setProbeClass(probe, false);
              apiMethodId = NO_ID;
            }
          }
        }
      }
    }
    finally
    {
      // Runs even if the probe lookup throws, so every enterSplit pushes exactly one timer entry
      // for exitSplit to pop.
      ss.finishSplit(name, apiMethodId, identityHash, ft);
    }
  }

  public void exitSplit(Class callerClass, Object callerThis)
  {
    SplitState ss = threadState.get();

    // Pops the entry pushed by the matching enterSplit and ends whatever it started.
    ss.endInterception();
  }

  public void enterPayload(Class callerClass, Object callerThis, Class probe)
  {
    enterPayloadInternal(callerClass, probe, null, null);
  }

  public void enterPayloadAll(Class callerClass, Object callerThis, Class probe, Object object, Enum type)
  {
    enterPayloadInternal(callerClass, probe, object, type);
  }

  /**
   * A probe that is missing or inactive becomes null, which makes enterPayloadState push only a 0
   * timer entry; the finally block keeps the push happening even on exceptions.
   */
  private void enterPayloadInternal(Class callerClass, Class probe, Object object, Enum type)
  {
    SplitState ss = threadState.get();

    AbstractProbe ft = null;
    try {
      ft = ss.findProbe(callerClass, probe, false);
      if (ft != null) {
        if (ft.isActive())
        {
          ft.setProbeClass(probe, false);
        }
        else
        {
          ft = null;
        }
      }
    }
    finally
    {
      ss.enterPayloadState(ft, object, type);
    }
  }


  /**
   * The description decides in recordDescription whether the payload is recorded or only its
   * control object released; this probe's own context supplies just the calculate-time flag.
   */
  public void exitPayload(Class callerClass, Object callerThis, String description)
  {
    SplitState ss = threadState.get();
    ss.recordDescription(description, contextImpl);
  }

  public void registerSplit(Class callerClass, Object callerThis, Class probe)
  {
    registerClass(callerClass, probe, true);
  }

  public void exitThreadState(Class callerClass, Object callerThis)
  {
    Agent.resetOverrideThreadStatus();
  }

  public void registerPayload(Class callerClass, Object callerThis, Class probe)
  {
    registerClass(callerClass, probe, false);
  }

  /**
   * b chooses between split-style and embedded probe creation in the registry; passing true to
   * setProbeClass always replaces the probe's class reference and stops its telemetries.
   */
  private void registerClass(Class callerClass, Class probe, boolean b)
  {
    SplitState ss = threadState.get();

    AbstractProbe ft = ss.findProbe(callerClass, probe, b);
    if (ft != null)
    {
      ft.setProbeClass(probe, true);
    }
  }

  public void enterThreadState(Class callerClass, Enum statusEnum)
  {
    // Converts the enum to a numeric status that stays in force until exitThreadState resets it.
    int statusNumber = ControllerApiProbe.threadStatusCode(statusEnum);
    Agent.setOverrideThreadStatus(statusNumber);
  }

  /**
   * Adds an open event straight to the probe's context without touching the per-thread queues, so
   * it needs no exit call; inactive or missing probes are ignored.
   */
  public void openControlObject(Class callerClass, Object callerThis, Class probe, Object object, String eventType)
  {
    SplitState ss = threadState.get();

    AbstractProbe ft = ss.findProbe(callerClass, probe, false);
    if (ft != null && ft.isActive())
    {
      ft.setProbeClass(probe, false);

      ProbeContext2 ctx = ft.getContext();
      ctx.addEvent(ctx.createOpenEvent(ss.threadManager, eventType, object));
    }
  }

  /**
   * Counterpart of openControlObject with the same lookup and activity check, adding a close event
   * for the object.
   */
  public void closeControlObject(Class callerClass, Object callerThis, Class probe, Object object)
  {
    SplitState ss = threadState.get();

    AbstractProbe ft = ss.findProbe(callerClass, probe, false);
    if (ft != null && ft.isActive())
    {
      ft.setProbeClass(probe, false);

      ProbeContext2 ctx = ft.getContext();
      ctx.addEvent(ctx.createCloseEvent(ss.threadManager, object));
    }
  }

  /**
   * Binds each marker-class method, identified by internal class name, method name and JVM
   * descriptor, to the handler method of this class named in handler.
   */
  public InterceptionMethod[] getInterceptionMethods()
  {
    return new InterceptionMethod[] {
        new InterceptionMethodBuilder(SPLIT_CLASS, "enter", "(Ljava/lang/Class;Ljava/lang/String;)V", 6144).handler("enterSplit")
            .arguments(0, 1),
        new InterceptionMethodBuilder(SPLIT_CLASS, "exit", "()V", 6144).handler("exitSplit"),
        new InterceptionMethodBuilder(SPLIT_CLASS, "register", "(Ljava/lang/Class;)V", 6144).handler("registerSplit").arguments(0),
        new InterceptionMethodBuilder(PAYLOAD_CLASS, "enter", "(Ljava/lang/Class;)V", 6144).handler("enterPayload").arguments(0),
        new InterceptionMethodBuilder(PAYLOAD_CLASS, "enter", "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/Enum;)V", 6144)
            .handler("enterPayloadAll").arguments(0, 1, 2),
        new InterceptionMethodBuilder(PAYLOAD_CLASS, "exit", "(Ljava/lang/String;)V", 6144).handler("exitPayload").arguments(0),
        new InterceptionMethodBuilder(PAYLOAD_CLASS, "register", "(Ljava/lang/Class;)V", 6144).handler("registerPayload").arguments(0),
        new InterceptionMethodBuilder(PAYLOAD_CLASS, "openControlObject", "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;)V",
            6144).handler("openControlObject").arguments(0, 1, 2),
        new InterceptionMethodBuilder(PAYLOAD_CLASS, "closeControlObject", "(Ljava/lang/Class;Ljava/lang/Object;)V", 6144)
            .handler("closeControlObject").arguments(0, 1),
        new InterceptionMethodBuilder(THREAD_STATE_CLASS, "enter", "()V", 6144).handler("enterThreadState"),
        new InterceptionMethodBuilder(THREAD_STATE_CLASS, "exit", "()V", 6144).handler("exitThreadState"),
    };
  }

  /**
   * Per-thread bookkeeping for open splits and payloads; only the thread that owns it touches it,
   * through the handlers above.
   */
  private static class SplitState
  {
    /**
     * Sizes the probe cache at three slots and is passed to both queues on creation.
     */
    private static final int MAX_DEPTH = 3;

    private final SplitStateHandle timer;
    private final FifoQueue<AbstractProbe> probeStack;
    private final FifoQueue<CustomPayload> payloadStack;
    private final AbstractProbe[] probeCache;
    private final ZendeNoThreadManager threadManager;

    public SplitState()
    {
      timer = new SplitStack();
      probeStack = new FifoQueue<AbstractProbe>(MAX_DEPTH);
      payloadStack = new FifoQueue<CustomPayload>(MAX_DEPTH);
      probeCache = new AbstractProbe[MAX_DEPTH];
      threadManager = ZendeNoThreadManager.getZendeNoThreadManager();
    }

    /**
     * Example: id 42 with an active probe not yet queued creates an event, calls
     * enterPayloadSpecialMethod, pushes the probe and event, and pushes 42 on the timer. If the
     * probe is already queued and not splitting, the id drops to 0 and only 0 is pushed.
     */
    public void finishSplit(String name, long apiMethodId, int identityHash, AbstractProbe ft)
    {
      if (apiMethodId != 0) {
        CustomPayload event = null;

        if (ft != null)
        {
          // The probe is already open on this thread; a splitting probe keeps its id but creates
          // no new event, so enterSpecialMethod is used without a payload.
          if (probeStack.contains(ft))
          {
            // check for recursive split

            if (!ft.splitting) apiMethodId = 0;
          }
          else
          {
            event = ft.createEvent(name);
          }
        }

        if (apiMethodId != 0)
        {
          if (apiMethodId == NO_ID)
          {
            // For NO_ID the payload is added to the tracker now, and endInterception later times
            // it and adds it as an event.
            if (event != null) ft.getContext().getTracker().addPayload(event);
          }
          else
          {
            if (event == null)
              threadManager.enterSpecialMethod(apiMethodId, identityHash);
            else
              threadManager.enterPayloadSpecialMethod(apiMethodId, identityHash, event);
          }

          // Pushed even when ft or event is null, so endInterception pops both queues in step with
          // the timer.
          probeStack.push(ft);
          payloadStack.push(event);
        }
      }

      // The timer gets an entry on every path, including 0, which keeps the exit pop paired with
      // this enter.
      timer.push(apiMethodId);
    }

    public void endInterception()
    {
      // A 0 entry means finishSplit pushed nothing else, so neither queue is popped.
      long apiMethodId = timer.pop(0);
      if (apiMethodId != 0)
      {
        CustomPayload event = payloadStack.pop();
        AbstractProbe ft = probeStack.pop();
        // NO_ID events are timed from the probe's context; id entries instead leave the
        // thread-manager method, with the payload only when both probe and event exist.
        if (apiMethodId == NO_ID)
        {
          if (event != null && ft != null)
          {
            event.calculateTime(ft.getContext());
            ft.addEvent(threadManager, event);
          }
        }
        else
        {
          if (event != null && ft != null)
          {
            threadManager.exitPayloadInterceptionMethod(apiMethodId, event);
            ft.addEvent(threadManager, event);
          }
          else
          {
            threadManager.exitInterceptionMethod(apiMethodId, null);
          }
        }
      }
    }

    /**
     * A probe already open on this thread is not nested: only 0 goes on the timer, so the matching
     * exitPayload pops nothing else.
     */
    public void enterPayloadState(AbstractProbe ft, Object object, Enum type)
    {
      if (ft != null && !probeStack.contains(ft))
      {
        timer.push(NO_ID);
        CustomPayload event = ft.createSpecialEvent(type, object);
        // Starts the event's timing at entry; the control object, if any, is registered under the
        // ordinal of type so it can be released if no description follows.
        threadManager.fillTiming(event, true);

        if (object != null)
          ft.getContext().registerControlObject(threadManager, object, CustomPayload.ordinalOf(type), true);

        probeStack.push(ft);
        payloadStack.push(event);
      }
      else
      {
        timer.push(0);
      }
    }

    /**
     * A non-null description names the event, registers it under the probe's eventId and adds it
     * as a timed event using the caller context's calculate-time flag. A null description drops
     * the event and releases the control object registered in enterPayloadState.
     */
    public void recordDescription(String description, ProbeContext2 ctx)
    {
      if (timer.pop(0) != 0)
      {
        CustomPayload event = payloadStack.pop();
        AbstractProbe ft = probeStack.pop();
        if (event != null && ft != null)
        {
          ProbeContext2 ctx2 = ft.getContext();

          if (description != null)
          {
            event.setDescription(ctx2, description);
            ctx2.getTracker().registerPayload(event, ft.eventId);
            ft.addTimedEvent(threadManager, event, ctx.getTracker().isCalculateTime());
          }
          else
          {
            Object controlObject = event.getControlObject();
            if (controlObject != null)
            {
              ctx2.releaseControlObject(threadManager, controlObject);
            }
          }
        }
      }
    }

    /**
     * Checks the three-slot cache before the shared registry, comparing names with ==, so a hit
     * needs the same String instance that was stored as probeName; the registry's IdentityHashMap
     * keys on identity the same way.
     */
    public AbstractProbe findProbe(Class callerClass, Class probe, boolean b)
    {
      String probeName = probe.getName();
      for (int i = 0; i < MAX_DEPTH; i++)
      {
        AbstractProbe ft = probeCache[i];
        if (ft != null) {
          if (ft.probeName == probeName) return ft;
        }
      }

      AbstractProbe ft = EmbeddedProbeRegistry.getOrCreate(callerClass, probe, probeName, b);
      if (ft != null)
      {
        // Shifts entries one slot right and drops the oldest: [A, B, C] plus D gives [D, A, B]. A
        // null result is not cached, so such lookups go to the registry every time.
        System.arraycopy(probeCache, 0, probeCache, 1, MAX_DEPTH - 1);
        probeCache[0] = ft;
      }
      return ft;
    }
  }



}
