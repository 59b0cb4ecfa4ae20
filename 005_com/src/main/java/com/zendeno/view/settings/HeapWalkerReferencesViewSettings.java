/*
 * Settings for a heap-walker references view: display flags for the graph and the tree plus two
 * instance limits, built on the size scale and object-id flag of SizeScaleSettings. The
 * constructor sets each field to its default. unwrapRoot writes the fields after the superclass's
 * fields, each against that same default, and readSettings reads them back in the same order with
 * the current value as fallback. The key strings are the names stored data uses, so changing one
 * in a single place breaks the round trip.
 */
package com.zendeno.view.settings;

import org.jdom2.Element;

public class HeapWalkerReferencesViewSettings extends SizeScaleSettings {
    /**
     * Read once at class load through Integer.getInteger from the system property
     * zendeno.maxHeapWalkerReferenceThreshold, falling back to 1000 when the property is missing
     * or not a valid integer. The declared type is Comparable, so a caller needs a cast to use it
     * as a number.
     */
    public static final Comparable MAX_REFERENCE_THRESHOLD = Integer.getInteger("zendeno.maxHeapWalkerReferenceThreshold", 1000);
    private static final String VIEW_KEY = "heapWalkerReferencesView";
    private static final String SHOW_OBJECT_IDS_IN_GRAPH_KEY = "showObjectIdsInGraph";
    private static final String SHORTEN_PACKAGES_KEY = "shortenPackagesInGraph";
    private static final String SHOW_DECLARING_CLASSES_KEY = "showDeclaringClassesInTree";
    private static final String SHOW_NULL_OUTGOING_KEY = "showNullOutgoingReferences";
    private static final String INSTANCE_LIMIT_GRAPH_KEY = "instanceLimitGraph";
    private static final String INSTANCE_LIMIT_TREE_KEY = "instanceLimitTree";
    private static final String COMPACT_CONTAINERS_KEY = "compactContainers";
    private static final boolean DEFAULT_SHOW_OBJECT_IDS_IN_GRAPH = false;
    private static final boolean DEFAULT_SHORTEN_PACKAGES = true;
    private static final boolean DEFAULT_SHOW_DECLARING_CLASSES = true;
    private static final boolean DEFAULT_SHOW_NULL_OUTGOING = false;
    private static final int DEFAULT_INSTANCE_LIMIT_GRAPH = 100;
    private static final int DEFAULT_INSTANCE_LIMIT_TREE = 100;
    private static final boolean DEFAULT_COMPACT_CONTAINERS = true;
    /**
     * Separate from the inherited showObjectIds flag: that one defaults to true, this one to
     * false.
     */
    private boolean showObjectIdsInGraph;
    private boolean shortenPackages;
    private boolean showDeclaringClasses;
    private boolean showNullOutgoingReferences;
    private int instanceLimitGraph;
    private int instanceLimitTree;
    private boolean compactContainers;

    public HeapWalkerReferencesViewSettings() {
        this.showObjectIdsInGraph = DEFAULT_SHOW_OBJECT_IDS_IN_GRAPH;
        // These literals match the DEFAULT_* constants and the reference values passed in
        // unwrapRoot, so all three places must change together when a default changes.
        this.shortenPackages = true;
        this.showDeclaringClasses = true;
        this.showNullOutgoingReferences = false;
        this.instanceLimitGraph = 100;
        this.instanceLimitTree = 100;
        this.compactContainers = true;
    }

    public boolean isShortenPackages() {
        return this.shortenPackages;
    }

    public void setShortenPackages(boolean shortenPackages) {
        this.shortenPackages = shortenPackages;
    }

    public boolean isShowObjectIdsInGraph() {
        return this.showObjectIdsInGraph;
    }

    public void setShowObjectIdsInGraph(boolean showObjectIdsInGraph) {
        this.showObjectIdsInGraph = showObjectIdsInGraph;
    }

    public boolean isShowDeclaringClasses() {
        return this.showDeclaringClasses;
    }

    public void setShowDeclaringClasses(boolean showDeclaringClassesInTree) {
        this.showDeclaringClasses = showDeclaringClassesInTree;
    }

    public boolean isShowNullOutgoingReferences() {
        return this.showNullOutgoingReferences;
    }

    public void setShowNullOutgoingReferences(boolean showNullOutgoingReferences) {
        this.showNullOutgoingReferences = showNullOutgoingReferences;
    }

    public int getInstanceLimitGraph() {
        return this.instanceLimitGraph;
    }

    public void setInstanceLimitGraph(int instanceLimitGraph) {
        this.instanceLimitGraph = instanceLimitGraph;
    }

    public int getInstanceLimitTree() {
        return this.instanceLimitTree;
    }

    public void setInstanceLimitTree(int instanceLimitTree) {
        this.instanceLimitTree = instanceLimitTree;
    }

    public boolean isCompactContainers() {
        return this.compactContainers;
    }

    public void setCompactContainers(boolean compactContainers) {
        this.compactContainers = compactContainers;
    }

    @Override
    protected String getName() {
        return "heapWalkerReferencesView";
    }

    @Override
    protected void unwrapRoot(Element e) {
        // The superclass's size scale and object-id flag are written into the same element before
        // these fields.
        super.unwrapRoot(e);
        // Field names and keys don't always match, for example shortenPackages is stored as
        // shortenPackagesInGraph and showDeclaringClasses as showDeclaringClassesInTree, so
        // readSettings must use the same strings.
        this.writeBooleanIfChanged(e, "showObjectIdsInGraph", this.showObjectIdsInGraph, DEFAULT_SHOW_OBJECT_IDS_IN_GRAPH);
        this.writeBooleanIfChanged(e, "shortenPackagesInGraph", this.shortenPackages, true);
        this.writeBooleanIfChanged(e, "showDeclaringClassesInTree", this.showDeclaringClasses, true);
        this.writeBooleanIfChanged(e, "showNullOutgoingReferences", this.showNullOutgoingReferences, false);
        this.writeIntIfChanged(e, "instanceLimitGraph", this.instanceLimitGraph, 100);
        this.writeIntIfChanged(e, "instanceLimitTree", this.instanceLimitTree, 100);
        this.writeBooleanIfChanged(e, "compactContainers", this.compactContainers, true);
    }

    @Override
    protected void readSettings(Element e) {
        // The superclass reads its part first. Each field passes its current value as the
        // fallback, so for example an element that holds only instanceLimitTree leaves
        // instanceLimitGraph at the constructor's 100.
        super.readSettings(e);
        this.showObjectIdsInGraph = this.readBoolean(e, "showObjectIdsInGraph", this.showObjectIdsInGraph);
        this.shortenPackages = this.readBoolean(e, "shortenPackagesInGraph", this.shortenPackages);
        this.showDeclaringClasses = this.readBoolean(e, "showDeclaringClassesInTree", this.showDeclaringClasses);
        this.showNullOutgoingReferences = this.readBoolean(e, "showNullOutgoingReferences", this.showNullOutgoingReferences);
        this.instanceLimitGraph = this.readInt(e, "instanceLimitGraph", this.instanceLimitGraph);
        this.instanceLimitTree = this.readInt(e, "instanceLimitTree", this.instanceLimitTree);
        this.compactContainers = this.readBoolean(e, "compactContainers", this.compactContainers);
    }
}
