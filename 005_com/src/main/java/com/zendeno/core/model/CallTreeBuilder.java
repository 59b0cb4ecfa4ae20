package com.zendeno.core.model;

import com.zendeno.agent.probe.Probe2;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.core.client.ClientBase;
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

/**
 * Builds call trees and hotspot summaries from probe events; subclasses decide how an event maps
 * to its stack frame.
 */
public abstract class CallTreeBuilder {

    private final ClientBase source;

    public CallTreeBuilder(ClientBase source) {
        this.source = source;
    }

    protected abstract StackFrame frameFor(ProbeEvent probe);

    /**
     * Walks from the event's frame toward the outermost caller, innermost first. The outermost
     * frame, whose caller is null, is never added, so a single-frame stack yields an empty list.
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
     * With calls set, each event counts as weight 1 for the payload entry; otherwise its own
     * weight is used. The node itself always adds the event weight, whatever calls says.
     */
    public CallTreeNode buildTree(Iterator<ProbeEvent> probe, boolean calls, boolean payload) {
        if (payload) {
            return populateTree(probe, (p, node) -> {
                node.addValues(p.getDuration(), 1);
                PayloadEntry entry = findChild(node, p.getDescriptor());
                long weight = calls ? 1 : p.getDuration();
                if (entry != null) {
                    entry.addTimes(weight, 1);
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
     * Matches descriptors by identity, not equals, so only the same key object merges into an
     * existing entry.
     */
    private PayloadEntry findChild(CallTreeNode node, Object descriptor) {
        for (PayloadEntry child : node.getEntries()) {
            if (child.getDescriptor() == descriptor) {
                return child;
            }
        }
        return null;
    }

    /**
     * Events whose frame is null are charged to the root. Terminal nodes are cached per frame
     * object by identity, so a repeated frame reuses its node without walking the stack again.
     */
    private CallTreeNode populateTree(Iterator<ProbeEvent> dataAccess, BiConsumer<ProbeEvent, CallTreeNode> consumer) {
        CallTreeNode rootNode = new CallTreeNode(0L, (short) 0);

        Map<StackFrame, CallTreeNode> frameToTerminalNode = new IdentityHashMap<>();
        List<ObjectLocation> locations = new ArrayList<>();
        Function<StackFrame, CallTreeNode> terminalNodeFactory = frame -> {
            // The list is shared between calls, so it must be cleared first; it holds innermost to
            // outermost, excluding the outermost frame.
            locations.clear();
            while (frame != null) {
                if (frame.getCaller() == null) {
                    break;
                }
                locations.add(new ObjectLocation(frame.getTime(), frame.getLineNumber()));
                frame = frame.getCaller();
            }
            // descend from the outermost caller to the frame itself
            CallTreeNode node = rootNode;
            for (int index = locations.size() - 1; index >= 0; index--) {
                node = node.findOrAddChild(locations.get(index), CallTreeNode2.FACTORY);
            }

            return node;
        };

        while (dataAccess.hasNext()) {
            ProbeEvent event = dataAccess.next();
            StackFrame frame = frameFor(event);
            CallTreeNode node = frame == null ? rootNode : frameToTerminalNode.computeIfAbsent(frame, terminalNodeFactory);
            consumer.accept(event, node);
        }

        // Runs once after every event has been added, so the whole tree is complete before it is
        // finished.
        CallTreeNode2.finishTree(rootNode);

        return rootNode;
    }

    /**
     * One summary per probe. Each stack is added into the total or self tree from the innermost
     * frame outward, so in these trees the hotspot frame sits at the top level.
     */
    public Collection<HotspotValue> summarize(Iterator<ProbeEvent> access) {
        Map<Probe2, HotspotValue> result = new HashMap<>();
        // One mutable location is reused for every lookup to avoid an allocation per frame;
        // findChildNode receives it only as a lookup key.
        ObjectLocation location = new ObjectLocation();
        while (access.hasNext()) {
            ProbeEvent event = access.next();
            HotspotValue sum = result.computeIfAbsent(source.getProbe(event), this::newSummary);
            sum.accumulate(1, event.getDuration());

            SourceInfo info = sum.getSource();
            CallTreeNode2 tree = event.isNegativeCallTreeId() ? info.getTotalTree() : info.getSelfTree();

            StackFrame frame = frameFor(event);
            while (frame != null) {
                if (frame.getCaller() == null) {
                    break;
                }
                location.set(frame.getTime(), frame.getLineNumber());
                tree = tree.findChildNode(location, CallTreeNode2.FACTORY);
                tree.addValues(event.getDuration(), 1);
                frame = frame.getCaller();
            }
        }

        return result.values();
    }

    private HotspotValue newSummary(Probe2 event) {
        SourceInfo sourceInfo = new SourceInfo(new CallTreeNode2(0L, (short) 0), new CallTreeNode2(0L, (short) 0));
        return new HotspotValue(event, 0, 0L, sourceInfo);
    }
}
