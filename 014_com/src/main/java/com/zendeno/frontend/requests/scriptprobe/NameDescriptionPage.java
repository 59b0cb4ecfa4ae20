/*
 * The wizard page for the probe's name and description. It has two undoable text fields that are
 * filled from the edited probe, or emptied when there is none, and trimmed when saved. Validation
 * requires a name through validateField before the base validation runs. The page hides the base
 * help link and shows its own Quick Help text instead.
 */
package com.zendeno.frontend.requests.scriptprobe;

import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.SectionHeaderPanel;
import com.welneria.framework.gui.undo.UndoableTextField;
import com.zendeno.frontend.probes.ScriptProbeEditor;
import com.zendeno.probe.config.ScriptProbe;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class NameDescriptionPage extends ProbeConfigPage
{
   public static final String PAGE_NAME = NameDescriptionPage.class.getName();
   /**
    * These keys are set as component names on the two text fields.
    */
   public final static String NAME_FIELD_KEY = "probeName";
   public final static String DESCRIPTION_FIELD_KEY = "probeDescription";

   private JTextField nameField;
   private JTextField descriptionField;

   public NameDescriptionPage(ScriptProbeEditor editor)
   {
      super(editor, PAGE_NAME);
   }

   @Override
   protected String getTitle()
   {
      return "Describe Your Script Probe";
   }

   @Override
   public String getPageName()
   {
      return "Name and description";
   }

   @Override
   protected void initComponents()
   {
      super.initComponents();

      nameField = new UndoableTextField();
      nameField.setName(NAME_FIELD_KEY);

      descriptionField = new UndoableTextField();
      descriptionField.setName(DESCRIPTION_FIELD_KEY);

      // helpLink belongs to the base class, so it can only be hidden after super.initComponents.
      helpLink.setVisible(false);
   }

   @Override
   public void loadSettings()
   {
      super.loadSettings();

      ScriptProbe probe = getProbeSettings();
      // Without a probe, both fields are set to empty text rather than keeping earlier contents.
      if (probe == null)
      {
         nameField.setText("");
         descriptionField.setText("");
      }
      else
      {
         nameField.setText(probe.getName());
         descriptionField.setText(probe.getDescription());
      }
   }

   @Override
   protected void saveSettings()
   {
      super.saveSettings();

      ScriptProbe probe = getProbeSettings();
      // Only the stored values are trimmed. For example, "  My probe " is stored as "My probe",
      // while the field still holds the spaces.
      probe.setName(nameField.getText().trim());
      probe.setDescription(descriptionField.getText().trim());
   }

   @Override
   public boolean validate()
   {
      // Short-circuits: the base validate only runs once the name field passes the check labelled
      // "name".
      return validateField(PAGE_NAME, nameField, "name") && super.validate();
   }

   @Override
   protected JPanel createPanel()
   {
      // A label column and a growing field column. In the rows, "unrel" puts an unrelated gap
      // after the intro text, and "push" takes the spare height so Quick Help stays at the bottom.
      JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]unrel[][]push[][]"));

      panel.add(new PlainTextArea("Please enter a short name and optionally a longer description to characterize your script probe."), "spanx, growx");
      panel.add(new JLabel("Name:"));
      panel.add(nameField, "growx");
      panel.add(new JLabel("Description:"));
      panel.add(descriptionField, "growx");
      panel.add(new SectionHeaderPanel("Quick Help"), "spanx, growx");
      panel.add(new HtmlTextPane("<html>A script probe intercepts selected methods and adds payload strings to the call tree. " +
                                 "The payload strings are created by scripts that use the intercepted method parameters." +
                                 "<br><br>For more flexible custom probes, see the \"Custom probes\" tab next to the \"Script probes\" tab."), "spanx, growx");

      return panel;
   }
}
