/*
 * Wizard page for a method-invocation trigger that edits the list of intercepted methods and
 * whether recursive calls are ignored. initialize creates the method panel and checkbox, onInit
 * loads them from the dialog's trigger, and onPrepare stores them back. createContent stacks a
 * label, the growing method list and the checkbox. describeMethods summarizes the current list as
 * one common signature.
 */
package com.zendeno.frontend.trigger;

import com.zendeno.a.methodscript.MethodList;
import com.zendeno.trigger2.MethodInvocationTrigger;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.config.intercept.methods.MethodInterceptPanel;
import com.zendeno.frontend.triggers.TriggerEditDialog;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class InterceptedMethodsEditor extends TriggerEditor2 {

  private static final String className = InterceptedMethodsEditor.class.getName();

  private MethodInterceptPanel methodList;
  private JCheckBox ignoreRecursiveBox;

  public InterceptedMethodsEditor(TriggerEditDialog model) {
    super(model, className);
  }

  @Override
  protected String getHeading() {
    return "Specify the intercepted methods";
  }

  @Override
  public String createTitleLabel() {
    return "Specify methods";
  }

  @Override
  public void onInit() {
    super.onInit();
    // With no session frame the class-list refresh is skipped, but the fields are still loaded
    // below.
    final FrontendFrame frame = getModel().getSession();
    if (frame != null) {
      final ProfilingSessionController sessionControl = frame.getSessionControl();
      // refresh the class list while a session is running
      if (sessionControl.isRunning()) {
        sessionControl.requestClassList();
      }
    }
    MethodInvocationTrigger settings = getSettings();
    // onInit reads the fields built in initialize, so initialize must have run before this
    // is called.
    methodList.setItems(settings.getMethods());
    ignoreRecursiveBox.setSelected(settings.isIgnoreRecursiveCalls());
  }

  @Override
  protected void onPrepare() {
    MethodInvocationTrigger settings = getSettings();
    settings.setMethods(methodList.getItems());
    settings.setIgnoreRecursiveCalls(ignoreRecursiveBox.isSelected());
  }

  private MethodInvocationTrigger getSettings() {
    return (MethodInvocationTrigger)getModel().getTrigger();
  }

  @Override
  protected void initialize() {
    super.initialize();
    methodList = new MethodInterceptPanel(getModel());
    ignoreRecursiveBox = new JCheckBox("Ignore recursive calls");
  }

  @Override
  protected JPanel createContent() {
    // A related gap follows the label, and the middle row grows, so extra height goes to the
    // method list.
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]rel[grow][]"));
    panel.add(new JLabel("Intercepted methods:"));
    panel.add(methodList, "grow");
    panel.add(ignoreRecursiveBox);
    return panel;
  }

  public String describeMethods() {
    // Reads the panel's current items, so the result reflects edits not yet written to the trigger
    // by onPrepare.
    return MethodList.commonSignature(methodList.getItems());
  }

}
