/*
 * Panel of path search options: an HTML summary of the reference types the current snapshot
 * follows, a checkbox to also follow the removed weak reference types, and a checkbox to stop at
 * classes. The constructor's pathToRootAnalysis flag only chooses between two sets of help texts.
 * refreshSummary reads the current snapshot's ReferenceConfiguration, so it has to run again when
 * that snapshot or its settings change; PathToRootPanel calls it each time its dialog opens. The
 * checkbox states are read back through isClassesAsRoots and isRemoveWeakReferences.
 */
package com.zendeno.frontend.gcroot;

import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.SpinnerFactory;
import com.zendeno.frontend.settings.heap.references.types.ReferenceTypeFormatter;
import com.zendeno.frontend.views.heapwalker.HeapWalker;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.views.heapwalker.config.ReferenceConfiguration;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class SearchOptionsPanel extends JPanel {
    public static final String CLASSES_AS_ROOTS_CHECKBOX_NAME = "classesAsRootsCheckBox";
    public static final String REMOVE_WEAK_TYPES_CHECKBOX_NAME = "removeWeakReferenceTypesCheckBox";

    private HeapWalker heapWalker;
    private HtmlTextPane summaryLabel;
    private JCheckBox classesAsRootsBox;
    private JCheckBox removeWeakReferencesBox;

    public SearchOptionsPanel(HeapWalker heapWalker, boolean pathToRootAnalysis) {
        this.heapWalker = heapWalker;
        summaryLabel = new HtmlTextPane();

        // Created without text, since refreshSummary sets both its text and its visibility.
        removeWeakReferencesBox = new JCheckBox();
        removeWeakReferencesBox.setName(REMOVE_WEAK_TYPES_CHECKBOX_NAME);

        // Checked by default, so isClassesAsRoots returns true until the user clears it.
        classesAsRootsBox = new JCheckBox(HeapWalkerMessages.getString("stop.search.at.classes.checkbox"), true);
        classesAsRootsBox.setName(CLASSES_AS_ROOTS_CHECKBOX_NAME);

        // Must run after summaryLabel and removeWeakReferencesBox exist, because it writes to
        // both.
        refreshSummary();

        // hidemode 3 makes invisible components take no space, so a hidden weak-reference checkbox
        // leaves no empty row.
        setLayout(new MigLayout("insets 0, wrap, hidemode 3", "[grow]"));

        // A small preferred width of 100 combined with growx lets the HTML summary follow the
        // panel's width instead of setting it.
        add(summaryLabel, "growx, w 100, wrap unrel");
        // Both checkboxes get the same "sgx options" constraint, which in MigLayout places them in
        // one width group.
        SpinnerFactory.addWithHelp(removeWeakReferencesBox, "sgx options", this,
                                                                  pathToRootAnalysis ? HeapWalkerMessages.getText("heapwalker.removed.weak.references.path.to.root.",
                                                                                                  "By default, the path to root search does not follow the weak reference types that were excluded in the heap snapshot options. If you would like to show garbage collector roots that are also reachable through these weak reference types, you can select this option.")
                                                                                            : HeapWalkerMessages.getText("heapwalker.removed.weak.references",
                                                                                                  "By default, the path search does not follow the weak reference types that were excluded in the heap snapshot options. If you would like to also find paths through these weak reference types, you can select this option."));

        SpinnerFactory.addWithHelp(classesAsRootsBox, "sgx options", this,
                                                         pathToRootAnalysis ? HeapWalkerMessages.getText("heapwalker.class.roots.path.to.root",
                                                                                             "By default the path to root search uses classes as garbage collector roots. " +
                                                                                             "This is not strictly correct but valid in most situations it makes the " +
                                                                                             "path to root search more usable.<p>For example, a static field of a class is " +
                                                                                             "technically not a garbage collector root, but in practice any information about " +
                                                                                             "why a class is not garbage collected is not interesting.</p>")
                                                                                       : HeapWalkerMessages.getText("heapwalker.class.roots",
                                                                                             "By default the path search stops at classes to avoid " +
                                                                                             "references through classloader hierarchies that are difficult to understand."));
    }

    public void refreshSummary() {
        // The settings object is cast to ReferenceConfiguration, so any other settings type throws
        // ClassCastException.
        ReferenceConfiguration referenceConfiguration = (ReferenceConfiguration) heapWalker.getSnapshotInfo(heapWalker.getCurrentSnapshot()).getSettings();
        // The {0} placeholder is filled with the formatted list of followed reference types.
        summaryLabel.setText(HeapWalkerMessages.buildHtml("gc.root.search.follows.0.label",
                "This search <b>follows {0,comment:list of reference types}</b>, as per the initial retention setting for the heap dump.").format(ReferenceTypeFormatter.formatList(
                referenceConfiguration.getFollowedReferenceTypes())));

        List removedWeakReferences = referenceConfiguration.getRemovedReferenceTypes();
        // With no removed reference types the checkbox is hidden; otherwise it is shown and its
        // label names the removed types.
        if (removedWeakReferences.isEmpty()) {
            removeWeakReferencesBox.setVisible(false);
        } else {
            removeWeakReferencesBox.setVisible(true);
            removeWeakReferencesBox.setText(HeapWalkerMessages.getString("also.follow.0.for.search",
                                                             new Object[]{ReferenceTypeFormatter.formatList(removedWeakReferences)}));
        }
    }

    public boolean isClassesAsRoots() {
        return classesAsRootsBox.isSelected();
    }

    public boolean isRemoveWeakReferences() {
        return removeWeakReferencesBox.isSelected();
    }
}
