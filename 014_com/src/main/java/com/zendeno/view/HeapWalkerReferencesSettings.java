/*
 * Holds display options for the heap walker references view, for both its graph and its tree. They
 * are persisted under the heapWalkerReferencesView element that ObjectSettings creates.
 * ObjectSettings writes its size scale and object-ID flag first, then calls writeExtra, where this
 * class appends seven more values; readExtra reads the same tags back in the same order.
 */
package com.zendeno.view;

import org.jdom2.Element;

public final class HeapWalkerReferencesSettings extends ObjectSettings {

    /**
     * The literal autoboxes to an Integer, so this constant can be compared through compareTo only
     * with Integer values; the per-view limits below start at 100, independent of it.
     */
    public static final Comparable DEFAULT_INSTANCE_LIMIT = 1000;

    private static final String HEAP_WALKER_REFERENCES_VIEW_TAG = "heapWalkerReferencesView";
    private static final String SHOW_OBJECT_IDS_IN_GRAPH_TAG = "showObjectIdsInGraph";
    private static final String SHORTEN_PACKAGES_IN_GRAPH_TAG = "shortenPackagesInGraph";
    private static final String SHOW_DECLARING_CLASSES_IN_TREE_TAG = "showDeclaringClassesInTree";
    private static final String SHOW_NULL_OUTGOING_REFERENCES_TAG = "showNullOutgoingReferences";
    private static final String INSTANCE_LIMIT_GRAPH_TAG = "instanceLimitGraph";
    private static final String INSTANCE_LIMIT_TREE_TAG = "instanceLimitTree";
    private static final String COMPACT_CONTAINERS_TAG = "compactContainers";

    public HeapWalkerReferencesSettings() {
        // The tag becomes the element name that ObjectSettings writes and looks up, so renaming it
        // orphans values already stored under the old name. The field initializers below, though
        // written after the constructor, run right after this super call returns.
        super(HEAP_WALKER_REFERENCES_VIEW_TAG);
    }

    /* Indicates if object IDs are shown in the graph. */
    private boolean showObjectIdsInGraph = false;

    /* Indicates if package names are shortened in the graph. */
    private boolean shortenPackagesInGraph = true;

    /* Indicates if declaring classes are shown in the tree. */
    private boolean showDeclaringClassesInTree = true;

    /* Indicates if null outgoing references are shown. */
    private boolean showNullOutgoingReferences = false;

    /* Instance limit for the graph. */
    private int instanceLimitGraph = 100;

    /* Instance limit for the tree. */
    private int instanceLimitTree = 100;

    /* Indicates if container objects are compacted. */
    private boolean compactContainers = true;

    public boolean isShortenPackagesInGraph() {
        return shortenPackagesInGraph;
    }

    public void setShortenPackagesInGraph(boolean shortenPackagesInGraph) {
        this.shortenPackagesInGraph = shortenPackagesInGraph;
    }

    public boolean isShowObjectIdsInGraph() {
        return showObjectIdsInGraph;
    }

    public void setShowObjectIdsInGraph(boolean showObjectIdInGraph) {
        this.showObjectIdsInGraph = showObjectIdInGraph;
    }

    public boolean isShowDeclaringClassesInTree() {
        return showDeclaringClassesInTree;
    }

    public void setShowDeclaringClassesInTree(boolean showDeclaringClassesInTree) {
        this.showDeclaringClassesInTree = showDeclaringClassesInTree;
    }

    public boolean isShowNullOutgoingReferences() {
        return showNullOutgoingReferences;
    }

    public void setShowNullOutgoingReferences(boolean showNullOutgoingReferences) {
        this.showNullOutgoingReferences = showNullOutgoingReferences;
    }

    public int getInstanceLimitGraph() {
        return instanceLimitGraph;
    }

    /**
     * There is no range check here: zero, negative or very large limits are stored and persisted
     * unchanged.
     */
    public void setInstanceLimitGraph(int instanceLimitGraph) {
        this.instanceLimitGraph = instanceLimitGraph;
    }

    public int getInstanceLimitTree() {
        return instanceLimitTree;
    }

    /**
     * As with the graph limit, any int is accepted.
     */
    public void setInstanceLimitTree(int instanceLimitTree) {
        this.instanceLimitTree = instanceLimitTree;
    }

    public boolean isCompactContainers() {
        return compactContainers;
    }

    public void setCompactContainers(boolean compactContainers) {
        this.compactContainers = compactContainers;
    }

    @Override
    protected void writeExtra(Element element) {
        super.writeExtra(element);
        // This flag is separate from the inherited showObjectIds, which ObjectSettings has already
        // written into the same element under its own tag.
        writeValue(element, SHOW_OBJECT_IDS_IN_GRAPH_TAG, showObjectIdsInGraph);
        writeValue(element, SHORTEN_PACKAGES_IN_GRAPH_TAG, shortenPackagesInGraph);
        writeValue(element, SHOW_DECLARING_CLASSES_IN_TREE_TAG, showDeclaringClassesInTree);
        writeValue(element, SHOW_NULL_OUTGOING_REFERENCES_TAG, showNullOutgoingReferences);
        writeValue(element, INSTANCE_LIMIT_GRAPH_TAG, instanceLimitGraph);
        writeValue(element, INSTANCE_LIMIT_TREE_TAG, instanceLimitTree);
        writeValue(element, COMPACT_CONTAINERS_TAG, compactContainers);
    }

    @Override
    protected void readExtra(Element element) {
        super.readExtra(element);
        // The read order mirrors writeExtra tag for tag; a new value has to be added to both
        // methods with the same tag constant.
        showObjectIdsInGraph = readValue(element, SHOW_OBJECT_IDS_IN_GRAPH_TAG, showObjectIdsInGraph);
        shortenPackagesInGraph = readValue(element, SHORTEN_PACKAGES_IN_GRAPH_TAG, shortenPackagesInGraph);
        showDeclaringClassesInTree = readValue(element, SHOW_DECLARING_CLASSES_IN_TREE_TAG, showDeclaringClassesInTree);
        showNullOutgoingReferences = readValue(element, SHOW_NULL_OUTGOING_REFERENCES_TAG, showNullOutgoingReferences);
        instanceLimitGraph = readValue(element, INSTANCE_LIMIT_GRAPH_TAG, instanceLimitGraph);
        instanceLimitTree = readValue(element, INSTANCE_LIMIT_TREE_TAG, instanceLimitTree);
        compactContainers = readValue(element, COMPACT_CONTAINERS_TAG, compactContainers);
    }
}
