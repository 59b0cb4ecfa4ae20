/*
 * Groups the editor panels used to edit one type of trigger in the trigger edit dialog. The static
 * create method maps each TriggerType to its concrete subclass. init must be called before
 * getEditors, close or the getters: it stores the dialog, builds the four shared editor panels,
 * and then asks the subclass for the panel array to show. The base class accepts any selectors in
 * isValid and, when closed, selects the output editor in the dialog.
 */
package com.zendeno.frontend.triggers;

import com.zendeno.frontend.settings.triggers.editors.OutputEditor;
import com.zendeno.frontend.settings.triggers.editors.SettingsEditor;
import com.zendeno.frontend.settings.triggers.editors.StateEditor;
import com.zendeno.frontend.settings.triggers.editors.TimerEditor;
import com.zendeno.frontend.settings.triggers.editors.TriggerEditorPanel;
import com.zendeno.frontend.settings.triggers.types.CpuThresholdEditor;
import com.zendeno.frontend.settings.triggers.types.HeapThresholdEditor;
import com.zendeno.frontend.settings.triggers.types.JvmStartEditor;
import com.zendeno.frontend.settings.triggers.types.JvmStopEditor;
import com.zendeno.frontend.settings.triggers.types.MethodInvocationEditor;
import com.zendeno.frontend.settings.triggers.types.OomEditor;
import com.zendeno.frontend.settings.triggers.types.TimerTriggerEditor;
import com.zendeno.trigger.TriggerType;

/**
 * Holds the {@link com.zendeno.frontend.settings.triggers.editors.TriggerEditorPanel} array for one trigger type.
 * The factory method returns the specific subclass for each {@link com.zendeno.trigger.TriggerType}.
 */
public abstract class TriggerEditor {

  private TriggerEditorPanel[] editors;
  private TriggerEditDialog session;

  private OutputEditor outputEditor;
  private SettingsEditor settingsEditor;
  private StateEditor stateEditor;
  private TimerEditor timerEditor;

  /**
   * A type with no case here throws a RuntimeException whose message is the type's name.
   */
  public static TriggerEditor create(TriggerType type) {
    switch (type) {
      case CPU_THRESHOLD:
        return new CpuThresholdEditor();
      case HEAP_THRESHOLD:
        return new HeapThresholdEditor();
      case JVM_START:
        return new JvmStartEditor();
      case JVM_STOP:
        return new JvmStopEditor();
      case METHOD_INVOCATION:
        return new MethodInvocationEditor();
      case OOM:
        return new OomEditor();
      case TIMER:
        return new TimerTriggerEditor();
      default:
        throw new RuntimeException(type.toString());
    }
  }

  public abstract TriggerType getType();

  public void init(TriggerEditDialog session) {
    this.session=session;
    // The shared panels are built before createEditorList, so subclasses can reach them through
    // the getters; in the reverse order those getters would return null.
    createEditors();
    editors=createEditorList();
  }

  protected void createEditors() {
    outputEditor=new OutputEditor(session);
    settingsEditor=new SettingsEditor(session);
    stateEditor=new StateEditor(session);
    timerEditor=new TimerEditor(session);
  }

  protected abstract TriggerEditorPanel[] createEditorList();

  public TriggerEditorPanel[] getEditors() {
    // Null until init has run.
    return editors;
  }

  /**
   * Returns true for any pair of selectors, including null ones.
   */
  public boolean isValid(String selector0, String selector1) {
    return true;
  }

  public void close() {
    // Selects the output editor in the dialog by its name; this requires init to have run.
    session.selectEditor(outputEditor.getName());
  }

  protected TriggerEditDialog getSession() {
    return session;
  }

  protected OutputEditor getOutputEditor() {
    return outputEditor;
  }

  protected SettingsEditor getSettingsEditor() {
    return settingsEditor;
  }

  protected StateEditor getStateEditor() {
    return stateEditor;
  }

  protected TimerEditor getTimerEditor() {
    return timerEditor;
  }

}
