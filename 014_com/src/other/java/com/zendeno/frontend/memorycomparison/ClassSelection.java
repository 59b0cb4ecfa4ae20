/*
 * Wizard step that chooses which classes are compared. Two radio buttons offer every class or a
 * chosen class or package, and up to two selection editors hold the choice, one for each snapshot.
 * applyValue turns command line text into class filters. resolveSelection binds an editor to a
 * snapshot's class registry: it swaps in that registry's class and array trees, then finds the
 * earlier selection again in the new registry. While "all" is chosen, both getters return
 * ClassFilter.ALL, whatever the editors hold.
 */
package com.zendeno.frontend.memorycomparison;

import com.welneria.framework.wizard.NamedStep;
import com.welneria.framework.wizard.WizardPanel;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.ClassItem;
import com.zendeno.core.recording.ClassFilter;
import com.zendeno.core.snapshot.ClassRegistry;
import com.zendeno.core.snapshot.classes.tree.ProfilingClassNode;
import com.zendeno.core.snapshot.classes.tree.ProfilingNode;
import com.zendeno.core.snapshot.classes.tree.ProfilingTreeNode;
import com.zendeno.core.util.collection.lookup.ClassLookup;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.comparison2.ComparisonChooser;
import com.zendeno.frontend.widgets.SelectionSupport;
import com.zendeno.frontend.widgets.ValueEditor;

import java.awt.event.ActionEvent;
import java.util.Objects;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ClassSelection extends ComparisonChooser {

   private JRadioButton allRadio;
   private JRadioButton classRadio;
   private ButtonGroup radioGroup;

   public ClassSelection(ClassComparison comparison, boolean allowSingle) {
      super(comparison, allowSingle);
   }

   public boolean acceptOption(String firstValue) {
      return applyValue(firstValue, getFirstChooser()) && (isSingle() || applyValue(firstValue, getFirstChooser()));
   }

   public void actionPerformed(ActionEvent e) {
      Object src = e.getSource();
      // Clicks on the two radio buttons only refresh which editors are enabled; all other events
      // go to the superclass.
      if (src != allRadio && src != classRadio) {
         super.actionPerformed(e);
      } else {
         updateSecondEnabled();
      }
   }

   public ClassFilter getFirstSelection() {
      // The "all" radio takes precedence over the editor content.
      if (allRadio.isSelected()) {
         return ClassFilter.ALL;
      } else {
         return (ClassFilter) super.getFirstValue();
      }
   }

   public ClassFilter getSecondSelection() {
      if (allRadio.isSelected()) {
         return ClassFilter.ALL;
      } else {
         return (ClassFilter) super.getSecondValue();
      }
   }

   protected String getItemName(boolean caps) {
      return caps ? "classes" : "class";
   }

   protected String getItemLabel(boolean caps) {
      return caps ? "classes or packages" : "class or package";
   }

   protected ClassFilter buildSelection() {
      // The shared selection is the first selection, resolved through the first editor's lookup
      // and then set in the second editor.
      ClassFilter first = getFirstSelection();
      return resolveSelectionFor(first, getFirstSelector(), getSecondSelector());
   }

   protected ClassFilter getDefaultSelection() {
      return null;
   }

   protected ValueEditor<ClassFilter> createChooser() {
      return new SelectionSupport(null);
   }

   protected void createComponents() {
      super.createComponents();
      // "All" is preselected, so a fresh step compares every class.
      allRadio = new JRadioButton("Allocations cumulated for all classes", true);
      allRadio.setName("all");
      classRadio = new JRadioButton("Allocations for a selected class or package:", false);
      classRadio.setName("class");
      radioGroup = new ButtonGroup();
      radioGroup.add(allRadio);
      radioGroup.add(classRadio);
   }

   protected void addListeners() {
      super.addListeners();
      allRadio.addActionListener(this);
      classRadio.addActionListener(this);
   }

   protected String getLayoutExtras() {
      return "[][]";
   }

   protected void addExtraComponents(JPanel panel) {
      super.addExtraComponents(panel);
      panel.add(allRadio, "spanx");
      panel.add(classRadio, "spanx");
   }

   protected int getLabelGap() {
      return gap;
   }

   protected void updateSecondEnabled() {
      // Both editors follow the class radio. Only when it is on does the superclass get to decide
      // about the second editor.
      boolean enabled = classRadio.isSelected();
      setChoosersEnabled(enabled);
      if (enabled) {
         super.updateSecondEnabled();
      }
   }

   protected void resetDifferent() {
      // Switches to the class choice and reapplies the enabled states to match.
      classRadio.setSelected(true);
      updateSecondEnabled();
   }

   public boolean isSameAsFirst() {
      // With "all" selected, the two snapshots count as sharing one selection.
      return allRadio.isSelected() || super.isSameAsFirst();
   }

   protected ClassFilter resolveSelection(ClassRegistry registry, ValueEditor<ClassFilter> editor) {
      // The lookup of the editor's current kind is captured before the new holder replaces it,
      // because the old selection's first spec name is resolved through that earlier lookup.
      SelectionSupport selector = (SelectionSupport) editor;
      ClassFilter old = selector.getSelection();
      ClassLookup lookup = null;
      if (selector.getKind() != null) {
         lookup = selector.getKind().getLookup();
      }
      SelectionHolder selectionHolder = new SelectionHolder(
              registry.getClassTree(),
              registry.getArrayTree(),
              registry.getClasses());
      selector.setKind(selectionHolder);
      ClassFilter resolved = resolveSelectionSet(old, lookup, selector);
      // A disabled editor still has its selection updated, but the method returns null for it.
      return editor.getComponent().isEnabled() ? resolved : null;
   }

   @Override
   protected Object resolveSelection(Object registry, ValueEditor editor) {
      return resolveSelection((ClassRegistry) registry, editor);
   }

   protected Object getDefaultValue() {
      return getDefaultSelection();
   }

   protected Object getSameValue() {
      return buildSelection();
   }

   public Object getSecondValue() {
      return getSecondSelection();
   }

   public Object getFirstValue() {
      return getFirstSelection();
   }

   protected boolean applyValue(String value, ValueEditor editor) {
      SelectionSupport selector = (SelectionSupport) editor;
      // Only the first editor drives the radios: a null value picks "all" and any text picks the
      // class choice.
      if (selector == getFirstChooser()) {
         if (value == null) {
            allRadio.setSelected(true);
         } else {
            classRadio.setSelected(true);
         }
         // Enabled states are refreshed only when the application is not headless.
         if (!FrontendApplication.getInstance().isHeadless()) {
            updateSecondEnabled();
         }
      }

      if (value == null) {
         selector.clear();
      } else {
         ClassFilter filter;
         // Example: "java.awt.*" becomes a package filter for "java.awt". "java.lang.String"
         // becomes a one-item filter of instance type with class id -1 and the cached name.
         if (value.endsWith(".*")) {
            String packageName = value.substring(0, value.length() - 2);
            filter = new ClassFilter(packageName);
         } else {
            ClassItem classItem = new ClassItem(HeapObjectType.INSTANCE, -1L);
            classItem.setCachedName(value);
            filter = new ClassFilter(new ClassItem[] {classItem}, null);
         }
         selector.setSelection(filter);
      }
      return true;
   }

   protected void appendDescription(StringBuffer description) {
      description.append(" Specify a package with a wildcard, like 'java.awt.*'.");
   }

   protected boolean validate(NamedStep panel, WizardPanel wizard) {
      // The first editor, then the second, then the superclass are checked, stopping at the first
      // failure.
      return validateSelection(getFirstSelector(), panel) && validateSelection(getSecondSelector(), panel) && super.validate(panel, wizard);
   }

   private boolean validateSelection(SelectionSupport selector, NamedStep panel) {
      // An empty editor counts as an error only while the class radio is selected and that editor
      // is enabled. The message and the focus go to that editor.
      if (classRadio.isSelected() && selector.isEnabled() && selector.isEmpty()) {
         panel.setError("Please select a class or package.");
         panel.setFocusTarget(selector);
         return false;
      }
      return true;
   }

   private ClassFilter resolveSelectionFor(ClassFilter filter, SelectionSupport selection, SelectionSupport selector) {
      ClassLookup lookup = null;
      if (selection.getKind() != null) {
         lookup = selection.getKind().getLookup();
      }
      return resolveSelectionSet(filter, lookup, selector);
   }

   /**
    * A null filter yields null. A filter with specs keeps them as they are, or has its first spec
    * name looked up in the editor's tree and expanded. A named filter is kept only if the editor
    * accepts it. A failed lookup, or a filter with neither specs nor name, yields null, and a
    * failed lookup also clears the editor.
    */
   private ClassFilter resolveSelectionSet(ClassFilter filter, ClassLookup<ClassData> lookup, SelectionSupport selector) {
      if (filter == null) {
         return null;
      }
      if (filter.hasSpecs()) {
         ClassItem[] items;
         // Only the first spec is checked: a nonzero id keeps every item unchanged, so the -1 id
         // from applyValue takes this branch.
         if (filter.getSpecs()[0].getId() != 0L) {
            items = filter.getSpecs();
         } else {
            ProfilingNode node = selector.findNode(filter.getSpecs()[0].getName(lookup));
            // Anything other than a class node, including no node at all, empties the editor.
            if (!(node instanceof ProfilingClassNode)) {
               selector.clear();
               return null;
            }
            ClassData[] classDatas = ((ProfilingClassNode) node).getClasses();
            items = new ClassItem[classDatas.length];
            for (int i = 0; i < classDatas.length; i++) {
               // Each class data of the node becomes one item that carries the node's type and
               // that class's id.
               items[i] = new ClassItem(node.getType(), classDatas[i].getClassId());
            }
         }
         // The rebuilt filter uses the lookup of the editor's current kind, not the lookup the
         // name was resolved with.
         ClassFilter selection = new ClassFilter(items, selector.getKind().getLookup());
         selector.setSelection(selection, false);
         return  selection;
      }
      if (filter.hasName()) {
         if (selector.setSelection(new ClassFilter(filter.getName()), false)) {
            return filter;
         } else {
            selector.clear();
            return null;
         }
      }
      return null;
   }

   /**
    * Returns true when both editors are empty or both hold the same kind of selection. For filters
    * with specs, the first spec names must be equal; for named filters, the filters themselves
    * must be equal. One empty editor, different filter classes, or a filter with neither specs nor
    * name gives false.
    */
   protected boolean isDifferentAllowed() {
      ClassFilter first = (ClassFilter) getFirstChooser().getValue();
      ClassFilter second = (ClassFilter) getSecondChooser().getValue();
      if (first == null && second == null) {
         return true;
      }
      if (first == null || second == null) {
         return false;
      }
      if (first.getClass() != second.getClass()) {
         return false;
      }
      if (first.hasSpecs()) {
         String firstName = first.getFirstSpecName();
         String secondName = second.getFirstSpecName();
         return Objects.equals(firstName, secondName);
      }
      if (first.hasName()) {
         return first.equals(second);
      }
      return false;
   }

   private SelectionSupport getSecondSelector() {
      return (SelectionSupport) getSecondChooser();
   }

   private SelectionSupport getFirstSelector() {
      return (SelectionSupport) getFirstChooser();
   }

   /**
    * Selection kind that binds one editor to one registry: getClassTree returns the class tree,
    * getArrayTree the array tree and getLookup the class lookup, and isSelectable always returns
    * true.
    */
   private static class SelectionHolder implements SelectionSupport.SelectionKind {

      private ProfilingTreeNode firstSelection;
      private ProfilingTreeNode secondSelection;
      private ClassLookup<ClassData> snapshotSetting;

      public SelectionHolder(ProfilingTreeNode classTree, ProfilingTreeNode arrayTree, ClassLookup<ClassData> classes) {
         firstSelection = classTree;
         secondSelection = arrayTree;
         snapshotSetting = classes;
      }

      public ProfilingTreeNode getClassTree() {
         return firstSelection;
      }

      public ProfilingTreeNode getArrayTree() {
         return secondSelection;
      }

      public ClassLookup<ClassData> getLookup() {
         return snapshotSetting;
      }

      public boolean isSelectable() {
         return true;
      }
   }
}
