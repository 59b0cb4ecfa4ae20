/*
 * Shows which reference types a heap path search follows and offers two checkboxes: whether to
 * also follow the excluded weak reference types, and whether classes count as roots. The
 * constructor builds the widgets, fills their texts from the context's selected section through
 * refreshLabels, and then lays them out. refreshLabels can be called again later to match a new
 * selection. The pathToRoot flag only chooses between the path-to-root and the general path-search
 * help texts for the two checkboxes.
 */
package com.zendeno.frontend.references.view;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.HtmlLabel;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.description.AllObjectsSection;
import com.zendeno.frontend.probesettings.RetentionTypeChooser;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A panel that is used inside {@link GcRootOptionsPanel}.
 */
public class RootSearchOptionsPanel extends JPanel {

    /**
     * Both names are set on their checkboxes with setName, so the boxes can be looked up by
     * component name.
     */
    public static final String CLASSES_AS_ROOTS_NAME = "classesAsRootsCheckBox";

    public static final String REMOVE_WEAK_REFERENCES_NAME = "removeWeakReferenceTypesCheckBox";

    private DescriptionContext context;

    private HtmlLabel summaryLabel;

    private JCheckBox classesAsRootsBox;

    private JCheckBox removeWeakBox;

    public RootSearchOptionsPanel(DescriptionContext context, boolean pathToRoot) {
        this.context = context;
        summaryLabel = new HtmlLabel();
        removeWeakBox = new JCheckBox();
        removeWeakBox.setName(REMOVE_WEAK_REFERENCES_NAME);
        // The classes-as-roots box starts selected. The weak-reference box starts unselected and
        // gets its text only in refreshLabels.
        classesAsRootsBox = new JCheckBox(HeapWalkerMessages.getString("stop.search.at.classes.checkbox"), true);
        classesAsRootsBox.setName(CLASSES_AS_ROOTS_NAME);
        refreshLabels();
        // hidemode 3 lets the weak-reference row take no space at all while refreshLabels keeps
        // that box hidden.
        setLayout(new MigLayout("insets 0, wrap, hidemode 3", "[grow]"));
        add(summaryLabel, "growx, w 100, wrap unrel");
        ComponentFactory.addSizedRow(removeWeakBox, "sgx options", this, pathToRoot ? HeapWalkerMessages.getHtml(
                "heapwalker.removed.weak.references.path.to.root.",
                "By default, the path to root search does not follow the weak reference types that were excluded in the heap snapshot options. If you would like to show garbage collector roots that are also reachable through these weak reference types, you can select this option.")
                : HeapWalkerMessages.getHtml("heapwalker.removed.weak.references",
                        "By default, the path search does not follow the weak reference types that were excluded in the heap snapshot options. If you would like to also find paths through these weak reference types, you can select this option."));
        ComponentFactory.addSizedRow(classesAsRootsBox, "sgx options", this, pathToRoot ? HeapWalkerMessages.getHtml("heapwalker.class.roots.path.to.root",
                "By default the path to root search uses classes as garbage collector roots. This is not strictly correct but valid in most situations it makes the path to root search more usable.<p>For example, a static field of a class is technically not a garbage collector root, but in practice any information about why a class is not garbage collected is not interesting.</p>")
                : HeapWalkerMessages.getHtml("heapwalker.class.roots",
                        "By default the path search stops at classes to avoid references through classloader hierarchies that are difficult to understand."));
    }

    /**
     * Assumes the selected section holds an AllObjectsSection; any other section type fails the
     * cast with a ClassCastException. The summary names the included reference types. The
     * weak-reference box is shown only when the excluded list is non-empty, and its text then
     * names those excluded types. For example, with no excluded types the box is hidden, and
     * isRemoveWeakSelected keeps returning whatever state the box already had.
     */
    public void refreshLabels() {
        AllObjectsSection section = (AllObjectsSection) context.getSectionAt(context.getSelectedIndex()).getSection();
        summaryLabel.setText(HeapWalkerMessages.buildHtml("gc.root.search.follows.0.label",
                "This search <b>follows {0,comment:list of reference types}</b>, as per the initial retention setting for the heap dump.").format(RetentionTypeChooser.describeReferences(section.getIncludedTypes())));
        List excludedTypes = section.getExcludedTypes();
        if (excludedTypes.size() == 0) {
            removeWeakBox.setVisible(false);
        } else {
            removeWeakBox.setVisible(true);
            removeWeakBox.setText(HeapWalkerMessages.getString("also.follow.0.for.search", new Object[]{RetentionTypeChooser.describeReferences(excludedTypes)}));
        }
    }

    public boolean isClassesAsRootsSelected() {
        return classesAsRootsBox.isSelected();
    }

    public boolean isRemoveWeakSelected() {
        return removeWeakBox.isSelected();
    }

}
