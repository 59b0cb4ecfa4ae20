/*
 * Implements SnapshotView by forwarding each call to one of three injected sources, so callers can
 * query classes, methods and recorded values through a single object. Class descriptor queries and
 * the call tree view go to the class registry. Method descriptors, execution sites and class
 * enumeration go to the method store. Node value lookups go to the value lookup. The filter level
 * is only held and handed back. The four references are set once in the constructor, never checked
 * for null, and form the only state.
 */
package com.zendeno.frontend.view.model;

import com.zendeno.core.snapshot.ClassDescRegistry;
import com.zendeno.core.snapshot.MethodDescStore;
import com.zendeno.core.snapshot.SnapshotView;
import com.zendeno.core.snapshot.ValueLookup;
import com.zendeno.core.response.tree.CallTreeBuilder;
import com.zendeno.core.calltree.values.ValueReader;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ExecutionSiteDescriptor;
import com.zendeno.core.model.FilterLevel;
import com.zendeno.core.model.MethodDescriptor2;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class ContextDelegate implements SnapshotView {
    private final ClassDescRegistry treeSource;
    private final MethodDescStore recordSource;
    private final ValueLookup nodeSource;
    private final FilterLevel dataModel;

    public ContextDelegate(ClassDescRegistry treeSource,
                           MethodDescStore recordSource,
                           ValueLookup nodeSource,
                           FilterLevel dataModel) {
        this.treeSource = treeSource;
        this.recordSource = recordSource;
        this.nodeSource = nodeSource;
        this.dataModel = dataModel;
    }

    /**
     * Subclasses can use this to reach the registry directly rather than through the interface
     * methods.
     */
    public ClassDescRegistry getTreeSource() {
        return treeSource;
    }

    /**
     * NodeContext uses this to resolve a call tree node's method descriptor.
     */
    public MethodDescStore getRecordSource() {
        return recordSource;
    }

    @Override
    public ClassInfo findNode(Predicate<ClassInfo> nodeFilter) {
        return treeSource.findClassDesc(nodeFilter);
    }

    @Override
    public ClassInfo getClassDesc(long classId) {
        return treeSource.getClassDesc(classId);
    }

    @Override
    public CallTreeBuilder getView() {
        return treeSource.getView();
    }

    @Override
    public ClassInfo getProbeClassDesc(long classId) {
        return treeSource.getProbeClassDesc(classId);
    }

    @Override
    public MethodDescriptor2 findOverrideMethodDesc(long methodId) {
        return recordSource.findOverrideMethodDesc(methodId);
    }

    @Override
    public MethodDescriptor2 findMethodDesc(long methodId) {
        return recordSource.findMethodDesc(methodId);
    }

    @Override
    public MethodDescriptor2 findMethodDescMatching(Predicate<MethodDescriptor2> predicate) {
        return recordSource.findMethodDescMatching(predicate);
    }

    @Override
    public void forEachClass(Consumer<ExecutionSiteDescriptor> consumer) {
        // Enumerating execution sites and looking them up by class id both go to the method store,
        // not to the class registry, even though the names mention classes.
        recordSource.forEachClass(consumer);
    }

    @Override
    public ExecutionSiteDescriptor findClass(long classId) {
        return recordSource.findClass(classId);
    }

    @Override
    public List<Object> lookupValues(String nodeId) {
        return nodeSource.lookupValues(nodeId);
    }

    @Override
    public String lookupValue(String nodeId, ValueReader valueProcessor) {
        return nodeSource.lookupValue(nodeId, valueProcessor);
    }

    @Override
    public FilterLevel getProbeSet() {
        // The stored filter level is returned unchanged; nothing in this class reads it.
        return dataModel;
    }
}
