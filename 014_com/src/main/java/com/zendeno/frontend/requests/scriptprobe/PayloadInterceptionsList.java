/*
 * The method list of the payload interceptions page, built on MethodConfigPanelBase. It supplies a
 * PayloadScriptSelector as the editing panel for entries, a new empty MethodEntryScript when a
 * method signature is needed, and access to the owning page and its editor.
 */
package com.zendeno.frontend.requests.scriptprobe;

import com.zendeno.frontend.session.SessionAwarePanel;
import com.zendeno.frontend.split.AbstractMethodEntryPanel;
import com.zendeno.frontend.split.MethodConfigPanelBase;
import com.zendeno.frontend.split.MethodListPanelBase;
import com.zendeno.frontend.split.MethodSource;
import com.zendeno.probe.config.MethodEntryScript;
import com.zendeno.viewfilter.method.MethodSignature;

public class PayloadInterceptionsList extends MethodConfigPanelBase
{
   public PayloadInterceptionsList(PayloadInterceptionsPage owner, MethodSource methodSource, AbstractMethodEntryPanel.ResetListener resetListener)
   {
      // The base constructor takes the method source first and the owner page second, the reverse
      // of this constructor's order.
      super(methodSource, owner, resetListener);
   }

   public PayloadInterceptionsPage getPage()
   {
      // The cast holds because this class's constructor only accepts a PayloadInterceptionsPage as
      // owner.
      return (PayloadInterceptionsPage)getOwnerPanel();
   }

   protected PayloadScriptSelector createScriptSelector()
   {
      return new PayloadScriptSelector(this);
   }

   protected MethodEntryScript createMethodEntry()
   {
      return new MethodEntryScript();
   }

   /**
    * Returns the session view of the page's ScriptProbeEditor.
    */
   public SessionAwarePanel addManualEntry()
   {
      return getPage().getConfig().getSessionView();
   }

   @Override
   protected MethodListPanelBase createEntry()
   {
      // Routed through createScriptSelector, so both factory overrides build on the protected
      // helpers above.
      return createScriptSelector();
   }

   @Override
   protected MethodSignature searchClassPath()
   {
      // The new empty MethodEntryScript is returned as the MethodSignature the base class asks
      // for.
      return createMethodEntry();
   }
}
