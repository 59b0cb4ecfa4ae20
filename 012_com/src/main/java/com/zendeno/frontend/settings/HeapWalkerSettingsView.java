/*
 * Tabbed settings dialog for the heap walker with five pages: general options, classes,
 * allocations, references and time. createButtons builds the pages and layoutDialog adds them as
 * tabs in the same order as the tab id constants that showTab maps back to pages. Each page is a
 * ValidatingPanel that fills its widgets from the owner session's settings in onCreated and writes
 * them back in isInputValid. The dialog's own populateFields and applyFields do nothing.
 */
package com.zendeno.frontend.settings;

import com.zendeno.model.ConfigNode;

import com.app.ui.EnumRadioGroup;
import com.app.ui.LookAndFeelUtils;
import com.app.ui.RangeTextField;
import com.app.ui.ValidatingPanel;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.chart.options.SizeUnit;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class HeapWalkerSettingsView extends LegendModel<ProfilerWindow> {
  /**
   * Shared layout for pages that have a size unit: a size scale radio row, the common options
   * panel, an optional row that a subclass adds through addControls, and a filler that takes the
   * remaining height.
   */
  private abstract class SizeScalePanel extends ValidatingPanel {
    private EnumRadioGroup<SizeUnit> sizeScaleSelector;
    private OptionsPanel optionsPanel;

    protected SizeScalePanel() {
      // createComponents runs before layoutComponents, and both run before any subclass field
      // initializer. A subclass that overrides createComponents must call super and create its own
      // widgets there, because layout needs them. It must also not give those fields initializers,
      // which would run afterwards and overwrite them.
      super(HeapWalkerSettingsView.this);
      createComponents();
      layoutComponents();
    }

    protected EnumRadioGroup<SizeUnit> getSizeScaleSelector() {
      return sizeScaleSelector;
    }

    protected OptionsPanel getOptionsPanel() {
      return optionsPanel;
    }

    protected void createComponents() {
      optionsPanel = new OptionsPanel();
      sizeScaleSelector = new EnumRadioGroup<SizeUnit>(SizeUnit.values());
    }

    private void layoutComponents() {
      setLayout(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = gbc.gridy = 0;
      gbc.weightx = 1;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      // Rows are stacked by incrementing gridy: size scale at 0 and options at 1. addControls then
      // starts at 2 and must advance gridy past any row it adds, or the filler lands in the same
      // cell.
      add(createSizeScalePanel(), gbc);
      gbc.gridy++;
      add(optionsPanel, gbc);
      gbc.gridy++;
      addControls(this, gbc);
      gbc.weighty = 1;
      gbc.fill = GridBagConstraints.BOTH;
      add(new JPanel(), gbc);
    }

    protected void addControls(JPanel panel, GridBagConstraints gbc) {
    }

    private JPanel createSizeScalePanel() {
      JPanel panel = createOrientedBoxPanel("Size Scale", SwingConstants.HORIZONTAL);
      sizeScaleSelector.addButtonsTo(panel);
      return panel;
    }
  }

  private class ClassesPanel extends SizeScalePanel {
    private ClassesPanel() {
      super();
    }

    /**
     * Copies the options and the size unit back into the session's class view settings. Nothing
     * here can fail, so the result is always true.
     */
    public boolean isInputValid() {
      ViewSettings settings = getOwner().getSession().getClassesSettings();
      getOptionsPanel().saveSettings(settings);
      settings.setSizeScale(getSizeScaleSelector().getSelectedKey());
      return true;
    }

    protected void onCreated() {
      ViewSettings settings = getOwner().getSession().getClassesSettings();
      getOptionsPanel().loadSettings(settings);
      getSizeScaleSelector().selectKey(settings.getSizeScale());
    }
  }

  private class ReferencesPanel extends SizeScalePanel {
    private JCheckBox showObjectIdsCheckBox;

    private ReferencesPanel() {
    }

    public boolean isInputValid() {
      // Saves the same values as ClassesPanel plus the object-ID flag, but into the reference view
      // settings object.
      HeapWalkerReferencesSettings settings = getOwner().getSession().getReferencesSettings();
      settings.setSizeScale(getSizeScaleSelector().getSelectedKey());
      settings.setShowObjectIds(showObjectIdsCheckBox.isSelected());
      getOptionsPanel().saveSettings(settings);
      return true;
    }

    protected void onCreated() {
      HeapWalkerReferencesSettings settings = getOwner().getSession().getReferencesSettings();
      getSizeScaleSelector().selectKey(settings.getSizeScale());
      showObjectIdsCheckBox.setSelected(settings.isShowObjectIds());
      getOptionsPanel().loadSettings(settings);
    }

    protected void createComponents() {
      // Calls super first so the size selector and options panel exist, then creates the checkbox.
      // This runs from SizeScalePanel's constructor, before layout places the checkbox.
      super.createComponents();
      showObjectIdsCheckBox = new JCheckBox("Show object IDs");
    }

    protected void addControls(JPanel panel, GridBagConstraints gbc) {
      add(createReferencePanel(), gbc);
      gbc.gridy++;
    }

    private JPanel createReferencePanel() {
      JPanel panel = createBoxPanel("Reference Graph");
      panel.add(showObjectIdsCheckBox);
      return panel;
    }
  }

  /**
   * Embeds the plain panel of a separate graph view settings dialog and forwards loading and
   * applying to that dialog's populateFields and applyFields.
   */
  private class TimePanel extends ValidatingPanel {
    private GraphViewSettingsDialog timelinePanel;

    private TimePanel() {
      super(HeapWalkerSettingsView.this);
      createTimelinePanel();
      layoutPanel();
    }

    private void createTimelinePanel() {
      // In a headless application no embedded dialog is built and timelinePanel stays null.
      if (!FrontendApplication.getInstance().isHeadless())
        timelinePanel = new GraphViewSettingsDialog(getOwner());
    }

    private void layoutPanel() {
      setLayout(new BorderLayout());
      add(timelinePanel.getPlainPanel(), BorderLayout.CENTER);
    }

    protected void onCreated() {
      timelinePanel.populateFields();
    }

    public boolean isInputValid() {
      // Unlike the other pages defined in this class, this one can report false, through the
      // embedded dialog's result.
      return timelinePanel.applyFields();
    }
  }

  private class GeneralPanel extends ValidatingPanel {
    private JCheckBox showViewHelperDialogCheckBox;
    private JCheckBox showSelectionStepsCheckBox;
    private RangeTextField timeoutField;

    private GeneralPanel() {
      super(HeapWalkerSettingsView.this);
      createComponents();
      layoutComponents();
    }

    /**
     * Writes both checkboxes, then the timeout, to the session's heap walker view settings. The
     * timeout must parse as a whole number, so text such as 12.5 or an empty field throws. In that
     * case the checkbox values are still saved and the page still reports valid.
     */
    public boolean isInputValid() {
      HeapWalkerViewSettings settings = getOwner().getSession().getHeapWalkerViewSettings();
      settings.setShowViewHelperDialog(showViewHelperDialogCheckBox.isSelected());
      settings.setShowSelectionSteps(showSelectionStepsCheckBox.isSelected());
      try {
        settings.setTimeout(Integer.parseInt(timeoutField.getText()));
      } catch (NumberFormatException e) {
        // invalid input keeps the previous timeout
      }
      return true;
    }

    protected void onCreated() {
      HeapWalkerViewSettings settings = getOwner().getSession().getHeapWalkerViewSettings();
      showViewHelperDialogCheckBox.setSelected(settings.isShowViewHelperDialog());
      showSelectionStepsCheckBox.setSelected(settings.isShowSelectionSteps());
      timeoutField.setText(String.valueOf(settings.getTimeout()));
    }

    private void createComponents() {
      showViewHelperDialogCheckBox = new JCheckBox("Show view helper dialog for new object sets");
      showSelectionStepsCheckBox = new JCheckBox("Show selection steps");
      timeoutField = new RangeTextField(5);
    }

    private void layoutComponents() {
      setLayout(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = gbc.gridy = 0;
      gbc.weightx = 1;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      add(createSelectionStepsPanel(), gbc);
      gbc.gridy++;
      add(createTimeoutsPanel(), gbc);
      gbc.gridy++;
      gbc.weighty = 1;
      gbc.fill = GridBagConstraints.BOTH;
      add(new JPanel(), gbc);
    }

    private JPanel createSelectionStepsPanel() {
      JPanel panel = createBoxPanel("Selection Steps");
      panel.add(showSelectionStepsCheckBox);
      panel.add(showViewHelperDialogCheckBox);
      return panel;
    }

    private JPanel createTimeoutsPanel() {
      JPanel panel = LookAndFeelUtils.createTitledPanel("Timeouts");
      panel.setLayout(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = gbc.gridy = 0;
      gbc.anchor = GridBagConstraints.WEST;
      // Label, field and unit sit in columns 0 to 2. Only the unit column has weight, so the field
      // keeps its preferred width and the spare space goes to the right.
      panel.add(new JLabel("Timeout for long operations: "), gbc);
      gbc.gridx = 1;
      panel.add(timeoutField, gbc);
      gbc.gridx = 2;
      gbc.weightx = 1;
      panel.add(new JLabel(" s"), gbc);
      return panel;
    }
  }

  private GeneralPanel generalPanel;

  private ClassesPanel classesPanel;

  private AllocationSettingsPanel allocationsPanel;

  private ReferencesPanel referencesPanel;

  private TimePanel timePanel;


  private static final String heapWalkerSettingsId = "zendeno.views.heapwalker.viewSettings";


  /**
   * Tab ids accepted by showTab; any other value selects no page.
   */
  public static final int generalTab = 1;
  public static final int classesTab = 2;
  public static final int allocationsTab = 3;
  public static final int referencesTab = 4;
  public static final int timeTab = 5;

  public HeapWalkerSettingsView(ProfilerWindow owner) {
    super(owner);
    setUseTabs(true);
    buildDialog();
  }

  protected String getSettingsId() {
    return heapWalkerSettingsId;
  }

  public ConfigNode getSettingsObject() {
    return getOwner().getSession().getHeapWalkerViewSettings();
  }

  /**
   * Selects the page for the given id and then sets suppress-select in every case, including an
   * unknown id.
   */
  public void showTab(int tabId) {
    switch (tabId) {
    case generalTab:
      selectPage(generalPanel);
      break;
    case classesTab:
      selectPage(classesPanel);
      break;
    case allocationsTab:
      selectPage(allocationsPanel);
      break;
    case referencesTab:
      selectPage(referencesPanel);
      break;
    case timeTab:
      selectPage(timePanel);
      break;
    }
    setSuppressSelect(true);
  }
  
  protected void populateFields() {
  }

  protected boolean applyFields() {
    return true;
  }

  protected void createButtons() {
    super.createButtons();
    // The pages are built here and layoutDialog adds them as tabs, so this must run first. The
    // allocations page gets true as its second argument, where the allocations monitor dialog
    // passes false.
    generalPanel = new GeneralPanel();
    classesPanel = new ClassesPanel();
    allocationsPanel = new AllocationSettingsPanel(this, true);
    referencesPanel = new ReferencesPanel();
    timePanel = new TimePanel();
  }

  protected void layoutDialog() {
    super.layoutDialog();
    setTitle("Heap Walker View Settings");
    addTab("General", generalPanel);
    addTab("Classes", classesPanel);
    addTab("Allocations", allocationsPanel);
    addTab("References", referencesPanel);
    addTab("Time", timePanel);
  }
}
