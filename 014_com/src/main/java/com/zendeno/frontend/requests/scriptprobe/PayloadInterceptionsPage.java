/*
 * The wizard page listing the intercepted methods, each paired with a payload script.
 * initComponents creates the list that createPanel places. loadSettings asks a connected session
 * for its classes and fills the list from the probe, or with an empty list when there is none.
 * validate rejects an empty list, and saveSettings stores the entries as the probe's methods.
 * onShow later selects an entry the editor has left pending.
 */
package com.zendeno.frontend.requests.scriptprobe;

import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.SectionHeaderPanel;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.split.MethodListPanelBase;
import com.zendeno.frontend.probes.ScriptProbeEditor;
import com.zendeno.probe.config.MethodEntryScript;
import com.zendeno.probe.config.ScriptProbe;

import java.awt.EventQueue;
import java.util.Collections;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class PayloadInterceptionsPage extends ProbeConfigPage
{
   public static final String PAGE_NAME = PayloadInterceptionsPage.class.getName();

   private PayloadInterceptionsList interceptionList;

   public PayloadInterceptionsPage(ScriptProbeEditor editor)
   {
      super(editor, PAGE_NAME);
   }

   @Override
   protected String getTitle()
   {
      return "Specify the payload interceptions";
   }

   @Override
   public String getPageName()
   {
      return "Payload interceptions";
   }

   @Override
   public void loadSettings()
   {
      super.loadSettings();

      ScriptProbeEditor editor = getConfig();

      // Classes are requested only when the editor has a session and that session's profiling
      // controller is connected. Otherwise the list is filled without the request.
      if (editor.hasSession() == true)
      {
         ProfilingController controller = editor.getSession().getProfilingController();

         if (controller.isConnected() == true)
            controller.requestClasses();
      }

      ScriptProbe probe = getProbeSettings();
      if (probe == null)
         interceptionList.setEntries(Collections.<MethodEntryScript>emptyList());
      else
         interceptionList.setEntries(probe.getMethods());
   }

   @Override
   public boolean validate()
   {
      // With zero entries, requireEntries is called with the list and validation fails without
      // reaching the base validate.
      if (interceptionList.getEntries().size() == 0)
      {
         requireEntries("payload interceptions", interceptionList);
         return false;
      }
      return super.validate();
   }

   @Override
   protected void saveSettings()
   {
      super.saveSettings();

      // Writes the list entries as the probe's methods after the base class saves.
      getProbeSettings().setMethods(interceptionList.getEntries());
   }

   @Override
   protected void initComponents()
   {
      super.initComponents();

      ScriptProbeEditor editor = getConfig();

      // The editor is passed as the MethodSource, and no reset listener is given.
      interceptionList = new PayloadInterceptionsList(this, editor, null);
   }

   @Override
   protected JPanel createPanel()
   {
      JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]"));

      panel.add(new JLabel("Intercepted methods:"));
      // "grow, push" lets the list take the space left over by the other rows.
      panel.add(interceptionList, "grow, push");
      panel.add(new SectionHeaderPanel("Quick Help"), "growx");
      panel.add(new HtmlTextPane("Use the current object (<tt>null</tt> for static methods) as well as the method parameters " +
                                 "to construct and return a payload string. <p>" +
                                 "Probe events, probe call tree and probe hot spots will be shown for these payloads."),
                                 "spanx, growx");
      // The help component starts a new row with a paragraph gap above it.
      panel.add(createHelpComponent(PAGE_NAME), "newline para");

      return panel;
   }

   @Override
   public void onShow()
   {
      super.onShow();

      // an entry handed over by the editor is consumed once and selected in the list
      EventQueue.invokeLater(() ->
      {
         MethodEntryScript script = getConfig().getPendingEntry();
         if (script != null)
         {
            getConfig().setPendingEntry((MethodEntryScript)null);

            interceptionList.selectAndRefresh(script);
            ((MethodListPanelBase)interceptionList.getSplitControl().getCurrentPanel()).refresh();
         }
      });
   }
}
