package com.zendeno.core.heap2;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.payload.DeferrablePayloadInfo;
import com.zendeno.core.analysis.BaseConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * A builder for call trees where {@linkplain StackFrameNode} are resolved to their line numbers.
 *
 * <p>Because multiple {@linkplain StackFrameNode} objects can have the same line number, sample
 * counts for the resulting trees can be different from the sample counts in the {@linkplain
 * StackFrameNode} trees.</p>
 */
public class CallTreeBuilder {

  /**
   * Connection that maps each probe event to its descriptor when records are grouped in
   * RecordAggregator.
   */
  private final BaseConnection source;
  private final CallTreeNode serializer = new CallTreeNode();
  /**
   * Stack frame nodes keyed by absolute call tree id; both the sign and the lookup in findNode
   * depend on this keying.
   */
  private Int2ObjectOpenHashMap<StackFrameNode> roots = new Int2ObjectOpenHashMap<>();

  public CallTreeBuilder(BaseConnection source) {
    this.source = source;
  }

  /**
   * Fills the current roots map in place; call setRoots first if a fresh map is wanted.
   */
  public void readTree(DataReader dataReader, int stackTraceCount, Long2LongMap remapper) throws IOException {
    serializer.readFrom(dataReader, stackTraceCount, roots, remapper);
  }

  public void writeTree(AgentDataOutput dataOutput) throws IOException {
    serializer.writeTree(dataOutput, roots);
  }

  /**
   * Replaces the roots of this {@linkplain CallTreeBuilder} with the given ones.
   *
   * @param newRoots the new roots
   */
  public void setRoots(Int2ObjectOpenHashMap<StackFrameNode> newRoots) {
    this.roots = newRoots;
  }

  /**
   * Returns the number of roots of this {@linkplain CallTreeBuilder}.
   *
   * @return the number of roots
   */
  public int rootCount() {
    return roots.size();
  }

  public StackFrameNode findNode(ProbeEvent event) {
    // A negative id marks the secondary tree of an event, but both signs share one node, so only
    // the magnitude is looked up.
    int absCallTreeId = ((BaseProbeEvent) event).getAbsCallTreeId();
    if(absCallTreeId < 0) {
      absCallTreeId = -absCallTreeId;
    }
    return roots.get(absCallTreeId);
  }

  /**
   * Returns frames innermost first, for example [leaf, caller, ..., top]; the parentless root node
   * is left out. Returns an empty list when the id is unknown.
   */
  public List<FrameLocation> getStackLines(ProbeEvent event) {
    StackFrameNode stackFrame = findNode(event);
    if(stackFrame == null) {
      return Collections.emptyList();
    }
    List<FrameLocation> stack = new ArrayList<>();
    // The loop stops before the root because the root carries no method or line.
    while(stackFrame != null && stackFrame.getParentNode() != null) {
      stack.add(new FrameLocation(stackFrame.getMethodId(), stackFrame.getLineNumber()));
      stackFrame = stackFrame.getParentNode();
    }
    return stack;
  }

  public PayloadTreeNode buildTree(Iterator<ProbeEvent> events, boolean requestsView, boolean withPayloads) {
    return buildTree(events, requestsView, withPayloads, ValueSource.COUNT);
  }

  /**
   * Builds a tree from probe events but resolves {@linkplain StackFrameNode} to individual lines
   * using its callTreeId.
   *
   * @param events      an iterator to the events to process
   * @param requestsView if each event is counted as 1 instead of its value
   * @param withPayloads if payloads are added to the tree nodes
   * @param valueSource a function to return an event's value
   * @return a {@linkplain PayloadTreeNode} root node with children
   */
  public PayloadTreeNode buildTree(Iterator<ProbeEvent> events, boolean requestsView, boolean withPayloads, ValueSource valueSource) {
    TreeBuilder treeBuilder = createTreeBuilder(requestsView, withPayloads, valueSource);
    while(events.hasNext()) {
      treeBuilder.add(events.next());
    }
    return treeBuilder.finish();
  }

  /**
   * With payloads, the node's sample value is always the event value, while the payload amount is
   * 1 per event in the requests view; without payloads, the requests view puts 1 into the sample
   * itself.
   */
  public TreeBuilder createTreeBuilder(boolean requestsView, boolean withPayloads, ValueSource valueSource) {
    BiConsumer<ProbeEvent, PayloadTreeNode> eventProcessor;
    if(withPayloads) {
      eventProcessor = (event, tree) -> {
        tree.addValueAndCount(valueSource.getValue(event), 1);
        // Events that share a descriptor on one node are merged into one payload, so each node
        // holds at most one payload per descriptor.
        DeferrablePayloadInfo payload = findPayload(tree, event.getDescriptor());
        long amount = requestsView ? 1 : valueSource.getValue(event);
        if(payload != null) {
          payload.addWaiting(amount, 1);
        }
        else {
          // The 4 and 1 passed here are handed on as given to the payload constructor.
          tree.addPayload(new DeferrablePayloadInfo(event.getType(), event.getDescriptor(), amount, 4, 1));
        }
      };
    }
    else {
      eventProcessor = (event, tree) ->
        tree.addValueAndCount(requestsView ? 1 : valueSource.getValue(event), 1);
    }
    return new TreeBuilder(eventProcessor);
  }

  /**
   * Linear scan over the node's payloads, compared with Objects.equals so that null descriptors
   * match each other.
   */
  private DeferrablePayloadInfo findPayload(PayloadTreeNode tree, Object descriptor) {
    for(DeferrablePayloadInfo payload : tree.getPayloadList()) {
      if(Objects.equals(payload.getDescriptor(), descriptor)) {
        return payload;
      }
    }
    return null;
  }

  /**
   * Accumulates events into a line-resolved tree; call finish exactly once, after the last event.
   */
  public class TreeBuilder implements IoConsumer {
    private PayloadTreeNode root;
    private final BiConsumer<ProbeEvent, PayloadTreeNode> visitor;
    /**
     * Identity map, so each distinct stack frame node is resolved to a tree node only once; equal
     * but distinct frame nodes are resolved separately.
     */
    private IdentityHashMap<StackFrameNode, PayloadTreeNode> nodeTrees = new IdentityHashMap<>();
    private Function<StackFrameNode, PayloadTreeNode> treeFactory;

    public TreeBuilder(BiConsumer<ProbeEvent, PayloadTreeNode> visitor) {
      this.root = new PayloadTreeNode(0, (short) 0);
      this.visitor = visitor;
      // The stack list is shared by every treeFactory call, so the factory is not reentrant or
      // thread-safe.
      ArrayList<FrameLocation> stack = new ArrayList<>();
      this.treeFactory = stackFrameNode -> {
        stack.clear();
        StackFrameNode stackFrame = stackFrameNode;
        while(stackFrame != null && stackFrame.getParentNode() != null) {
          stack.add(new FrameLocation(stackFrame.getMethodId(), stackFrame.getLineNumber()));
          stackFrame = stackFrame.getParentNode();
        }
        PayloadTreeNode tree = root;
        // The path is walked root-first, outermost frame first, so the tree grows from the caller
        // down to the leaf.
        for(int i = stack.size() - 1; i >= 0; i--) {
          // Frames that share a method and line merge into one child, which is why sample counts
          // can differ from the frame-node tree.
          tree = tree.getOrCreatePayloadChild(stack.get(i), CallTreeNode2.FACTORY);
        }
        return tree;
      };
    }

    public PayloadTreeNode finish() {
      // Totals are propagated to the parents only here, so the tree read before finish holds self
      // values only.
      CallTreeNode2.propagateUp(root);
      return this.root;
    }

    public void add(ProbeEvent event) {
      StackFrameNode stackFrame = findNode(event);
      PayloadTreeNode tree;
      if(stackFrame != null) {
        tree = nodeTrees.computeIfAbsent(stackFrame, this.treeFactory);
      }
      else {
        // Events without a known stack are charged to the root.
        tree = this.root;
      }
      visitor.accept(event, tree);
    }

    @Override
    public void accept(Object o) throws IOException {
      add((ProbeEvent) o);
    }
  }

  /**
   * Builds a collection of {@linkplain Hotspot} records from probe events. Annotates each record
   * with a {@linkplain CallTreePair}.
   *
   * @param iterator an iterator to the events to process
   * @return a collection of records, one for each probe descriptor
   */
  public Collection<Hotspot> buildRecords(Iterator<ProbeEvent> iterator) {
    return buildRecords(iterator, ValueSource.COUNT);
  }

  /**
   * Builds a collection of {@linkplain Hotspot} records from probe events. Annotates each record
   * with a {@linkplain CallTreePair}.
   *
   * @param iterator an iterator to the events to process
   * @param valueSource a function to return the event value
   * @return a collection of records, one for each probe descriptor
   */
  public Collection<Hotspot> buildRecords(Iterator<ProbeEvent> iterator, ValueSource valueSource) {
    RecordAggregator treeBuilder = createRecordBuilder(valueSource);
    while(iterator.hasNext()) {
      treeBuilder.add(iterator.next());
    }
    return treeBuilder.getRecords();
  }

  public RecordAggregator createRecordBuilder(ValueSource valueSource) {
    return new RecordAggregator(valueSource);
  }

  /**
   * Groups events by descriptor into Hotspot records, each holding a primary and a secondary tree.
   */
  public class RecordAggregator implements IoConsumer {
    private final ValueSource valueSource;
    private final Map<ProbeDescriptor, Hotspot> recordsByKey = new HashMap<>();
    /**
     * A single FrameLocation is reused for every lookup, so getOrCreateChild must not keep this
     * instance as a key.
     */
    private FrameLocation stack = new FrameLocation();

    public RecordAggregator(ValueSource valueSource) {
      this.valueSource = valueSource;
    }

    public void add(ProbeEvent event) {
      ProbeDescriptor key = source.descriptorOf(event);
      Hotspot record = this.recordsByKey.computeIfAbsent(key, this::createRecord);
      record.addValue(valueSource.getValue(event));
      CallTreePair pair = record.getTreePair();
      // Events with a negative call tree id go into the secondary tree, all others into the
      // primary tree.
      CallTreeNode2 tree = event.isNegativeCallTreeId() ? pair.getSecondaryTree() : pair.getPrimaryTree();
      StackFrameNode stackFrame = findNode(event);
      // The tree is walked leaf-first, so it is inverted: the children of the root are the
      // innermost frames, and each level gets the event value.
      while(stackFrame != null && stackFrame.getParentNode() != null) {
        this.stack.setLocation(stackFrame.getMethodId(), stackFrame.getLineNumber());
        tree = tree.getOrAddChild(this.stack, CallTreeNode2.FACTORY);
        tree.addValueAndCount(valueSource.getValue(event), 1);

        stackFrame = stackFrame.getParentNode();
      }
    }

    private Hotspot createRecord(ProbeDescriptor descriptor) {
      CallTreePair treePair = new CallTreePair(new CallTreeNode2(0, (short) 0),
        new CallTreeNode2(0, (short) 0));
      return new Hotspot(descriptor,  0, 0, treePair);
    }

    public Collection<Hotspot> getRecords() {
      // This is a live view of the map; later add calls change it.
      return this.recordsByKey.values();
    }

    @Override
    public void accept(Object o) throws IOException {
      add((ProbeEvent) o);
    }
  }
}
