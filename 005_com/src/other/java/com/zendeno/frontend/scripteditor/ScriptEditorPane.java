/*
 * The text editor inside ScriptEditDialog. It takes JDK and javadoc settings from its providers
 * and installs a ScriptInputHandler as its action set. It also tracks the current ScriptMethod,
 * clearing its text when a different method is set. getScriptSource resolves the JdkInfo from the
 * compiler selector and source settings, and the same value serves as the javadoc config.
 */
package com.zendeno.frontend.scripteditor;

import com.welneria.script.editor.Editor;
import com.welneria.b.b.javadoc.BaseJdkPanel;
import com.welneria.b.b.settings.EnumSelector;
import com.welneria.b.b.settings.JavadocConfig;
import com.welneria.b.b.settings.SettingsHolder;
import com.welneria.editor.code.settings.SourceMode;
import com.welneria.editor.ActionSet;
import com.zendeno.frontend.application.JdkLibraryPanel;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.compiler.JdkMode;
import com.zendeno.settings3.JdkInfo;
import com.zendeno.classpath.ScriptClassCompiler;
import com.zendeno.classpath.ScriptMethod;

import java.awt.Window;

public class ScriptEditorPane extends Editor
{
    private ScriptEditDialog scriptDialog;

    private SettingsHolder<JdkInfo> sourceProvider;
    private EnumSelector<JdkMode> compilerProvider;
    private ScriptMethod target;

    public ScriptEditorPane(ScriptEditDialog scriptDialog,
            SettingsHolder<JdkInfo> sourceProvider,
            EnumSelector<JdkMode> compilerProvider, Window owner, String contextName)
    {
        // The fields are assigned after the super call and before initEditor, so any work
        // initEditor does sees them set.
        super(scriptDialog, owner, ScriptEditorSettings.getInstance(), contextName);
        this.scriptDialog = scriptDialog;
        this.sourceProvider = sourceProvider;
        this.compilerProvider = compilerProvider;
        initEditor();
    }

    public ScriptEditDialog getScriptDialog()
    {
        return scriptDialog;
    }

    @Override
    protected SettingsHolder<JdkInfo> getSettingsHolder()
    {
        return sourceProvider;
    }

    @Override
    public BaseJdkPanel createJdkPanel(Window win)
    {
        return new JdkLibraryPanel(win, sourceProvider, compilerProvider, null);
    }

    protected ScriptInputHandler createInputHandler()
    {
        return new ScriptInputHandler(this);
    }

    public JdkInfo getScriptSource()
    {
        return ScriptClassCompiler.resolveTarget(compilerProvider, sourceProvider);
    }

    public ScriptMethod getTarget()
    {
        return target;
    }

    /**
     * Example cases: the first set never clears; setting an equal target keeps the text; switching
     * to another target, or from one to null, clears it.
     */
    public void setTarget(ScriptMethod target)
    {
        // Clear the editor only when a different target is set
        if (this.target != null && !this.target.equals(target))
        {
            setCaretPosition(0);
            setText("");
        }

        this.target = target;
    }

    @Override
    protected boolean isEditablePath(String filePath)
    {
        // Only paths starting with this package prefix are treated as editable.
        return filePath.startsWith("com/zendeno/");
    }

    @Override
    public JavadocConfig getJavadocConfig()
    {
        return getScriptSource();
    }

    @Override
    protected ActionSet createActions()
    {
        // Returning the ScriptInputHandler here is what lets the dialog and the registered actions
        // cast getInputHandler to that type.
        return createInputHandler();
    }

    @Override
    public boolean usesJdk()
    {
        // true if either the selected compiler or the global source mode is the JDK
        return compilerProvider.getSelected() == JdkMode.JDK || ConfigManager.getInstance().getGlobalSettings().getMiscSettings().getJdkMode() == SourceMode.JDK;
    }
}
