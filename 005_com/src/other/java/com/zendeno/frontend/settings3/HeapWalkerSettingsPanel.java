/*
 * Tabbed settings dialog for the heap walker, with one editor tab per area: general selection
 * behaviour, classes, allocations, biggest objects, references, time and graph. Each tab loads its
 * controls from its own session settings object and applies them back to it, so the dialog's own
 * onShow does nothing and shouldShow accepts unconditionally. Tabs are registered under a
 * SettingsTab key so showTab can open a given tab directly. The size-scale tabs share an abstract
 * base whose constructor builds components and then lets subclasses append extra sections.
 */
package com.zendeno.frontend.settings3;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.EditorComponent;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.view.settings.HeapWalkerBiggestObjectsSettings;
import com.zendeno.view.settings.HeapWalkerReferencesViewSettings;
import com.zendeno.view.settings.HeapWalkerSettings;
import com.zendeno.view.settings.PrimaryMeasureViewSettings;
import com.zendeno.view.settings.ViewSettings;
import com.zendeno.views.options.RetainedSizeBase;
import com.zendeno.display.units.SizeScale;

import java.awt.BorderLayout;
import java.util.EnumMap;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class HeapWalkerSettingsPanel extends ViewSettingsDialog<FrontendContext>
{
  /**
   * Tab editors created in createComponents and placed in layoutComponents; tabsByType maps its
   * keys to these same instances.
   */
  private GeneralTab generalTab;
  private ClassesTab classesTab;
  private CumulateAllocationsPanel allocationsTab;
  private BiggestObjectsTab biggestObjectsTab;
  private TimeTab chronoTab;
  private ReferencesTab referencesTab;
  private GraphTab graphTab;

  /**
   * Keys for showTab. The enum order differs from the visual tab order, where the time tab comes
   * before the graph tab, but lookups go by key, so the order does not matter.
   */
  public enum SettingsTab
  {
    GENERAL,
    CLASSES,
    ALLOCATIONS,
    BIGGEST_OBJECTS,
    REFERENCES,
    GRAPH,
    CHRONO
  }

  /**
   * Empty until layoutComponents registers each tab; get on a key that is not yet registered
   * returns null.
   */
  private EnumMap<SettingsTab, EditorComponent> tabsByType = new EnumMap<SettingsTab, EditorComponent>(SettingsTab.class);

  /**
   * Swing component names given to the reference tab controls with setName, so those controls can
   * be located by name.
   */
  public static final String SHOW_OBJECT_IDS = "showObjectIds";
  public static final String SHOW_DECLARING_CLASS = "showDeclaringClass";
  public static final String SHOW_NULL_OUTGOING_REFERENCES = "showNullOutgoingReferences";
  public static final String THRESHOLD_TREE = "thresholdTree";
  public static final String COMPACT_CONTAINERS = "compactContainers";

  public HeapWalkerSettingsPanel(FrontendContext frontend)
  {
    super(frontend);
    // Set before initialize() so the dialog is already in tabbed mode while it is built.
    setTabbed(true);
    initialize();
  }

  @Override public ViewSettings getSettings()
  {
    return getSession().getHeapWalkerSettings();
  }

  /**
   * Every key is registered in layoutComponents, so once the dialog is laid out each value finds
   * its editor, and the tab strip is then forced visible.
   */
  public void showTab(SettingsTab tab)
  {
    setCurrentTab(tabsByType.get(tab));
    setTabsVisible(true);
  }

  /**
   * Empty because each tab loads its own controls in its load method.
   */
  @Override protected void onShow()
  {
  }

  /**
   * Each tab writes its settings in its own apply, so the dialog itself has nothing to check.
   */
  @Override protected boolean shouldShow()
  {
    return true;
  }

  @Override protected void createComponents()
  {
    super.createComponents();
    generalTab = new GeneralTab();
    classesTab = new ClassesTab();
    // The allocations tab is an external panel owned by this dialog rather than one of the inner
    // tab classes.
    allocationsTab = new CumulateAllocationsPanel(this, true, false);
    biggestObjectsTab = new BiggestObjectsTab();
    referencesTab = new ReferencesTab();
    chronoTab = new TimeTab();
    graphTab = new GraphTab();
  }

  @Override protected void layoutComponents()
  {
    super.layoutComponents();
    setTitle(FrontendMessages.getMessage("heap.walker.view.settings.title"));
    addTab(FrontendMessages.getMessage("general.tab"), generalTab, SettingsTab.GENERAL);
    addTab(FrontendMessages.getMessage("classes.tab"), classesTab, SettingsTab.CLASSES);
    addTab(FrontendMessages.getMessage("allocations.tab"), allocationsTab, SettingsTab.ALLOCATIONS);
    addTab(FrontendMessages.getMessage("biggest.objects.tab"), biggestObjectsTab, SettingsTab.BIGGEST_OBJECTS);
    addTab(FrontendMessages.getMessage("references.tab"), referencesTab, SettingsTab.REFERENCES);
    addTab(FrontendMessages.getMessage("time.tab"), chronoTab, SettingsTab.CHRONO);
    addTab(FrontendMessages.getMessage("graph.tab"), graphTab, SettingsTab.GRAPH);
  }

  /**
   * Adds the tab through the inherited two-argument overload and records it under its key for
   * showTab.
   */
  private void addTab(String title, EditorComponent component, SettingsTab type)
  {
    addTab(title, component);
    tabsByType.put(type, component);
  }

  /**
   * Each call makes a fresh spinner, so the references and graph tabs never share a model. Values
   * start at 0, are bounded by 0 and MAX_REFERENCE_THRESHOLD, and step by 100, so one click up
   * from 0 shows 100.
   */
  private JSpinner createThresholdSpinner()
  {
    return new JSpinner(new SpinnerNumberModel(Integer.valueOf(0), Integer.valueOf(0), HeapWalkerReferencesViewSettings.MAX_REFERENCE_THRESHOLD, Integer.valueOf(100)));
  }

  /**
   * Edits the two heap walker flags for the selection history and the view helper dialog, reading
   * and writing the session's heap walker settings.
   */
  private class GeneralTab extends EditorComponent
  {
    private JCheckBox viewHelperDialogCheckBox;
    private JCheckBox selectionStepsCheckBox;

    private GeneralTab()
    {
      super(HeapWalkerSettingsPanel.this);
      createComponents();
      buildLayout();
    }

    /**
     * Writes both flags and returns true; nothing on this tab can reject input.
     */
    @Override public boolean apply()
    {
      HeapWalkerSettings settings = getSession().getHeapWalkerSettings();
      settings.setViewHelperDialog(viewHelperDialogCheckBox.isSelected());
      settings.setSelectionStepsVisible(selectionStepsCheckBox.isSelected());
      return true;
    }

    @Override protected void load()
    {
      HeapWalkerSettings settings = getSession().getHeapWalkerSettings();
      viewHelperDialogCheckBox.setSelected(settings.isViewHelperDialog());
      selectionStepsCheckBox.setSelected(settings.isSelectionStepsVisible());
    }

    private void createComponents()
    {
      viewHelperDialogCheckBox = new JCheckBox(FrontendMessages.getMessage("show.view.helper.dialog.for.object.sets.checkbox"));
      selectionStepsCheckBox = new JCheckBox(FrontendMessages.getMessage("show.selection.steps.checkbox"));
    }

    private void buildLayout()
    {
      add(createSelectionPanel());
    }

    private JPanel createSelectionPanel()
    {
      JPanel panel = createPanel(FrontendMessages.getMessage("selection.steps.title"));
      // Both checkboxes go into the same titled panel, each paired with its own help text.
      ComponentFactory.addHelpCheckBox(selectionStepsCheckBox, "sgx options", panel,
          FrontendMessages.getHtml("heapwalker.show.selection", "If selected, the selection history " +
                                                             "is shown at the bottom of the heap walker. You can also use the \"Show selection\" tool bar " +
                                                             "button to toggle the selection history."));
      ComponentFactory.addHelpCheckBox(viewHelperDialogCheckBox, "sgx options", panel,
          FrontendMessages.getHtml("heapwalker.show.view.helper.dialog",
          "If selected, a helper dialog is displayed each time you create a new object set " +
          "that lets you choose a suitable view depending on the results."));
      return panel;
    }
  }

  /**
   * Common base for tabs that open with a size scale section. The constructor calls the
   * overridable createComponents and then buildPanel, which adds the scale section and passes the
   * tab itself to addExtraSettings. These overrides run inside this constructor, before subclass
   * field initializers, so subclass fields assigned there must not carry initializers of their own
   * or they would be reset afterwards.
   */
  private abstract class SizeScaleTab extends EditorComponent
  {
    private EnumRadioButtonGroup<SizeScale> sizeScaleBox;

    protected SizeScaleTab()
    {
      super(HeapWalkerSettingsPanel.this);
      createComponents();
      buildPanel();
    }

    protected EnumRadioButtonGroup<SizeScale> getScaleModel()
    {
      return sizeScaleBox;
    }

    protected void createComponents()
    {
      sizeScaleBox = new EnumRadioButtonGroup<SizeScale>(SizeScale.values());
    }

    /**
     * The scale section always comes first; extra sections follow in the order addExtraSettings
     * adds them.
     */
    private void buildPanel()
    {
      add(createPanel());
      addExtraSettings(this);
    }

    /**
     * Hook for subclasses; content is this tab, and the overrides add to the tab directly.
     */
    protected void addExtraSettings(JPanel content)
    {
    }

    private JPanel createPanel()
    {
      return ComponentFactory.createSectionPanel(getScaleTitle(), sizeScaleBox);
    }

    /**
     * The references tab overrides this to label the scale as applying to cumulated views.
     */
    protected String getScaleTitle()
    {
      return FrontendMessages.getMessage("size.scale.title");
    }
  }

  /**
   * Adds a class filter panel below the size scale; ClassesTab extends it and loads and saves
   * through getTreePanel.
   */
  private abstract class CumulatedSizeTab extends SizeScaleTab
  {
    private ClassFilterPanel treePanel;

    protected ClassFilterPanel getTreePanel()
    {
      return treePanel;
    }

    @Override
    protected void createComponents()
    {
      super.createComponents();
      treePanel = new ClassFilterPanel();
    }

    @Override
    protected void addExtraSettings(JPanel content)
    {
      // Adds to this tab, which is the same component buildPanel passes in as content.
      add(treePanel);
    }
  }

  /**
   * Reads and writes the session's primary measure settings: the class filter panel handles its
   * own values, and the size scale comes from the shared scale group.
   */
  private class ClassesTab extends CumulatedSizeTab
  {
    @Override public boolean apply()
    {
      PrimaryMeasureViewSettings settings = getSession().getPrimaryMeasureSettings();
      // Filter settings are saved before the scale, both into the same settings object, and apply
      // always reports success.
      getTreePanel().saveSettings(settings);
      settings.setSizeScale(getScaleModel().getSelected());
      return true;
    }

    @Override protected void load()
    {
      PrimaryMeasureViewSettings settings = getSession().getPrimaryMeasureSettings();
      getTreePanel().loadSettings(settings);
      getScaleModel().setSelected(settings.getSizeScale());
    }
  }

  /**
   * Size scale plus reference tree options for the biggest objects view, all stored in the
   * session's biggest objects settings; the percentage base controls are enabled only while the
   * retained size bar is shown.
   */
  private class BiggestObjectsTab extends SizeScaleTab
  {
    private JCheckBox showObjectIdsBox;
    private JCheckBox showRetainedSizeBarBox;
    private JLabel percentageBaseLabel;
    private EnumRadioButtonGroup<RetainedSizeBase> percentageBaseBox;

    @Override public boolean apply()
    {
      HeapWalkerBiggestObjectsSettings settings = getSession().getBiggestObjectsSettings();
      settings.setSizeScale(getScaleModel().getSelected());
      settings.setShowObjectIds(showObjectIdsBox.isSelected());
      settings.setShowRetainedSizeBar(showRetainedSizeBarBox.isSelected());
      settings.setPercentageBase(percentageBaseBox.getSelected());
      return true;
    }

    @Override protected void load()
    {
      HeapWalkerBiggestObjectsSettings settings = getSession().getBiggestObjectsSettings();
      getScaleModel().setSelected(settings.getSizeScale());
      showObjectIdsBox.setSelected(settings.isShowObjectIds());
      showRetainedSizeBarBox.setSelected(settings.isShowRetainedSizeBar());
      percentageBaseBox.setSelected(settings.getPercentageBase());
      // setSelected on a checkbox fires no action event, so the enabled state is refreshed here by
      // hand. Without this call the percentage base could stay enabled for a loaded value of
      // false, or disabled for true.
      updatePercentageBaseState();
    }

    @Override
    protected void createComponents()
    {
      super.createComponents();

      // Reference trees
      showRetainedSizeBarBox = new JCheckBox(FrontendMessages.getMessage("show.retained.size.bar.in.dominator.tree.checkbox"));
      showObjectIdsBox = new JCheckBox(FrontendMessages.getMessage("show.object.ids.checkbox"));
      percentageBaseLabel = new JLabel(FrontendMessages.getMessage("percentage.base.label"));
      percentageBaseBox = new EnumRadioButtonGroup<RetainedSizeBase>(RetainedSizeBase.values());
      percentageBaseBox.setPrefix("");
      // Keeps the percentage base in step when the user toggles the retained size bar.
      showRetainedSizeBarBox.addActionListener(e -> updatePercentageBaseState());
    }

    /**
     * With the retained size bar unchecked, the label and radio group are disabled but keep their
     * selection, which apply still saves.
     */
    private void updatePercentageBaseState()
    {
      boolean selected = showRetainedSizeBarBox.isSelected();
      percentageBaseLabel.setEnabled(selected);
      percentageBaseBox.setEnabled(selected);
    }

    @Override
    protected void addExtraSettings(JPanel content)
    {
      // content is this tab, so adding directly places the reference trees section below the
      // scale.
      add(buildPanel());
    }

    private JPanel buildPanel()
    {
      JPanel panel = SwingUtils.createTitledPanel(FrontendMessages.getMessage("reference.trees.title"));
      // Three rows: object IDs, the retained size bar, then the percentage base row.
      panel.setLayout(new MigLayout("insets 0", "[]", "[][][]"));
      panel.add(showObjectIdsBox, "wrap");
      panel.add(showRetainedSizeBarBox, "wrap");
      // split keeps the label and the radio buttons added next on one row, indented by the theme
      // indent so they sit under the retained size bar checkbox.
      panel.add(percentageBaseLabel, "split, gapleft " + ThemeColors.INDENT);
      percentageBaseBox.addToPanel(panel);
      return panel;
    }
  }

  /**
   * Size scale for cumulated views plus the instance view and common options for the reference
   * views, stored in the session's references settings. Its controls carry the public name
   * constants, and its threshold spinner caps the instances shown in reference trees.
   */
  private class ReferencesTab extends SizeScaleTab
  {
    private JCheckBox showObjectIdsBox;
    private JCheckBox showDeclaringClassBox;
    private JCheckBox showNullOutgoingBox;
    private JSpinner thresholdSpinner;
    private JCheckBox compactContainersBox;

    @Override public boolean apply()
    {
      HeapWalkerReferencesViewSettings settings = getSession().getReferencesSettings();
      settings.setSizeScale(getScaleModel().getSelected());
      settings.setShowObjectIds2(showObjectIdsBox.isSelected());
      settings.setShowDeclaringClasses(showDeclaringClassBox.isSelected());
      settings.setShowNullOutgoingReferences(showNullOutgoingBox.isSelected());
      // The spinner value is cast to Integer, matching the Integer values of the model built by
      // createThresholdSpinner.
      settings.setInstanceLimitTree((Integer)SwingLafUtils.getSpinnerValue(thresholdSpinner));
      settings.setCompactContainers(compactContainersBox.isSelected());
      return true;
    }

    @Override protected void load()
    {
      HeapWalkerReferencesViewSettings settings = getSession().getReferencesSettings();
      getScaleModel().setSelected(settings.getSizeScale());
      showObjectIdsBox.setSelected(settings.isShowObjectIds());
      showDeclaringClassBox.setSelected(settings.isShowDeclaringClasses());
      showNullOutgoingBox.setSelected(settings.isShowNullOutgoingReferences());
      thresholdSpinner.setValue(settings.getInstanceLimitTree());
      compactContainersBox.setSelected(settings.isCompactContainers());
    }

    @Override
    protected void createComponents()
    {
      super.createComponents();

      // Reference trees
      showObjectIdsBox = new JCheckBox(FrontendMessages.getMessage("show.object.ids.checkbox"));
      showObjectIdsBox.setName(SHOW_OBJECT_IDS);

      showDeclaringClassBox = new JCheckBox(FrontendMessages.getMessage("show.declaring.class.if.different.checkbox"));
      showDeclaringClassBox.setName(SHOW_DECLARING_CLASS);

      showNullOutgoingBox = new JCheckBox(FrontendMessages.getMessage("show.fields.with.null.values.checkbox"));
      showNullOutgoingBox.setName(SHOW_NULL_OUTGOING_REFERENCES);

      // Built by the same factory as the graph tab's spinner, but a separate instance with its own
      // value.
      thresholdSpinner = createThresholdSpinner();
      thresholdSpinner.setName(THRESHOLD_TREE);

      compactContainersBox = new JCheckBox(FrontendMessages.getMessage("compact.representation.of.collections.checkbox"));
      compactContainersBox.setName(COMPACT_CONTAINERS);
    }

    @Override protected String getScaleTitle()
    {
      return FrontendMessages.getMessage("size.scale.cumulated.views.title");
    }

    @Override
    protected void addExtraSettings(JPanel content)
    {
      // Instance views come after the scale section, followed by the common options.
      add(buildPanel());
      add(createPanel());
    }

    private JPanel buildPanel()
    {
      JPanel panel = createPanel(FrontendMessages.getMessage("instance.views.title"));
      panel.add(showObjectIdsBox);
      ComponentFactory.addHelpCheckBox(
          showDeclaringClassBox, "sgx options", panel, FrontendMessages.getHtml("heapwalker.show.declaring.classes.in.tree",
          "In the incoming and outgoing reference tree views, the declaring class" +
          " of a field will be displayed as well if it is different from the actual class or the object," +
          " for example if the field has been declared in a super-class.<p>" +
          " Because this can add a lot of potentially distracting information to the reference trees, you can" +
          " switch it off with this option. In the reference graph, the declaring class is always displayed" +
          " in the tool tip on the reference arrows.</p>"));
      ComponentFactory.addHelpCheckBox(showNullOutgoingBox, "sgx options", panel, FrontendMessages.getHtml("heapwalker.show.null.outgoing.references",
          "By default, the outgoing reference view does not show fields that have a null" +
          " value. Under some circumstances it can be useful to show null values, for example when you want" +
          " to add a filter script for a field that is null most of the time or for debugging purposes." +
          " This option works for instance fields as well as for static fields."));
      // newline unrel starts the threshold row after an unrelated gap, and split keeps the label,
      // spinner and help label on that row.
      panel.add(new JLabel(FrontendMessages.getMessage("instance.block.size.checkbox")), "newline unrel, split");
      panel.add(thresholdSpinner);
      panel.add(new HelpLabel(FrontendMessages.getHtml("heap.walker.tree.threshold", "The reference view only show a capped number of instances." +
                                                                                      " You can easily add more objects with the hyperlinks at the bottom of the reference tables."),
                              new JComponent[]{thresholdSpinner}));
      return panel;
    }

    /**
     * Private to this tab; distinct from the base tab's private createPanel and from the
     * one-argument createPanel used for titled panels.
     */
    private JPanel createPanel()
    {
      JPanel panel = createPanel(FrontendMessages.getMessage("common.options.title"));
      ComponentFactory.addHelpCheckBox(compactContainersBox, panel,
          FrontendMessages.getHtml("heapwalker.compact.containers",
           "Incoming references in the reference view show <b>compact paths</b> for some well-known collections " +
          "with an internal reference structure. For linked lists, the \"collection content\" reference points " +
          "directly from the linked list to the list item. " +
          "If you search for paths to garbage collector roots, the found paths can be interpreted much more clearly that way." +
          "<p> Compact paths are also shown for hash maps and tree maps. This is especially important in the cumulated " +
          "incoming reference view, because the internal reference structure of those collections could fragment " +
          "collection content into many blocks, thereby preventing a comprehensive analysis of the incoming references. " +
          "Also, hash maps are very common in reference chains and the \"map key\" and \"map value\" nodes are much more " +
          "descriptive than the internal structure.</p>"));
      return panel;
    }
  }

  /**
   * Graph view options stored in the session's references settings, the same object the references
   * tab uses, with its own threshold spinner for the warning limit on opening references.
   */
  private class GraphTab extends EditorComponent
  {
    private JCheckBox showObjectIdsBox;
    private JCheckBox shortenPackagesBox;
    private JSpinner thresholdSpinner;

    private GraphTab()
    {
      super(HeapWalkerSettingsPanel.this);
      createComponents();
      buildLayout();
    }

    @Override public boolean apply()
    {
      HeapWalkerReferencesViewSettings settings = getSession().getReferencesSettings();
      settings.setShowObjectIds(showObjectIdsBox.isSelected());
      settings.setShortenPackages(shortenPackagesBox.isSelected());
      // Stored separately from the references tab's tree limit, so the two spinners never
      // overwrite each other's value.
      settings.setInstanceLimitGraph((Integer)SwingLafUtils.getSpinnerValue(thresholdSpinner));
      return true;
    }

    @Override protected void load()
    {
      HeapWalkerReferencesViewSettings settings = getSession().getReferencesSettings();
      showObjectIdsBox.setSelected(settings.isShowObjectIds2());
      shortenPackagesBox.setSelected(settings.isShortenPackages());
      thresholdSpinner.setValue(settings.getInstanceLimitGraph());
    }

    private void createComponents()
    {
      showObjectIdsBox = new JCheckBox(FrontendMessages.getMessage("show.object.ids.checkbox"));
      shortenPackagesBox = new JCheckBox(FrontendMessages.getMessage("shorten.packages.checkbox"));
      thresholdSpinner = createThresholdSpinner();
    }

    private void buildLayout()
    {
      // A single column: every add starts a new row unless split is used.
      setLayout(new MigLayout("insets 3, wrap", "[]"));
      add(showObjectIdsBox);
      ComponentFactory.addHelpCheckBox(shortenPackagesBox, "sgx options", this, FrontendMessages.getHtml("heapwalker.shorten.packages.in.graph",
          "If selected, components of package names in the graph" +
          " are shortened to their first letter except for the last package name component. This increases the visual density" +
          " of instance nodes. For example, <tt>com.mycorp.myapp.MyClass</tt> is shortened to <tt>c.m.myapp.MyClass</tt>."));

      // split puts the label, spinner and help label on one row.
      add(new JLabel(FrontendMessages.getMessage("warning.threshold.for.opening.references.label")), "split");
      add(thresholdSpinner);
      add(new HelpLabel(FrontendMessages.getHtml("heap.walker.graph.threshold",
           "If an object has a lot of incoming or outgoing references, the graph can be visually overwhelmed " +
           "with new objects. ZendeNo asks you if you really want to open a number of references exceeding this " +
            "threshold and lets you specify the actually opened number interactively."), new JComponent[]{thresholdSpinner}));
    }
  }

  /**
   * Wraps a standalone allocation counts panel: its content panel fills the centre, load forwards
   * to its onShow and apply forwards to its shouldShow, so that panel's own load and save logic
   * runs inside this tab.
   */
  private class TimeTab extends EditorComponent
  {
    private TimeTab()
    {
      super(HeapWalkerSettingsPanel.this);
      createWalker();
      buildLayout();
    }

    private AllocationCountsSettingsPanel allocationCountsPanel;

    private void createWalker()
    {
      if (!FrontendApplication.getInstance().isSilent())
      {
        allocationCountsPanel = new AllocationCountsSettingsPanel(getFrontend());
      }
    }

    private void buildLayout()
    {
      setLayout(new BorderLayout());
      add(allocationCountsPanel.getContentPanel(), BorderLayout.CENTER);
    }

    @Override protected void load()
    {
      allocationCountsPanel.onShow();
    }

    @Override public boolean apply()
    {
      // The allocation panel's result becomes this tab's apply result, so unlike the other tabs,
      // which always return true, this one can reject.
      return allocationCountsPanel.shouldShow();
    }
  }
}
