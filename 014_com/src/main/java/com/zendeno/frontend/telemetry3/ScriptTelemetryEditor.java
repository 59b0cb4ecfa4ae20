/*
 * Launches the telemetry script dialog and carries a line caption and a name checker alongside the
 * script text. applyTo loads a ScriptLine's script and name, shows a TelemetryScriptLineDialog,
 * and on success writes the edited text and caption back, telling an optional listener when the
 * text changed. The overloads taking ScriptEditDialog forward to the typed versions, which works
 * because createDialog only ever builds TelemetryScriptLineDialog instances. The field named
 * script holds the caption, not the script body.
 */
package com.zendeno.frontend.telemetry3;

import com.welneria.core.env.provider.EnvironmentProvider;
import com.welneria.core.env.provider.ValueProvider;
import com.welneria.framework.util.ModifiedListener;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.script.dialog.ScriptDialogLauncher;
import com.zendeno.frontend.script.dialog.ScriptEditDialog;
import com.zendeno.settings.ClassPathProvider;
import com.zendeno.settings.SessionProvider;
import com.zendeno.settings.classpath.ScriptConfig;
import com.zendeno.export.JdkInstallation;
import com.zendeno.launch.JdkOverrideMode;
import com.zendeno.settings.telemetry.ScriptLine;

import java.awt.Window;

import javax.swing.JComponent;

public class ScriptTelemetryEditor extends ScriptDialogLauncher {
    private String script = "";
    private NameScope nameChecker;

    public static ScriptTelemetryEditor create(SessionFrame sessionFrame, JComponent resultSink) {
        SessionProvider sessionProvider = new SessionProvider(sessionFrame);
        // One SessionProvider supplies the environment, the JDK override mode and the class path.
        return new ScriptTelemetryEditor(sessionProvider, sessionProvider, sessionProvider, resultSink);
    }

    public ScriptTelemetryEditor(EnvironmentProvider environmentProvider, ValueProvider jdkOverrideModeProvider, ClassPathProvider classPathProvider, JComponent resultSink) {
        super(environmentProvider, jdkOverrideModeProvider, classPathProvider, resultSink);
        // Automatic validation is turned off for this launcher.
        setAutoValidate(false);
        setCompileMessage("A telemetry script");
    }

    protected TelemetryScriptLineDialog createLineDialog(Window window, EnvironmentProvider<JdkInstallation> environmentProvider, ValueProvider<JdkOverrideMode> jdkOverrideModeProvider, ClassPathProvider classPathProvider) {
        // createDialog delegates here, so every dialog this launcher handles is a
        // TelemetryScriptLineDialog.
        return new TelemetryScriptLineDialog(window, environmentProvider, jdkOverrideModeProvider, classPathProvider);
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public void setNameChecker(NameScope nameChecker) {
        this.nameChecker = nameChecker;
    }

    protected void configureDialog(TelemetryScriptLineDialog dialog) {
        super.configureDialog(dialog);
        // Before the dialog shows, it is given the stored caption and the checker it uses to
        // reject duplicate names.
        dialog.setCaption(script);
        dialog.setNameChecker(nameChecker);
    }

    protected boolean checkChanged(TelemetryScriptLineDialog dialog) {
        String newCaption = dialog.getCaption();
        boolean changed = !com.zendeno.agent.util.a.a.a.d_2.a(script, newCaption);
        // The dialog's caption is kept here so that applyTo can copy it into the line after the
        // dialog closes.
        script = newCaption;
        // The result combines the superclass check with the flag computed above.
        return super.checkChanged(dialog) || changed;
    }

    public ScriptLine createTelemetry(NameScope nameChecker, ModifiedListener modifiedListener) {
        ScriptLine line = new ScriptLine();
        // Returns null when the dialog is cancelled, so callers add the new line only when the
        // result is non-null.
        if (applyTo(line, nameChecker, modifiedListener)) {
            return line;
        }
        return null;
    }

    public boolean applyTo(ScriptLine line, NameScope nameChecker, ModifiedListener modifiedListener) {
        setScriptText(ScriptLine.buildScript(getConfig().getValue()));
        ScriptConfig scriptConfig = line.getScript();
        // The text shown in the editor is the line's own script, set after the built script.
        setScriptText(scriptConfig.getText());

        // The line's current name becomes the caption shown in the dialog.
        setScript(line.getName());
        setNameChecker(nameChecker);
        if (showDialog()) {
            // The listener is optional and fires only when the script text actually differs, so a
            // rename alone does not trigger it.
            if (modifiedListener != null && !scriptConfig.getText().equals(getScriptText())) {
                modifiedListener.modified();
            }
            // Text and name are written only on a confirmed dialog, so cancelling leaves the line
            // untouched.
            scriptConfig.setText(getScriptText());
            line.setName(getScript());
            return true;
        }
        return false;
    }

    @Override
    protected boolean checkChanged(ScriptEditDialog dialog) {
        // The cast relies on createDialog having built the dialog through createLineDialog.
        return checkChanged((TelemetryScriptLineDialog) dialog);
    }

    @Override
    protected void configureDialog(ScriptEditDialog dialog) {
        configureDialog((TelemetryScriptLineDialog) dialog);
    }

    @Override
    protected ScriptEditDialog createDialog(Window window, EnvironmentProvider environmentProvider, ValueProvider jdkOverrideModeProvider, ClassPathProvider classPathProvider) {
        return createLineDialog(window, environmentProvider, jdkOverrideModeProvider, classPathProvider);
    }
}
