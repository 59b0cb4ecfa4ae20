/*
 * Gives each thread a manager object that holds a native manager pointer and routes probe timing,
 * async-site and interception enter/exit calls to ProbeHandler.Native. The static getters look in
 * a ThreadLocal, ask native code on a miss, cache a manager that is found, and otherwise fall back
 * to a shared initial manager with pointer 0. Platform managers own a reusable seven-long payload
 * buffer, a cached CallSite and per-recorder event lists. The two virtual-thread variants forward
 * these to a carrier aggregator: Virtual21 takes it from a field, Virtual24 from a natively seeded
 * ThreadLocal. Most fill methods follow one pattern: get the buffer, let native code fill it, then
 * copy it into the payload.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.AsyncSite;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.recording.EventRecorder;
import com.zendeno.agent.probe.recording.PayloadList;
import com.zendeno.agent.probe.structures.Origin;
import com.zendeno.agent.probe.structures.RemoteCallSite;
import com.zendeno.agent.util.JavaVersion;

import java.util.HashMap;
import java.util.Map;

public abstract class ZendeNoThreadManager implements ProbeThreadManager
{
   /**
    * Decided once at class load; chooses whether virtual-thread managers are Virtual24 or
    * Virtual21 instances.
    */
   private static final boolean JAVA_24_PLUS = JavaVersion.javaMajorVersion >= 24;

   /**
    * Written by fillAsyncNoStack as the call tree id of payloads that are filled without any
    * native call.
    */
   public static final int NO_STACK_CALL_TREE_ID = 0x7FFFFF9B;

   /**
    * Thread id reported by virtual managers, and by Virtual21 while no carrier aggregator is set.
    */
   private final static long MAIN_VIRTUAL_AGGREGATOR_THREAD_ID = -1L;
   /**
    * Bit 32 of the long returned by getDeferredAsyncSite0; the low 32 bits are the site id. For
    * 0x100000005 the id is 5 and a FlaggedAsyncSite is built; for 0x5 the id is also 5, but a
    * plain AsyncSite is built.
    */
   private final static long FIRST_DEFERRED_MASK = 0x100000000L;

   /**
    * Caches the manager found for the current thread; it starts as null so the getters below know
    * they must ask native code.
    */
   private static ThreadLocal<ZendeNoThreadManager> threadManagerLocal = ThreadSupportProvider.getSupport().createThreadLocal(() -> null);

   public static ZendeNoThreadManager getZendeNoThreadManager()
   {
      ZendeNoThreadManager tm = threadManagerLocal.get();
      // On a miss the native lookup runs, but only a non-null result is cached. A thread that is
      // served the shared initial manager therefore asks native code again on its next call.
      if (tm == null)
      {
         tm = Native.getCurrentZendeNoThreadManager(Thread.currentThread());
         if (tm != null)
            threadManagerLocal.set(tm);
         else
            tm = Platform.INITIAL_THREAD_MANAGER;
      }

      return tm;
   }

   public static ZendeNoThreadManager getZendeNoVirtualThreadManager(boolean recordedStart)
   {
      ZendeNoThreadManager tm = threadManagerLocal.get();
      if (tm == null)
      {
         Thread ct = Thread.currentThread();
         // A non-zero pointer means native code has a manager for this virtual thread, so a Java
         // wrapper is built and cached; pointer 0 yields the shared initial variant for the
         // running Java version, and that is not cached.
         long id = ThreadSupportProvider.getSupport().getThreadId(ct);
         long managerPointer = Native.getCurrentZendeNoVirtualThreadManager(ct, id, recordedStart);
         if (managerPointer != 0)
         {
            // Calling create with true as its first argument builds a Virtual24 or Virtual21, not
            // a Platform.
            tm = Native.create(true, recordedStart, managerPointer, id);
            threadManagerLocal.set(tm);
         }
         else if (JAVA_24_PLUS)
            tm = Virtual24.INITIAL_THREAD_MANAGER;
         else
            tm = Virtual21.INITIAL_THREAD_MANAGER;
      }

      return tm;
   }

   /**
    * Passed to every native call made for this manager; it is 0 for the shared initial managers.
    */
   public final long threadManagerPointer;
   public final boolean recordedStart;
   /**
    * Read and cleared by getAndResetLineNumberHint; enterSpecialMethod clears it before entries of
    * a tracking type.
    */
   public short lineNumberHint;

   private ZendeNoThreadManager(long threadManagerPointer, boolean recordedStart)
   {
      this.threadManagerPointer = threadManagerPointer;
      this.recordedStart = recordedStart;
   }

   public abstract void setCarrierAggregator(ZendeNoThreadManager aggregator);

   public abstract Platform addEvent(EventRecorder recorder, BaseProbeEvent payload,
      int currentEventId, int receiverThreadId);

   protected abstract CallSite getCachedCallSite();

   protected abstract long getThreadId();

   protected abstract long[] getPayloadDataImpl();

   @Override
   public CallSite enterCallSite(String identifier, String displayName, boolean root)
   {
      // The identifier, display name and root arguments are not used. A native id of 0 means there
      // is no call site, and the method returns null.
      int id = ProbeHandler.Native.getCallSiteId(threadManagerPointer, true, true, false, false, false);
      if (id == 0)
         return null;

      // The returned object may be reused: a Platform hands back the same CallSite on every call
      // and reinitializes it, so a caller must not keep it across calls.
      CallSite cachedCallSite = getCachedCallSite();
      cachedCallSite.init(id, 0);

      return cachedCallSite;
   }

   @Override
   public void exitCallSite()
   {
   }

   public void fillTiming(BasePayloadInfo payload)
   {
      fillTiming(payload, false);
   }

   /**
    * Every fill path goes through here. On a Platform the array is one shared buffer per manager,
    * so its contents must be copied into the payload before the next fill overwrites them.
    */
   private long[] getPayloadData()
   {
      ProbeHandler.Native.ensureInit(); // make sure the java probeHandler is initialized
      return getPayloadDataImpl();
   }

   public void fillTiming(BasePayloadInfo payload, boolean dbCommitTiming)
   {
      long[] data = getPayloadData();
      // Passes front-end id 0 with the id flag off, and only timing is copied; dbCommitTiming goes
      // to native code unchanged.
      ProbeHandler.Native.fillPayloadInfo0(data, 0, false, threadManagerPointer, dbCommitTiming, false);
      payload.copyTiming(data);
   }

   public void calculateTiming(BasePayloadInfo payload)
   {
      long[] data = getPayloadData();
      // Same native fill as fillTiming without commit timing, but the payload takes the values
      // through calcDifference with false instead of copyTiming.
      ProbeHandler.Native.fillPayloadInfo0(data, 0, false, threadManagerPointer, false, false);
      payload.calcDifference(data, false);
   }

   public void calculateTimingAndFillId(BasePayloadInfo payload, int frontendId)
   {
      long[] data = getPayloadData();
      // Like calculateTiming, but the front-end id and the id flag are sent to native code, and
      // true is passed to calcDifference.
      ProbeHandler.Native.fillPayloadInfo0(data, frontendId, true, threadManagerPointer, false, false);
      payload.calcDifference(data, true);
   }

   public void fillTimingAndId(BasePayloadInfo payload, int frontendId)
   {
      long[] data = getPayloadData();
      ProbeHandler.Native.fillPayloadInfo0(data, frontendId, true, threadManagerPointer, false, false);
      payload.copyData(data);
   }

   public void fillTimingAndIdSpecial(BasePayloadInfo payload, int origin)
   {
      long[] data = getPayloadData();
      // Uses the special native fill, keyed by origin instead of a front-end id, and then copies
      // the whole buffer.
      ProbeHandler.Native.fillPayloadInfoSpecial(data, threadManagerPointer, false, origin);
      payload.copyData(data);
   }

   /**
    * Fills an async payload without touching native code or the buffer. It sets the sentinel call
    * tree id, this manager's thread id (-1 for virtual managers), the agent counter as time stamp
    * and the deferred mark. It also stashes raw System.nanoTime in the blocked field for
    * calculateAsyncTime to consume.
    */
   public void fillAsyncNoStack(BasePayloadInfo payloadInfo)
   {
      payloadInfo.setCallTreeId(NO_STACK_CALL_TREE_ID);
      payloadInfo.setThreadId(getThreadId());
      payloadInfo.setTimeStampMicro(Agent.getCounter());
      payloadInfo.setDeferred();
      payloadInfo.setBlockedMicro(System.nanoTime());
   }

   @Override
   public void fillAsync(BasePayloadInfo payload, int frontendId)
   {
      long[] data = getPayloadData();
      // The final true is the only difference from fillTimingAndId's native call. Afterwards the
      // payload is marked deferred and the current nanoTime is stashed in the blocked field as the
      // async start.
      ProbeHandler.Native.fillPayloadInfo0(data, frontendId, true, threadManagerPointer, false, true);
      payload.copyData(data);
      payload.setDeferred();
      payload.setBlockedMicro(System.nanoTime());
   }

   @Override
   public void fillAsync(AsyncSite asyncSite, BasePayloadInfo payloadInfo, int frontendId)
   {
      // An existing site is reused only when its sequence id is non-zero. Sites made without a
      // stack trace carry sequence id 0, so they fall through to a fresh fill.
      if (asyncSite != null && asyncSite.getSequenceId() != 0)
      {
         payloadInfo.copyData(asyncSite);
         payloadInfo.setDeferred();
         payloadInfo.setBlockedMicro(System.nanoTime());
      }
      else
         fillAsync(payloadInfo, frontendId);
   }

   @Override
   public AsyncSite createDeferredAsyncSite(boolean connectOnce, boolean getStackTrace, int frontendId)
   {
      // Fetched even when no stack trace is requested, so ensureInit still runs, although that
      // branch passes null to native code.
      long[] data = getPayloadData();
      if (getStackTrace)
      {
         long asyncSite = ProbeHandler.Native.getDeferredAsyncSite0(data, connectOnce, frontendId, threadManagerPointer);
         int id = (int)asyncSite;
         // After the native call, index 0 of the buffer becomes the site's second argument, index
         // 1 its sequence id and index 6 its last argument.
         long sequenceId = data[1];
         // Returns null only when both the id and the sequence id are 0; a zero id with a non-zero
         // sequence id still yields a site.
         if (id == 0 && sequenceId == 0)
            return null;
         else if ((asyncSite & FIRST_DEFERRED_MASK) != 0) // flagged async site needed
            return new AsyncSite.FlaggedAsyncSite(id, (int)data[0], sequenceId, data[6]);
         else
            return new AsyncSite(id, (int)data[0], sequenceId, data[6]);
      }
      else
      {
         // Without a stack trace no buffer and no front-end id are sent, and the site carries
         // zeros for everything except its id.
         long asyncSite = ProbeHandler.Native.getDeferredAsyncSite0(null, connectOnce, 0, threadManagerPointer);
         int id = (int)asyncSite;
         if (id == 0)
            return null;
         else if ((asyncSite & FIRST_DEFERRED_MASK) != 0) // flagged async site needed
            return new AsyncSite.FlaggedAsyncSite(id, 0, 0, 0);
         else
            return new AsyncSite(id, 0, 0, 0);
      }
   }

   @Override
   public boolean isRecordedStart()
   {
      return recordedStart;
   }

   @Override
   public AsyncSite createAsyncSite(boolean connectOnce, boolean getStackTrace, int frontendId)
   {
      // Same shape as createDeferredAsyncSite, but the native call returns the id directly, so
      // there is no flag bit and no FlaggedAsyncSite. Here the buffer, and with it ensureInit, is
      // used only on the stack-trace branch.
      if (getStackTrace)
      {
         long[] data = getPayloadData();
         int id = ProbeHandler.Native.getAsyncSite0(data, connectOnce, frontendId, threadManagerPointer);
         long sequenceId = data[1];
         if (id == 0 && sequenceId == 0)
            return null;
         else
            return new AsyncSite(id, (int)data[0], sequenceId, data[6]);
      }
      else
      {
         int id = ProbeHandler.Native.getAsyncSite0(null, connectOnce, 0, threadManagerPointer);
         if (id == 0)
            return null;
         else
            return new AsyncSite(id, 0, 0, 0);
      }
   }

   /**
    * Stores raw nanoseconds in the blocked field as the start mark for calculateAsyncTime.
    */
   public static void restartAsyncTime(BasePayloadInfo payload)
   {
      payload.setBlockedMicro(System.nanoTime());
   }

   /**
    * Adds the time that elapsed since the last call to
    * {@link #restartAsyncTime} to the waiting time and resets the other times.
    */
   public static void calculateAsyncTime(BasePayloadInfo payload)
   {
      // The blocked field must hold a nanoTime start mark from restartAsyncTime or from an async
      // fill. Example: with a start of 1,000,000 ns, a current time of 3,500,000 ns and a waiting
      // time of 100, the result is 2,500 + 100 = 2,600. The start mark is then zeroed, so a second
      // call without a new mark measures from 0.
      payload.setWaitingMicro((System.nanoTime() - payload.getBlockedMicro()) / 1000 + payload.getWaitingMicro());
      payload.setBlockedMicro(0);
      payload.setRunnableMicro(0);
      payload.setNetioMicro(0);
   }

   @Override
   public long enterInterceptionMethod(String methodString, int type, boolean isInstance)
   {
      // Track defaults to true here. The id is returned so the caller can pass it to
      // exitInterceptionMethod.
      long id = ProbeHandler.getInterceptionMethodId(methodString, type);
      enterSpecialMethod(id, type, true, isInstance);
      return id;
   }

   @Override
   public long enterInterceptionMethod(String methodString, int type, boolean isInstance, boolean track)
   {
      long id = ProbeHandler.getInterceptionMethodId(methodString, type);
      enterSpecialMethod(id, type, track, isInstance);
      return id;
   }

   @Override
   public long enterInterceptionMethod(int callId, String probeName, int type, boolean isInstance)
   {
      // Resolves the id from a local call-site number and a probe name instead of a method string.
      long id = ProbeHandler.getLocalCallSiteMethodId(callId, probeName, type);
      enterSpecialMethod(id, type, true, isInstance);
      return id;
   }

   private static boolean isTrackingType(int type)
   {
      // The range is inclusive: types 3 and 11 reset the line hint, types 2 and 12 do not.
      return type >= 3 && type <= 11;
   }

   public void enterSpecialMethod(long methodId, int type, boolean trackCounters, boolean isInstance)
   {
      // Reset the line number hint for tracking method types
      if (methodId != 0)
      {
         if (isTrackingType(type))
            getAndResetLineNumberHint();
         ProbeHandler.Native.enterInterceptionMethod0(methodId, type, threadManagerPointer, trackCounters, isInstance);
      }
   }

   public void enterPayloadSpecialMethod(long methodId, int type, BasePayloadInfo payloadInfo)
   {
      // Unlike enterSpecialMethod, this never resets the line hint, always sends the buffer, and
      // copies the native result into the payload.
      if (methodId != 0)
      {
         long[] data = getPayloadData();
         ProbeHandler.Native.enterPayloadInterceptionMethod0(methodId, type, threadManagerPointer, data);
         payloadInfo.copyData(data);
      }
   }

   @Override
   public long enterInterceptionMethod(RemoteCallSite site, int type, boolean isInstance)
   {
      // Delegates to the string overload, so counters are tracked.
      return enterInterceptionMethod(site.toRemoteString(), type, isInstance);
   }

   @Override
   public long enterInterceptionMethod(RemoteCallSite site, int type, boolean isInstance, boolean track)
   {
      long id = ProbeHandler.getInterceptionMethodId(site.toRemoteString(), type);
      enterSpecialMethod(id, type, track, isInstance);
      return id;
   }

   public void exitPayloadInterceptionMethod(long id, BasePayloadInfo info)
   {
      // Only Long.MAX_VALUE skips the native exit; any other id, 0 included, is passed on.
      if (id != Long.MAX_VALUE)
      {
         long[] data = getPayloadData();
         ProbeHandler.Native.exitPayloadInterceptionMethod0(id, threadManagerPointer, data);
         info.calcDifference(data);
      }
   }

   @Override
   public boolean exitInterceptionMethod(long interceptionId, Object bodySubscription)
   {
      if (interceptionId != Long.MAX_VALUE)
         ProbeHandler.Native.exitInterceptionMethod0(interceptionId, threadManagerPointer);

      // The result depends only on whether a body subscription was given, not on the id.
      return bodySubscription != null;
   }

   @Override
   public boolean exitInterceptionMethod(long interceptionId, Object bodySubscription, boolean exceptionExit)
   {
      // This variant also tells native code whether the method is exiting by exception.
      if (interceptionId != Long.MAX_VALUE)
         ProbeHandler.Native.exitInterceptionMethod1(interceptionId, threadManagerPointer, exceptionExit);

      return bodySubscription != null;
   }

   public short getAndResetLineNumberHint()
   {
      short lineNumberHint = this.lineNumberHint;
      this.lineNumberHint = 0;
      return lineNumberHint;
   }

   public Origin getOrigin(int currentEventId)
   {
      long[] data = getPayloadData();
      // Filled with the current event id and the id flag on; the origin is built from index 0,
      // taken as an int, and from index 1.
      ProbeHandler.Native.fillPayloadInfo0(data, currentEventId, true, threadManagerPointer, false, false);
      return new Origin((int)data[0], data[1]);
   }

   /**
    * Manager for platform threads, and the carrier aggregator for virtual ones. Its buffer and
    * call site are created lazily and reused, and its event map is guarded by this object's
    * monitor. The initial instance has pointer 0 and thread id 0 and is shared by every thread
    * that lacks a manager.
    */
   public static final class Platform extends ZendeNoThreadManager
   {
      private static final Platform INITIAL_THREAD_MANAGER = new Platform(0, true, 0); // used when there is no thread manager
      private final long threadId;

      private long[] payloadData;
      private CallSite cachedCallSite;
      private Map<EventRecorder, PayloadList> eventCollectors;

      public Platform(long threadManagerPointer, boolean recordedStart, long threadId)
      {
         super(threadManagerPointer, recordedStart);
         this.threadId = threadId;
      }

      @Override
      public long getCarrierAggregatorThreadId()
      {
         return threadId;
      }

      @Override
      protected long getThreadId()
      {
         return threadId;
      }

      @Override
      protected CallSite getCachedCallSite()
      {
         CallSite cachedCallSite = this.cachedCallSite;
         if (cachedCallSite == null)
         {
            cachedCallSite = new CallSite();
            this.cachedCallSite = cachedCallSite;
         }

         return cachedCallSite;
      }

      @Override
      protected long[] getPayloadDataImpl()
      {
         // Seven longs, which covers index 6, the highest index read by the async-site code.
         if (payloadData == null)
            payloadData = new long[7];
         return payloadData;
      }

      /**
       * A platform manager aggregates its own data, so there is nothing to attach.
       */
      @Override
      public void setCarrierAggregator(ZendeNoThreadManager aggregator)
      {
      }

      /**
       * Get and remove events for a recorder.
       */
      public PayloadList getAndResetEvents(EventRecorder recorder)
      {
         synchronized (this)
         {
            // Returns null both when nothing was collected and when this recorder has no list.
            // Removing the list hands it to the caller, and the next addEvent starts a new one.
            if (eventCollectors == null || eventCollectors.isEmpty())
               return null;

            return eventCollectors.remove(recorder);
         }
      }

      /**
       * Remove events from all recorders.
       */
      public void resetEvents()
      {
         synchronized (this)
         {
            if (eventCollectors != null)
               eventCollectors.clear();
         }
      }


      @Override
      public Platform addEvent(EventRecorder recorder, BaseProbeEvent payload,
         int currentEventId, int receiverThreadId)
      {
         synchronized (this)
         {
            if (eventCollectors == null)
               eventCollectors = new HashMap<>();

            // Keeps one list per recorder, created on the first event for that recorder.
            PayloadList collector = eventCollectors.computeIfAbsent(recorder, i -> PayloadList.create(recorder));

            collector.add(payload);
            // Returning this tells the caller that the collected batch is full; null otherwise.
            if (collector.sizeReached(currentEventId, receiverThreadId))
               return this;
            else
               return null;
         }
      }
   }

   /**
    * Forwards buffer, call site and events to the carrier aggregator last set through
    * setCarrierAggregator. Without one, each fill gets a new seven-long array, each call site is a
    * new object, and events are dropped by returning null.
    */
   public static final class Virtual21 extends ZendeNoThreadManager
   {
      private static final Virtual21 INITIAL_THREAD_MANAGER = new Virtual21(0, true);
      private ZendeNoThreadManager carrierAggregator;

      public Virtual21(long threadManagerPointer, boolean recordedStart)
      {
         super(threadManagerPointer, recordedStart);
      }

      @Override
      protected long getThreadId()
      {
         return MAIN_VIRTUAL_AGGREGATOR_THREAD_ID;
      }

      @Override
      protected long[] getPayloadDataImpl()
      {
         // The field is read once into a local, so the null check and the use see the same
         // aggregator even if setCarrierAggregator runs in between.
         ZendeNoThreadManager aggregator = carrierAggregator;
         if (aggregator != null)
            return aggregator.getPayloadDataImpl();
         else
            return new long[7];
      }

      @Override
      public long getCarrierAggregatorThreadId()
      {
         ZendeNoThreadManager aggregator = carrierAggregator;
         if (aggregator != null)
            return aggregator.getThreadId();
         else
            return MAIN_VIRTUAL_AGGREGATOR_THREAD_ID;
      }

      @Override
      protected CallSite getCachedCallSite()
      {
         ZendeNoThreadManager aggregator = carrierAggregator;
         if (aggregator != null)
            return aggregator.getCachedCallSite();
         else
            return new CallSite();
      }

      @Override
      public void setCarrierAggregator(ZendeNoThreadManager aggregator)
      {
         this.carrierAggregator = aggregator;
      }

      @Override
      public Platform addEvent(EventRecorder recorder, BaseProbeEvent payload,
         int currentEventId, int receiverThreadId)
      {
         ZendeNoThreadManager aggregator = carrierAggregator;
         if (aggregator != null)
            return aggregator.addEvent(recorder, payload, currentEventId, receiverThreadId);
         else
            return null;
      }
   }

   /**
    * Finds the carrier aggregator through a ThreadLocal whose initial value comes from
    * Native.getCurrentCarrierAggregator. As a result setCarrierAggregator has no effect, and call
    * sites are always new objects.
    */
   public static final class Virtual24 extends ZendeNoThreadManager
   {
      private static final Virtual24 INITIAL_THREAD_MANAGER = new Virtual24(0, true);

      private static final ThreadLocal<ZendeNoThreadManager> carrierAggregator = ThreadSupportProvider.getSupport()
         .createThreadLocal(Native::getCurrentCarrierAggregator);

      public Virtual24(long threadManagerPointer, boolean recordedStart)
      {
         super(threadManagerPointer, recordedStart);
      }

      @Override
      protected long getThreadId()
      {
         return MAIN_VIRTUAL_AGGREGATOR_THREAD_ID;
      }

      @Override
      protected long[] getPayloadDataImpl()
      {
         return getCarrierAggregator().getPayloadDataImpl();
      }

      @Override
      public long getCarrierAggregatorThreadId()
      {
         return getCarrierAggregator().getThreadId();
      }

      @Override
      protected CallSite getCachedCallSite()
      {
         return new CallSite();
      }

      @Override
      public void setCarrierAggregator(ZendeNoThreadManager aggregator)
      {
      }

      @Override
      public Platform addEvent(EventRecorder recorder, BaseProbeEvent payload,
         int currentEventId, int receiverThreadId)
      {
         AgentTiming s = ThreadSupportProvider.getSupport();
         // Carrier access is bracketed by pin and unpin, so the virtual thread stays on its carrier
         // for the aggregator lookup and event add, and unpin runs even on exceptions.
         s.pin();
         try
         {
            return getCarrierAggregator().addEvent(recorder, payload, currentEventId, receiverThreadId);
         }
         finally
         {
            s.unpin();
         }
      }

      private static ZendeNoThreadManager getCarrierAggregator()
      {
         return carrierAggregator.get();
      }
   }

   /**
    * Holds the native lookups, bound by registration in its static initializer; a binding failure
    * is only printed.
    */
   static class Native
   {
      static
      {
         try
         {
            NativeAgentMethods.register(Native.class, 30);
         }
         catch (Throwable t)
         {
            t.printStackTrace();
         }
      }

      static native ZendeNoThreadManager getCurrentZendeNoThreadManager(Thread t);

      static native ZendeNoThreadManager getCurrentCarrierAggregator();

      static native long getCurrentZendeNoVirtualThreadManager(Thread t, long id, boolean unused);

      /**
       * A true first argument builds the virtual variant for the running Java version and ignores
       * threadId; false builds a Platform. The second argument becomes recordedStart, and other
       * becomes the native pointer.
       */
      public static ZendeNoThreadManager create(boolean platform, boolean virtual, long other, long threadId)
      {
         if (platform)
         {
            if (JAVA_24_PLUS)
               return new Virtual24(other, virtual);
            else
               return new Virtual21(other, virtual);
         }

         return new Platform(other, virtual, threadId);
      }
   }
}
