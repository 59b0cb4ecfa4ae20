/*
 * A code editor dialog for the body of one ScriptMethod. setTarget builds the completion
 * description from the method's parameters and return type, then passes the target on to the
 * ScriptEditorPane. Completion uses the script jar plus the target's resolved classpath, and
 * compileScript compiles into the source directory with the Java version from sourceProvider.
 * Saving can reject empty text and records each saved script in ScriptHistory. The classpath link
 * in the description opens ClassPathDialog, then reloads the target and recompiles.
 */
package com.zendeno.frontend.scripteditor;

import com.welneria.editor.code.CodeEditorDialog;
import com.welneria.editor.completion.ClasspathEntry;
import com.welneria.b.b.settings.EnumSelector;
import com.welneria.b.b.settings.JavaVersion;
import com.welneria.b.b.settings.SettingsHolder;
import com.welneria.codegen.CodegenException;
import com.welneria.codegen.ParseContext;
import com.welneria.editor.prefs.DocumentModel;
import com.welneria.editor.BaseTextEditor;
import com.welneria.editor.EditorView;
import com.welneria.framework.gui.WaitDialogs;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.zendeno.attach.ProfilerPaths;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.Messages2;
import com.zendeno.frontend.panels.ClassPathDialog;
import com.zendeno.frontend.panels.MessageBundle;
import com.zendeno.frontend.scripts.history.HistoryEntry;
import com.zendeno.frontend.panels.scripts.editor.history.ScriptHistory;
import com.zendeno.settings.ClassPathSource;
import com.zendeno.settings.ConfigManager;
import com.zendeno.settings.compiler.JdkMode;
import com.zendeno.settings3.JdkInfo;
import com.zendeno.classpath.MethodParameter;
import com.zendeno.classpath.ScriptClassCompiler;
import com.zendeno.classpath.ScriptClassGenerator;
import com.zendeno.classpath.ScriptMethod;

import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

public class ScriptEditDialog extends CodeEditorDialog
{
    private static final String SCRIPT_SOURCES_JAR = "script-sources.jar";
    private static final String SCRIPT_JAR = "script.jar";
    public static final String SCRIPTS_KEY = "zendeno.scripts";

    private static final String CLASSPATH_LINK = "#classpath";

    /**
     * When emptyMessage is null, the empty-script warning falls back to a bundled message.
     */
    private boolean allowEmpty = true;
    private String emptyMessage = null;

    private SettingsHolder<JdkInfo> sourceProvider;
    private EnumSelector<JdkMode> compilerProvider;
    private ClassPathSource scriptSupport;


    private ScriptMethod target;

    public ScriptEditDialog(Window win,
            SettingsHolder<JdkInfo> sourceProvider,
            EnumSelector<JdkMode> compilerProvider, ClassPathSource scriptSupport)
    {
        super(win);
        init(win, sourceProvider, compilerProvider, scriptSupport);
    }

    public void setAllowEmpty(boolean allowEmpty)
    {
        this.allowEmpty = allowEmpty;
    }

    public void setEmptyMessage(String emptyMessage)
    {
        this.emptyMessage = emptyMessage;
    }

    /**
     * target must be non-null. Each parameter is appended to the description, with a <br> after
     * expanded ones, and the return type link comes last. The editor pane is updated last, which
     * may clear its text when the target changed.
     */
    public void setTarget(ScriptMethod target)
    {
        this.target = target;

        ArrayList completionTargets = new ArrayList<>();
        StringBuilder description = new StringBuilder();

        List<MethodParameter> methodParameters = target.getMethodParameters();
        if (methodParameters.size() > 0)
        {
            for (MethodParameter param : methodParameters)
            {
                appendParameter(description, param.getType(), param.getName(), completionTargets);
                if (param.isExpanded())
                    description.append("<br>");
            }
        }
        appendLink(description, target.getReturnType().getName());

        showCompletion(new ScriptClassGenerator("code.Completion", target, false), completionTargets, description.toString());
        ((ScriptEditorPane) getEditor()).setTarget(target);
    }

    /**
     * Expands the parameters in place, then rebuilds completion and the description from the same
     * object.
     */
    private void reloadTarget()
    {
        target.expandParameters();
        setTarget(target);
    }

    /**
     * The providers are stored before anything else because overridden hooks such as createEditor,
     * compileScript and getJavaVersion read them.
     */
    private void init(Window win, SettingsHolder<JdkInfo> sourceProvider,
            EnumSelector<JdkMode> compilerProvider, ClassPathSource scriptSupport)
    {
        this.sourceProvider = sourceProvider;
        this.compilerProvider = compilerProvider;
        this.scriptSupport = scriptSupport;

        compileSources(win, ConfigManager.getInstance().getUserDir(), ConfigManager.getInstance().getConfigDir());
        // Subclasses can return false from shouldInitialize to skip building the dialog here.
        if (shouldInitialize())
            initialize();
    }

    protected boolean shouldInitialize()
    {
        return true;
    }

    @Override
    protected void setupComponents()
    {
        super.setupComponents();
        setHint(getLabelText());
    }

    protected String getLabelText()
    {
        return Messages2.getMessage("script.label");
    }

    /**
     * The first entry is the script jar paired with its sources jar from the agent libs directory.
     * Entries from the target's resolved classpath follow, each file only once and without
     * sources. Example: resolved [a.jar, a.jar, b.jar] gives script.jar, a.jar, b.jar. target must
     * already be set.
     */
    @Override
    protected List<ClasspathEntry> getClasspathEntries() throws IOException {
        List<ClasspathEntry> ret = new ArrayList<>();
        File jarsDir = ProfilerPaths.getAgentLibsDir();
        ret.add(new ClasspathEntry(new File(jarsDir, SCRIPT_JAR), new File(jarsDir, SCRIPT_SOURCES_JAR)));

        Set<File> superSet = new HashSet<>();
        for (File file : ClassPathSource.getResolvedClassPath(target.getClassPath()))
        {
            if (superSet.add(file))
            {
                ClasspathEntry classpathEntry = new ClasspathEntry(file, null);
                if (!ret.contains(classpathEntry))
                    ret.add(classpathEntry);
            }
        }
        return ret;
    }

    @Override
    protected boolean isClassName(String className)
    {
        // Narrows the base check to classes under "java.", "javax." or the agent API package. For
        // example, "java.util.List" passes and "org.foo.Bar" does not.
        return super.isClassName(className) &&
            (className.startsWith("java.") || className.startsWith("javax.") ||
                    className.startsWith("com.zendeno.api.agent"));
    }

    public ScriptClassGenerator getClassGenerator()
    {
        return (ScriptClassGenerator) super.getParseContext();
    }
    
    @Override
    protected void openLink(String url)
    {
        // The classpath anchor produced by appendClasspathLink opens the classpath dialog; other
        // URLs go to the base handler.
        if (url.equals(CLASSPATH_LINK))
        {
            showClasspathDialog();
        } else
        {
            super.openLink(url);
        }
    }

    public void showClasspathDialog()
    {
        ClassPathDialog dialog = new ClassPathDialog(this, scriptSupport);
        dialog.setVisible(true);
        // On cancel nothing changes. On confirm, the target is reloaded before the recompile so
        // that the new parameters are in place.
        if (!dialog.isCancelled())
        {
            reloadTarget();
            WaitDialogs.runWithMessage(MessageBundle.getMessage("updating.classpath"), this,
                () -> {
                    recompile();
                    return null;
                });
        }
    }

    @Override
    protected void appendClasspathLink(StringBuilder description)
    {
        // The href equals CLASSPATH_LINK, which is what openLink matches to route the click to
        // showClasspathDialog.
        description.append("<a href=\"");
        description.append(CLASSPATH_LINK);
        description.append("\">");
        description.append(MessageBundle.getMessage("not.found.in.classpath.with.modify.link"));
        description.append("</a>");
    }

    @Override
    protected void compileScript(String scriptCode) throws CodegenException, IOException
    {
        ScriptClassGenerator generator = getClassGenerator();
        // A fresh compiler is built for each call. It uses the same source version that
        // getJavaVersion reports.
        ScriptClassCompiler compiler = new ScriptClassCompiler(scriptSupport, null);
        compiler.setOutputDirectory(getSourceDirectory());
        compiler.compileScript(scriptCode, generator, sourceProvider.getJavadocSettings().getVersion());
    }

    @Override
    protected JavaVersion getJavaVersion() {
        return sourceProvider.getJavadocSettings().getVersion();
    }

    @Override
    protected JavaVersion getDefaultVersion() {
        return ScriptClassCompiler.DEFAULT_SOURCE_VERSION;
    }

    @Override
    public void onClose() {

    }

    protected BaseTextEditor createEditor() {
        return new ScriptEditorPane(this, sourceProvider, compilerProvider, this, SCRIPTS_KEY);
    }

    @Override
    protected DocumentModel getSettingsModel() {
        return ScriptEditorSettings.getInstance();
    }

    @Override
    protected String getContextName() {
        return SCRIPTS_KEY;
    }

    @Override
    protected String getDialogName() {
        return "ScriptEditDialog";
    }

    @Override
    protected void populateToolBar(ToolBarBuilder toolBar)
    {
        super.populateToolBar(toolBar);
        // The casts hold because createEditor makes a ScriptEditorPane, whose createActions
        // returns a ScriptInputHandler.
        ScriptInputHandler inputHandler = (ScriptInputHandler) ((ScriptEditorPane) getEditor()).getInputHandler();
        toolBar.addPlainButton(inputHandler.getModifyClasspathAction(), TOOLBAR_GROUP);
        toolBar.addPlainButton(inputHandler.getShowHistoryAction(), ToolBarBuilder.DEFAULT_GROUP);
    }

    @Override
    protected void onSave()
    {
        // The check applies only when allowEmpty is false, and isEmpty lets whitespace-only text
        // through. After the warning the method returns without saving or recording history.
        if (!allowEmpty && getScriptText().isEmpty())
        {
            Dialogs.showMessage(this, emptyMessage != null ? emptyMessage : MessageBundle.getMessage("script.empty.alert"),
                    null, JOptionPane.WARNING_MESSAGE);
            return;
        }

        // History is recorded before the base save runs.
        ScriptHistory.add(new HistoryEntry(target, getScriptText()));
        super.onSave();
    }

    @Override
    protected Dimension getPreferredSize2()
    {
        // Screencast mode uses a fixed 900 by 400 size instead of the base preference.
        if (FrontendApplication.isScreencast())
            return new Dimension(900, 400);
        else
            return super.getPreferredSize2();
    }

    @Override
    public ParseContext getParseContext() {
        // getClassGenerator reads super.getParseContext, not this override, which avoids endless
        // recursion between the two methods.
        return getClassGenerator();
    }

    @Override
    protected EditorView createEditorView() {
        return createEditor();
    }
}
