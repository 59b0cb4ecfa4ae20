/*
 * Keeps one node of a merged reference tree, linked to a parent and a list of children; the
 * topmost ancestor is the ReferenceTree, whose store creates this node's id sets. A node holds two
 * path sets, reference ids and holder ids, plus a temporary instance Buffer used while targets are
 * collected. The moveInstances methods turn that buffer into one of the path sets and close it.
 * The buffer must be set up by initInstances or initInstancesFrom before ids are added to it.
 */
package com.zendeno.core.aggregation;

import com.zendeno.core.response.failure.FailureItem;
import com.zendeno.core.model.ReferenceType;
import com.zendeno.core.util.collections.Buffer;
import com.zendeno.core.util.collections.FrameStats;
import com.zendeno.core.util.ids.IdSet;

import java.util.List;

public class MergedReference extends RefKey implements FailureItem {

    /**
     * Capacity handed, together with the tree's store, to each FrameStats made by
     * initReferenceCache and initHolderCache.
     */
    private static final int CACHE_CAPACITY = 50;

    protected MergedReference parent;
    private List<MergedReference> children;
    private Buffer instances;
    private IdSet holderPaths;
    private IdSet referencePaths;
    private boolean complete;
    private boolean visited;

    public MergedReference(MergedReference parent, ReferenceType targetType, long sourceId, long fields, int kind) {
        super(targetType, sourceId, fields, kind);
        this.parent = parent;
    }

    public MergedReference getParent() {
        return parent;
    }

    public List<MergedReference> getChildren() {
        return children;
    }

    /**
     * Re-parents each child to this node before storing the list, so getTree from any child climbs
     * to the same root; a null list just clears the children.
     */
    public void setChildren(List<MergedReference> mergedReferences) {
        if (mergedReferences != null) {
            for (MergedReference mr : mergedReferences) {
                mr.parent = this;
            }
        }
        this.children = mergedReferences;
    }

    /**
     * Follows parent links until one is null; the node reached is cast, so a chain whose top is
     * not a ReferenceTree fails with ClassCastException.
     */
    public ReferenceTree getTree() {
        MergedReference ref = this;
        while (ref.parent != null) {
            ref = ref.parent;
        }
        return (ReferenceTree) ref;
    }

    public void addInstances(IdSet idSet) {
        instances.addAll(idSet);
    }

    /**
     * @return whether id was added to the instance set
     */
    public boolean hasInstance(int id) {
        return instances.add(id);
    }

    public void addReferencePath(int path) {
        referencePaths.add(path);
    }

    public void addHolderPath(int path) {
        holderPaths.add(path);
    }

    public void initReferenceCache() {
        referencePaths = new FrameStats(new FrameStats.StatsConfig(CACHE_CAPACITY, getTree().getStore()));
    }

    public void initHolderCache() {
        holderPaths = new FrameStats(new FrameStats.StatsConfig(CACHE_CAPACITY, getTree().getStore()));
    }

    /**
     * Replaces the reference paths with a copy of the given set.
     */
    public void setReferencePaths(IdSet referencePaths) {
        this.referencePaths = getTree().getStore().createIdSet();
        this.referencePaths.addAll(referencePaths);
    }

    /**
     * Replaces the holder paths with a copy of the given set.
     */
    public void setHolderPaths(IdSet holderPaths) {
        this.holderPaths = getTree().getStore().createIdSet();
        this.holderPaths.addAll(holderPaths);
    }

    /**
     * Shares the other node's set object rather than copying it, so later additions through either
     * node show up in both.
     */
    public void copyReferencePaths(MergedReference other) {
        referencePaths = other.referencePaths;
    }

    public void copyHolderPaths(MergedReference other) {
        holderPaths = other.holderPaths;
    }

    public void initInstances() {
        instances = new Buffer();
    }

    public void initInstancesFrom(IdSet idSet) {
        instances = new Buffer();
        instances.addAll(idSet);
    }

    /**
     * Copies the buffered ids into a fresh set from the tree store and closes the buffer, leaving
     * getInstanceCount at 0; when no buffer exists it does nothing, so a second call has no
     * effect.
     */
    public void moveInstancesToHolders() {
        if (instances != null) {
            holderPaths = getTree().getStore().createIdSet();
            holderPaths.addAll(instances);
            closeInstances();
        }
    }

    public void moveInstancesToReferences() {
        if (instances != null) {
            referencePaths = getTree().getStore().createIdSet();
            referencePaths.addAll(instances);
            closeInstances();
        }
    }

    private void closeInstances() {
        if (instances != null) {
            instances.close();
            instances = null;
        }
    }

    /**
     * Counts 0 while no reference set exists yet, before initReferenceCache, a setter or a move
     * has run.
     */
    @Override
    public long getReferenceCount() {
        return referencePaths == null ? 0L : referencePaths.size();
    }

    @Override
    public long getHolderCount() {
        return holderPaths == null ? 0L : holderPaths.size();
    }

    /**
     * Delegates to the root tree, so every node of one tree reports the same state.
     */
    @Override
    public boolean isClosed() {
        return getTree().isClosed();
    }

    public IdSet getHolderPaths() {
        return holderPaths;
    }

    public IdSet getReferencePaths() {
        return referencePaths;
    }

    // closes the instance buffer
    public void release() {
        closeInstances();
    }

    // afterwards both path fields refer to the same holder set
    public void useHoldersAsReferences() {
        referencePaths = holderPaths;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public boolean isRecursive() {
        return false;
    }

    public int getInstanceCount() {
        return instances != null ? instances.size() : 0;
    }

    /**
     * @return true on the first invocation and false on consecutive invocations
     */
    public boolean tryVisit() {
        if (!visited) {
            visited = true;
            return true;
        }
        return false;
    }

    /**
     * Prepares for repeated calls of {@link #tryVisit()}
     */
    public void clearVisited() {
        visited = false;
    }

    @Override
    public String toString() {
        return getType() + " (" + getSourceId() + "): r " + getReferenceCount() + ", h " + getHolderCount();
    }
    
}
