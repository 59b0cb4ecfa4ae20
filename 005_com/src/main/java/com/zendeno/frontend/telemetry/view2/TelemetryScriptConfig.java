/*
 * Edits a ScriptLine's code and caption through TelemetryLineEditDialog. The script field holds
 * the line caption, while the code is held as the controller's script text. applyTo loads both
 * from the line, shows the dialog, and on confirmation writes both back. The overridden dialog
 * hooks at the bottom route the base controller's generic ScriptEditDialog calls to typed methods
 * that pass the caption and the name validator into the dialog and read the caption back.
 */
package com.zendeno.frontend.telemetry.view2;

import com.welneria.b.b.settings.EnumSelector;
import com.welneria.b.b.settings.SettingsHolder;
import com.welneria.framework.listener.ModifiedListener;
import com.zendeno.settings.ClassPathSource;
import com.zendeno.settings.SessionSettings;
import com.zendeno.settings3.JdkInfo;
import com.zendeno.settings2.JdkMode;
import com.zendeno.classpath.ScriptConfig;
import com.zendeno.telemetry.ScriptLine;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.scripteditor.ScriptEditDialog;
import com.zendeno.frontend.scripteditor.ScriptEditorController;
import com.zendeno.frontend.probeview.TelemetryMessages;

import java.awt.Window;
import java.util.Objects;

import javax.swing.JComponent;

public class TelemetryScriptConfig extends ScriptEditorController {

    private String script = "";

    private TelemetryNameRegistry nameValidator;

    public static TelemetryScriptConfig create(FrontendContext frontend, JComponent dialogParent) {
        SessionSettings settings = new SessionSettings(frontend);
        // A single SessionSettings instance supplies the settings, the JDK mode and the class path
        // source.
        return new TelemetryScriptConfig(settings, settings, settings, dialogParent);
    }

    public TelemetryScriptConfig(SettingsHolder settings, EnumSelector jdkMode, ClassPathSource classPathSource, JComponent dialogParent) {
        super(settings, jdkMode, classPathSource, dialogParent);
        // Validation on save is turned off, so confirmation depends on the dialog's own caption
        // checks.
        setValidateOnSave(false);
        setLabel(TelemetryMessages.getString("telemetry.script.empty.alert"));
    }

    protected TelemetryLineEditDialog createLineDialog(Window owner, SettingsHolder<JdkInfo> settings, EnumSelector<JdkMode> jdkMode, ClassPathSource classPathSource) {
        return new TelemetryLineEditDialog(owner, settings, jdkMode, classPathSource);
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public void setNameValidator(TelemetryNameRegistry nameValidator) {
        this.nameValidator = nameValidator;
    }

    protected void applyToLineDialog(TelemetryLineEditDialog dialog) {
        super.applyToDialog(dialog);
        dialog.setLineName(script);
        dialog.setNameValidator(nameValidator);
    }

    protected boolean readFromLineDialog(TelemetryLineEditDialog dialog) {
        String lineName = dialog.reloadTarget();
        // The caption counts as modified only if it differs after trimming. For example, "Heap"
        // becomes "Heap " and trims back to "Heap", so it is unchanged.
        boolean modified = !Objects.equals(script, lineName);
        script = lineName;
        // super.readFromDialog is the left operand, so it runs even when the caption has already
        // changed.
        return super.readFromDialog(dialog) || modified;
    }

    /**
     * Returns a new line filled from the dialog, or null if the dialog was cancelled.
     */
    public ScriptLine build(TelemetryNameRegistry nameValidator, ModifiedListener listener) {
        ScriptLine line = new ScriptLine();
        if (applyTo(line, nameValidator, listener)) {
            return line;
        }
        return null;
    }

    public boolean applyTo(ScriptLine line, TelemetryNameRegistry nameValidator, ModifiedListener listener) {
        // A fresh task is attached before each dialog so the editor works against this call's
        // script support.
        setTarget(ScriptLine.createTask(getScriptSupport()));
        
        ScriptConfig scriptRef = line.getScriptRef();
        setScriptText(scriptRef.getCode());
        setScript(line.getName());
        setNameValidator(nameValidator);
        if (showDialog()) {
            // The listener is told only when the code text changed. A change to the caption alone
            // does not notify it.
            if (listener != null && !scriptRef.getCode().equals(getScriptText())) {
                listener.modified();
            }
            // Code and caption are written back only after confirmation. A cancel leaves the line
            // untouched.
            scriptRef.setCode(getScriptText());
            line.setName(getScript());
            return true;
        }
        return false;
    }

    @Override
    protected boolean readFromDialog(ScriptEditDialog dialog) {
        return readFromLineDialog((TelemetryLineEditDialog) dialog);
    }

    @Override
    protected void applyToDialog(ScriptEditDialog dialog) {
        applyToLineDialog((TelemetryLineEditDialog) dialog);
    }

    @Override
    protected ScriptEditDialog createDialog(Window owner, SettingsHolder settings, EnumSelector jdkMode, ClassPathSource classPathSource) {
        return createLineDialog(owner, settings, jdkMode, classPathSource);
    }
}
