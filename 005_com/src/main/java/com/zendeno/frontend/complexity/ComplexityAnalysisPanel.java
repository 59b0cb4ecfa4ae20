/*
 * Hosts the complexity view as four named cards (help, start-recording prompt, stop-recording
 * prompt and graph) and picks which one to show from the recording state and the data held by the
 * GraphPanel. Data reaches the graph either from a loaded snapshot through loadRecordings or from
 * the agent through requestData, and both go through showGraph, which hands it to the GraphPanel
 * on the Swing thread and then switches to the graph card. A listener on the parent page's record
 * action shows the stop card and drops old data when recording starts. The configuration action is
 * created in preBuild because the help card built in layoutComponents reads it through
 * getGraphView.
 */
package com.zendeno.frontend.complexity;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.zendeno.core.base.AgentConnection;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.calltree.request.RecordAllocationRequest;
import com.zendeno.core.snapshot.ComplexityData;
import com.zendeno.core.snapshot.SnapshotReader;
import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.statistics.ui.AbstractStatisticsView;
import com.zendeno.frontend.statistics.ui.LabeledButtonPanel;
import com.zendeno.frontend.statistics.ui.ToolbarPanel;
import com.zendeno.frontend.sections.CallTracerListener;
import com.zendeno.frontend.sections.CpuView;
import com.zendeno.frontend.sections.ViewAvailability;
import com.zendeno.frontend.sections.ViewType;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.complexity.action.EditComplexityConfigAction;
import com.zendeno.frontend.complexity.action.RecordComplexityAction;
import com.zendeno.frontend.table.bar.ObjectViewPanel;
import com.zendeno.settings.SessionConfig2;

import java.util.List;

public class ComplexityAnalysisPanel extends AbstractStatisticsView<FrontendContext> implements BasePanel.ContentHost<FrontendContext>, CallTracerListener {
   /**
    * Card keys; addCard and showCard below pass the same strings as literals, so both must stay
    * equal.
    */
   private static final String HELP_TAB = "help";
   private static final String START_RECORDING_TAB = "startRecording";
   private static final String STOP_RECORDING_TAB = "stopRecording";
   private static final String GRAPH_TAB = "graph";
   private LabeledButtonPanel startButton;
   private LabeledButtonPanel stopButton;
   private GraphPanel dataManager;
   private EditComplexityConfigAction graphView;
   /**
    * Result of the last SET_COMPLEXITY_RECORD command; volatile so a read on another thread sees
    * the latest write.
    */
   private volatile AgentConnection.ExecutionResult pendingRequest;

   /**
    * Static because it runs inside the super(...) argument list, before the instance exists; it
    * turns snapshot support on in the view's availability policy and passes that object as the
    * detail column.
    */
   private static DetailColumn<FrontendContext> createSettings(CpuView cpuView) {
      ViewAvailability availability = (ViewAvailability)cpuView.getPolicy().getAvailability();
      availability.setSnapshotDisabled(false);
      return availability;
   }

   public ComplexityAnalysisPanel(CpuView cpuView) {
      super(cpuView, createSettings(cpuView));
      this.setPolicy(ViewType.COMPLEXITY_ANALYSIS);
   }

   public CpuView getParentPage() {
      return (CpuView)super.getParentGroup();
   }

   public RecordComplexityAction getSettings() {
      return this.getParentPage().getComplexityAction();
   }

   public EditComplexityConfigAction getGraphView() {
      return this.graphView;
   }

   /**
    * Copies the recorded entries into the snapshot only while the record action is active and the
    * graph holds data; otherwise the snapshot is left unchanged.
    */
   public void applyComplexityData(GcSnapshot store) {
      if (this.getSettings().isActive()) {
         ComplexityData data = this.dataManager.getData();
         if (data != null) {
            store.setComplexityEntries(data.getEntries());
         }
      }

   }

   /**
    * A non-empty list goes through showGraph, which is deferred to the Swing thread and switches
    * cards; an empty list only sets the empty data directly, so the current card stays.
    */
   public void loadRecordings(GcSnapshot snapshot) {
      List entries = snapshot.getComplexityEntries();
      ComplexityData data = new ComplexityData();
      if (entries.size() > 0) {
         data.getEntries().addAll(entries);
         this.showGraph(data);
      } else {
         this.dataManager.setData(data);
      }

   }

   @Override
   public void onActivate() {
      super.onActivate();
      if (((FrontendContext)this.getOwner()).getRecordingState().isRecording()) {
         if (this.dataManager.getData().getEntries().size() == 0) {
            this.requestData();
         } else {
            this.showCard("graph");
         }
      } else {
         this.dataManager.clear();
         this.showEmptyCard();
      }

   }

   @Override
   protected void preBuild() {
      super.preBuild();
      // Must exist before layoutComponents, since the ComplexityHelpPanel constructor reads it
      // through getGraphView.
      this.graphView = new EditComplexityConfigAction(this);
   }

   @Override
   protected void buildComponents() {
      super.buildComponents();
      RecordComplexityAction settings = this.getSettings();
      this.startButton = new LabeledButtonPanel(this, settings, FrontendMessages.getMessage("press.button.prefix"), CpuMessages.getString("press.record.complexity.suffix"));
      this.stopButton = new LabeledButtonPanel(this, settings, CpuMessages.getString("press.stop.record.complexity.prefix"), CpuMessages.getString("press.stop.record.complexity.suffix"));
      this.dataManager = new GraphPanel(this.getParentPage());
   }

   @Override
   protected void layoutComponents() {
      super.layoutComponents();
      this.addCard(new ComplexityHelpPanel(this), "help");
      this.addCard(this.startButton, "startRecording");
      this.addCard(this.stopButton, "stopRecording");
      // The graph card refreshes the GraphPanel before its own refresh so the wrapper draws
      // current data.
      this.addCard(new ObjectViewPanel<FrontendContext>(this, this.dataManager) {
         @Override
         public void refresh() {
            ComplexityAnalysisPanel.this.dataManager.refresh();
            super.refresh();
         }

         @Override
         protected boolean useBackground() {
            return false;
         }
      }, "graph");
      this.applyBorder();
   }

   @Override
   protected ToolbarPanel createCalculatorPanel() {
      return new ComplexityHelpPanel(this);
   }

   @Override
   protected void bindListeners() {
      super.bindListeners();
      // "record" turning true shows the stop card and clears the previous run; "recording"
      // disables the configuration action while it is true. Both casts expect a non-null Boolean
      // new value.
      this.getSettings().addPropertyChangeListener((e) -> {
         String property = e.getPropertyName();
         if (property.equals("record") && (Boolean)e.getNewValue()) {
            this.showCard("stopRecording");
            this.dataManager.clear();
         } else if (property.equals("recording")) {
            boolean setColumns = (Boolean)e.getNewValue();
            this.graphView.setEnabled(!setColumns);
         }

      });
   }

   @Override
   protected void addToolBarItems(ToolBarBuilder toolBar) {
      super.addToolBarItems(toolBar);
      toolBar.addPlainButton(this.graphView, ToolBarBuilder.PRIORITY_LOW);
      toolBar.addPlainButton(this.getSettings(), ToolBarBuilder.PRIORITY_LOW);
   }

   @Override
   protected void addMenuItems(MenuBuilder menu) {
      super.addMenuItems(menu);
      menu.addAction(this.graphView, MenuBuilder.PRIORITY_LOW);
      menu.addAction(this.getSettings(), MenuBuilder.PRIORITY_LOW);
      menu.addSpacer(MenuBuilder.PRIORITY_HIGH);
   }

   @Override
   public boolean accepts(SnapshotReader.RecordedState what) {
      return this.dataManager.accepts(what);
   }

   public AgentConnection.ExecutionResult getRecordingRequest() {
      return this.pendingRequest;
   }

   /**
    * Sends the flag to the agent and keeps the returned result for getRecordingRequest.
    */
   public void setRecording(boolean recording) {
      this.pendingRequest = ((FrontendContext)this.getOwner()).getConnection().execute(CommandType.SET_COMPLEXITY_RECORD, new RecordAllocationRequest(recording));
   }

   /**
    * Queued with SwingUtils.runLater so the data change and card switch happen on the Swing event
    * thread, whichever thread delivers the data.
    */
   private void showGraph(ComplexityData data) {
      SwingUtils.runLater(() -> {
         this.dataManager.setData(data);
         this.showCard("graph");
      });
   }

   /**
    * Asks the agent for GET_COMPLEXITY_DATA with no argument, expecting a ComplexityData, and
    * passes the reply to showGraph.
    */
   public void requestData() {
      ((FrontendContext)this.getOwner()).getConnection().execute(CommandType.GET_COMPLEXITY_DATA, null, ComplexityData.class, this::showGraph);
   }

   @Override
   protected void showEmptyCard() {
      // Shows the start card when complexity settings are enabled in the session config, and the
      // help card otherwise. The record action is enabled only when the frontend is not recording,
      // and the configuration action is always enabled here.
      this.showCard(this.isRecording() ? "startRecording" : "help");
      this.getSettings().setEnabled(!((FrontendContext)this.getOwner()).getRecordingState().isRecording());
      this.graphView.setEnabled(true);
   }

   /**
    * Stores the state, then rebuilds the empty card unless the graph card is visible, so shown
    * data is not replaced.
    */
   public void setRecordingEnabled(boolean enable) {
      ((FrontendContext)this.getOwner()).getRecordingState().setRecording(enable);
      if (!this.getCurrentCardName().equals("graph")) {
         this.showEmptyCard();
      }

   }

   /**
    * Reads the session's complexity settings, not the live recording state; returns false when
    * there is no session config.
    */
   private boolean isRecording() {
      SessionConfig2 sessionConf = ((FrontendContext)this.getOwner()).getSessionConf();
      return sessionConf != null && sessionConf.getComplexitySettings().isEnabled();
   }

   @Override
   public BasePanel<FrontendContext> getDataPanel() {
      return this.dataManager;
   }

   @Override
   public FilterSectionPanel getParentGroup() {
      return this.getParentPage();
   }
}
