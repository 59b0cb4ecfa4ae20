/*
 * Panel shared by path searches that shows which reference types the search follows. It offers two
 * checkboxes: one to also follow the reference types that were not retained for the heap dump, and
 * one to stop at classes. The toRoot flag only switches the help texts between the path-to-root
 * wording and the general path wording. updateLabels reads the current retention settings from the
 * view and must be called again whenever they may have changed. Callers read the choices through
 * isStopAtClasses and isFollowWeak.
 */
package com.zendeno.frontend.pathtogc;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.HtmlTextPane;
import com.zendeno.frontend.actionconfig.ReferenceTypeSelector;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views.details.AllObjectsView;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class PathSearchOptionsPanel extends JPanel {
    /**
     * Swing component names set on the two checkboxes so they can be located by name.
     */
    public static final String CLASSES_AS_ROOTS_NAME = "classesAsRootsCheckBox";
    public static final String REMOVE_WEAK_REFERENCE_NAME = "removeWeakReferenceTypesCheckBox";

    private HeapWalkerView view;
    private HtmlTextPane pathLabel;
    private JCheckBox stopAtClassesBox;
    private JCheckBox followWeakBox;

    public PathSearchOptionsPanel(HeapWalkerView view, boolean toRoot) {
        this.view = view;

        pathLabel = new HtmlTextPane();

        // The text is filled in by updateLabels, which runs before layout, so the first display is
        // already correct.
        followWeakBox = new JCheckBox();
        followWeakBox.setName(REMOVE_WEAK_REFERENCE_NAME);
        // Selected by default; the follow-weak box starts unselected.
        stopAtClassesBox = new JCheckBox("Stop search at classes", true);
        stopAtClassesBox.setName(CLASSES_AS_ROOTS_NAME);

        updateLabels();

        // hidemode 3 lets a hidden follow-weak checkbox take no space, so its row collapses.
        setLayout(new MigLayout("insets 0, wrap, hidemode 3", "[grow]"));
        add(pathLabel, "growx, w 100, wrap unrel");
        // Both rows share the size group "sgx options", so the checkboxes get equal width.
        ComponentFactory.addSplitRow(followWeakBox, "sgx options", this, toRoot ? "By default, the path to root search does not follow the weak reference types that were excluded in the heap snapshot options. If you would like to show garbage collector roots that are also reachable through these weak reference types, you can select this option." : "By default, the path search does not follow the weak reference types that were excluded in the heap snapshot options. If you would like to also find paths through these weak reference types, you can select this option.");
        ComponentFactory.addSplitRow(stopAtClassesBox, "sgx options", this, toRoot ? "By default the path to root search uses classes as garbage collector roots. This is not strictly correct but valid in most situations it makes the path to root search more usable.<p>For example, a static field of a class is technically not a garbage collector root, but in practice any information about why a class is not garbage collected is not interesting.</p>" : "By default the path search stops at classes to avoid references through classloader hierarchies that are difficult to understand.");
    }

    public void updateLabels() {
        // Expects the view for the snapshot object set to be an AllObjectsView; any other type
        // fails the cast with a ClassCastException.
        AllObjectsView view2 = (AllObjectsView)view.getViewFor(view.getSnapshotObjectSet()).getView();

        pathLabel.setText("<html>This search <b>follows " + ReferenceTypeSelector.describeReferences(view2.getRetainedReferenceTypes()) + "</b>, as per the initial retention setting for the heap dump.");
        List nonRetainedReferenceTypes = view2.getNonRetainedReferenceTypes();
        // With no non-retained types there is nothing extra to follow, so the checkbox is hidden.
        // Otherwise its text names those types.
        if(nonRetainedReferenceTypes.size() == 0) {
            followWeakBox.setVisible(false);
        } else {
            followWeakBox.setVisible(true);
            followWeakBox.setText("Also follow " + ReferenceTypeSelector.describeReferences(nonRetainedReferenceTypes) + " for this search");
        }
    }

    public boolean isStopAtClasses() {
        return stopAtClassesBox.isSelected();
    }

    public boolean isFollowWeak() {
        return followWeakBox.isSelected();
    }
}
