/*
 * The editing panel for a single interception entry. It titles the script area and limits script
 * classes through a ScriptClassFilter built on ProbeScript. It takes its JDK and override
 * providers from the ScriptProbeEditor, reached by going from owner list to page to editor.
 */
package com.zendeno.frontend.requests.scriptprobe;

import com.welneria.editor.runtime.provider.EnvironmentProvider;
import com.welneria.editor.runtime.provider.ValueProvider;
import com.welneria.editor.source.ClassFilter;
import com.welneria.editor.source.ClassReference;
import com.welneria.editor.source.ScriptClassFilter;
import com.welneria.framework.gui.listedit.EditList;
import com.zendeno.agent.scripts.ProbeScript;
import com.zendeno.frontend.split.MethodConfigPanelBase;
import com.zendeno.frontend.split.MethodListPanelBase;
import com.zendeno.probe.config.MethodEntryScript;
import com.zendeno.export.JdkInstallation;
import com.zendeno.launch.JdkOverrideMode;

public class PayloadScriptSelector extends MethodListPanelBase<MethodEntryScript>
{
   public PayloadScriptSelector(PayloadInterceptionsList owner)
   {
      super(owner);
   }

   protected PayloadInterceptionsList getOwner()
   {
      // Must call super's applySelectionColors. The override below returns getOwner(), so calling
      // this.applySelectionColors here would recurse without end.
      return (PayloadInterceptionsList)super.applySelectionColors();
   }

   @Override
   protected EnvironmentProvider<JdkInstallation> getSplitValueType()
   {
      // Both provider getters take the chain owner list, then page, then ScriptProbeEditor, and
      // depend on getOwner for the first step.
      return getOwner().getPage().getConfig().getJdkProvider();
   }

   @Override
   protected ValueProvider<JdkOverrideMode> getSplitValueSource()
   {
      return getOwner().getPage().getConfig().getOverrideProvider();
   }

   @Override
   protected String getTitle()
   {
      return "Payload creation script:";
   }

   @Override
   protected ClassFilter getScriptClassFilter()
   {
      return new ScriptClassFilter(ProbeScript.class, true);
   }

   @Override
   protected ClassReference getSplitMode()
   {
      // Always returns ClassReference.DEFAULT.
      return ClassReference.DEFAULT;
   }

   @Override
   protected MethodConfigPanelBase applySelectionColors()
   {
      return getOwner();
   }

   @Override
   protected EditList getList()
   {
      // The owning PayloadInterceptionsList itself serves as the EditList.
      return getOwner();
   }
}
