/*
 * Non-collapsible settings panel for the call tracer view. The trace limit and unprofiled-call
 * option are read from and written to the frontend's session config. Time display, signature and
 * class name options go to the session's thread view settings instead. Layout stacks three
 * sections: a titled trace recording panel wrapping a CallTraceLimitPanel, a time display
 * selector, and a method display group with two check boxes. Saving always returns true.
 */
package com.zendeno.frontend.settings2;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.HelpText;
import com.welneria.framework.gui.SegmentedSelector;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.views.ThreadViewSettings;
import com.zendeno.config.views.ViewBase;
import com.zendeno.settings.option.RelativeMode;
import com.zendeno.frontend.FrontendContext;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class CallTracerSettings extends DetailViewBase<FrontendContext> {
   /**
    * Equals the component name set on the trace recording panel in createTraceRecordingPanel.
    */
   public static final String traceRecordingKey = "traceRecordingPanel";
   private CallTraceLimitPanel traceRecordingOptions;
   private SegmentedSelector<RelativeMode> timeDisplay;
   private JCheckBox showSignature;
   private JCheckBox showClassNames;

   public CallTracerSettings(FrontendContext frontend) {
      super(frontend);
      this.setCollapsible(false);
      this.buildUi();
   }

   public ThreadViewSettings getThreadViewSettings() {
      return this.getSessionSettings().getThreadView();
   }

   @Override
   protected void loadSettings() {
      ThreadViewSettings settings = this.getThreadViewSettings();
      // Values come from two sources: trace recording values live in the session config, display
      // values in the thread view settings.
      SessionConfig sessionConf = this.getFrontend().getSessionConf();
      this.traceRecordingOptions.setLimit(sessionConf.getMaxCallTraces());
      this.traceRecordingOptions.setRecordUnprofiled(sessionConf.isRecordUnprofiledCalls());
      this.timeDisplay.setSelectedValue(settings.getTimeDisplay());
      this.showSignature.setSelected(settings.isShowSignature());
      this.showClassNames.setSelected(settings.isShowClassNames());
   }

   @Override
   protected boolean saveSettings() {
      ThreadViewSettings settings = this.getThreadViewSettings();
      SessionConfig sessionConf = this.getFrontend().getSessionConf();
      sessionConf.setMaxCallTraces(this.traceRecordingOptions.getLimit());
      sessionConf.setRecordUnprofiledCalls(this.traceRecordingOptions.isRecordUnprofiled());
      settings.setTimeDisplay(this.timeDisplay.getSelectedValue());
      settings.setShowSignature(this.showSignature.isSelected());
      settings.setShowClassNames(this.showClassNames.isSelected());
      return true;
   }

   @Override
   protected void createComponents() {
      super.createComponents();
      this.timeDisplay = new SegmentedSelector<>(RelativeMode.values());
      this.showSignature = new JCheckBox("Show signature");
      this.showClassNames = new JCheckBox("Show class names in method nodes");
      // Built with no trigger component and the initially-enabled flag set to false.
      this.traceRecordingOptions = new CallTraceLimitPanel(null, false);
   }

   @Override
   protected void layoutContent() {
      super.layoutContent();
      this.setTitle("Call Tracer View Settings");
      JPanel panel = this.getContentPanel();
      panel.add(this.createTraceRecordingPanel());
      panel.add(this.createTimeDisplayPanel());
      panel.add(this.createMethodDisplayPanel());
   }

   private JPanel createTraceRecordingPanel() {
      JPanel panel = EditorUiUtils.createTitledPanel("Trace Recording");
      panel.setLayout(new BorderLayout());
      // "Center" is the value of BorderLayout.CENTER, so the limit panel fills the titled panel.
      panel.add(this.traceRecordingOptions, "Center");
      panel.setName("traceRecordingPanel");
      return panel;
   }

   private JPanel createTimeDisplayPanel() {
      return HelpText.titled("Time Display", this.timeDisplay);
   }

   private JPanel createMethodDisplayPanel() {
      JPanel panel = this.createGroupPanel("Method Display");
      panel.add(this.showSignature);
      panel.add(this.showClassNames);
      return panel;
   }

   /**
    * The returned view settings do not carry the trace limit values, which are stored in the
    * session config.
    */
   @Override
   public ViewBase getSettings() {
      return this.getThreadViewSettings();
   }
}
