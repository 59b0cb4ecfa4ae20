/*
 * Builds and runs the header panel of an allocation view: a label naming the recorded allocations,
 * an aggregation level combo box, and displays for the call tree root, removed nodes and view
 * filters taken from the owner's call tree view. The constructor creates the components, lays them
 * out, then adds the only listener. A change in the combo box reloads and recalculates the owner
 * unless the application is silent or the owner is already calculating, and the owner is notified
 * of the change either way.
 */
package com.zendeno.frontend.allocation3;

import com.welneria.framework.gui.ContainerPanel;
import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.LabelPanel;
import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.zendeno.core.base.AgentType;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.messages.LivenessMode;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.allocation.AllocationClassResolver;
import com.zendeno.frontend.d.display.AggregationLevelComboBox;
import com.zendeno.frontend.allocation2.Messages2;
import com.zendeno.frontend.calltree2.AsyncTrackingPanel;
import com.zendeno.frontend.views.common.calltree.CallTreeRootSelector;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.calltree2.RemovalDisplayPanel;
import com.zendeno.frontend.calltree2.ViewFilterDisplay;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Panel that shows the current allocation view selection together with the aggregation level,
 * the call tree root, removed nodes and view filters.
 */
public class AllocationSelectionPanel extends JPanel implements ActionListener {

   /**
    * Read from Messages2 once, when the class is initialised.
    */
   public static final String RECORDED_ALLOCATIONS_LABEL = Messages2.getMessage("recorded.allocations.label");

   /**
    * Name given to the inner label of the selection panel.
    */
   public static final String SELECTION_LABEL_NAME = "selectionLabel";

   private AllocationViewBase owner;

   private ContainerPanel container;

   private LabelPanel label;

   private AggregationLevelComboBox aggregationBox;

   private CallTreeRootSelector rootSelector;

   private RemovalDisplayPanel removedNodesSelector;

   private ViewFilterDisplay filtersSelector;

   /**
    * Registered with this panel during layout and unregistered by refresh.
    */
   private AsyncTrackingPanel presenter;

   /**
    * Builds the selection label. Without a JFR agent the result is the liveness, an optional time
    * part, the recording settings label and the type label, joined by ", "; with a JFR agent it is
    * the type label alone, so typeLabel "All classes" yields "All classes".
    */
   public static String formatLabel(LivenessMode liveness, String typeLabel, boolean showTime, FrontendContext model) {
      StringBuilder result = new StringBuilder();
      boolean jfrMode = model.getSessionInfo().getAgentType() == AgentType.JFR;

      if (!jfrMode) {
         result.append(liveness);
         // The time is added only when requested, the session is not offline and the application
         // is not in screencast mode.
         if (showTime &&
             !model.getSessionInfo().isOffline() &&
             !FrontendApplication.isScreencast()) {
            result.append(" ");
            result.append(FrontendMessages.getMessage("at.0.time.label", model.getTimeInfo().getFormattedTime()));
         }

         result.append(", ");
         AllocationClassResolver.appendRecordingLabel(result, model.getSessionConf().getRecordingSettings());
         result.append(", ");
      }

      result.append(typeLabel);

      return result.toString();
   }

   /**
    * Empty until setSelection is first called.
    */
   private String selectionName = "";

   public AllocationSelectionPanel(AllocationViewBase owner, ContainerPanel container) {
      this.owner = owner;
      this.container = container;

      createComponents();
      layoutComponents();
      addListeners();
   }

   public String getLabelText() {
      return label.getLabel().getText();
   }

   public CallTreeRootSelector getRootSelector() {
      return rootSelector;
   }

   public RemovalDisplayPanel getRemovedNodesSelector() {
      return removedNodesSelector;
   }

   public ViewFilterDisplay getFiltersSelector() {
      return filtersSelector;
   }

   /**
    * Passes the key to the combo box's selectLevel and returns its result.
    */
   public boolean hasAggregation(String key) {
      return aggregationBox.selectLevel(key);
   }

   public void selectAggregation(AggregationLevel level) {
      aggregationBox.setSelectedItem(level);
   }

   public void setAggregationEnabled(boolean enabled) {
      aggregationBox.setEnabled(enabled);
   }

   /**
    * The time is shown in the label only when the session is not auto-updating; the raw selection
    * text is kept separately for getSelectionName.
    */
   public void setSelection(String selection, LivenessMode liveness) {
      label.getLabel().setText(formatLabel(liveness, selection, !((FrontendContext) owner.getContext()).getSessionConf().isAutoUpdate(),
                                           (FrontendContext) owner.getContext()));
      this.selectionName = selection;
   }

   // Implementation of ActionListener

   @Override
   public void actionPerformed(ActionEvent ev) {
      // Only events from the aggregation box are handled; the owner hears about the change even
      // when no reload is started.
      if (ev.getSource() == aggregationBox) {
         if (!FrontendApplication.getInstance().isSilent() && !owner.isCalculating()) {
            openSelection();
         }
         owner.onAggregationChanged();
      }
   }

   public String getSelectionName() {
      return selectionName;
   }

   public AggregationLevel getAggregation() {
      return (AggregationLevel) aggregationBox.getSelectedItem();
   }

   public void refresh() {
      presenter.unregister();
   }

   private void createComponents() {
      label = new LabelPanel();
      label.getLabel().setName(SELECTION_LABEL_NAME);

      // The combo box is told whether the owner's view panel has components and uses the
      // aggregation model of the owner's session.
      aggregationBox = new AggregationLevelComboBox(true, owner.getViewPanel().hasComponents());
      aggregationBox.setModel(owner.getSession().getAggregationModel());

      CallTreeView model = resolveModel();

      // All three displays are bound to the same call tree view chosen by resolveModel.
      rootSelector = new CallTreeRootSelector((FrontendContext) owner.getContext(), model.getSiteFilter(), true);
      removedNodesSelector = new RemovalDisplayPanel(model.getRemovalDisplay(), true);
      filtersSelector = new ViewFilterDisplay(model, true);
      presenter = new AsyncTrackingPanel(owner, (FrontendContext) owner.getContext());
   }

   // Uses the owner if it is a call tree view itself, otherwise the call tree view of the session.
   private CallTreeView resolveModel() {
      CallTreeView model;
      if (owner instanceof CallTreeView) {
         model = (CallTreeView) owner;
      } else {
         model = owner.getSession().getCallTreeView();
      }
      return model;
   }

   private void layoutComponents() {
      // Two columns, wrapping after each row: a label in the first and a growing component in the
      // second; hidemode 3 removes hidden components from the layout.
      setLayout(new MigLayout(SwingUtils.largeInsetsSpec(Edge.TOP) + ", wrap, hidemode 3", "[][grow]"));
      add(new JLabel(RECORDED_ALLOCATIONS_LABEL));
      add(label, "growx, h " + ThemeColors.ROW_HEIGHT);
      // The change link runs the change action of the owner's allocations view.
      label.setLink(new HyperlinkButton(FrontendMessages.getMessage("change.link.label"), owner.getAllocationsView().getChangeAction()));

      add(new JLabel(FrontendMessages.getMessage("aggregation.level.label")), "newline");
      add(aggregationBox, "growx, split, sgy dropdown");

      // The panel puts itself into the container before the root, removed nodes and filter rows
      // are added.
      container.add(this);
      add(SwingUtils.bindState((Component) new JLabel(FrontendMessages.getMessage("call.tree.root.label")), (JComponent) rootSelector), "newline");
      add(rootSelector, "growx, h " + ThemeColors.ROW_HEIGHT);
      add(SwingUtils.bindState((Component) new JLabel(FrontendMessages.getMessage("removed.nodes.label")), (JComponent) removedNodesSelector), "newline");
      add(removedNodesSelector, "growx, h " + ThemeColors.ROW_HEIGHT);
      add(SwingUtils.bindState((Component) new JLabel(FrontendMessages.getMessage("call.tree.view.filters.label")), (JComponent) filtersSelector), "newline");
      add(filtersSelector, "growx, h " + ThemeColors.ROW_HEIGHT);

      presenter.register(this);

      setEnabled(false);
   }

   private void addListeners() {
      aggregationBox.addActionListener(this);
   }

   /**
    * Shows the wait cursor on the owner's view panel, then calls reload(false, false) and starts
    * recalculation; the cursor is not reset here.
    */
   private void openSelection() {
      owner.getViewPanel().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      owner.reload(false, false);
      owner.recalculate();
   }

}
