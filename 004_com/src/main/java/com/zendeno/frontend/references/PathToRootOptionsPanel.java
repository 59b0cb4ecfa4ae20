/*
 * Panel of heap-walker search options with three parts: a description of the reference types the
 * search follows, a checkbox to also follow the types excluded in the heap snapshot settings, and
 * a checkbox to stop at classes. The pathToRoot flag only switches the help texts between
 * path-to-root and general path-search wording. updateLabels pulls the current snapshot settings
 * from the heap walker and must run again whenever they may have changed, as GcRootPanel does on
 * activation.
 */
package com.zendeno.frontend.references;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.HtmlDescriptionLabel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.settings.editors.ReferenceTypeSelector;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.tree.HeapSnapshotSettings;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class PathToRootOptionsPanel extends JPanel {
  public static final String CLASSES_AS_ROOTS_CHECKBOX_NAME = "classesAsRootsCheckBox";
  public static final String REMOVE_WEAK_REFERENCES_CHECKBOX_NAME = "removeWeakReferenceTypesCheckBox";

  private HeapWalkerView heapWalker;

  private HtmlDescriptionLabel description;
  private JCheckBox classesAsRootsCheckBox;
  private JCheckBox removeWeakReferencesCheckBox;

  public PathToRootOptionsPanel(HeapWalkerView heapWalker, boolean pathToRoot) {
    this.heapWalker = heapWalker;

    description = new HtmlDescriptionLabel();

    // This checkbox gets its text only in updateLabels.
    removeWeakReferencesCheckBox = new JCheckBox();
    removeWeakReferencesCheckBox.setName(REMOVE_WEAK_REFERENCES_CHECKBOX_NAME);
    // Selected by default, so the search stops at classes unless the user clears it.
    classesAsRootsCheckBox = new JCheckBox(FrontendMessages.getMessage("stop.search.at.classes.checkbox"), true);
    classesAsRootsCheckBox.setName(CLASSES_AS_ROOTS_CHECKBOX_NAME);

    // Runs before layout so the weak-reference checkbox already has its text and visibility when
    // it is added.
    updateLabels();

    // hidemode 3 makes a hidden checkbox take no space, which matters when updateLabels hides it
    // because there are no excluded types.
    setLayout(new MigLayout("insets 0, wrap, hidemode 3", "[grow]"));
    add(description, "growx, w 100, wrap unrel");
    // Both checkboxes share the "sgx options" size group, so they get equal widths.
    ComponentFactory.addWithHelp(removeWeakReferencesCheckBox, "sgx options", this,
        pathToRoot ? FrontendMessages.getHtml("heapwalker.removed.weak.references.path.to.root.", "By default, the path to root search does not follow the weak reference types that were excluded in the heap snapshot options. If you would like to show garbage collector roots that are also reachable through these weak reference types, you can select this option.") :
            FrontendMessages.getHtml("heapwalker.removed.weak.references", "By default, the path search does not follow the weak reference types that were excluded in the heap snapshot options. If you would like to also find paths through these weak reference types, you can select this option."));
    ComponentFactory.addWithHelp(classesAsRootsCheckBox, "sgx options", this, pathToRoot ? FrontendMessages.getHtml("heapwalker.class.roots.path.to.root", "By default the path to root search uses classes as garbage collector roots. This is not strictly correct but valid in most situations it makes the path to root search more usable.<p>For example, a static field of a class is technically not a garbage collector root, but in practice any information about why a class is not garbage collected is not interesting.</p>") :
            FrontendMessages.getHtml("heapwalker.class.roots", "By default the path search stops at classes to avoid references through classloader hierarchies that are difficult to understand."));
  }

  public void updateLabels() {
    // Reads the heap walker's state for its history set and casts the value to
    // HeapSnapshotSettings; any other value type throws ClassCastException.
    HeapSnapshotSettings filter = (HeapSnapshotSettings) heapWalker.getSetState(heapWalker.getHistorySet()).getValue();

    description.setText(
        FrontendMessages.buildHtml("gc.root.search.follows.0.label",
            "This search <b>follows {0,comment:list of reference types}</b>, as per the initial retention setting for the heap dump.")
            .format(ReferenceTypeSelector.describeSelection(filter.getFollowedReferenceTypes())));

    List weakRefs = filter.getExcludedReferenceTypes();
    // With no excluded types there is nothing extra to follow, so the checkbox is hidden, yet
    // isRemoveWeakReferences still reports its selection state.
    if (weakRefs.size() == 0) {
      removeWeakReferencesCheckBox.setVisible(false);
    } else {
      removeWeakReferencesCheckBox.setVisible(true);
      removeWeakReferencesCheckBox.setText(FrontendMessages.getMessage("also.follow.0.for.search",
          ReferenceTypeSelector.describeSelection(weakRefs)));
    }
  }

  public boolean isClassesAsRoots() {
    return classesAsRootsCheckBox.isSelected();
  }

  public boolean isRemoveWeakReferences() {
    return removeWeakReferencesCheckBox.isSelected();
  }
}
