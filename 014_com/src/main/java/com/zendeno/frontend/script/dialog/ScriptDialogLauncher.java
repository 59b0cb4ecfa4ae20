/*
 * Holds the state behind a script field: the current text, the baseline text it is compared with,
 * the method signature and the validation flag. It opens an edit dialog on demand.
 * showDialogAndCheck creates the dialog through the subclass factory on first use, pushes the
 * state into it and shows it. Once setVisible returns, it reads the text back unless the dialog
 * was canceled, and returns true only when that text differs from the baseline.
 */
package com.zendeno.frontend.script.dialog;

import com.welneria.codeeditor.config.ConfigStore;
import com.welneria.codeeditor.config.ModeHolder;
import com.welneria.framework.util.StringUtils;
import com.zendeno.frontend.session.AbstractConfigDialog;
import com.zendeno.settings.ClassPathProvider;
import com.zendeno.export.JdkInstallation;
import com.zendeno.launch.JdkOverrideMode;
import com.zendeno.classpath.MethodDescriptor2;

import java.awt.Window;

import javax.swing.JComponent;

public abstract class ScriptDialogLauncher<T extends ScriptEditDialog>
{
    private ConfigStore<JdkInstallation> editor;
    private ModeHolder<JdkOverrideMode> classProvider;
    private ClassPathProvider config;
    private JComponent parent;
    private MethodDescriptor2 methodSelection;
    private T dialog;
    /**
     * Read by configureDialog and passed to setAllowEmpty. It changes only through setAutoValidate
     * and is independent of the flag passed to showDialogAndCheck.
     */
    private boolean autoValidate = true;
    /**
     * scriptText is what the editor is loaded with, and savedText is the baseline that
     * checkChanged compares against. setScriptText resets both, while setSavedText moves only the
     * baseline.
     */
    private String scriptText = ""; // NOI18N
    private String savedText = ""; // NOI18N
    private String emptyMessageName = null;

    public ScriptDialogLauncher(ConfigStore<JdkInstallation> editor, ModeHolder<JdkOverrideMode> classProvider, ClassPathProvider config, JComponent parent) {
        this.editor = editor;
        this.classProvider = classProvider;
        this.config = config;
        this.parent = parent;
    }

    protected abstract T createDialog(Window owner, ConfigStore<JdkInstallation> editor, ModeHolder<JdkOverrideMode> classProvider, ClassPathProvider config);

    public String getScriptText() {
        return scriptText;
    }

    public void setScriptText(String scriptText) {
        this.scriptText = scriptText;
        this.savedText = scriptText;
    }

    public void setSavedText(String savedText) {
        this.savedText = savedText;
    }

    public MethodDescriptor2 getMethodSelection() {
        return methodSelection;
    }

    public void setMethodSelection(MethodDescriptor2 methodSelection) {
        this.methodSelection = methodSelection;
    }

    public void setAutoValidate(boolean autoValidate) {
        this.autoValidate = autoValidate;
    }

    public void setEmptyMessageName(String emptyMessageName) {
        this.emptyMessageName = emptyMessageName;
    }

    public ClassPathProvider getConfig() {
        return config;
    }

    public T getDialog() {
        return dialog;
    }

    public boolean showDialog()
    {
        return showDialogAndCheck(true);
    }

    /**
     * The flag is passed to setActionEnabled and also decides in configureDialog whether empty text is
     * allowed.
     */
    public boolean showDialogAndCheck(boolean autoValidate)
    {
        // The dialog is created once and reused, so later calls get the same instance and
        // configureDialog overwrites its text each time.
        if (dialog == null) {
            dialog = createDialog(AbstractConfigDialog.getOwningWindow(parent), editor, classProvider, config);
        }

        configureDialog(dialog);
        dialog.setActionEnabled(autoValidate);
        dialog.setVisible(true);

        // A canceled dialog returns false and leaves scriptText untouched.
        if (!dialog.isCanceled()) {
            return checkChanged(dialog);
        }

        return false;
    }

    protected void configureDialog(T dialog)
    {
        // The signature is set before the text because the script editor clears its text when it
        // receives a different signature. Setting the text afterwards keeps that clear from wiping
        // the loaded script.
        dialog.setMethodSelection(methodSelection);
        dialog.refresh();
        dialog.setEditorText(scriptText);
        dialog.setAllowEmpty(autoValidate);
        dialog.setEmptyMessageName(emptyMessageName);
    }

    protected boolean checkChanged(T dialog)
    {
        // scriptText is always taken from the dialog, but the result compares with the baseline.
        // For example, with a baseline of "x", an edit to "y" and back to "x" returns false.
        boolean valueChanged = !StringUtils.stringsEqual(savedText, dialog.getEditorText());
        scriptText = dialog.getEditorText();
        return valueChanged;
    }
}
