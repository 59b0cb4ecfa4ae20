/*
 * Builds the tabbed settings dialog for the heap walker views. Each inner tab class owns its Swing
 * controls, copies values from one section of the session's view settings into them in load, and
 * writes them back in save. createComponents creates the seven tabs, buildTabs registers each one
 * under a localized title and a Tab key, and showTab uses that key to open the dialog on a chosen
 * page. ScaleTab supplies a shared size scale combo box, and its subclasses add further controls
 * through createScaleBox and addExtraContent.
 */
package com.zendeno.frontend.heapwalker;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.HelpButton;
import com.welneria.framework.gui.LabeledComboBox;
import com.welneria.framework.gui.LayoutGaps;
import com.welneria.framework.gui.OptionPanels;
import com.welneria.framework.gui.SettingsTab;
import com.zendeno.config.views.BiggestObjectsSettings;
import com.zendeno.config.views.ClassesViewSettings;
import com.zendeno.config.views.GeneralHeapWalkerSettings;
import com.zendeno.config.views.ReferenceViewSettings;
import com.zendeno.views.options.RetainedSizeBase;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.FrontendMessages;

import java.awt.BorderLayout;
import java.util.EnumMap;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * Session-bound settings page. getSettings exposes the general heap walker settings, while each
 * tab reads and writes its own section obtained from getViewSettings.
 */
public class HeapWalkerSettings extends SettingsPage<FrontendSession>
{
  // Component names of the instance view controls
  public static final String showObjectIdsKey = "showObjectIds";
  public static final String showDeclaringClassKey = "showDeclaringClass";
  public static final String showNullOutgoingReferencesKey = "showNullOutgoingReferences";
  public static final String thresholdTreeKey = "thresholdTree";
  public static final String compactContainersKey = "compactContainers";

  private GeneralTab generalTab;
  private ClassesTab classesTab;
  private AllocationsView allocationsTab;
  /**
   * biggestObjectsTab holds a ReferencesTab and referencesTab holds an InstancesTab; buildTabs
   * registers them under BIGGEST_OBJECTS and REFERENCES respectively.
   */
  private ReferencesTab biggestObjectsTab;
  private InstancesTab referencesTab;
  private ChronoTab chronoTab;
  private GraphTab graphTab;

  /**
   * setTabbed(true) comes before initDialog so that tabbed mode is already set when the dialog is
   * initialized.
   */
  public HeapWalkerSettings(FrontendSession session)
  {
    super(session);
    setTabbed(true);
    initDialog();
  }

  @Override
  public com.zendeno.config.views.ViewSettings getSettings()
  {
    return getViewSettings().getGeneralSettings();
  }

  /**
   * Keys for showTab. Enum order puts GRAPH before CHRONO, but the visible tab order comes from
   * the addTab sequence in buildTabs, where the time tab precedes the graph tab.
   */
  public enum Tab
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
   * Filled only by addTab. Since buildTabs registers all seven Tab values, every key maps to a
   * panel once the tabs are built; before that, get returns null.
   */
  private EnumMap<Tab, SettingsTab> tabComponents = new EnumMap<>(Tab.class);

  /**
   * Looks up the panel registered for the key, selects it, then displays the dialog, so the dialog
   * opens directly on that page.
   */
  public void showTab(Tab tab)
  {
    selectTab(tabComponents.get(tab));
    display(true);
  }

  @Override
  protected void onShow()
  {
  }

  /**
   * This page never disables the OK button; a failing tab can still report problems through its
   * save result.
   */
  @Override
  protected boolean isOkEnabled()
  {
    return true;
  }

  /**
   * Only creates the tab objects; they are not attached to the dialog until buildTabs adds them,
   * so buildTabs depends on these fields being set first.
   */
  @Override
  protected void createComponents()
  {
    super.createComponents();

    generalTab = new GeneralTab();
    classesTab = new ClassesTab();
    // The allocations page is an AllocationsView constructed with this dialog as owner, not one of
    // the inner tab classes.
    allocationsTab = new AllocationsView(this, true, false);
    biggestObjectsTab = new ReferencesTab();
    referencesTab = new InstancesTab();
    graphTab = new GraphTab();

    chronoTab = new ChronoTab();
  }

  @Override
  protected void buildTabs()
  {
    // Sets the dialog title and adds the tabs in display order. Each addTab call also records the
    // panel for showTab.
    super.buildTabs();

    setTitle(FrontendMessages.getMessage("heap.walker.view.settings.title"));
    addTab(FrontendMessages.getMessage("general.tab"), generalTab, Tab.GENERAL);
    addTab(com.zendeno.frontend.FrontendMessages.getMessage("classes.tab"), classesTab, Tab.CLASSES);
    addTab(FrontendMessages.getMessage("allocations.tab"), allocationsTab, Tab.ALLOCATIONS);
    addTab(FrontendMessages.getMessage("biggest.objects.tab"), biggestObjectsTab, Tab.BIGGEST_OBJECTS);
    addTab(FrontendMessages.getMessage("references.tab"), referencesTab, Tab.REFERENCES);
    addTab(FrontendMessages.getMessage("time.tab"), chronoTab, Tab.CHRONO);
    addTab(FrontendMessages.getMessage("graph.tab"), graphTab, Tab.GRAPH);
  }

  /**
   * Keeps the dialog's tab list and tabComponents in step; adding a panel any other way would
   * leave showTab unable to select it.
   */
  private void addTab(String title, SettingsTab panel, Tab tab)
  {
    addTabPanel(title, panel);
    tabComponents.put(tab, panel);
  }

  /**
   * Page for the two selection-related options stored in GeneralHeapWalkerSettings.
   */
  private class GeneralTab extends SettingsTab
  {
    private JCheckBox viewHelperDialogBox;
    private JCheckBox selectionStepsBox;

    private GeneralTab()
    {
      super(HeapWalkerSettings.this);
      // Checkboxes must exist before layoutPanel places them in the selection section.
      createCheckBoxes();
      layoutPanel();
    }

    @Override
    public boolean save()
    {
      // Writes both checkbox states and always reports success, since neither value can be
      // invalid.
      GeneralHeapWalkerSettings settings = getViewSettings().getGeneralSettings();
      settings.setShowViewHelperDialog(viewHelperDialogBox.isSelected());
      settings.setShowSelectionSteps(selectionStepsBox.isSelected());
      return true;
    }

    @Override
    protected void load()
    {
      GeneralHeapWalkerSettings settings = getViewSettings().getGeneralSettings();
      viewHelperDialogBox.setSelected(settings.isShowViewHelperDialog());
      selectionStepsBox.setSelected(settings.isShowSelectionSteps());
    }

    private void createCheckBoxes()
    {
      viewHelperDialogBox = new JCheckBox(FrontendMessages.getMessage("show.view.helper.dialog.for.object.sets.checkbox"));
      selectionStepsBox = new JCheckBox(FrontendMessages.getMessage("show.selection.steps.checkbox"));
    }

    private void layoutPanel()
    {
      add(createSelectionPanel());
    }

    private JPanel createSelectionPanel()
    {
      JPanel selectionPanel = createSection(FrontendMessages.getMessage("selection.steps.title"));
      // Both checkboxes join the same "sgx options" group, each with an explanatory help text
      // shown next to it.
      OptionPanels.addCheckBoxInGroup(selectionStepsBox, "sgx options", selectionPanel, FrontendMessages.getText(
          "heapwalker.show.selection", "If selected, the selection history is shown at the bottom of the heap walker. " +
          "You can also use the \"Show selection\" toolbar button to toggle the selection history."));
      OptionPanels.addCheckBoxInGroup(viewHelperDialogBox, "sgx options", selectionPanel, FrontendMessages.getText("heapwalker.show.view.helper.dialog",
          "If selected, a helper dialog is displayed each time you create a new object set that lets you choose a " +
          "suitable view depending on the results."));
      return selectionPanel;
    }

  }

  /**
   * Base page with a size scale combo box. Its constructor calls the overridable createScaleBox
   * and addExtraContent before a subclass constructor body runs. Subclass fields assigned there
   * must therefore have no initializer, or Java would reset them to their initial values after
   * this constructor returns.
   */
  private abstract class ScaleTab extends SettingsTab
  {
    private LabeledComboBox<com.zendeno.config.views.options.SizeScale> scaleBox;

    protected ScaleTab()
    {
      super(HeapWalkerSettings.this);
      createScaleBox();
      layoutScalePanel();
    }

    protected LabeledComboBox<com.zendeno.config.views.options.SizeScale> getScaleBox()
    {
      return scaleBox;
    }

    /**
     * Subclasses extend this to create their own controls, calling super first so scaleBox exists.
     */
    protected void createScaleBox()
    {
      scaleBox = new LabeledComboBox<>(com.zendeno.config.views.options.SizeScale.values());
    }

    private void layoutScalePanel()
    {
      add(createScalePanel());
      // Extra content is added after the scale panel, so subclass sections appear below the size
      // scale.
      addExtraContent(this);
    }

    protected void addExtraContent(JPanel panel)
    {
    }

    private JPanel createScalePanel()
    {
      return OptionPanels.createComboBoxPanel(getScaleTitle(), scaleBox);
    }

    /**
     * Title of the scale section; InstancesTab overrides it to label the scale as applying to
     * cumulated views.
     */
    protected String getScaleTitle()
    {
      return FrontendMessages.getMessage("size.scale.title");
    }
  }

  /**
   * Scale page with an additional classes-view options panel below the scale box.
   */
  private abstract class ScaleListTab extends ScaleTab
  {
    /**
     * No initializer on purpose: createScaleBox assigns it during the ScaleTab constructor, and an
     * initializer would overwrite it afterwards.
     */
    private ClassesViewOptionsPanel scaleList;

    protected ClassesViewOptionsPanel getScaleList()
    {
      return scaleList;
    }

    @Override
    protected void createScaleBox()
    {
      super.createScaleBox();
      // Created here rather than in a constructor because addExtraContent, which adds it, runs
      // from the ScaleTab constructor.
      scaleList = new ClassesViewOptionsPanel();
    }

    @Override
    protected void addExtraContent(JPanel panel)
    {
      // Adds to this tab directly; the panel argument is always this tab, so the result is the
      // same.
      add(scaleList);
    }
  }

  /**
   * Stores the classes view options and size scale in ClassesViewSettings.
   */
  private class ClassesTab extends ScaleListTab
  {
    @Override
    public boolean save()
    {
      ClassesViewSettings settings = getViewSettings().getClassesSettings();
      // The options panel writes its values first; the size scale is then set from the combo box.
      getScaleList().writeTo(settings);

      // The combo box returns the selected value in a wider type, so it is cast back to SizeScale
      // before storing.
      settings.setSizeScale((com.zendeno.config.views.options.SizeScale) getScaleBox().getSelectedValue());
      return true;
    }

    @Override
    protected void load()
    {
      ClassesViewSettings settings = getViewSettings().getClassesSettings();
      getScaleList().readFrom(settings);

      com.zendeno.config.views.options.SizeScale scale = settings.getSizeScale();
      getScaleBox().setSelectedValue(scale);
    }
  }

  /**
   * Edits BiggestObjectsSettings: size scale, object ids, the retained size bar and the base its
   * percentages are computed against.
   */
  private class ReferencesTab extends ScaleTab
  {
    private JCheckBox showObjectIdsBox;
    private JCheckBox retainedSizeBarBox;
    private JLabel percentageLabel;
    private LabeledComboBox<RetainedSizeBase> percentageBaseBox;

    @Override
    public boolean save()
    {
      BiggestObjectsSettings settings = getViewSettings().getBiggestObjectsSettings();
      settings.setSizeScale((com.zendeno.config.views.options.SizeScale) getScaleBox().getSelectedValue());
      settings.setShowObjectIds(showObjectIdsBox.isSelected());
      settings.setShowRetainedSizeBar(retainedSizeBarBox.isSelected());
      settings.setPercentageBase(percentageBaseBox.getSelectedValue());
      return true;
    }

    @Override
    protected void load()
    {
      BiggestObjectsSettings settings = getViewSettings().getBiggestObjectsSettings();
      getScaleBox().setSelectedValue(settings.getSizeScale());
      showObjectIdsBox.setSelected(settings.isShowObjectIds());
      retainedSizeBarBox.setSelected(settings.isShowRetainedSizeBar());
      percentageBaseBox.setSelectedValue(settings.getPercentageBase());

      // JCheckBox.setSelected fires no ActionEvent, so the listener does not run on load; this
      // call brings the percentage controls in line with the loaded state.
      updatePercentageBaseEnabled();
    }

    @Override
    protected void createScaleBox()
    {
      super.createScaleBox();

      retainedSizeBarBox = new JCheckBox(FrontendMessages.getMessage("show.retained.size.bar.in.dominator.tree.checkbox"));
      showObjectIdsBox = new JCheckBox(FrontendMessages.getMessage("show.object.ids.checkbox"));

      percentageLabel = new JLabel(FrontendMessages.getMessage("percentage.base.label"));
      percentageBaseBox = new LabeledComboBox<>(RetainedSizeBase.values());
      // The combo box's own label is blanked because percentageLabel, placed before it in the same
      // row, supplies the caption.
      percentageBaseBox.setLabelText("");

      // Re-evaluates the enabled state each time the user toggles the retained size bar checkbox.
      retainedSizeBarBox.addActionListener(e -> updatePercentageBaseEnabled());
    }

    @Override
    protected void addExtraContent(JPanel panel)
    {
      add(createReferenceTreesPanel());
    }

    private JPanel createReferenceTreesPanel()
    {
      JPanel scalePanel = GuiUtils.createTitledPanel(FrontendMessages.getMessage("reference.trees.title"));
      // One column and three rows: object ids, retained size bar, then the percentage base row.
      scalePanel.setLayout(new MigLayout("insets 0", "[]", "[][][]"));

      scalePanel.add(showObjectIdsBox, "wrap");
      scalePanel.add(retainedSizeBarBox, "wrap");
      // The percentage row is split and indented so its label and combo box sit together, visually
      // nested under the retained size bar option.
      scalePanel.add(percentageLabel, "split, gapleft " + LayoutGaps.getIndent());
      percentageBaseBox.addToPanel(scalePanel);

      return scalePanel;
    }

    // The percentage base only applies while the retained size bar is shown
    private void updatePercentageBaseEnabled()
    {
      boolean enabled = retainedSizeBarBox.isSelected();
      percentageLabel.setEnabled(enabled);
      percentageBaseBox.setComponentsEnabled(enabled);
    }
  }

  /**
   * Each call returns a new spinner starting at 0, bounded from 0 to
   * ReferenceViewSettings.MAX_THRESHOLD, with a step of 100. For example, one click up from 0
   * gives 100. InstancesTab and GraphTab each get their own instance.
   */
  private JSpinner createThresholdSpinner()
  {
    return new JSpinner(new SpinnerNumberModel(Integer.valueOf(0), Integer.valueOf(0), ReferenceViewSettings.MAX_THRESHOLD,
        Integer.valueOf(100)));
  }

  /**
   * Edits ReferenceViewSettings for the instance and reference tree views, plus the compact
   * container option shared by the reference views.
   */
  private class InstancesTab extends ScaleTab
  {
    private JCheckBox showObjectIdsBox;
    private JCheckBox showDeclaringClassBox;
    private JCheckBox showNullOutgoingReferencesBox;
    private JSpinner thresholdSpinner;
    private JCheckBox compactContainersBox;

    @Override
    public boolean save()
    {
      ReferenceViewSettings settings = getViewSettings().getReferenceSettings();
      settings.setSizeScale((com.zendeno.config.views.options.SizeScale) getScaleBox().getSelectedValue());
      settings.setShowObjectIds(showObjectIdsBox.isSelected());
      settings.setShowDeclaringClass(showDeclaringClassBox.isSelected());
      settings.setShowNullOutgoingReferences(showNullOutgoingReferencesBox.isSelected());
      // The spinner model was built with Integer values, so the value is read back as an Integer
      // and unboxed into the tree threshold.
      settings.setTreeThreshold(((Integer) GuiUtils.getSpinnerValue(thresholdSpinner)).intValue());
      settings.setCompactContainers(compactContainersBox.isSelected());

      return true;
    }

    @Override
    protected void load()
    {
      ReferenceViewSettings settings = getViewSettings().getReferenceSettings();
      getScaleBox().setSelectedValue(settings.getSizeScale());
      showObjectIdsBox.setSelected(settings.isShowObjectIds());
      showDeclaringClassBox.setSelected(settings.isShowDeclaringClass());
      showNullOutgoingReferencesBox.setSelected(settings.isShowNullOutgoingReferences());
      thresholdSpinner.setValue(settings.getTreeThreshold());
      compactContainersBox.setSelected(settings.isCompactContainers());
    }

    @Override
    protected void createScaleBox()
    {
      // Each control receives a component name from the public key constants; the object id boxes
      // of the other tabs are left unnamed.
      super.createScaleBox();

      showObjectIdsBox = new JCheckBox(FrontendMessages.getMessage("show.object.ids.checkbox"));
      showObjectIdsBox.setName(showObjectIdsKey);

      showDeclaringClassBox = new JCheckBox(FrontendMessages.getMessage("show.declaring.class.if.different.checkbox"));
      showDeclaringClassBox.setName(showDeclaringClassKey);

      showNullOutgoingReferencesBox = new JCheckBox(FrontendMessages.getMessage("show.fields.with.null.values.checkbox"));
      showNullOutgoingReferencesBox.setName(showNullOutgoingReferencesKey);

      thresholdSpinner = createThresholdSpinner();
      thresholdSpinner.setName(thresholdTreeKey);

      compactContainersBox = new JCheckBox(FrontendMessages.getMessage("compact.representation.of.collections.checkbox"));
      compactContainersBox.setName(compactContainersKey);
    }

    @Override
    protected String getScaleTitle()
    {
      return FrontendMessages.getMessage("size.scale.cumulated.views.title");
    }

    @Override
    protected void addExtraContent(JPanel panel)
    {
      add(createInstanceViewsPanel());
      add(createCommonOptionsPanel());
    }

    private JPanel createInstanceViewsPanel()
    {
      JPanel panel = createSection(FrontendMessages.getMessage("instance.views.title"));

      // Added without help text, unlike the two grouped checkboxes that follow.
      panel.add(showObjectIdsBox);
      OptionPanels.addCheckBoxInGroup(showDeclaringClassBox, "sgx options", panel, FrontendMessages.getText("heapwalker.show.declaring.classes.in.tree",
          "In the incoming and outgoing reference tree views, the declaring class of a field will be displayed as well " +
          "if it is different from the actual class or the object, for example, if the field has been declared in a superclass.<p> " +
          "Because this can add a lot of potentially distracting information to the reference trees, you can switch it off with this option. " +
          "In the reference graph, the declaring class is always displayed in the tool tip on the reference arrows.</p>"));
      OptionPanels.addCheckBoxInGroup(showNullOutgoingReferencesBox, "sgx options", panel, FrontendMessages.getText("heapwalker.show.null.outgoing.references",
          "By default, the outgoing reference view does not show fields that have a null value. Under some circumstances, it can be useful to show null values, " +
          "for example, when you want to add a filter script for a field that is null most of the time or for debugging purposes. This option works for instance fields as well as for static fields."));

      // Starts a new row with an unrelated gap and splits it, so the label, the threshold spinner
      // and its help button share one line.
      panel.add(new JLabel(FrontendMessages.getMessage("instance.block.size.checkbox")), "newline unrel, split");
      panel.add(thresholdSpinner);
      panel.add(new HelpButton(FrontendMessages.getText("heap.walker.tree.threshold", "The reference view only shows a capped number of instances. " +
          "You can add more objects with the hyperlinks at the bottom of the reference tables."), new JComponent[]{thresholdSpinner}));

      return panel;
    }

    private JPanel createCommonOptionsPanel()
    {
      JPanel panel = createSection(FrontendMessages.getMessage("common.options.title"));

      // This option goes in its own common options section because it affects the reference view
      // as a whole, not only the instance views.
      OptionPanels.addCheckBox(compactContainersBox, panel, FrontendMessages.getText("heapwalker.compact.containers",
          "Incoming references in the reference view show <b>compact paths</b> for some well-known collections with an internal reference structure. " +
          "For linked lists, the \"collection content\" reference points directly from the linked list to the list item. " +
          "If you search for paths to garbage collector roots, the found paths can be interpreted much more clearly that way.<p> " +
          "Compact paths are also shown for hash maps and tree maps. This is especially important in the cumulated incoming reference view " +
          "because the internal reference structure of those collections could fragment collection content into many blocks, thereby " +
          "preventing a comprehensive analysis of the incoming references. Also, hash maps are very common in reference chains " +
          "and the \"map key\" and \"map value\" nodes are much more descriptive than the internal structure.</p>"));

      return panel;
    }
  }

  /**
   * Graph options. It writes to the same ReferenceViewSettings object as InstancesTab but through
   * separate setters: graph object ids and the graph threshold, not the tree ones.
   */
  private class GraphTab extends SettingsTab
  {
    private JCheckBox showObjectIdsBox;
    private JCheckBox shortenPackagesBox;
    private JSpinner thresholdSpinner;

    private GraphTab()
    {
      super(HeapWalkerSettings.this);
      createGraphControls();
      layoutGraphPanel();
    }

    @Override
    public boolean save()
    {
      ReferenceViewSettings settings = getViewSettings().getReferenceSettings();
      settings.setShowObjectIdsInGraph(showObjectIdsBox.isSelected());
      settings.setShortenPackages(shortenPackagesBox.isSelected());
      // Same Integer unboxing as the tree threshold, but the value is stored as the graph
      // threshold.
      settings.setGraphThreshold(((Integer) GuiUtils.getSpinnerValue(thresholdSpinner)).intValue());
      return true;
    }

    @Override
    protected void load()
    {
      ReferenceViewSettings settings = getViewSettings().getReferenceSettings();
      showObjectIdsBox.setSelected(settings.isShowObjectIdsInGraph());
      shortenPackagesBox.setSelected(settings.isShortenPackages());
      thresholdSpinner.setValue(settings.getGraphThreshold());
    }

    private void createGraphControls()
    {
      showObjectIdsBox = new JCheckBox(FrontendMessages.getMessage("show.object.ids.checkbox"));
      shortenPackagesBox = new JCheckBox(FrontendMessages.getMessage("shorten.packages.checkbox"));
      thresholdSpinner = createThresholdSpinner();
    }

    private void layoutGraphPanel()
    {
      // One column with automatic wrapping puts each added component on its own row unless a
      // constraint splits the cell.
      setLayout(new MigLayout("insets 3, wrap", "[]"));
      add(showObjectIdsBox);
      OptionPanels.addCheckBoxInGroup(shortenPackagesBox, "sgx options", this, FrontendMessages.getText("heapwalker.shorten.packages.in.graph",
          "If selected, components of package names in the graph are shortened to their first letter " +
          "except for the last package name component. This increases the visual density of instance nodes. " +
          "For example, <tt>com.mycorp.myapp.MyClass</tt> is shortened to <tt>c.m.myapp.MyClass</tt>."));

      // split keeps the label, the spinner and the help button added after it together on a single
      // row.
      add(new JLabel(FrontendMessages.getMessage("warning.threshold.for.opening.references.label")), "split");
      add(thresholdSpinner);
      add(new HelpButton(FrontendMessages.getText("heap.walker.graph.threshold", "If an object has a lot of incoming or outgoing references, " +
          "the graph can be visually overwhelmed with new objects. ZendeNo asks you if you really want to open a number " +
          "of references exceeding this threshold and lets you specify the actually opened number interactively."),
          new JComponent[]{thresholdSpinner}));
    }

  }

  /**
   * Time settings page that delegates all loading, saving and layout to a TimeLinePanel.
   */
  private class ChronoTab extends SettingsTab
  {
    private TimeLinePanel timeLinePanel;

    private ChronoTab()
    {
      super(HeapWalkerSettings.this);
      createTimeLine();
      layoutChrono();
    }

    private void createTimeLine()
    {
      // The TimeLinePanel is only created when the application is not running headless; otherwise
      // the field stays null.
      if (!FrontendApplication.getInstance().isHeadless()) {
        timeLinePanel = new TimeLinePanel(getSession());
      }
    }

    private void layoutChrono()
    {
      setLayout(new BorderLayout());
      // The timeline's content panel fills the whole tab through BorderLayout.CENTER.
      add(timeLinePanel.getContentPanel(), BorderLayout.CENTER);
    }

    @Override
    protected void load()
    {
      timeLinePanel.loadSettings();
    }

    @Override
    public boolean save()
    {
      // Unlike the other tabs, the result comes from the timeline panel, so applySettings decides
      // whether saving succeeds.
      return timeLinePanel.applySettings();
    }
  }

}
