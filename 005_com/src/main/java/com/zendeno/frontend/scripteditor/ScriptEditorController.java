/*
 * Holds the script text, target method and options for one script edit dialog, and creates that
 * dialog lazily through the subclass's createDialog hook. showDialogAndCheckChanges pushes the
 * state into the dialog with applyToDialog, shows it and, unless it was cancelled, reads the text
 * back with readFromDialog. It reports a change by comparing the result with the baseline in
 * originalText, not with the previous scriptText.
 */
package com.zendeno.frontend.scripteditor;

import com.welneria.b.b.settings.EnumSelector;
import com.welneria.b.b.settings.SettingsHolder;
import com.welneria.framework.gui.BaseFrame;
import com.zendeno.settings.ClassPathSource;
import com.zendeno.settings.compiler.JdkMode;
import com.zendeno.settings3.JdkInfo;
import com.zendeno.classpath.ScriptMethod;

import java.awt.Window;
import java.util.Objects;

import javax.swing.JComponent;

public abstract class ScriptEditorController<T extends ScriptEditDialog>
{
    private SettingsHolder<JdkInfo> sourceProvider;
    private EnumSelector<JdkMode> compilerProvider;
    private ClassPathSource scriptSupport;
    private JComponent owner;
    private ScriptMethod target;
    private T dialog;

    private boolean validateOnSave = true;

    /**
     * Both texts start empty rather than null, so getScriptText and the change check work before
     * any text is loaded.
     */
    private String scriptText = "";
    private String originalText = "";
    private String label = null;

    public ScriptEditorController(SettingsHolder<JdkInfo> sourceProvider,
            EnumSelector<JdkMode> compilerProvider, ClassPathSource scriptSupport, JComponent owner)
    {
        this.sourceProvider = sourceProvider;
        this.compilerProvider = compilerProvider;
        this.scriptSupport = scriptSupport;
        this.owner = owner;
    }

    protected abstract T createDialog(Window win, SettingsHolder<JdkInfo> sourceProvider,
            EnumSelector<JdkMode> compilerProvider, ClassPathSource scriptSupport);

    public String getScriptText()
    {
        return scriptText;
    }

    /**
     * Setting the text also moves the baseline, so freshly loaded text counts as unchanged until
     * the dialog returns something different.
     */
    public void setScriptText(String scriptText)
    {
        this.scriptText = scriptText;
        this.originalText = scriptText;
    }

    /**
     * Moves only the baseline and leaves the current text alone.
     */
    public void setOriginalText(String originalText)
    {
        this.originalText = originalText;
    }

    public ScriptMethod getTarget()
    {
        return target;
    }

    public void setTarget(ScriptMethod target)
    {
        this.target = target;
    }

    public void setValidateOnSave(boolean validateOnSave)
    {
        this.validateOnSave = validateOnSave;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public ClassPathSource getScriptSupport()
    {
        return scriptSupport;
    }

    public T getDialog()
    {
        return dialog;
    }

    public boolean showDialog()
    {
        return showDialogAndCheckChanges(true);
    }

    public boolean showDialogAndCheckChanges(boolean allowTypingInEditPane)
    {
        // The dialog is built once, on the first show, with the window active at that moment as
        // owner. Later calls reuse it, so the owner and providers from the first call stay in
        // effect.
        if (dialog == null)
            dialog = createDialog(BaseFrame.getActiveWindow(), sourceProvider, compilerProvider, scriptSupport);

        applyToDialog(dialog);
        dialog.setEditable(allowTypingInEditPane);
        dialog.setVisible(true);
        // A cancelled dialog returns false and leaves scriptText untouched.
        if (!dialog.isCancelled())
            return readFromDialog(dialog);
        return false;
    }

    protected void applyToDialog(T dialog)
    {
        // The target is set before the text because ScriptEditorPane.setTarget clears the editor
        // when the target differs. Setting the text afterwards keeps it from being wiped.
        dialog.setTarget(target);
        dialog.recompile();
        dialog.setScriptText(scriptText);
        dialog.setAllowEmpty(validateOnSave);
        dialog.setEmptyMessage(label);
    }

    protected boolean readFromDialog(T dialog)
    {
        // The baseline is not updated here. Example: original "x", the user saves "y", so this
        // returns true. Reopening and saving "y" again still returns true, because originalText is
        // still "x".
        boolean changed = !Objects.equals(originalText, dialog.getScriptText());
        scriptText = dialog.getScriptText();
        return changed;
    }
}
