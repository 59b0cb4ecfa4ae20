/*
 * Settings for the heap walker references view, stored under heapWalkerReferencesView. On top of
 * the base keys, it stores two display flags and two instance limits, one for the graph and one
 * for the tree, through the extra-settings hooks. Save and load handle the keys in the same order.
 */
package com.zendeno.view.settings;

import org.jdom.Element;

public final class HeapWalkerReferencesSettings extends HeapViewSettings {

    /**
     * Autoboxed to the Integer 1000 and typed as Comparable; it is separate from the two limit
     * fields, which start at 100.
     */
    public static final Comparable defaultInstanceLimit = 1000;

    private static final String ELEMENT_NAME = "heapWalkerReferencesView";

    private static final String SHOW_OBJECT_IDS_IN_GRAPH_KEY = "showObjectIdsInGraph";

    private static final String SHOW_DECLARING_CLASSES_IN_TREE_KEY = "showDeclaringClassesInTree";

    private static final String INSTANCE_LIMIT_GRAPH_KEY = "instanceLimitGraph";

    private static final String INSTANCE_LIMIT_TREE_KEY = "instanceLimitTree";

    /**
     * Off by default, unlike showObjectIds in the base class, which starts true.
     */
    private boolean showObjectIdsInGraph = false;

    private boolean showDeclaringClassesInTree = true;

    /**
     * The setters accept any int, zero or negative included, without checks.
     */
    private int instanceLimitGraph = 100;

    private int instanceLimitTree = 100;

    public HeapWalkerReferencesSettings() {
        super(ELEMENT_NAME);
    }

    public boolean isShowObjectIdsInGraph() {
        return showObjectIdsInGraph;
    }

    public void setShowObjectIdsInGraph(boolean showObjectIdsInGraph) {
        this.showObjectIdsInGraph = showObjectIdsInGraph;
    }

    public boolean isShowDeclaringClassesInTree() {
        return showDeclaringClassesInTree;
    }

    public void setShowDeclaringClassesInTree(boolean showDeclaringClassesInTree) {
        this.showDeclaringClassesInTree = showDeclaringClassesInTree;
    }

    public int getInstanceLimitGraph() {
        return instanceLimitGraph;
    }

    public void setInstanceLimitGraph(int instanceLimitGraph) {
        this.instanceLimitGraph = instanceLimitGraph;
    }

    public int getInstanceLimitTree() {
        return instanceLimitTree;
    }

    public void setInstanceLimitTree(int instanceLimitTree) {
        this.instanceLimitTree = instanceLimitTree;
    }

    @Override
    protected void saveExtraSettings(Element element) {
        // The super call runs the HeapViewSettings hook, which is empty, before this class writes
        // its own keys.
        super.saveExtraSettings(element);
        writeBoolean(element, SHOW_OBJECT_IDS_IN_GRAPH_KEY, showObjectIdsInGraph);
        writeBoolean(element, SHOW_DECLARING_CLASSES_IN_TREE_KEY, showDeclaringClassesInTree);
        writeInt(element, INSTANCE_LIMIT_GRAPH_KEY, instanceLimitGraph);
        writeInt(element, INSTANCE_LIMIT_TREE_KEY, instanceLimitTree);
    }

    @Override
    protected void loadExtraSettings(Element element) {
        super.loadExtraSettings(element);
        showObjectIdsInGraph = readBoolean(element, SHOW_OBJECT_IDS_IN_GRAPH_KEY, showObjectIdsInGraph);
        showDeclaringClassesInTree = readBoolean(element, SHOW_DECLARING_CLASSES_IN_TREE_KEY, showDeclaringClassesInTree);
        // Limits are written with writeInt and read with readInt, so they round-trip as ints.
        instanceLimitGraph = readInt(element, INSTANCE_LIMIT_GRAPH_KEY, instanceLimitGraph);
        instanceLimitTree = readInt(element, INSTANCE_LIMIT_TREE_KEY, instanceLimitTree);
    }
}
