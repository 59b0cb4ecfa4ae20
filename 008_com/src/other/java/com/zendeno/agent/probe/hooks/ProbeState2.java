/*
 * Tracks persistence operations per thread and turns them into timed custom events that carry
 * secondary payloads and child events. Three thread-local states hold the work in flight: a
 * ProbeState for the foreground operation and its owner, a ThreadState for an intercepted context
 * whose timing can be suspended, and a BatchContext for a flush over collection items.
 * trackCollectionItem gathers items into a shared map and releaseCollection claims them.
 * finishOperation then splits the batch time across the deferred QueryInfo records that
 * startOperation stored per item. Origin records sit on a per-thread stack, and the type constants
 * together with prefixOf and typeFromPrefix keep descriptions and type codes in step.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.events.ChildEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.CompositePayloadInfo;
import com.zendeno.agent.probe.payload.PayloadInfoCopy;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.weak.SynchronizedIdentityMap;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeContext;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.TelemetryProbe;
import com.zendeno.api.agent.probe.ThreadLocalStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProbeState2 extends BaseProbe implements
    TelemetryProbe
{

  /**
   * Event type codes 0 to 9; each value is also the index of its name in the customTypeNames array
   * of getMetaData and has its own description prefix in prefixOf.
   */
  public static final int QUERY = 0;

  public static final int SQL_QUERY = 1;

  public static final int CRITERIA = 2;

  public static final int FILTER = 3;

  public static final int GET = 4;

  public static final int REMOVE = 5;

  public static final int INSERT = 6;

  public static final int UPDATE = 7;

  public static final int COLLECTION_REMOVE = 8;

  public static final int COLLECTION_UPDATE = 9;

  /**
   * Per-thread stack of origin records; pushOrigin can push null, so peeks may return null even
   * when the stack is not empty.
   */
  private ThreadLocalStack stack = new ThreadLocalStack();

  /**
   * Foreground operation of this thread, created lazily on first get.
   */
  private ThreadLocal probeState = new ThreadLocal()
  {
    protected Object initialValue()
    {
      return new ProbeState();
    }
  };

  /**
   * Batch of collection items being flushed on this thread, created lazily.
   */
  private ThreadLocal dataState = new ThreadLocal()
  {
    protected Object initialValue()
    {
      return new BatchContext();
    }
  };

  /**
   * Intercepted context of this thread, whose timing can be suspended and resumed.
   */
  private ThreadLocal interceptState = new ThreadLocal()
  {
    protected Object initialValue()
    {
      return new ThreadState();
    }
  };

  /**
   * Maps a collection to an IdentityHashMap of the origins touched in it; the get-then-put in
   * trackCollectionItem runs inside synchronized on this map, so every other access locks it too.
   */
  private final Map collectionsByObject = new SynchronizedIdentityMap();

  /**
   * Maps an object to the ProbeRecord it came from; read by startOperation and pushOrigin.
   */
  Map origins = Collections.synchronizedMap(new SynchronizedIdentityMap());

  /**
   * QueryInfo records waiting for a batch, keyed by the object given as existing to
   * startOperation; entries leave through finishOperation, endProbe or clearState.
   */
  Map deferredEvents = Collections.synchronizedMap(new SynchronizedIdentityMap());

  /**
   * Frames moved off a thread by storeFrame, keyed by the query object, until removeFrame takes
   * them.
   */
  Map pendingFrames = Collections.synchronizedMap(new SynchronizedIdentityMap());

  private static ProbeState2 instance = new ProbeState2();

  /**
   * Record that carries its own label; startOperation uses this label as the operation name
   * instead of the source class name.
   */
  public static class ModificationEvent extends com.zendeno.agent.probe.structures.ProbeRecord
  {

    String label;

    public ModificationEvent(com.zendeno.agent.probe.structures.ProbeRecord origin, String label)
    {
      super(origin);
      this.label = label;
    }
  }

  static class QueryLabel
  {

    String name;

    int type;

    QueryLabel(String name, int type)
    {
      this.name = name;
      this.type = type;
    }
  }

  /**
   * suspend and resume bracket a paused interval, and finishContext subtracts that interval from
   * the current query time.
   */
  static class ThreadState
  {

    QueryInfo current;

    BasePayloadInfo payload;

    boolean active;

    private boolean suspended;

    public QueryLabel frame;

    public void reset()
    {
      current = null;
      payload = null;
    }

    /**
     * Does nothing without a current query; otherwise it starts a fresh payload, replacing any
     * earlier one, so only the latest paused interval is kept.
     */
    public void suspend()
    {
      if (current != null)
      {
        suspended = true;
        payload = AnnotationHandler.fillAnnotationInfo(new BasePayloadInfo(), false);
      }
    }

    /**
     * Closes the paused interval's timing if a payload exists; recordPayload ignores this state
     * while suspended is true.
     */
    public void resume()
    {
      if (payload != null)
      {
        payload.calculateTime();
      }
      suspended = false;
    }
  }

  /**
   * owner is the object whose operation is current; deferred stays true once an item was tracked,
   * which stops endProbe from emitting the event itself.
   */
  static class ProbeState
  {

    Object owner;

    QueryInfo current;

    boolean deferred;

    boolean ready;

    /**
     * Starting a new operation always clears the deferred flag.
     */
    public void set(Object owner, QueryInfo current)
    {
      this.owner = owner;
      this.current = current;
      deferred = false;
    }
  }

  /**
   * Accumulates secondary payloads and child events during a flush; depth counts nested
   * releaseCollection calls so that only the outermost finishOperation distributes the time.
   */
  static class BatchContext extends BasePayloadInfo
  {

    Collection items;

    private List secondary = new ArrayList();

    private List bindings = new ArrayList();

    boolean active = false;

    boolean flushed;

    int depth = 0;

    BatchContext()
    {
      super((String) null);
    }

    public int getType()
    {
      return -14;
    }

    /**
     * Clears earlier data, records start information through fillAnnotationInfo and makes this the
     * outermost level (depth 1).
     */
    public void begin(Collection items, boolean flushed)
    {
      this.flushed = flushed;
      secondary.clear();
      bindings.clear();
      this.items = items;
      AnnotationHandler.fillAnnotationInfo(this, false);
      active = true;
      depth = 1;
    }

    /**
     * Deactivating drops the items, payloads and bindings and resets the depth to zero.
     */
    public void setActive(boolean active, boolean flushed)
    {
      this.active = active;
      this.flushed = flushed;
      if (!active)
      {
        secondary.clear();
        bindings.clear();
        items = null;
        depth = 0;
      }
    }

    public void addSecondary(PayloadInfoCopy payload)
    {
      secondary.add(payload);
    }

    public Collection getSecondaryPayloads()
    {
      return secondary;
    }

    public List getBindings()
    {
      return bindings;
    }

    public void addBinding(ChildEvent event)
    {
      bindings.add(event);
    }

  }

  /**
   * Description is the type prefix followed by the query text; for example type GET with "Order"
   * gives "Get: Order".
   */
  static class QueryInfo extends CompositePayloadInfo
  {

    int type;

    public QueryInfo(String query, int type, com.zendeno.agent.probe.structures.ProbeRecord origin)
    {
      super(prefixOf(type) + query, origin);
      this.type = type;
    }

    /**
     * Keeps the prefix so that getDescriptorName can still strip it.
     */
    public void setLabel(String label)
    {
      setDescription(prefixOf(type) + label);
    }

    public int getType()
    {
      return -14;
    }

    // the description without its type prefix
    public String getDescriptorName()
    {
      String description = getDescription();
      int prefixLength = prefixOf(type).length();
      if (description.length() >= prefixLength)
      {
        return description.substring(prefixLength);
      }
      else
      {
        return description;
      }
    }

  }

  /**
   * Shared instance; every thread-local state lives in it.
   */
  public static ProbeState2 getInstance()
  {
    return instance;
  }

  public ProbeState2()
  {
  }

  /**
   * Matches the prefixes produced by prefixOf, e.g. "Insert: Order" returns INSERT (6); null or an
   * unknown prefix returns -1.
   */
  public static int typeFromPrefix(String label)
  {
    if (label == null)
    {
      return -1;
    }
    if (label.startsWith(prefixOf(COLLECTION_REMOVE)))
    {
      return COLLECTION_REMOVE;
    }
    else if (label.startsWith(prefixOf(COLLECTION_UPDATE)))
    {
      return COLLECTION_UPDATE;
    }
    else if (label.startsWith(prefixOf(REMOVE)))
    {
      return REMOVE;
    }
    else if (label.startsWith(prefixOf(INSERT)))
    {
      return INSERT;
    }
    else if (label.startsWith(prefixOf(UPDATE)))
    {
      return UPDATE;
    }
    else if (label.startsWith(prefixOf(QUERY)))
    {
      return QUERY;
    }
    else if (label.startsWith(prefixOf(CRITERIA)))
    {
      return CRITERIA;
    }
    else if (label.startsWith(prefixOf(SQL_QUERY)))
    {
      return SQL_QUERY;
    }
    else if (label.startsWith(prefixOf(FILTER)))
    {
      return FILTER;
    }
    else if (label.startsWith(prefixOf(GET)))
    {
      return GET;
    }
    else
    {
      return -1;
    }
  }

  /**
   * An unknown type gets "", so getDescriptorName then strips nothing.
   */
  public static String prefixOf(int type)
  {
    switch (type)
    {
      case QUERY:
        return "Query: ";
      case CRITERIA:
        return "Criteria: ";
      case SQL_QUERY:
        return "SQL Query: ";
      case FILTER:
        return "Filter: ";
      case GET:
        return "Get: ";
      case REMOVE:
        return "Remove: ";
      case INSERT:
        return "Insert: ";
      case UPDATE:
        return "Update: ";
      case COLLECTION_REMOVE:
        return "Collection remove: ";
      case COLLECTION_UPDATE:
        return "Collection update: ";
    }
    return "";
  }

  /**
   * Attaches the payload to the innermost active target in this order: an active batch, then the
   * foreground query, then a non-suspended intercepted query; with none of these it is dropped. A
   * child event is added only when child events are enabled.
   */
  public void recordPayload(BasePayloadInfo payload, int type)
  {
    BatchContext dstate = getDataState();
    if (dstate.active)
    {
      dstate.addSecondary(new PayloadInfoCopy(payload));
      if (contextImpl.isChildEventsEnabled())
      {
        dstate.addBinding(new ChildEvent(type, payload));
      }
    }
    else
    {
      ProbeState pstate = getProbeState();
      if (pstate.current != null)
      {
        pstate.current.addSecondaryPayload(new PayloadInfoCopy(payload));
        if (contextImpl.isChildEventsEnabled())
        {
          pstate.current.addChildEvent(new ChildEvent(type, payload));
        }
      }
      else
      {
        ThreadState tstate = getInterceptState();
        if (tstate.current != null && !tstate.suspended)
        {
          tstate.current.addSecondaryPayload(new PayloadInfoCopy(payload));
          if (contextImpl.isChildEventsEnabled())
          {
            tstate.current.addChildEvent(new ChildEvent(type, payload));
          }
        }
      }
    }
  }

  /**
   * Count telemetry groups types, e.g. REMOVE, INSERT and UPDATE all count as entity operations;
   * average duration covers only QUERY and CRITERIA.
   */
  public ProbeMetaData getMetaData()
  {
    MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("JPA/Hibernate").payload(true).events(true).telemetry(true);
    metaData.deferredOperations(true);
    metaData.secondaryPayloads(true);
    metaData.startTelemetryGroup("Entity Operation Count");
    metaData.addCountTelemetry("Entity Operations", new int[] { REMOVE, INSERT, UPDATE });
    metaData.addCountTelemetry("Collection Operations", new int[] { COLLECTION_REMOVE, COLLECTION_UPDATE });
    metaData.startTelemetryGroup("Query Count");
    metaData.addCountTelemetry("Queries", new int[] { GET, QUERY, CRITERIA });
    metaData.startTelemetryGroup("Query Duration");
    metaData.addAverageDurationTelemetry("Average Query Duration", new int[] { QUERY, CRITERIA });
    // Order must match the type constant values, so "Query" is 0 and "Collection update" is 9.
    metaData.customTypeNames(new String[] { "Query", "SQL Query", "Criteria", "Filter", "Get", "Remove", "Insert", "Update",
        "Collection remove", "Collection update" });
    return metaData;
  }

  public void fillTelemetryData(ProbeContext context, int[] values)
  {
  }

  /**
   * At depth 0 it takes ownership of the items tracked for this collection, removing them from the
   * shared map, and begins the batch; a nested call only raises the depth.
   */
  void releaseCollection(BatchContext batch, Object collection, boolean setData)
  {
    if (batch.depth == 0)
    {
      synchronized (collectionsByObject)
      {
        Map items = (Map) collectionsByObject.remove(collection);
        batch.begin(items != null ? items.values() : null, setData);
      }
    }
    else
    {
      batch.depth++;
    }
  }

  void removeCollection(Object collection)
  {
    synchronized (collectionsByObject)
    {
      collectionsByObject.remove(collection);
    }
  }

  /**
   * Records which object touched the collection: the item itself, or the current owner when the
   * item is null. The foreground operation is marked deferred even if neither exists.
   */
  void trackCollectionItem(Object collection, Object item)
  {
    ProbeState pstate = getProbeState();
    Object origin = item != null ? item : pstate.owner;
    pstate.deferred = true;
    if (origin != null)
    {
      synchronized (collectionsByObject)
      {
        Map items = (Map) collectionsByObject.get(collection);
        if (items == null)
        {
          items = new IdentityHashMap();
          collectionsByObject.put(collection, items);
        }
        items.put(origin, origin);
      }
    }
  }

  /**
   * Leaves the depth at zero rather than letting it go negative, and distributes nothing.
   */
  void decrementDepth(BatchContext batch)
  {
    if (batch.depth > 0)
    {
      batch.depth--;
    }
  }

  /**
   * Only the outermost call (depth back to 0) with at least one item splits the batch time: each
   * item's deferred QueryInfo gets the shared payloads and bindings, and every item except the
   * current owner is emitted with 1/n of the batch time.
   */
  void finishOperation(BatchContext batch, InterceptorContext ctx)
  {
    try
    {
      if (batch.depth > 0)
      {
        batch.depth--;
      }
      if (batch.depth == 0)
      {
        ProbeState pstate = getProbeState();
        Object currentOwner = pstate.owner;
        if (batch.items != null && batch.items.size() > 0)
        {
          batch.calculateTime();
          Collection secondary = scaleSecondaryPayloads(batch);
          Collection bindings = contextImpl.isChildEventsEnabled() ? scaleBindings(batch) : null;
          boolean deferred = false;
          for (Iterator it = batch.items.iterator(); it.hasNext();)
          {
            Object origin = it.next();
            // Once the owner is found among the items, deferred stays true and the foreground flag
            // is no longer reset.
            boolean owner = origin == currentOwner;
            if (!deferred)
            {
              deferred = owner;
              pstate.deferred = false;
            }

            QueryInfo queryInfo = (QueryInfo) deferredEvents.remove(origin);
            if (queryInfo != null && ctx.isRecording())
            {
              queryInfo.setSecondaryPayloads(secondary);
              queryInfo.setChildEvents(bindings);

              // this element is handled by the parent
              if (!owner)
              {
                // Adds a 1/n share, e.g. 4 items give each non-owner a quarter of the batch time;
                // a clone is emitted so the stored record is left as it was.
                queryInfo.addTime(batch, 1d / batch.items.size());
                emitEvent((QueryInfo) queryInfo.clone());
              }
            }
          }

          BasePayloadInfo currentInfo = pstate.current;
          if (currentInfo != null)
          {
            // Worked example: with 4 items including the owner, the current query gets 1/4 * 3 =
            // 0.75 of the batch time; without the owner it gets the whole time.
            currentInfo.addTime(batch, deferred ? 1d / batch.items.size() * (batch.items.size() - 1) : 1d);
          }
        }
      }
    }
    catch (Throwable t)
    {
      AnnotationHandler.handleThrowable(t);
    }
  }

  /**
   * Builds the event from the query's type, copies child events into it when enabled, and names it
   * by the description without its type prefix.
   */
  void emitEvent(QueryInfo queryInfo)
  {
    BaseProbeEvent event = (BaseProbeEvent) contextImpl.createCustomEvent(queryInfo, queryInfo.type, null);
    if (contextImpl.isChildEventsEnabled() && queryInfo.getChildEvents() != null)
    {
      event.setSecondaryEvents((ChildEvent[]) queryInfo.getChildEvents().toArray(new ChildEvent[queryInfo.getChildEvents().size()]));
    }
    queryInfo.prepareForRecording();
    event.setDescriptorName(queryInfo.getDescriptorName());
    contextImpl.addEvent(event);
    contextImpl.addPayloadInfo(queryInfo);
  }

  /**
   * Divides each binding's duration by the item count in place, so calling it twice for one batch
   * divides twice; callers ensure at least one item.
   */
  Collection scaleBindings(BatchContext batch)
  {
    Collection bindings = batch.getBindings();
    if (bindings != null)
    {
      for (Iterator it = bindings.iterator(); it.hasNext();)
      {
        ChildEvent binding = (ChildEvent) it.next();
        binding.setDuration(binding.getDuration() / batch.items.size());
      }
    }
    return bindings;
  }

  /**
   * Unlike scaleBindings, it works on copies: each keeps 1/n of the original time and count, and
   * the batch's own list is left as it was.
   */
  Collection scaleSecondaryPayloads(BatchContext batch)
  {
    Collection secondary = batch.getSecondaryPayloads();
    if (secondary != null)
    {
      List results = new ArrayList(secondary.size());
      for (Iterator it = secondary.iterator(); it.hasNext();)
      {
        BasePayloadInfo payload = (BasePayloadInfo) it.next();
        BasePayloadInfo scaled = new PayloadInfoCopy(payload);
        scaled.discardTime();
        scaled.addTime(payload, 1d / batch.items.size());
        scaled.setCount(scaled.getCount() / batch.items.size());
        results.add(scaled);
      }
      secondary = results;
    }
    return secondary;
  }

  /**
   * Emits the intercepted query with any suspended interval subtracted, then always resets the
   * state, even when events are disabled.
   */
  void finishContext()
  {
    ThreadState cstate = getInterceptState();
    if (contextImpl.isEventsEnabled() && cstate.current != null)
    {
      cstate.current.calculateTime();
      if (cstate.payload != null)
      {
        cstate.current.substractTime(cstate.payload);
      }
      emitEvent(cstate.current);
    }
    cstate.reset();
  }

  void resetContext()
  {
    getInterceptState().reset();
  }

  BatchContext getDataState()
  {
    return (BatchContext) dataState.get();
  }

  ProbeState getProbeState()
  {
    return (ProbeState) probeState.get();
  }

  ThreadState getInterceptState()
  {
    return (ThreadState) interceptState.get();
  }

  /**
   * A deferred operation is not emitted here because finishOperation handles it through
   * deferredEvents; otherwise it is emitted and its owner's pending entry dropped. Both cases
   * clear owner and current.
   */
  void endProbe()
  {
    ProbeState pstate = getProbeState();
    if (pstate.current != null)
    {
      pstate.current.calculateTime();
      if (!pstate.deferred)
      {
        if (contextImpl.isEventsEnabled())
        {
          emitEvent(pstate.current);
        }

        if (pstate.owner != null)
        {
          deferredEvents.remove(pstate.owner);
        }
      }
    }
    pstate.owner = null;
    pstate.current = null;
  }

  /**
   * Discards the foreground operation without emitting it.
   */
  void clearState()
  {
    ProbeState pstate = getProbeState();
    if (pstate.owner != null)
    {
      deferredEvents.remove(pstate.owner);
    }
    pstate.owner = null;
    pstate.current = null;
  }

  public void suspendTiming()
  {
    ThreadState istate = getInterceptState();
    istate.suspend();
  }

  public void resumeTiming()
  {
    ThreadState istate = getInterceptState();
    istate.resume();
  }

  /**
   * Returns and forgets the frame stored for this query, or null.
   */
  QueryLabel removeFrame(Object query)
  {
    return (QueryLabel) pendingFrames.remove(query);
  }

  void setFrame(String name, int type)
  {
    ThreadState istate = getInterceptState();
    istate.frame = new QueryLabel(name, type);
  }

  /**
   * Moves the thread's frame to the shared map so that another call can pick it up by query; a
   * null frame stores nothing.
   */
  void storeFrame(Object query)
  {
    QueryLabel frame = getInterceptState().frame;
    if (frame != null)
    {
      pendingFrames.put(query, frame);
      getInterceptState().frame = null;
    }
  }

  public void clearFrame()
  {
    getInterceptState().frame = null;
  }

  /**
   * Needs an origin record, either the source itself as a ModificationEvent or one found in
   * origins; without it nothing is created. A foreground call makes it the thread's current query
   * with no owner, and a non-null existing key parks it for finishOperation.
   */
  void startOperation(Object existing, Object source, int type, boolean foreground)
  {
    com.zendeno.agent.probe.structures.ProbeRecord rec = null;
    if (source instanceof ModificationEvent)
    {
      rec = (ModificationEvent) source;
    }
    else
    {
      rec = (com.zendeno.agent.probe.structures.ProbeRecord) origins.get(source);
    }
    if (rec != null)
    {
      String name = rec instanceof ModificationEvent ? ((ModificationEvent) rec).label : source.getClass().getName();
      QueryInfo queryInfo = new QueryInfo(name, type, rec);
      queryInfo.setDeferred();
      AnnotationHandler.initTime(queryInfo);
      if (foreground)
      {
        getProbeState().set(null, queryInfo);
      }
      if (existing != null)
      {
        deferredEvents.put(existing, queryInfo);
      }
    }
  }

  /**
   * Falls back to AnnotationHandler's origin when the stack is empty or its top is null.
   */
  com.zendeno.agent.probe.structures.ProbeRecord currentOrigin()
  {
    com.zendeno.agent.probe.structures.ProbeRecord result = peekOrigin();
    if (result == null)
    {
      result = AnnotationHandler.getOrigin();
    }
    return result;
  }

  /**
   * Always pushes exactly one entry so that each call is balanced by one popOrigin.
   */
  void pushOrigin(Object context)
  {
    if (context instanceof com.zendeno.agent.probe.structures.ProbeRecord)
    {
      stack.push(context);
    }
    else
    {
      com.zendeno.agent.probe.structures.ProbeRecord result = (com.zendeno.agent.probe.structures.ProbeRecord) origins
          .get(context);
      // An unknown context repeats the current top, inheriting the enclosing origin; on an empty
      // stack null is pushed.
      stack.push(result == null && !stack.isEmpty() ? stack.peek() : result);
    }
  }

  /**
   * Tolerates an unbalanced pop on an empty stack.
   */
  void popOrigin()
  {
    if (!stack.isEmpty())
    {
      stack.pop();
    }
  }

  public com.zendeno.agent.probe.structures.ProbeRecord peekOrigin()
  {
    return !stack.isEmpty() ? (com.zendeno.agent.probe.structures.ProbeRecord) stack.peek() : null;
  }

}
