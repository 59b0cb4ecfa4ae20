/*
 * Turns a stream of probe events into call trees, using the subclass's frameFor to map each event
 * to its innermost stack frame and following getCaller links outward. buildTree grows one forward
 * tree under a synthetic root, with the outermost caller nearest the root, and charges each event
 * to the node for its own frame. summarize instead groups events by resolved probe descriptor and
 * grows, per group, a tree that starts at the event's frame and branches toward its callers. In
 * every walk the frame whose caller is null never becomes a node. The source client is used only
 * to resolve probes in summarize.
 */
package com.zendeno.core.model;

import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.core.client.ClientBase;
import com.zendeno.core.tree.ProbeNodeBase;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

public abstract class CallTreeBuilder {

    private final ClientBase source;
    // Payload trees are made of nodes that carry payload entries.
    private static final CallTreeNode2.NodeFactory PAYLOAD_NODES = (parent, methodId, lineNumber) -> new ProbeNodeBase(methodId, lineNumber);

    public CallTreeBuilder(ClientBase source) {
        this.source = source;
    }

    /**
     * Returns the innermost frame for an event, or null when it has none; every walk in this class
     * starts from this result.
     */
    protected abstract StackFrame frameFor(ProbeEvent probe);

    /**
     * Lists locations from the event's own frame outward and stops before the frame whose caller
     * is null, so a chain of three frames yields two entries; an event with no frame gives an
     * empty list.
     */
    public List<ObjectLocation> getStackTrace(ProbeEvent probe) {
        StackFrame frame = frameFor(probe);
        if (frame == null) {
            return Collections.emptyList();
        }
        List<ObjectLocation> entryList = new ArrayList<>();
        while (frame != null) {
            if (frame.getCaller() == null) {
                break;
            }
            entryList.add(new ObjectLocation(frame.getTime(), frame.getLineNumber()));
            frame = frame.getCaller();
        }
        return entryList;
    }

    /**
     * With payload, each node sums durations and keeps one payload entry per descriptor, weighted
     * by 1 or by the duration as calls selects; without payload, the node value itself is 1 or the
     * duration.
     */
    public ProbeNodeBase buildTree(Iterator<ProbeEvent> probe, boolean calls, boolean payload) {
        if (payload) {
            return populateTree(probe, (p, node) -> {
                node.addValues(p.getDuration(), 1);
                PayloadEntry entry = findChild(node, p.getDescriptor());
                long weight = calls ? 1 : p.getDuration();
                if (entry != null) {
                    entry.addWaiting(weight, 1);
                } else {
                    node.addPayload(new PayloadEntry(p.getType(), p.getDescriptor(), weight, 4, 1));
                }
            });
        } else {
            return populateTree(probe, (p, node) -> {
                node.addValues(calls ? 1 : p.getDuration(), 1);
            });
        }
    }

    /**
     * Matches by reference identity, not equals, so two equal but distinct descriptors get
     * separate entries.
     */
    private PayloadEntry findChild(ProbeNodeBase node, Object descriptor) {
        for (PayloadEntry child : node.getEntries()) {
            if (child.getDescriptor() == descriptor) {
                return child;
            }
        }
        return null;
    }

    private ProbeNodeBase populateTree(Iterator<ProbeEvent> dataAccess, BiConsumer<ProbeEvent, ProbeNodeBase> consumer) {
        ProbeNodeBase rootNode = new ProbeNodeBase(0L, (short) 0);

        // Keyed by frame identity, so events sharing the same frame object reuse the node found
        // for the first one and skip the walk.
        Map<StackFrame, ProbeNodeBase> frameToTerminalNode = new IdentityHashMap<>();
        List<ObjectLocation> locations = new ArrayList<>();
        // Collects locations innermost first into one shared buffer that is cleared on each call,
        // then walks it backwards so the tree path runs from the outermost caller down.
        Function<StackFrame, ProbeNodeBase> terminalNodeFactory = frame -> {
            locations.clear();
            while (frame != null) {
                if (frame.getCaller() == null) {
                    break;
                }
                locations.add(new ObjectLocation(frame.getTime(), frame.getLineNumber()));
                frame = frame.getCaller();
            }
            // descend from the outermost caller to the frame itself
            ProbeNodeBase node = rootNode;
            for (int index = locations.size() - 1; index >= 0; index--) {
                node = (ProbeNodeBase) node.findOrAppendChild(locations.get(index), PAYLOAD_NODES);
            }

            return node;
        };

        while (dataAccess.hasNext()) {
            ProbeEvent event = dataAccess.next();
            StackFrame frame = frameFor(event);
            // Events without a frame are charged directly to the root.
            ProbeNodeBase node = frame == null ? rootNode : frameToTerminalNode.computeIfAbsent(frame, terminalNodeFactory);
            consumer.accept(event, node);
        }

        // Runs only after every event is charged, so totals include all descendants' values.
        CallTreeNode2.propagateTotals(rootNode);

        return rootNode;
    }

    public Collection<HotspotValue> summarize(Iterator<ProbeEvent> access) {
        Map<ProbeDescriptor, HotspotValue> result = new HashMap<>();
        ObjectLocation location = new ObjectLocation();
        while (access.hasNext()) {
            ProbeEvent event = access.next();
            // One summary per resolved descriptor, created on first sight with two empty trees.
            HotspotValue sum = result.computeIfAbsent(source.resolveProbe(event), this::newSummary);
            sum.accumulate(1, event.getDuration());

            SourceInfo info = sum.getSource();
            // The sign flag picks which of the two trees the event is added to.
            CallTreeNode2 tree = event.isNegativeCallTreeId() ? info.getFirst() : info.getSecond();

            StackFrame frame = frameFor(event);
            // Each frame along the chain, innermost first, adds the duration and a count of one,
            // so a node's value covers every event whose chain passes through it.
            while (frame != null) {
                if (frame.getCaller() == null) {
                    break;
                }
                location.set(frame.getTime(), frame.getLineNumber());
                tree = tree.findOrAppendChild(location, CallTreeNode2.FACTORY);
                tree.addValues(event.getDuration(), 1);
                frame = frame.getCaller();
            }
        }

        return result.values();
    }

    private HotspotValue newSummary(ProbeDescriptor event) {
        SourceInfo sourceInfo = new SourceInfo(new CallTreeNode2(0L, (short) 0), new CallTreeNode2(0L, (short) 0));
        return new HotspotValue(event, 0, 0L, sourceInfo);
    }
}
