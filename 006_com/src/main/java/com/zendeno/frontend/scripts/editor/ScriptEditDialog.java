/*
 * Modal-style script editor dialog for the method chosen in the intercept configuration.
 * showSelection must run before editing or compiling: it stores the method and builds the
 * completion context from its parameters and return type. It also informs the editor pane, which
 * may clear its text. Completion classpath comes from the API jar plus the method's resolved
 * classpath. Compilation uses the session's probes, and accepting the dialog records the script in
 * the history.
 */
package com.zendeno.frontend.scripts.editor;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.editor.AbstractScriptDialog;
import com.welneria.editor.completion.ClasspathEntry;
import com.welneria.editor.settings.EnumSetting;
import com.welneria.editor.settings.SettingsHolder;
import com.welneria.keymap.ShortcutHost;
import com.welneria.scripting.ScriptException;
import com.welneria.scripting.ScriptSource;
import com.welneria.editor.keymap.KeyMapEditor;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.scripthistory.ui.HistoryEntry;
import com.zendeno.frontend.scripthistory.ui.HistoryManager;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.ProbeProvider;
import com.zendeno.script.MethodParameter;
import com.zendeno.script.ScriptMethod;
import com.zendeno.script.ScriptSourceGenerator;

import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ScriptEditDialog extends AbstractScriptDialog {
    private static final String SOURCE_JAR_NAME = "apisrc.jar";
    private static final String API_JAR_NAME = "api.jar";
    public static final String SCRIPTS_DIR = "zendeno.scripts";

    private SettingsHolder scope;
    private EnumSetting classScope;
    private ProbeProvider session;
    private ScriptMethod selection;

    /**
     * Picks the constructor by owner type; any Window that is not an AppFrame is cast to
     * AppDialog.
     */
    public static ScriptEditDialog create(Window owner, SettingsHolder scope,
                                          EnumSetting classScope, ProbeProvider session) {
        if (owner instanceof AppFrame) {
            return new ScriptEditDialog((AppFrame) owner, scope, classScope, session);
        } else {
            return new ScriptEditDialog((AppDialog) owner, scope, classScope, session);
        }
    }

    protected ScriptEditDialog(AppFrame appFrame, SettingsHolder scope,
                               EnumSetting classScope, ProbeProvider session) {
        super(appFrame);
        init(appFrame, scope, classScope, session);
    }

    protected ScriptEditDialog(AppDialog owner, SettingsHolder scope,
                               EnumSetting classScope, ProbeProvider session) {
        super(owner);
        init(owner, scope, classScope, session);
    }

    /**
     * Must be called before getClasspathFiles or onAccept, since both read selection.
     */
    public void showSelection(ScriptMethod selection) {
        this.selection = selection;

        List variables = new ArrayList();
        StringBuilder returnType = new StringBuilder();
        List parameters = selection.getParameters();
        if (parameters.size() > 0) {
            for (Iterator iter = parameters.iterator(); iter.hasNext();) {
                MethodParameter parameter = (MethodParameter) iter.next();
                appendEntry(returnType, parameter.getType(), parameter.getName(), variables);
            }
        }
        // The return type is appended after all parameter entries, so returnType holds the
        // parameter text followed by the return type name.
        appendTypeText(returnType, selection.getReturnType().getCanonicalName());

        // Wraps the method in a ScriptSourceGenerator named "Completion"; getCompletion later
        // retrieves this context.
        initialize(new ScriptSourceGenerator("Completion", selection), variables, returnType.toString());
        ((ScriptEditorPane)getEditor()).setSelection(selection);
    }

    /**
     * Runs from both constructors after the superclass constructor; the fields are assigned before
     * loadEngine and buildContent, so any overridden hooks they call see them.
     */
    private void init(Window owner, SettingsHolder scope, EnumSetting classScope, ProbeProvider session) {
        this.scope = scope;
        this.classScope = classScope;
        this.session = session;
        loadEngine(owner, ConfigStore.getInstance().getHomeDirectory(), ConfigStore.getInstance().getConfigDirectory());
        // An override of createHeaderPanel returning false skips buildContent entirely.
        if (createHeaderPanel()) {
            buildContent();
        }
    }

    protected boolean createHeaderPanel() {
        // Always true here, so init builds the content.
        return Boolean.TRUE.booleanValue();
    }

    @Override
    protected void initHeader() {
        super.initHeader();

        setHeaderLabel(getDialogParent());
    }

    protected String getDialogParent() {
        return "Script:";
    }

    @Override
    protected List getClasspathFiles() throws IOException {
        List classpathEntries = new ArrayList();

        File apiDir = FrontendApplication.getInstance().getApiDir();
        classpathEntries.add(new ClasspathEntry(new File(apiDir, API_JAR_NAME), new File(apiDir,
            SOURCE_JAR_NAME)));
        Set resolvedLibs = new HashSet();
        for (String classpath : (List<String>) selection.getClasspath()) {
            File classpathFile = FrontendApplication.resolveFile(classpath);
            // HashSet.add returns false for a file already seen, so two classpath strings
            // resolving to the same file add only one entry; missing files are skipped.
            if (classpathFile.exists() && resolvedLibs.add(classpathFile)) {
                classpathEntries.add(new ClasspathEntry(classpathFile, null));
            }
        }

        return classpathEntries;
    }

    @Override
    protected boolean isLinkable(String className) {
        boolean jdkOk = className.startsWith("java.") || className.startsWith("javax.");
        boolean agentOk = className.startsWith("com.zendeno.agent.api.");
        boolean linkable = jdkOk || agentOk;

        return super.isLinkable(className) && linkable;
    }

    /**
     * Reads the superclass context directly because calling getScriptContext here would re-enter
     * the override below.
     */
    protected ScriptSourceGenerator getCompletion() {
        return (ScriptSourceGenerator) super.getScriptContext();
    }

    @Override
    protected void compileScript(String code) throws ScriptException, IOException {
        ScriptSourceGenerator sourceGenerator = getCompletion();
        // The session's ProbeProvider supplies the class path entries the script compiles against.
        com.zendeno.script.ScriptCompiler compiler = new com.zendeno.script.ScriptCompiler(session::getProbes, null);
        // Compiled output is copied under the dialog's classpath root.
        compiler.copyOutputTo(getClasspathRoot());
        // The scope's text provider name is passed along with the code and generator.
        compiler.compileScript(code, sourceGenerator, scope.getTextProvider().getName());
    }

    @Override
    public void onHelp() {
    }

    @Override
    protected KeyMapEditor createEditor() {
        // The dialog itself serves as the pane's Javadoc provider and owner window, and settings
        // live under SCRIPTS_DIR.
        return new ScriptEditorPane(this, scope, classScope, this, SCRIPTS_DIR);
    }

    @Override
    protected ShortcutHost getShortcutHost() {
        return ScriptSettingsProvider.getInstance();
    }

    @Override
    protected String getScriptsKey() {
        return SCRIPTS_DIR;
    }

    @Override
    protected String getDialogName() {
        return "ScriptEditDialog";
    }

    @Override
    protected void populateToolBar(ButtonBarBuilder ab) {
        super.populateToolBar(ab);

        // Reuses the same ShowHistoryAction instance that ScriptKeyMapSettings adds to the editor
        // menus; the casts rely on the pane created in createEditor.
        ab.addAction(((ScriptKeyMapSettings) ((ScriptEditorPane) getEditor()).getHostEditor()).getShowHistoryAction(),
            ButtonBarBuilder.PRIORITY_NORMAL);
    }

    @Override
    protected void onAccept() {
        // The history entry records the selection and current text before the superclass finishes
        // acceptance.
        HistoryManager.addEntry(new HistoryEntry(selection, getScriptText()));
        super.onAccept();
    }

    @Override
    protected Dimension getDefaultSize() {
        if (FrontendApplication.isScreencast()) {
            // Screencast mode uses a fixed 900 by 400 size instead of the inherited default.
            return new Dimension(900, 400);
        }

        return super.getDefaultSize();
    }

    @Override
    protected ScriptSource getScriptContext() {
        return getCompletion();
    }
}
