/*
 * The base class of the script probe wizard pages. It links each page to its ScriptProbeEditor and
 * gives subclasses the probe being edited, which can be null. getConfigWizard returns null unless
 * a page overrides it.
 */
package com.zendeno.frontend.requests.scriptprobe;

import com.zendeno.frontend.configwizard.WizardPanel;
import com.zendeno.frontend.probes.ScriptProbeEditor;
import com.zendeno.probe.config.ScriptProbe;

public abstract class ProbeConfigPage extends WizardPanel
{
   protected ProbeConfigPage(ScriptProbeEditor editor, String pageName)
   {
      super(editor, pageName);
   }

   public ScriptProbeEditor getConfig()
   {
      return (ScriptProbeEditor)getHelper();
   }

   protected ScriptProbe getProbeSettings()
   {
      // May return null. The loadSettings methods of the pages handle that case.
      return getConfig().getProbeSet();
   }

   public String getConfigWizard()
   {
      return null;
   }
}
