/*
 * The last script probe wizard page. It only shows a completion message, disables Back and
 * relabels Finish as OK, and it loads or saves no settings of its own.
 */
package com.zendeno.frontend.requests.scriptprobe;

import com.welneria.framework.gui.PlainTextArea;
import com.zendeno.frontend.probes.ScriptProbeEditor;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class FinishedPage extends ProbeConfigPage
{
   /**
    * Private here, while the other pages expose their page name constants publicly.
    */
   private static final String PAGE_NAME = FinishedPage.class.getName();

   public FinishedPage(ScriptProbeEditor editor)
   {
      super(editor, PAGE_NAME);
   }

   @Override
   public String getPageName()
   {
      return "Finished";
   }

   @Override
   protected String getTitle()
   {
      return "Script probe configuration completed";
   }

   @Override
   protected void initComponents()
   {
      super.initComponents();

      // backButton and finishButton are base class fields. They are changed after
      // super.initComponents, which is where the base sets up the page.
      backButton.setEnabled(false);

      finishButton.setText("OK");
   }

   @Override
   protected JPanel createPanel()
   {
      JPanel panel = new JPanel(new MigLayout("fillx, insets 0"));

      PlainTextArea text = new PlainTextArea();
      text.setText("The script probe configuration has been completed successfully. " +
                        "If you click OK, the script probe will be updated in the list of script probes.\n\n" +
                        "If the session is currently active, the new profiling settings have to be applied " +
                        "before the script probe becomes visible in the probes section.");
      // "wmin 0" gives the text area a minimum width of zero, so the layout may narrow it with the
      // panel, and "growx" makes it fill the width.
      panel.add(text, "growx, wmin 0");

      return panel;
   }
}
