/*
 * Builds a settings tab that shows and edits the service-call recording and J2EE options of the
 * ProfilingSettings held by the dialog's current selection. load copies each option into a Swing
 * control, and save writes each one back. Before overwriting an option, save passes its new and
 * previous value to a record helper. The two J2EE checkboxes drive updateEnabledState, so the URL
 * controls are usable only when both detection and URL splitting are on. The constructor must
 * create the components before laying them out and registering listeners, because those steps use
 * the fields it fills.
 */
package com.zendeno.frontend.cpusettings;

import com.zendeno.frontend.FrontendUtil;

import com.app.ui.LookAndFeelUtils;
import com.app.ui.MessageLabel;
import com.zendeno.core.comm.message.ProfilingSettings;
import com.zendeno.frontend.classpath.SettingsEditorBase;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * Settings tab for service-call recording and J2EE awareness. It edits the ProfilingSettings of
 * the dialog's current selection.
 */
public class SubsystemsPanel extends SettingsEditorBase implements ActionListener
{
   /**
    * Help key passed to FrontendUtil.enableHelp for this whole panel.
    */
   private static final String SETTINGS_ID = "zendeno.sessions.profiling.subsystems";

   /**
    * Built once in createComponents. load fills these controls and save reads them, so the set of
    * controls handled by the two methods must stay the same.
    */
   private MessageLabel serviceCallsDescription;
   private JCheckBox jdbcCheckBox;
   private JCheckBox jmsCheckBox;
   private JCheckBox jndiCheckBox;
   private JCheckBox showFilteredServiceCallsCheckBox;
   private JCheckBox showOutsideUrlsCheckBox;
   private JSpinner maxServiceCallsSpinner;
   private JCheckBox j2eeDetectCheckBox;
   private MessageLabel servletsDescription;
   private JCheckBox splitUrlCheckBox;
   private JTextField retainedParametersField;
   private MessageLabel urlDescription;

   public SubsystemsPanel(ProfilingSettingsDialog dlg)
   {
      super(dlg);

      createComponents();
      layoutComponents();
      registerListeners();
   }

   /**
    * Only the two checkboxes registered in registerListeners change other controls' state; an
    * event from any other source is ignored.
    */
   public void actionPerformed(ActionEvent e)
   {
      Object source = e.getSource();
      if (source == splitUrlCheckBox || source == j2eeDetectCheckBox)
         updateEnabledState();
   }

   /**
    * Always returns true; nothing is validated. Each option goes to a record helper as the new
    * value followed by the old one, and is written only afterwards, because once the setter has
    * run the getter would return the new value.
    */
   public boolean save()
   {
      ProfilingSettings cpuProfilingConfig = getDialog().getSelection().getCpuProfilingConfig();

      // subsystem ids: -1 JDBC, -2 JMS, -3 JNDI, -4 URL splitting
      recordBoolean(jdbcCheckBox.isSelected(), cpuProfilingConfig.isSubsystemEnabled(-1));
      cpuProfilingConfig.setSubsystemEnabled(-1, jdbcCheckBox.isSelected());

      recordBoolean(jmsCheckBox.isSelected(), cpuProfilingConfig.isSubsystemEnabled(-2));
      cpuProfilingConfig.setSubsystemEnabled(-2, jmsCheckBox.isSelected());

      recordBoolean(jndiCheckBox.isSelected(), cpuProfilingConfig.isSubsystemEnabled(-3));
      cpuProfilingConfig.setSubsystemEnabled(-3, jndiCheckBox.isSelected());

      recordBoolean(showFilteredServiceCallsCheckBox.isSelected(), cpuProfilingConfig.isShowFilteredServiceCalls());
      cpuProfilingConfig.setShowFilteredServiceCalls(showFilteredServiceCallsCheckBox.isSelected());

      recordBoolean(showOutsideUrlsCheckBox.isSelected(), cpuProfilingConfig.isShowOutsideUrls());
      cpuProfilingConfig.setShowOutsideUrls(showOutsideUrlsCheckBox.isSelected());

      // The cast assumes the spinner holds an Integer, which is the type SpinnerNumberModel uses
      // for its default value and for the int that load boxes into it.
      int maxServiceCalls = (Integer) maxServiceCallsSpinner.getValue();
      recordInt(maxServiceCalls, cpuProfilingConfig.getMaxServiceCalls());
      cpuProfilingConfig.setMaxServiceCalls(maxServiceCalls);

      recordBoolean(j2eeDetectCheckBox.isSelected(), cpuProfilingConfig.isJ2eeDetectionEnabled());
      cpuProfilingConfig.setJ2eeDetectionEnabled(j2eeDetectCheckBox.isSelected());

      recordBoolean(splitUrlCheckBox.isSelected(), cpuProfilingConfig.isSubsystemEnabled(-4));
      cpuProfilingConfig.setSubsystemEnabled(-4, splitUrlCheckBox.isSelected());

      // The text is stored as typed. The hint label asks for comma-separated names, but nothing
      // here splits or trims the text.
      recordString(retainedParametersField.getText(), cpuProfilingConfig.getRetainedParameters());
      cpuProfilingConfig.setRetainedParameters(retainedParametersField.getText());

      return true;
   }

   /**
    * Reads the same options that save writes, so a save straight after a load records no changes.
    */
   protected void load()
   {
      ProfilingSettings cpuProfilingConfig = getDialog().getSelection().getCpuProfilingConfig();

      jdbcCheckBox.setSelected(cpuProfilingConfig.isSubsystemEnabled(-1));
      jmsCheckBox.setSelected(cpuProfilingConfig.isSubsystemEnabled(-2));
      jndiCheckBox.setSelected(cpuProfilingConfig.isSubsystemEnabled(-3));
      showFilteredServiceCallsCheckBox.setSelected(cpuProfilingConfig.isShowFilteredServiceCalls());
      showOutsideUrlsCheckBox.setSelected(cpuProfilingConfig.isShowOutsideUrls());
      maxServiceCallsSpinner.setValue(cpuProfilingConfig.getMaxServiceCalls());
      j2eeDetectCheckBox.setSelected(cpuProfilingConfig.isJ2eeDetectionEnabled());
      splitUrlCheckBox.setSelected(cpuProfilingConfig.isSubsystemEnabled(-4));
      retainedParametersField.setText(cpuProfilingConfig.getRetainedParameters());

      // Calling setSelected from code does not fire ActionEvents, so actionPerformed never runs
      // during loading and the enabled state has to be recomputed here.
      updateEnabledState();
   }

   private void createComponents()
   {
      serviceCallsDescription = new MessageLabel();
      serviceCallsDescription.setText("Service calls are annotated into the call tree and can be selected as a hot spot type in the CPU hot spots view.\n");
      jdbcCheckBox = new JCheckBox("JDBC calls");
      jmsCheckBox = new JCheckBox("JMS calls");
      jndiCheckBox = new JCheckBox("JNDI calls");
      showFilteredServiceCallsCheckBox = new JCheckBox("Show service calls from classes that are not included by the filter settings");
      showOutsideUrlsCheckBox = new JCheckBox("Show request URLs that are outside the displayed call tree");
      // Six sets the width of the spinner's text field in columns; it does not limit the number of
      // digits.
      maxServiceCallsSpinner = createSpinner(6);
      j2eeDetectCheckBox = new JCheckBox("Detect J2EE components");
      servletsDescription = new MessageLabel();
      servletsDescription.setText("Servlets, JSPs and EJBs are available as aggregation levels in views that display call trees.\n");
      splitUrlCheckBox = new JCheckBox("Split call tree for each request URL");
      retainedParametersField = new JTextField();
      urlDescription = new MessageLabel();
      urlDescription.setText("URLs are displayed as method nodes in the call trees and can be selected as a hot spot type in the CPU hot spots view. By default," +
            " all request parameters are discarded from the URL.\n");
   }

   private JSpinner createSpinner(int columns)
   {
      // Starts from the default model (value 0, step 1) and adds only a lower bound of 1, with no
      // upper bound, so the editor refuses values below 1.
      SpinnerNumberModel model = new SpinnerNumberModel();
      model.setMinimum(1);
      JSpinner spinner = new JSpinner(model);
      ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setColumns(columns);
      return spinner;
   }

   private void layoutComponents()
   {
      // With wrap and no column constraints, each added panel gets its own row; fillx together
      // with growx stretches both panels to the full width.
      setLayout(new MigLayout("insets 0, wrap, fillx"));
      add(createRecordingPanel(), "growx");
      add(createJ2eePanel(), "growx");

      FrontendUtil.enableHelp(this, SETTINGS_ID);
   }

   private void registerListeners()
   {
      j2eeDetectCheckBox.addActionListener(this);
      splitUrlCheckBox.addActionListener(this);
   }

   private JPanel createRecordingPanel()
   {
      JPanel recordingPanel = LookAndFeelUtils.createTitledPanel("Record Service Calls");
      recordingPanel.setLayout(new MigLayout("insets 0, fillx"));
      recordingPanel.add(serviceCallsDescription, "growx, wrap");
      // split keeps the three service checkboxes in one cell until the wrap on the JNDI checkbox
      // ends the row.
      recordingPanel.add(jdbcCheckBox, "split");
      recordingPanel.add(jmsCheckBox);
      recordingPanel.add(jndiCheckBox, "wrap");
      // The label and the spinner share one row and are aligned on their text baseline.
      recordingPanel.add(new JLabel("Maximum number of recorded service calls per call stack:"), "split, ay base");
      recordingPanel.add(maxServiceCallsSpinner, "ay base, wrap");
      recordingPanel.add(showFilteredServiceCallsCheckBox, "wrap");
      return recordingPanel;
   }

   private Component createJ2eePanel()
   {
      JPanel j2eePanel = LookAndFeelUtils.createTitledPanel("J2EE Awareness");
      // Seven rows. The para gap separates the detection block from the URL block, the fourth row
      // aligns the parameter label and field on their baseline, and the zero gap keeps the comma
      // hint directly under the field.
      j2eePanel.setLayout(new MigLayout("insets 0", "[grow]", "[][]para[][al base]0[][][]"));
      j2eePanel.add(j2eeDetectCheckBox, "wrap");
      // The dependent items are indented by checkWidth relative to the checkboxes they depend on.
      j2eePanel.add(servletsDescription, "growx, wrap, gapleft " + checkWidth);
      j2eePanel.add(splitUrlCheckBox, "wrap");
      j2eePanel.add(LookAndFeelUtils.bindEnabled(new JLabel("Retained request parameters:"), retainedParametersField), "split, gapleft " + checkWidth);
      // The id lets the hint label below take the same x position as this field.
      j2eePanel.add(retainedParametersField, "id txtUrlRetainedParameters, growx, wrap");
      j2eePanel.add(LookAndFeelUtils.bindEnabled(new JLabel("(parameter names separated by commas)"), retainedParametersField),
            "x txtUrlRetainedParameters.x, wrap");
      j2eePanel.add(showOutsideUrlsCheckBox, "wrap, gapleft " + checkWidth);
      j2eePanel.add(urlDescription, "growx, wrap, gapleft " + checkWidth);
      return j2eePanel;
   }

   /**
    * Example: with detection on and splitting off, the split checkbox stays usable but the
    * parameter field, the outside-URL checkbox and the URL description are disabled. With
    * detection off, all four are disabled, and each checkbox keeps its selected value. The
    * servlets description is never disabled.
    */
   private void updateEnabledState()
   {
      boolean j2eeEnabled = j2eeDetectCheckBox.isSelected();
      splitUrlCheckBox.setEnabled(j2eeEnabled);
      boolean urlEnabled = j2eeEnabled && splitUrlCheckBox.isSelected();
      retainedParametersField.setEnabled(urlEnabled);
      showOutsideUrlsCheckBox.setEnabled(urlEnabled);
      urlDescription.setEnabled(urlEnabled);
   }
}
