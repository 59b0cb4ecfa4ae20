/*
 * Builds the options block shared by path searches: an HTML line naming the reference types the
 * heap snapshot retains, plus two checkboxes the caller reads after the dialog closes. The text
 * depends on the current snapshot, so updateText has to be called again whenever that snapshot may
 * have changed. The pathToRoot flag changes only the help texts attached to the checkboxes, not
 * their behaviour.
 */
package com.zendeno.frontend.heapwalker.gcroots;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.HtmlLabel;
import com.zendeno.frontend.settings.heap.options.references.ReferenceTypeSelector;
import com.zendeno.frontend.selection.HeapWalkerView;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.views.heapwalker.description.HeapSnapshotInfo;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class PathSearchOptionsPanel extends JPanel {
    /**
     * Component names given to the two checkboxes; they are public so code outside this panel can
     * find the boxes by name.
     */
    public static final String CLASSES_AS_ROOTS_CHECKBOX = "classesAsRootsCheckBox";
    public static final String REMOVE_WEAK_REFERENCES_CHECKBOX = "removeWeakReferenceTypesCheckBox";

    private HeapWalkerView heapWalker;
    private HtmlLabel pathLabel;
    private JCheckBox classesAsRootsBox, removeWeakBox;

    public PathSearchOptionsPanel(HeapWalkerView heapWalker, boolean pathToRoot) {
        this.heapWalker = heapWalker;
        pathLabel = new HtmlLabel();

        removeWeakBox = new JCheckBox();
        removeWeakBox.setName(REMOVE_WEAK_REFERENCES_CHECKBOX);

        // Selected from the start, so by default the search treats classes as roots unless the
        // user clears the box.
        classesAsRootsBox = new JCheckBox(HeapWalkerMessages.getString("stop.search.at.classes.checkbox"), true);
        classesAsRootsBox.setName(CLASSES_AS_ROOTS_CHECKBOX);

        // Must run after both checkboxes exist, because updateText sets the visibility and text of
        // removeWeakBox.
        updateText();

        setLayout(new MigLayout("insets 0, wrap, hidemode 3", "[grow]"));
        add(pathLabel, "growx, w 100, wrap unrel");
        // Both boxes use the same "sgx options" size group so they line up at equal width.
        ComponentFactory.addWithHelp(removeWeakBox, "sgx options", this,
            pathToRoot ?
            HeapWalkerMessages.getText("heapwalker.removed.weak.references.path.to.root.",
                "By default, the path to root search does not follow the weak reference types that were excluded in the heap snapshot options. If you would like to show garbage collector roots that are also reachable through these weak reference types, you can select this option.")
                :
            HeapWalkerMessages.getText("heapwalker.removed.weak.references",
                "By default, the path search does not follow the weak reference types that were excluded in the heap snapshot options. If you would like to also find paths through these weak reference types, you can select this option."));
        ComponentFactory.addWithHelp(classesAsRootsBox, "sgx options", this,
            pathToRoot ?
            HeapWalkerMessages.getText("heapwalker.class.roots.path.to.root",
                "By default the path to root search uses classes as garbage collector roots. This is not strictly correct but valid in most situations it makes the path to root search more usable.<p>For example, a static field of a class is technically not a garbage collector root, but in practice any information about why a class is not garbage collected is not interesting.</p>")
                :
            HeapWalkerMessages.getText("heapwalker.class.roots",
                "By default the path search stops at classes to avoid references through classloader hierarchies that are difficult to understand."));
   }

    public void updateText() {
        // Reads the info of whichever snapshot is current at call time and casts it to
        // HeapSnapshotInfo.
        HeapSnapshotInfo wrapper = (HeapSnapshotInfo) heapWalker.getSnapshot(heapWalker.getCurrentSnapshotIndex()).getInfo();
        pathLabel.setText(HeapWalkerMessages.buildHtml("gc.root.search.follows.0.label",
                    "This search <b>follows {0,comment:list of reference types}</b>, as per the initial retention setting for the heap dump.").
                        format(ReferenceTypeSelector.formatTypes(wrapper.getRetainedReferenceTypes()) ));

        // When the snapshot removed no reference types, the "also follow" box is hidden, so
        // isRemoveWeakReferences stays whatever it was last set to. With the hidemode 3 layout,
        // the hidden box also takes up no space.
        List removedTypes = wrapper.getRemovedReferenceTypes();
        if (removedTypes.isEmpty()) {
            removeWeakBox.setVisible(false);
        } else {
            removeWeakBox.setVisible(true);
            removeWeakBox.setText(HeapWalkerMessages.getString("also.follow.0.for.search", new Object[]{ReferenceTypeSelector.formatTypes(removedTypes)}));
        }
    }

    public boolean isClassesAsRoots() {
        return classesAsRootsBox.isSelected();
    }

    public boolean isRemoveWeakReferences() {
        return removeWeakBox.isSelected();
    }
}
