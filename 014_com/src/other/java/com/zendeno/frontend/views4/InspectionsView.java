/*
 * Lists every inspection definition, grouped by inspection type, in an item list on the left of a
 * horizontal split, with the list's content panel on the right. Each inspection object is built
 * lazily by reflection. visitInspections reaches only those already created, so enabling controls
 * and recomputing calculation status never instantiates anything. Status comes from whether the
 * snapshot data cache contains an inspection's key, and it is recomputed on reset and on hide.
 * runInspection, by contrast, looks an inspection up by definition and creates it if needed before
 * asking it to calculate.
 */
package com.zendeno.frontend.views4;

import com.welneria.framework.gui.CenteredLabelPanel;
import com.welneria.framework.lazy.LazyValue;
import com.welneria.framework.gui.list.ItemListView;
import com.welneria.framework.gui.list.LazyItem;
import com.welneria.framework.gui.list.ListItem;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.jidesoft.swing.JideSplitPane;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.frontend.heapwalker.HeapSelection;
import com.zendeno.frontend.heapwalker.SnapshotDataCache;
import com.zendeno.frontend.views.heapwalker.base.HeapWalkerView;
import com.zendeno.frontend.objectset.panel.ObjectSetPanel;
import com.zendeno.frontend.heap.actions2.ViewAction;
import com.zendeno.frontend.inspection.type.CalculationStatus;
import com.zendeno.frontend.inspection.type.InspectionDefinition;
import com.zendeno.frontend.inspection.type.InspectionGroupNode;
import com.zendeno.frontend.inspection.type.InspectionType;
import com.zendeno.frontend.inspection.options.BaseInspection;

import java.awt.Color;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public class InspectionsView extends ObjectSetPanel {
  public static final String TAB_NAME = "inspections";

  /**
   * Built in createButtons; createContentPanel and every visitor walk dereference it, so they work
   * only after createButtons has run.
   */
  private ItemListView inspectionList;

  public InspectionsView(HeapWalkerView owner) {
    super(owner, true);
  }

  @Override
  protected ViewAction createAction() {
    return getOwner().getInspectionsAction();
  }

  @Override
  protected void createButtons() {
    super.createButtons();
    // The list is created after the base buttons exist, so it is ready before the content panel
    // asks for its components.
    inspectionList = createBoxPanel();
    // Hidden because this view returns no use action and no menu models.
    getUseButton().setVisible(false);
    getMenuButton().setVisible(false);
  }

  private ItemListView createBoxPanel() {
    ItemListView itemListView = new ItemListView(50, null);

    // ArrayListMultimap keeps definitions in declaration order within each type and allows many
    // definitions under one type.
    Multimap<InspectionType, InspectionEntry> boxesPerGroup = ArrayListMultimap.create();
    for (InspectionDefinition inspectionDefinition : InspectionDefinition.values()) {
      boxesPerGroup.put(inspectionDefinition.getType(),
                        new InspectionEntry(inspectionDefinition, new LazyValue<>(() -> {
                          try {
                            // getConstructor finds only a public constructor taking exactly
                            // (InspectionDefinition, InspectionsView), so each inspection class
                            // must declare one.
                            return (BaseInspection)inspectionDefinition.getInspectionClass().getConstructor(InspectionDefinition.class,
                                                                        InspectionsView.class)
                              .newInstance(inspectionDefinition,
                                         InspectionsView.this);
                          }
                          catch (Exception e) {
                            // Any reflective failure is rethrown unchecked, so it surfaces at the
                            // first read of the lazy value, for example from runInspection.
                            throw new RuntimeException(e);
                          }
                        })));
    }

    // Groups are added in InspectionType declaration order. A type with no definitions still gets
    // a group, because Multimap.get returns an empty collection rather than null.
    for (InspectionType inspectionTypes : InspectionType.values()) {
      itemListView.addItem(new InspectionGroupNode(inspectionTypes, boxesPerGroup.get(inspectionTypes)));
    }
    itemListView.setEmptyComponent(new CenteredLabelPanel("Please choose an inspection"));
    return itemListView;
  }

  @Override
  protected void addBoxButtons(Box buttonsBox) {
    super.addBoxButtons(buttonsBox);
    buttonsBox.add(new JLabel("Available Inspections:"));
  }

  @Override
  protected JPanel createContentPanel() {
    JPanel contentPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[grow]"));
    contentPanel.setBackground(Color.WHITE);
    JideSplitPane splitPanel = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
    // Horizontal scrolling is turned off, so the list scrolls only vertically.
    JScrollPane scrollPane = new JScrollPane(inspectionList.getListComponent());
    scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.getViewport().setBackground(Color.WHITE);
    splitPanel.addPane(scrollPane);
    JPanel contentScrollPane = inspectionList.getContentPanel();
    contentScrollPane.setBorder(UIManager.getBorder("ScrollPane.border"));
    splitPanel.addPane(contentScrollPane);
    splitPanel.setProportionalLayout(true);
    // With proportional layout the single value 0.4 gives the list 40% of the width and the
    // content the remaining 60%, and that ratio is kept on resize.
    splitPanel.setProportions(PANE_PROPORTIONS);
    splitPanel.setOpaque(true);
    splitPanel.setBackground(Color.WHITE);
    splitPanel.setContinuousLayout(true);
    contentPanel.add(splitPanel, "grow");
    return contentPanel;
  }

  @Override
  protected Action createUseAction() {
    return null;
  }

  @Override
  protected MenuBuilder createPrimaryModel() {
    return null;
  }

  @Override
  protected MenuBuilder createSecondaryModel() {
    return null;
  }

  @Override
  public ExportableView getSelectionSteps() {
    return null;
  }

  public void startProgress() {
    // This is the snapshot data cache despite its name. It may be null, and then every created
    // inspection is marked NONE.
    final SnapshotDataCache currentView = getOwner().getContext().getCurrentView();
    visitInspections(inspection -> {
      final CalculationStatus calculationStatus;
      // An inspection whose key is cached becomes CALCULATED, and any other becomes NONE. For
      // example, a null cache or a missing key both yield NONE.
      if (currentView != null && currentView.contains(inspection.getKey())) {
        calculationStatus = CalculationStatus.CALCULATED;
      }
      else {
        calculationStatus = CalculationStatus.NONE;
      }
      inspection.setCalculationStatus(calculationStatus);
    });
  }

  public void visitInspections(InspectionVisitor visitor) {
    // A null visitor makes the walk a no-op.
    if (visitor != null) {
      for (ListItem listItem : inspectionList.getItems()) {
        if (listItem instanceof InspectionEntry) {
          InspectionEntry inspection = (InspectionEntry)listItem;
          // Checking isCreated before getValue keeps the walk from instantiating inspections that
          // were never opened.
          if (inspection.isCreated()) {
            visitor.visit((BaseInspection)inspection.getValue());
          }
        }
      }
    }
  }

  /**
   * Change the enabled state of the controls.
   *
   * @param enabled indicates whether the controls should be enabled or disabled
   */
  @Override
  public void setControlsEnabled(boolean enabled) {
    super.setControlsEnabled(enabled);
    visitInspections(inspection -> inspection.setEnabled(enabled));
  }

  /**
   * Updates the calculation status of all created inspections.
   */
  @Override
  public void resetAction(boolean wait) {
    super.resetAction(wait);
    // After the base reset, statuses are re-derived from the cache, because cached results may
    // have changed.
    startProgress();
  }

  /**
   * Enables the controls and resets the inspection list.
   *
   * @param detail passed on to the superclass
   */
  @Override
  public void refreshState(HeapSelection detail) {
    super.refreshState(detail);
    setControlsEnabled(true);
    // The controls are enabled before the list is reset, so any inspections shown afterwards start
    // out enabled.
    inspectionList.reset();
  }

  /**
   * Updates the calculation status of all created inspections.
   */
  @Override
  public void onHide() {
    super.onHide();
    // Recomputes statuses on hide so each created inspection matches the cache when the view is
    // shown again.
    startProgress();
  }

  /**
   * Run a given inspection.
   *
   * @param inspectionDefinition the inspection to run
   * @param action             action for which the inspection should be calculated
   */
  public void runInspection(InspectionDefinition inspectionDefinition, ViewAction action) {
    // findInspection calls getValue, so this creates the inspection if it has not been created
    // yet.
    BaseInspection inspection = findInspection(inspectionDefinition);
    if (inspection != null) {
      inspection.calculate(action);
    }
    else {
      // Reached only when no entry in the list carries this definition.
      IconLoader.showMessage(this, "Cannot find inspection " + inspectionDefinition, null, 0);
    }
  }

  private BaseInspection findInspection(InspectionDefinition inspectionDefinition) {
    for (ListItem listItem : inspectionList.getItems()) {
      if (listItem instanceof InspectionEntry) {
        InspectionEntry inspection = (InspectionEntry)listItem;
        // Compares by identity and returns the first entry that matches.
        if (inspection.inspection == inspectionDefinition) {
          return (BaseInspection)inspection.getValue();
        }
      }
    }
    return null;
  }

  /**
   * List entry whose title is the definition's toString. It keeps the definition so findInspection
   * can match on it, and it wraps the lazily built inspection.
   */
  private static class InspectionEntry extends LazyItem<BaseInspection> {

    private InspectionDefinition inspection;

    public InspectionEntry(InspectionDefinition inspection, LazyValue<? extends BaseInspection> baseInspection) {
      super(inspection.toString(), baseInspection);
      this.inspection = inspection;
    }
  }

  /**
   * Callback applied by visitInspections to each inspection that has already been created.
   */
  private interface InspectionVisitor {
    void visit(BaseInspection boxes);
  }

  private static final double[] PANE_PROPORTIONS = new double[] {0.4};
}
