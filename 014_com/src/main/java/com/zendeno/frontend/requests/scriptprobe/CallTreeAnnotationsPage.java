/*
 * A script probe wizard page with one checkbox that chooses whether payloads are written straight
 * into the call tree. It loads the probe's annotatePayloads flag, or clears the box when there is
 * no probe, and stores the flag again on save. Finish is enabled from construction, and
 * getConfigWizard names PayloadInterceptionsPage instead of the base null.
 */
package com.zendeno.frontend.requests.scriptprobe;

import com.welneria.framework.gui.Dimens;
import com.welneria.framework.gui.PlainTextArea;
import com.zendeno.frontend.probes.ScriptProbeEditor;
import com.zendeno.probe.config.ScriptProbe;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class CallTreeAnnotationsPage extends ProbeConfigPage
{
   /**
    * The page key is the fully qualified class name, so it is unique for each page class.
    */
   public static final String PAGE_NAME = CallTreeAnnotationsPage.class.getName();

   private JCheckBox annotatePayloadsCheckBox;

   public CallTreeAnnotationsPage(ScriptProbeEditor editor)
   {
      super(editor, PAGE_NAME);
      setFinishEnabled(true);
   }

   @Override
   protected String getTitle()
   {
      return "Configure call tree annotations";
   }

   @Override
   public String getPageName()
   {
      return "Call tree annotations";
   }

   @Override
   protected void initComponents()
   {
      super.initComponents();

      annotatePayloadsCheckBox = new JCheckBox("Annotate payloads in call tree");
   }

   @Override
   public void loadSettings()
   {
      super.loadSettings();

      ScriptProbe probe = getProbeSettings();
      // With no probe being edited, the box starts unchecked.
      if (probe == null)
         annotatePayloadsCheckBox.setSelected(false);
      else
         annotatePayloadsCheckBox.setSelected(probe.isAnnotatePayloads());
   }

   @Override
   protected void saveSettings()
   {
      super.saveSettings();

      // Runs after the base save and writes the checkbox state as the probe's annotatePayloads
      // flag.
      getProbeSettings().setAnnotatePayloads(annotatePayloadsCheckBox.isSelected());
   }

   @Override
   protected JPanel createPanel()
   {
      // One growing column, with "wrap" starting a new row after each component. The explanation
      // text below is indented by the checkbox width so it sits under the checkbox label.
      JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]"));

      panel.add(annotatePayloadsCheckBox);
      panel.add(new PlainTextArea("By default, the call tree is annotated with links to the probe call tree view. Alternatively, you can also chose to directly annotate the payloads into the call tree"), "spanx, growx, gapleft" + Dimens.CHECKBOX_WIDTH);

      return panel;
   }

   @Override
   public String getConfigWizard()
   {
      // Returns the payload interceptions page key in place of the null from ProbeConfigPage.
      return PayloadInterceptionsPage.PAGE_NAME;
   }
}
