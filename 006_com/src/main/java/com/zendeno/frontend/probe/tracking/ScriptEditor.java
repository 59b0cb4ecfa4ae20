/*
 * Edits a run-script action by delegating to a ScriptChooser. build derives a script call from the
 * trigger dialog's arguments and hands it to the chooser together with the action's script step.
 * commit has the chooser save into that same step object before the superclass commits.
 */
package com.zendeno.frontend.probe.tracking;

import com.zendeno.core.script.ScriptCall;
import com.zendeno.action.RunScriptAction;
import com.zendeno.frontend.triggers.TriggerEditDialog;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ScriptEditor extends ActionPanel {

  private ScriptChooser scriptChooser;

  public ScriptEditor(ActionEditor editor) {
    super(editor);
  }

  @Override
  public void commit() {
    RunScriptAction rs = getScript();
    scriptChooser.saveScriptStep(rs.getScriptStep());
    super.commit();
  }

  @Override
  protected void build() {
    super.build();
    RunScriptAction rs = getScript();
    // The call is rebuilt from the dialog's current arguments on every build, so argument changes
    // made elsewhere in the dialog are picked up.
    ScriptCall scriptCall = RunScriptAction.buildScriptCall(getTriggerEditor().getArguments());
    scriptChooser.setScriptStep(rs.getScriptStep(), scriptCall);
  }

  private RunScriptAction getScript() {
    return (RunScriptAction)getAction();
  }

  @Override
  protected void initCellRenderer() {
    super.initCellRenderer();
    scriptChooser = new ScriptChooser(this);
  }

  @Override
  protected JComponent createExtraComponent() {
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow, fill]", "[]"));
    panel.add(register(new JLabel("Script:")));
    panel.add(scriptChooser);
    register(panel);
    return panel;
  }

  final TriggerEditDialog getTriggerEditor() {
    return getEditor().getHost().getModel();
  }

}
