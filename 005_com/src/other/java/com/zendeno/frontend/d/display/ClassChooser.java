package com.zendeno.frontend.d.display;

import com.zendeno.core.calltree.request.ClassFilter;
import com.zendeno.core.snapshot.ClassDescProvider;
import com.zendeno.core.response.tree.CallTreeBuilder;
import com.zendeno.core.response.tree.ClassRootNode;
import com.zendeno.core.response.tree.SortableTreeNode;
import com.zendeno.frontend.classselect.ClassSelectionDialog;

import java.awt.Window;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Chooser panel with button, used for selecting a class (potentially with patterns).
 */
public class ClassChooser extends ChooserPanel {
    private ClassDescProvider model;
    private ResolutionListener listener;
    private ClassFilter selection;
    private boolean showAll;
    private boolean showMethods;
    private boolean showFields;
    private boolean showConstructors;
    private ClassSelectionDialog dialog;

    public ClassChooser(ClassDescProvider model, boolean showAll) {
        this(model, showAll, true, true, true);
    }

    public ClassChooser(ClassDescProvider model, boolean showAll, boolean showMethods, boolean showFields, boolean showConstructors) {
        this.model = model;
        this.showAll = showAll;
        this.showMethods = showMethods;
        this.showFields = showFields;
        this.showConstructors = showConstructors;
    }

    @Override
    public void reset() {
        super.reset();
        selection = null;
    }

    /**
     * Dropping the dialog forces a new one for the new model on the next action.
     */
    public void setModel(ClassDescProvider model, boolean showAll) {
        this.model = model;
        this.showAll = showAll;
        dialog = null;
    }

    /**
     * Returns the showAll flag.
     */
    public boolean fireChange() {
        return showAll;
    }


    public ClassDescProvider getModel() {
        return model;
    }

    /**
     * Sets a listener that is asked before the class selection dialog is shown.
     */
    public void setListener(ResolutionListener listener) {
        this.listener = listener;
    }

    public ClassFilter getSelection() {
        return selection;
    }

    public void setSelection(ClassFilter selection) {
        // reset clears the text and the stored selection before the new one is applied.
        reset();
        applySelection(selection, true);
    }

    /**
     * Returns true when the selection is null, has patterns, or has a prefix found as a
     * ClassRootNode; returns false otherwise. The selection is stored even on false.
     */
    public boolean applySelection(ClassFilter selection, boolean setText) {
        this.selection = selection;

        if (selection == null) return true;

        if (selection.hasPatterns()) {
            // Only the first pattern is shown as text.
            if (setText) setText(selection.getPatterns()[0].toDisplayString(model));
            return true;
        }

        if (selection.hasClassPrefix()) {
            // try to set all to label.* if it exists
            String prefix = selection.getClassPrefix();
            SortableTreeNode child = findNode(prefix);
            if (child instanceof ClassRootNode) {
                if (setText) setText(prefix + ".*");
                return true;
            }
            else {
                // not found
                return false;
            }
        }

        return false;
    }

    @Override
    protected void onAction() {
        // Without a listener the dialog always opens; with one, only if it agrees.
        if (listener != null) {
            if (listener.checkClassResolutionEnabled(null)) {
                showDialog();
            }
        }
        else {
            showDialog();
        }
    }

    private void showDialog() {
        // The dialog is reused across actions, so it keeps its earlier state.
        if (dialog == null) {
            dialog = new ClassSelectionDialog(getParentWindow(), model, showAll, showMethods, showFields, showConstructors);
        }

        dialog.setVisible(true);

        if (dialog.isCanceled())
            return;

        // The value is taken after the dialog closes; a cancel keeps the previous selection.
        selection = dialog.getCredentials();
        if (selection != null) {
            if (selection.hasPatterns()) {
                setText(selection.getPatterns()[0].toDisplayString(model));
            }
            else if (selection.hasClassPrefix()) {
                String prefix = selection.getClassPrefix();
                // An empty prefix leaves the text unchanged.
                if (prefix != null && prefix.length() > 0) {
                    setText(prefix + ".*");
                }
            }
        }
    }

    /**
     * Finds a tree node based on the dot-separated label,
     * array labels end with "[ ]".
     */
    public SortableTreeNode findNode(String label) {
        if (model == null) return null;


        CallTreeBuilder tree = getTree();

        // "[]" is normalized to "[ ]" to match tree labels; array labels are looked up under the
        // cumulative root.
        label = label.replace("[]", "[ ]");
        ClassRootNode root;
        if (label.endsWith("[ ]")) {
            root = tree.getCumulativeRoot();
        }
        else {
            root = tree.getPlainRoot();
        }

        // For example, "java.util" becomes the path ["java", "util"], matched one level at a time.
        LinkedList<String> parts = new LinkedList<String>(Arrays.asList(label.split("\\.")));
        return findChild(root, parts);
    }

    private CallTreeBuilder getTree() {
        CallTreeBuilder tree = null;
        // Prefers the tree built by the dialog, falling back to the model's view.
        if (dialog != null) tree = dialog.getResult();
        if (tree == null) tree = model.getView();
        return tree;
    }

    /**
     * Consumes labels from the list. A label with no match returns null. An empty label list would
     * throw.
     */
    private SortableTreeNode findChild(SortableTreeNode node, LinkedList<String> labels) {
        String nextLabel = labels.removeFirst();

        int count = node.getChildCount();
        for (int i = 0; i < count; i++) {
            SortableTreeNode childNode = (SortableTreeNode) node.getChildAt(i);
            if (childNode.getLabel().equals(nextLabel)) {
                return (labels.size() == 0 ? childNode : findChild(childNode, labels));
            }
        }
        return null;
    }


    /**
     * Returns true if no selection is set or the selection
     * stands for all classes.
     */
    public boolean isEmpty() {
        return (selection == null || selection.isAllClasses());
    }

    @Override
    public void setValue(Object value) {
        setSelection((ClassFilter) value);
    }

    @Override
    public Object getValue() {
        return getSelection();
    }


    /**
     * Listener for the resolution action (at the class chooser level).
     */
    public static interface ResolutionListener {

        /**
         * Called at the beginning of the resolution action. Implementations can
         * do whatever they need to do, and then return false if no further
         * resolution should occur. The method returns true if the resolution
         * should happen.
         * 
         * @param p
         *            the dialog parent, may be null.
         */
        public boolean checkClassResolutionEnabled(Window p);
    }
}
