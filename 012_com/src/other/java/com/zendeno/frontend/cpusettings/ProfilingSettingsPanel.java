/*
 * Lets the user pick a profiling settings template for the selection held by
 * TemplateSettingsPanel, or open ProfilingSettingsDialog to customize that selection. It shows the
 * template's description and an HTML summary of the resulting ProfilingSettings. Choosing a combo
 * box entry copies that template onto the selection at once, so save has nothing left to write.
 * refreshTemplates rebuilds the combo model and selects the matching entry, which in turn runs
 * onTemplateSelected. The customized flag, read by the parent dialog through isCustomized, records
 * whether the selection changed since load, and Save As Template stores the selection under a new
 * or existing user template.
 */
package com.zendeno.frontend.cpusettings;

import com.zendeno.frontend.FrontendUtil;

import com.app.ui.HtmlTextPane;
import com.app.ui.MessageLabel;
import com.app.common.ui.chooser.ChooserResult;
import com.A.A.B.chooser.DialogMode;
import com.zendeno.core.comm.message.ProfilingSettings;
import com.zendeno.core.comm.message.RecordingMode;
import com.zendeno.frontend.actions2.Icons;
import com.zendeno.frontend.settings.AppServices;
import com.zendeno.frontend.classpath.PerformancePanel;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.classpath.SessionInfoSettings;
import com.zendeno.frontend.classpath.SettingsEditorBase;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

public class ProfilingSettingsPanel extends SettingsEditorBase implements ActionListener
{
   private static final String SETTINGS_ID = "zendeno.sessions.profiling.settings";

   private JButton customizeButton;
   private JButton saveAsTemplateButton;
   private JComboBox templateComboBox;
   private PerformancePanel indicatorsPanel;
   private MessageLabel descriptionArea;
   private HtmlTextPane overviewArea;
   private TemplateSettingsPanel parentFrame;
   private ProfilingTemplateList templateDialog;
   /**
    * Set by a template selection or a saved customization; cleared at the end of load.
    */
   private boolean customized;

   public ProfilingSettingsPanel(TemplateSettingsPanel parentFrame)
   {
      super(parentFrame);

      this.parentFrame = parentFrame;

      createComponents();
      layoutComponents();
      registerListeners();
   }

   public void actionPerformed(ActionEvent e)
   {
      Object source = e.getSource();

      if (source == customizeButton)
         customizeSettings();
      else if (source == saveAsTemplateButton)
         saveAsTemplate();
      else if (source == templateComboBox)
         onTemplateSelected();
   }

   public boolean isCustomized()
   {
      return customized;
   }

   protected String getSettingsKey()
   {
      return SETTINGS_ID;
   }

   protected String getTitle()
   {
      return "Profiling Settings";
   }

   /**
    * Returns true without writing, because template choices and customizations are applied to the
    * selection as soon as they happen.
    */
   public boolean save()
   {
      return true;
   }

   protected void load()
   {
      super.load();

      // refreshTemplates selects a combo entry, which fires an ActionEvent and runs
      // onTemplateSelected, and that sets customized. Resetting the flag afterwards is what makes
      // a fresh load count as unchanged.
      refreshTemplates();
      customized = false;
   }

   private void createComponents()
   {
      saveAsTemplateButton = new JButton("Save As Template", Icons.saveSmallIcon);
      customizeButton = new JButton("Customize Profiling Settings", TemplateCellRenderer.customTemplateIcon);
      templateComboBox = new JComboBox();
      templateComboBox.setRenderer(new TemplateCellRenderer());
      descriptionArea = new MessageLabel();
      // Zero minimum sizes let the layout shrink both text areas below their preferred size.
      descriptionArea.setMinimumSize(new Dimension(0, 0));
      overviewArea = new HtmlTextPane();
      overviewArea.setMinimumSize(new Dimension(0, 0));
      indicatorsPanel = new PerformancePanel();
   }

   private void layoutComponents()
   {
      // Six rows: label, combo box, buttons, description, overview and indicators. Only the
      // overview row takes extra height.
      setLayout(new MigLayout("insets 0, fillx", "[]", "[][][][][grow][]"));
      add(new JLabel("Select a profiling settings template:"), "wrap");
      // sgy button gives the combo box and both buttons the same height; wmin 0 lets the combo box
      // shrink below its preferred width.
      add(templateComboBox, "growx, sgy button, wmin 0, wrap");
      // The push gaps on both sides center the two buttons within their shared cell.
      add(customizeButton, "split 2, sgy button, gapleft push");
      add(saveAsTemplateButton, "sgy button, gapright push, wrap");
      add(createTitledPanel("Description", descriptionArea), "grow, height 150, wrap");
      add(createTitledPanel("Overview of Important Settings", overviewArea), "grow, wrap");
      add(indicatorsPanel, "growx, wrap");

      FrontendUtil.enableHelp(this, SETTINGS_ID);
   }

   private JPanel createTitledPanel(String title, JTextComponent c)
   {
      JPanel p = new JPanel(new BorderLayout());
      p.setBorder(BorderFactory.createTitledBorder(title));
      // Wrapping the text makes it fit the viewport width and scroll only vertically. Removing the
      // scroll pane's border and giving its viewport the panel's background leaves only the titled
      // border visible.
      JScrollPane scrollPane = new JScrollPane(new ScrollableContentPanel(c));
      scrollPane.setBorder(null);
      scrollPane.getViewport().setBackground(p.getBackground());
      p.add(scrollPane, BorderLayout.CENTER);
      return p;
   }

   private void registerListeners()
   {
      saveAsTemplateButton.addActionListener(this);
      customizeButton.addActionListener(this);
      templateComboBox.addActionListener(this);
   }

   private void customizeSettings()
   {
      // The dialog is owned by this template window while that window is visible, and otherwise by
      // its parent window.
      ProfilingSettingsDialog dlg = ProfilingSettingsDialog.getInstance(parentFrame.isVisible() ? parentFrame : parentFrame.getParentWindow(), parentFrame.getFrontend());

      SessionConfig2 selection = parentFrame.getSelection();
      dlg.setSelection(selection);
      dlg.setVisible(true);
      // Acts only when the dialog was not cancelled and reports saved settings. Clearing the
      // template id detaches the selection from its template before refreshTemplates picks a combo
      // entry; the indicators and overview are then rebuilt from the edited settings.
      if (!dlg.isCancelled() && dlg.isSaved())
      {
         selection.setTemplateId("");
         customized = true;
         refreshTemplates();
         refreshIndicators();
         updateIndicators();
         notifyChanged();
      }
   }

   private void refreshIndicators()
   {
      indicatorsPanel.update(parentFrame.getSelection(), null);
   }

   private void onTemplateSelected()
   {
      // The cast holds because refreshTemplates is the only code that sets this model.
      TemplateComboBoxModel model = (TemplateComboBoxModel) templateComboBox.getModel();
      descriptionArea.setText(model.getDescription());

      SessionConfig2 selection = parentFrame.getSelection();
      Object item = model.getSelectedItem();
      // A SessionInfoSettings entry is copied onto the selection, which keeps its id. The only
      // other entry, the CUSTOMIZED_ITEM string, leaves the settings untouched and clears the id.
      if (item instanceof SessionInfoSettings)
      {
         SessionInfoSettings settings = (SessionInfoSettings) item;
         settings.applyTo(selection);
         selection.setTemplateId(settings.getTemplateId());
      }
      else
         selection.setTemplateId("");

      notifyChanged();
      customized = true;
      refreshIndicators();
      updateIndicators();
   }

   /**
    * Builds one HTML table of seven label and value rows from the current selection and replaces
    * the overview text with it.
    */
   private void updateIndicators()
   {
      ProfilingSettings cpuProfilingConfig = parentFrame.getSelection().getCpuProfilingConfig();

      StringBuffer buffer = new StringBuffer("<table cellspacing=3 cellpadding=0>");
      appendRow("Method call recording", describeMethodRecording(cpuProfilingConfig), buffer);
      appendRow("CPU time measurement", describeCpuTime(cpuProfilingConfig), buffer);
      appendRow("Record service calls", describeServiceCalls(cpuProfilingConfig), buffer);
      appendRow("J2EE awareness", describeJ2ee(cpuProfilingConfig), buffer);
      appendRow("Allocation recording", describeAllocation(cpuProfilingConfig), buffer);
      appendRow("Record allocation times", yesNo(cpuProfilingConfig.isRecordAllocationTimes()), buffer);
      appendRow("Keep VM alive", yesNo(cpuProfilingConfig.isKeepVmAlive()), buffer);
      buffer.append("</table>");
      overviewArea.setText(buffer.toString());
   }

   private String yesNo(boolean value)
   {
      if (value)
         return "Yes";
      else
         return "No";
   }

   /**
    * The displayed text is whatever the mode's toString returns, as in describeCpuTime.
    */
   private String describeAllocation(ProfilingSettings cpuProfilingConfig)
   {
      return cpuProfilingConfig.getAllocationMode().toString();
   }

   /**
    * Example: with detection on and subsystem -4 on, the result is "J2EE Component detection, URL
    * splitting"; with only -4 on, it is "URL splitting"; with neither, it is "disabled".
    */
   private String describeJ2ee(ProfilingSettings cpuProfilingConfig)
   {
      StringBuffer buffer = new StringBuffer();
      if (cpuProfilingConfig.isJ2eeDetectionEnabled())
      {
         appendSeparator(buffer);
         buffer.append("J2EE Component detection");
      }
      // -4 is the URL splitting subsystem
      if (cpuProfilingConfig.isSubsystemEnabled(-4))
      {
         appendSeparator(buffer);
         buffer.append("URL splitting");
      }
      if (buffer.length() == 0)
         buffer.append("disabled");

      return buffer.toString();
   }

   /**
    * Adds ", " only when the buffer already holds text, so the first entry never gets a leading
    * comma.
    */
   private void appendSeparator(StringBuffer buffer)
   {
      if (buffer.length() > 0)
         buffer.append(", ");
   }

   /**
    * Settings that report disabled give "Disabled". Otherwise the enabled subsystems among -1 to
    * -3 are joined: for example, JDBC and JNDI on gives "JDBC calls, JNDI calls", and none on
    * gives "None".
    */
   private String describeServiceCalls(ProfilingSettings cpuProfilingConfig)
   {
      StringBuffer buffer = new StringBuffer();

      if (cpuProfilingConfig.isDisabled())
         buffer.append("Disabled");
      else
      {
         appendServiceCall(-1, "JDBC calls", buffer, cpuProfilingConfig);
         appendServiceCall(-2, "JMS calls", buffer, cpuProfilingConfig);
         appendServiceCall(-3, "JNDI calls", buffer, cpuProfilingConfig);
      }

      if (buffer.length() == 0)
         buffer.append("None");

      return buffer.toString();
   }

   private void appendServiceCall(int subsystemId, String label, StringBuffer buffer, ProfilingSettings cpuProfilingConfig)
   {
      if (cpuProfilingConfig.isSubsystemEnabled(subsystemId))
      {
         appendSeparator(buffer);
         buffer.append(label);
      }
   }

   private String describeCpuTime(ProfilingSettings cpuProfilingConfig)
   {
      return cpuProfilingConfig.getCpuTimeMode().toString();
   }

   /**
    * The recording mode is appended through its toString. The " with line number resolution"
    * suffix is added only for DYNAMIC_INSTRUMENTATION, and only when line numbers are resolved.
    */
   private String describeMethodRecording(ProfilingSettings cpuProfilingConfig)
   {
      StringBuffer buffer = new StringBuffer();

      if (cpuProfilingConfig.isDisabled())
         buffer.append("Disabled");
      else
      {
         RecordingMode recordingMode = cpuProfilingConfig.getRecordingMode();
         buffer.append(recordingMode);
         if (recordingMode == RecordingMode.DYNAMIC_INSTRUMENTATION && cpuProfilingConfig.isLineNumbersResolved())
            buffer.append(" with line number resolution");
      }

      return buffer.toString();
   }

   /**
    * For the label "Keep VM alive" and the value "No", this appends <tr><td>Keep VM
    * alive:&nbsp;&nbsp;</td><td><b>No</b></tr>.
    */
   private void appendRow(String label, String description, StringBuffer buffer)
   {
      buffer.append("<tr><td>");
      buffer.append(label);
      buffer.append(":&nbsp;&nbsp;</td><td><b>");
      buffer.append(description);
      buffer.append("</b></tr>");
   }

   /**
    * Builds a new model from the current default and user template lists on every call, so newly
    * saved templates appear. A selection without a template selects CUSTOMIZED_ITEM; otherwise its
    * template object is selected, which a non-editable combo box shows only if the model contains
    * it.
    */
   private void refreshTemplates()
   {
      SessionConfig2 selection = parentFrame.getSelection();

      AppServices services = AppServices.getInstance();
      templateComboBox.setModel(new TemplateComboBoxModel(services.getDefaultTemplates(), services.getUserTemplates()));

      SessionInfoSettings template = selection.getTemplate();
      if (template == null)
         templateComboBox.setSelectedItem(TemplateComboBoxModel.CUSTOMIZED_ITEM);
      else
         templateComboBox.setSelectedItem(template);
   }

   private void saveAsTemplate()
   {
      // The chooser dialog is created on first use and reused for later saves.
      if (templateDialog == null)
         templateDialog = new ProfilingTemplateList(parentFrame.getView());

      AppServices services = AppServices.getInstance();
      ChooserResult result = templateDialog.showDialog(DialogMode.SAVE,
            services.getUserTemplates());

      // Template edits made inside the chooser are written out even when the save itself is
      // cancelled.
      if (templateDialog.isModified())
         services.writeTemplates(result.getFile());

      if (!result.isCancelled())
      {
         SessionInfoSettings template;

         SessionInfoSettings selectedTemplate = (SessionInfoSettings) result.getSession();
         String name = result.getName();

         // A new template with a freshly generated id is created when nothing was picked or the
         // typed name differs from the picked template's name. Otherwise the picked template is
         // reused with its existing id.
         if (selectedTemplate == null || !((SessionInfoSettings) result.getSession()).getName().equals(name))
         {
            template = new SessionInfoSettings();
            template.generateId();
            template.setName(result.getName());
            services.getUserTemplates().add(template);
         }
         else
            template = selectedTemplate;

         SessionConfig2 config = parentFrame.getSelection();
         config.setTemplate(template);
         config.setTemplateId(template.getTemplateId());
      }

      // The combo box is rebuilt whenever the template list or the selection's template may have
      // changed.
      if (templateDialog.isModified() || !result.isCancelled())
      {
         refreshTemplates();
         notifyChanged();
      }
   }

   /**
    * Public entry point for reloading the combo box; TemplateSettingsPanel calls it on cancel.
    */
   public void refresh()
   {
      refreshTemplates();
   }

   /**
    * Wraps a text component so the scroll pane fits it to the viewport width and scrolls it
    * vertically. The preferred viewport size and both scroll increments come from the wrapped
    * component.
    */
   private class ScrollableContentPanel extends JPanel implements Scrollable
   {
      private JTextComponent scrollContent;

      public ScrollableContentPanel(JTextComponent scrollContent)
      {
         super(new BorderLayout());

         this.scrollContent = scrollContent;

         add(scrollContent, BorderLayout.CENTER);
      }

      public boolean getScrollableTracksViewportHeight()
      {
         return false;
      }

      public boolean getScrollableTracksViewportWidth()
      {
         return true;
      }

      public Dimension getPreferredScrollableViewportSize()
      {
         return scrollContent.getPreferredSize();
      }

      public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
      {
         return scrollContent.getScrollableBlockIncrement(visibleRect, orientation, direction);
      }

      public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
      {
         return scrollContent.getScrollableUnitIncrement(visibleRect, orientation, direction);
      }
   }
}
